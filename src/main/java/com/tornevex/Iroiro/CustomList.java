/*
 * Adapts memo rows from a cursor into list items. newView inflates a row layout and stores its
 * three TextViews in a ViewHolder set as the view's tag. bindView runs for new and recycled rows
 * alike, reads that tag, and fills it from the cursor's current row.
 */
package com.tornevex.Iroiro;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomList extends CursorAdapter {
    class ViewHolder {
        TextView id;
        TextView title;
        TextView date;
    }
    private LayoutInflater inflater;
    public CustomList(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor){
        // The cast assumes the view came from newView, which is the only place the tag is set.
        CustomList.ViewHolder holder = (CustomList.ViewHolder)view.getTag();
        // CursorAdapter needs an "_id" column in the cursor, and this adapter also displays it.
        holder.id.setText(cursor.getString(cursor.getColumnIndex("_id")));


        String title = cursor.getString(cursor.getColumnIndex("memotitle"));
        // 改行文字を空文字へ置換
        title = title.replaceAll("\n","");
        // Cuts the title to its first 10 characters, so "ShoppingListForWeekend" shows as
        // "ShoppingLi"; shorter titles are kept whole.
        title = title.length()>10 ? title.substring(0,10):title;
        holder.title.setText(title);


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        // The dateTime column is read as epoch milliseconds and formatted in the device's default
        // time zone.
        holder.date.setText(sdf.format(new Date(
                cursor.getLong(cursor.getColumnIndex("dateTime")))));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
        View v = inflater.inflate(R.layout.list_view_image_item, null);
        CustomList.ViewHolder holder = new CustomList.ViewHolder();
        holder.id = v.findViewById(R.id.memoList_no);
        holder.title = v.findViewById(R.id.memoList_title);
        holder.date = v.findViewById(R.id.memoList_date);

        v.setTag(holder);
        return v;
    }
}
