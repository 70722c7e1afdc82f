/*
 * Holds one writable SQLite connection to the "android_sqlite" database. The constructor opens it
 * at once, which makes the inner open helper build a missing database by running the asset script
 * init_table.sql line by line. cleanup closes and drops the connection. Since opening happens only
 * in the constructor, a closed DbHelper stays closed. isDatabaseDelete closes the connection and
 * removes the file, but only while a connection is held and on API 16 or later.
 */
package com.tornevex.Iroiro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// SQLiteOpenHelper継承DbOpenHelperを保持するDBを操作するクラス
public class DbHelper {
    // データベースオープンヘルパを保持
    private final DbOpenHelper dbOpenHelper;
    // データベース接続用フィールド
    public SQLiteDatabase db;

    public DbHelper(Context context){
        dbOpenHelper = new DbOpenHelper(context);
        establishDb();
    }

    // writableDatabase（SQLiteDatabaseでデータベースを取得）
    // ここでデータベースの生成やアップグレードが実施される
    private void establishDb(){
        if(this.db == null){
            // getWritableDatabase creates or opens the file, calling onCreate when it does not
            // exist yet.
            this.db = this.dbOpenHelper.getWritableDatabase();
        }
    }

    // データベースをクローズ
    public void cleanup(){
        if(db != null){
            db.close();
            db = null;
        }
    }

    // データベースを全削除
    public boolean isDatabaseDelete(Context context){
        // Deletion is attempted only while a connection is held; that connection is closed first,
        // so nothing writes to the removed file.
        if(this.db != null){
            File dbPath = context.getDatabasePath(this.dbOpenHelper.getDatabaseName());
            // SQLiteDatabase.deleteDatabase exists from API 16 on; below that the method returns
            // false and leaves the connection open.
            if(Build.VERSION.SDK_INT >= 16){
                cleanup();
                return SQLiteDatabase.deleteDatabase(dbPath);
            }
        }
        return false;
    }
    
    // データベースの生成やアップグレード操作を実行するクラス
    // SQLiteOpenHelperを継承
    public class DbOpenHelper extends SQLiteOpenHelper {
        // コンテキストを保持するフィールド
        public Context m_context;
        // コンストラクタ
        public DbOpenHelper(Context context){
            // A null factory gives default cursors; raising the version from 1 makes the helper
            // call onUpgrade on existing databases.
            super(context,"android_sqlite",null,1);
            m_context = context;
        }
        // データベースファイルが存在しない場合呼び出し
        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate inside a transaction. A SQLException from a statement
            // is not caught below, so it rolls back the tables created so far.
            execFileSQL(db, "init_table.sql");
        }

        // データベースのバージョンが更新された場合呼び出し
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        private void execFileSQL(SQLiteDatabase db, String filename){
            InputStream in = null;
            InputStreamReader isr = null;
            BufferedReader bReader = null;
            try{
                // テキストファイルを取得
                in = m_context.getAssets().open(filename);
                // 文字コードを指定してReaderオブジェクトを生成
                isr = new InputStreamReader(in, "Shift_JIS");
                // 文字列をバッファリングするBufferedReaderオブジェクトを生成
                bReader = new BufferedReader(isr);
                // 一行分の文字データ格納用Stringクラス定義
                String line;
                while( (line = bReader.readLine()) != null){
                    // The asset is read as Shift_JIS, and each non-blank line is trimmed and run
                    // as one statement. "  CREATE TABLE t(a);  " runs as "CREATE TABLE t(a);",
                    // blank lines are skipped, and a statement spread over several lines would be
                    // sent in pieces.
                    if( (line = line.trim()).length() > 0){
                        db.execSQL(line);
                    }

                }
            }catch(IOException e){
                // A missing asset or read error is only printed, leaving the database with
                // whatever lines already ran.
                e.printStackTrace();
            }finally{
                if(in != null){
                    try{
                        in.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
                if(isr != null){
                    try{
                        isr.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
                if(bReader != null){
                    try{
                        bReader.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
