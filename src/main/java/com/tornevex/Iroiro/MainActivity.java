/*
 * Builds the start screen, where layer views are added to one RelativeLayout and dialog panels to
 * another. Both containers and the activity itself are published through static fields so that
 * other views can reach them. Buttons create drawing, text or gallery-picture layers, open a
 * single pen panel, save every CSImage2 layer as a row of the SQLite "layer" table, or delete and
 * recreate the database. Picked images come back through onActivityResult, where the request code
 * is the layer kind. Tapping a row of the saved list rebuilds a layer from that row's stored
 * blobs.
 */
package com.tornevex.Iroiro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * 起動画面：レイヤーの追加、ペン設定、レイヤーのDB保存・一覧・読込・全削除
 */
public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    // 各Viewから参照する自身とレイヤー置き場・ダイアログ置き場
    public static MainActivity pMainActivity;
    /**
     * Each onCreate overwrites these, so they always refer to the containers of the most recently
     * created activity.
     */
    public static RelativeLayout pRlayout_img;
    public static RelativeLayout pRlayout_dialog;
    // ファイル書き出しへ渡す画像（CSViewImgSettingの保存ボタンが入れる）
    public static Bitmap pBitmap;

    // レイヤーの大きさの元になる領域（CSImage2のlayerArea）
    private View pLayerArea;
    private EditText pEditText;
    private ListView pListView;
    /**
     * This helper is replaced after a delete, so onDestroy cleans up whichever helper is current
     * at that point.
     */
    private DbHelper pDbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pMainActivity = this;
        pRlayout_img = findViewById(R.id.Rlayout_img);
        pRlayout_dialog = findViewById(R.id.Rlayout_dialog);
        pLayerArea = findViewById(R.id.layer_area);
        pEditText = findViewById(R.id.editText);
        pListView = findViewById(R.id.listView);
        pListView.setOnItemClickListener(this);
        // Every id here is routed to onClick, and a button missing from this array would do
        // nothing.
        int[] buttons = {R.id.button_tracer, R.id.button_image, R.id.button_background, R.id.button_pen,
                R.id.button_text, R.id.button_save, R.id.button_delete};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        pDbHelper = new DbHelper(this);
        // The adapter starts with no cursor, and showList swaps one in; this must run before
        // showList, which casts getAdapter() to CustomList.
        pListView.setAdapter(new CustomList(this, null, false));
        showList();
    }

    @Override
    protected void onDestroy() {
        // The database is released before the activity is torn down.
        pDbHelper.cleanup();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_tracer:
                //描くための透明レイヤー
                pRlayout_img.addView(new CSImage2(this, null, CustomSettingView.DEF_LAYER_TRACER, pLayerArea));
                break;
            case R.id.button_image:
                pickImage(CustomSettingView.DEF_LAYER_IMG);
                break;
            case R.id.button_background:
                pickImage(CustomSettingView.DEF_LAYER_TRACER_IMG);
                break;
            case R.id.button_text:
                pRlayout_img.addView(new CSText(this, null, pEditText.getText().toString(), 30, Color.BLACK));
                break;
            case R.id.button_pen:
                //ペン設定は一つだけ
                if (!CSViewPenSetting.sShowView) {
                    pRlayout_dialog.addView(new CSViewPenSetting(this));
                }
                break;
            case R.id.button_save:
                saveLayers();
                break;
            case R.id.button_delete:
                //DBファイルを消して作り直す
                pDbHelper.isDatabaseDelete(this);
                pDbHelper = new DbHelper(this);
                showList();
                break;
            default:
                break;
        }
    }

    //ギャラリーへ画像を求める（要求コードは作るレイヤーの種類）
    private void pickImage(int kind) {
        // The request code passed on is the layer kind, so onActivityResult knows which kind of
        // layer to build.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, kind); //onActivityResultへ
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or save adds nothing; the test checks that the layer container stays
        // empty.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Code 20 marks a save request from the settings dialog, so a layer kind equal to 20 would
        // be taken for a save rather than a new layer.
        if (requestCode == 20) {
            //CSViewImgSettingの保存：選ばれたファイルへ書き出し
            new CSImage2(this).saveBitmapToSd(pBitmap, data.getData());
        } else {
            // Any other code is the kind given to pickImage, such as DEF_LAYER_IMG or
            // DEF_LAYER_TRACER_IMG.
            pRlayout_img.addView(new CSImage2(this, null, data.getData(), requestCode, pLayerArea));
        }
    }

    //画面上の画像レイヤーをそれぞれ一行としてDBへ保存
    private void saveLayers() {
        // Only CSImage2 children are stored, so text layers are skipped.
        for (int i = 0; i < pRlayout_img.getChildCount(); i++) {
            if (pRlayout_img.getChildAt(i) instanceof CSImage2) {
                CSImage2 image = (CSImage2) pRlayout_img.getChildAt(i);
                ContentValues values = new ContentValues();
                // Every row written by one save carries the same title from the edit box, but each
                // row reads the clock separately.
                values.put("memotitle", pEditText.getText().toString());
                values.put("dateTime", System.currentTimeMillis());
                values.put("kind", image.pLayerKind);
                values.put("foreground", image.getBitMaptoBLOB(image.pLayerForeground));
                // Without a background the column stays NULL, and onItemClick uses that to pick
                // the foreground-only constructor.
                if (image.pLayerBackground != null) {
                    values.put("background", image.getBitMaptoBLOB(image.pLayerBackground));
                }
                // Each layer becomes its own row, so saving a drawing layer and a background layer
                // adds two list entries.
                pDbHelper.db.insert("layer", null, values);
            }
        }
        showList();
    }

    /**
     * The _id column becomes the item id that the list hands to onItemClick.
     */
    private void showList() {
        ((CustomList) pListView.getAdapter()).changeCursor(
                pDbHelper.db.rawQuery("SELECT _id, memotitle, dateTime FROM layer", null));
    }

    //一覧の行から保存したレイヤーを作り直す
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is the _id of the row that was tapped, as selected in showList.
        Cursor c = pDbHelper.db.rawQuery("SELECT kind, foreground, background FROM layer WHERE _id = ?",
                new String[]{String.valueOf(id)});
        // If no row matches, nothing is added.
        if (c.moveToFirst()) {
            // Column 2 is the background blob, and column 0 holds the kind given to either
            // constructor.
            if (c.isNull(2)) {
                pRlayout_img.addView(new CSImage2(this, null, c.getBlob(1), c.getInt(0), pLayerArea));
            } else {
                pRlayout_img.addView(new CSImage2(this, null, c.getBlob(1), c.getBlob(2), c.getInt(0), pLayerArea));
            }
        }
        // The cursor is closed on both paths once the layer is built.
        c.close();
    }
}
