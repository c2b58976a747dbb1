/*
 * Defines the SQLite schema for themes and per-contact theme choices, and the helper that creates
 * and migrates it. Theme data lives in themeinfo, per-theme selection and lock overrides live in
 * theme_status, and the db_view_theme view joins the two for reads; contact_theme maps a contact
 * id to a theme id. onUpgrade applies column additions by version and then reruns onCreate, whose
 * IF NOT EXISTS statements only add what is missing.
 */
package com.lorleria.phone.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorleria.phone.App;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.util.Logger;

public class DbSchema {

    public static final String DB_NAME = "com.usa.lakers.db";
    private static final int DB_VERSION= 5;

    public static class ThemeDbOpenHelper extends SQLiteOpenHelper {
        public ThemeDbOpenHelper(Context context) {
            this(context, DB_NAME, null, DB_VERSION);
        }

        public ThemeDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.debug("colorcall", "");
            db.execSQL("CREATE TABLE IF NOT EXISTS themeinfo ("
                    + "id TEXT PRIMARY KEY,"
                    + "type TEXT,"
                    + "name TEXT,"
                    + "theme_url TEXT,"
                    + "file_path TEXT,"
                    + "cover_url TEXT,"
                    +"lock_url TEXT,"
                    + "download_id TEXT,"
                    + "is_selected BOOLEAN,"
                    + "force_play BOOLEAN,"
                    + "new_flag BOOLEAN,"
                    + "is_hot BOOLEAN,"
                    + "is_locked BOOLEAN,"
                    + "is_banner BOOLEAN,"
                    + "banner_url TEXT,"
                    + "category TEXT,"
                    + "like_count INTEGER "
                    + ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS theme_status ("
                    + "id TEXT PRIMARY KEY,"
                    + "is_selected BOOLEAN,"
                    + "is_locked BOOLEAN "
                    + ");");
            // The left join keeps themes that have no status row; their is_selected is then null,
            // and is_locked falls back to the themeinfo value whenever the status row has none.
            db.execSQL("CREATE VIEW IF NOT EXISTS db_view_theme as " +
                    "SELECT tho.id,type,name,theme_url,file_path,cover_url,new_flag,is_hot,is_banner,banner_url,category,lock_url,like_count,ths.is_selected," +
                    "case when ths.is_locked is null then tho.is_locked else ths.is_locked end as is_locked " +
                    "FROM themeinfo  tho " +
                    "LEFT OUTER JOIN theme_status ths ON tho.id = ths.id");
            // cid is the primary key, so each contact holds at most one theme id.
            db.execSQL("CREATE TABLE IF NOT EXISTS contact_theme ("
                    + "cid TEXT PRIMARY KEY,"
                    + "id TEXT "
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug("colorcall", "");
            AppUtils.saveVersion(App.getContext(), "-1");

            // Upgrading from version 1 runs both ALTERs and drops the view; upgrading from version
            // 3 only adds like_count. The final onCreate rebuilds the dropped view and leaves the
            // existing tables alone.
            if(oldVersion < 2){
                addColumn(db,"themeinfo","lock_url","TEXT");
            }
            // Databases older than version 5 lack like_count; the view is dropped so onCreate
            // builds it again with the column.
            if(oldVersion < 5){
                addColumn(db,"themeinfo","like_count","INTEGER");
                db.execSQL("DROP VIEW IF EXISTS db_view_theme");
            }
            onCreate(db);
        }
        private static void addColumn(SQLiteDatabase db, String table, String column, String type) {
            // Names are joined unquoted into the SQL; the only callers pass the fixed names in
            // onUpgrade.
            db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type);
        }
    }
}
