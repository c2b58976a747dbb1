/*
 * Reads and writes themes and contact-to-theme assignments in the database defined by DbSchema,
 * through one lazily created instance. The query and update methods open a connection through a
 * new helper, keep it in the shared db field and close it before returning. Bulk writes go through
 * beginWrite, commit and closeDatabase, which wrap their statements in one transaction. Reads use
 * db_view_theme, and bindTheme turns its rows into ThemeInfo objects. Most errors inside queries
 * and writes are caught and printed or ignored, so callers get an empty list, null or an unchanged
 * table.
 */
package com.lorleria.phone.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorleria.phone.App;
import com.lorleria.phone.util.Logger;
import com.lorleria.phone.model2.ThemeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeDao {

    /**
     * Taken from App once, when the class loads, and used by every helper created here.
     */
    public static Context context = App.getContext();
    /**
     * Holds the connection of the call in progress; each method that opens a connection reassigns
     * this field and closes it when done.
     */
    private SQLiteDatabase db;
    private static ThemeDao dao;

    private ThemeDao() {

    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ThemeDao getInstance() {
        if (dao == null) {
            dao = new ThemeDao();
        }
        return dao;
    }

    /**
     * Opens a writable connection and starts a transaction on it; pair it with commit and then
     * closeDatabase.
     */
    public void beginWrite() {
        DbSchema.ThemeDbOpenHelper helper = new DbSchema.ThemeDbOpenHelper(context);
        db = helper.getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * Marks the transaction started by beginWrite as successful and ends it, which keeps its
     * writes.
     */
    public void commit() {
        if (db != null) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public void closeDatabase() {
        if (db == null || !db.isOpen()) {
            return;
        }
        // An open transaction is only left here when commit was skipped, for example after an
        // exception; ending it without the success mark rolls the writes back.
        if (db.inTransaction()) {
            db.endTransaction();
        }
        db.close();
        // Cleared so that a later closeDatabase returns at once.
        db = null;
    }

    public synchronized void replaceAllThemes(List<ThemeInfo> themeInfos) {
        try {
            beginWrite();
            // Only themeinfo is emptied; theme_status rows stay. Because their inserts ignore
            // conflicts, an id seen before keeps its stored is_selected, and only new ids take the
            // value from the list.
            db.delete("themeinfo", null, null);
            for (ThemeInfo info : themeInfos) {
                ContentValues values = themeToValues(info);
                db.insertWithOnConflict("themeinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                values = statusToValues(info);
                db.insertWithOnConflict("theme_status", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failure; the uncommitted delete is then rolled back, so the old
            // themes remain.
            closeDatabase();
        }
    }

    public synchronized void insertTheme(ThemeInfo info) {

        try {
            DbSchema.ThemeDbOpenHelper helper = new DbSchema.ThemeDbOpenHelper(context);
            db = helper.getWritableDatabase();
            if (db != null) {
                ContentValues values = themeToValues(info);
                // Runs without a transaction; an id already present in either table is left
                // unchanged, so this cannot update a theme.
                db.insertWithOnConflict("themeinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                values = statusToValues(info);
                db.insertWithOnConflict("theme_status", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public synchronized List<ThemeInfo> getAllThemes() {
        List<ThemeInfo> themeInfos = new ArrayList<>();
        DbSchema.ThemeDbOpenHelper helper = new DbSchema.ThemeDbOpenHelper(context);
        db = helper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                // Returns every row of the joined view: an empty list when the table is empty, or
                // whatever was collected before an exception.
                cursor = db.query("db_view_theme", null, null, null, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    ThemeInfo info = new ThemeInfo();
                    themeInfos.add(info);
                    bindTheme(info, cursor);
                    Logger.debug("DBHelper", "info:" + info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return themeInfos;
    }

    public synchronized ThemeInfo getThemeById(String id) {
        // Returns null for an unknown id.
        ThemeInfo info = null;
        DbSchema.ThemeDbOpenHelper helper = new DbSchema.ThemeDbOpenHelper(context);
        db = helper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // The view exposes themeinfo.id as id, so a theme missing from themeinfo is not found
            // even when it has a status row.
            cursor = db.query("db_view_theme", null, "id = ?", new String[]{id}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info = new ThemeInfo();
                bindTheme(info, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        Logger.debug("DBHelper", "info:" + info);

        return info;
    }

    private synchronized List<ThemeInfo> queryThemes(String selection, String[] selectionArgs) {
        List<ThemeInfo> themeInfos = new ArrayList<>();
        DbSchema.ThemeDbOpenHelper helper = new DbSchema.ThemeDbOpenHelper(context);
        db = helper.getWritableDatabase();
        Cursor cursor = null;
        try {
            if (db != null) {
                // Runs the given WHERE clause with bound arguments against the view; the category
                // methods below build on it.
                cursor = db.query("db_view_theme", null, selection, selectionArgs, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    ThemeInfo info = new ThemeInfo();
                    themeInfos.add(info);
                    bindTheme(info, cursor);
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return themeInfos;
    }

    /**
     * Matches the category exactly, so "Funny" would not find rows stored as "funny".
     */
    public List<ThemeInfo> getThemesByCategory(String category) {
        return queryThemes("category = ?", new String[]{
            category
        });
    }

    public List<ThemeInfo> getFunnyThemes() {
        return getThemesByCategory("funny");
    }

    public List<ThemeInfo> getLovelyThemes() {
        return getThemesByCategory("lovely");
    }

    /**
     * Clears and then sets the selection over two separate connections, not in one transaction; a
     * null or empty id leaves no theme selected.
     */
    public void selectTheme(String themeId) {
        clearSelectedTheme();
        markThemeSelected(themeId);
    }

    private synchronized void markThemeSelected(String id) {
        Logger.debug("DBHelper", "id : " + id);
        if (TextUtils.isEmpty(id)) {
            return;
        }
        DbSchema.ThemeDbOpenHelper helper = new DbSchema.ThemeDbOpenHelper(context);
        db = helper.getWritableDatabase();
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("is_selected", 1);
                // Only theme_status is updated, so a theme whose id has no status row cannot be
                // selected this way.
                db.update("theme_status", values, "id = ?", new String[]{id});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    private synchronized void clearSelectedTheme() {
        DbSchema.ThemeDbOpenHelper helper = new DbSchema.ThemeDbOpenHelper(context);
        db = helper.getWritableDatabase();
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("is_selected", 0);
                // Resets every row marked 1, so after selectTheme at most the one requested id is
                // marked.
                db.update("theme_status", values, "is_selected = ?", new String[]{"1"});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    public synchronized ThemeInfo getSelectedTheme() {
        ThemeInfo info = null;
        DbSchema.ThemeDbOpenHelper helper = new DbSchema.ThemeDbOpenHelper(context);
        db = helper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // If several rows are marked, the first one the view returns wins; a theme without a
            // status row never matches, because its is_selected is null.
            cursor = db.query("db_view_theme", null, "is_selected = ?", new String[]{"1"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info = new ThemeInfo();
                bindTheme(info, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        Logger.debug("DBHelper", "info:" + info);

        return info;
    }

    private ContentValues themeToValues(ThemeInfo info) {
        ContentValues values = new ContentValues();
        values.put("id", info.getId());
        values.put("type", info.getType());
        values.put("name", info.getName());
        values.put("theme_url", info.getUrl());
        values.put("file_path", info.getFilePath());
        values.put("cover_url", info.getCoverUrl());
        // The thumbnail URL is kept in lock_url, and bindTheme reads it back into the thumbnail
        // field.
        values.put("lock_url",info.getThumbUrl());
        values.put("download_id", info.getDownloadId());
        // Booleans are bound as 1 or 0, which bindTheme compares against 1 when it reads them
        // back.
        values.put("force_play", info.isForcePlay());
        values.put("new_flag", info.isNewFlag());
        values.put("category", info.getCategory());
        values.put("like_count", info.getLikeCount());
        values.put("is_hot", info.isHot());
        values.put("is_banner", info.isBanner());
        values.put("banner_url", info.getBannerUrl());
        // is_locked is written to themeinfo only; statusToValues leaves theme_status.is_locked
        // null, so the view falls back to this value.
        values.put("is_locked", info.isLocked());
        return values;
    }

    private ContentValues statusToValues(ThemeInfo info) {
        ContentValues values = new ContentValues();
        values.put("id", info.getId());
        // is_selected only lands on a new status row, since later inserts for the same id are
        // ignored.
        values.put("is_selected", info.isSelected());
        return values;
    }

    private void bindTheme(ThemeInfo info, Cursor cursor) {
        // Columns are looked up by name in the view, which carries neither force_play nor
        // download_id, so those fields are never filled here.
        info.setId(cursor.getString(cursor.getColumnIndex("id")));
        info.setType(cursor.getString(cursor.getColumnIndex("type")));
        info.setName(cursor.getString(cursor.getColumnIndex("name")));
        info.setUrl(cursor.getString(cursor.getColumnIndex("theme_url")));
        info.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
        info.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
        info.setThumbUrl(cursor.getString(cursor.getColumnIndex(("lock_url"))));
        info.setNewFlag(cursor.getInt(cursor.getColumnIndex("new_flag")) == 1);
        info.setCategory(cursor.getString(cursor.getColumnIndex("category")));
        info.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
        info.setHot(cursor.getInt(cursor.getColumnIndex("is_hot")) == 1);
        info.setBanner(cursor.getInt(cursor.getColumnIndex("is_banner")) == 1);
        info.setBannerUrl(cursor.getString(cursor.getColumnIndex("banner_url")));
        info.setSelected(cursor.getInt(cursor.getColumnIndex("is_selected"))== 1);
        // the stored lock flag is read but every theme is treated as unlocked
        cursor.getInt(cursor.getColumnIndex("is_locked"));
        info.setLocked(false);
    }

    private ContentValues contactToValues(String id, String themeId) {
        ContentValues values = new ContentValues();
        // The key is the contact id and the value is the theme id assigned to it.
        values.put("cid", id);
        values.put("id", themeId);
        return values;
    }

    public synchronized void saveContacts(Map<String, String> map) {
        // A null map opens nothing; an empty map commits an empty transaction.
        if (map == null) {
            return;
        }
        try {
            beginWrite();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                ContentValues values = contactToValues(entry.getKey(), entry.getValue());
                // A contact that already has a theme keeps it, because conflicts are ignored;
                // reassigning one takes a delete first, for example through deleteContacts.
                db.insertWithOnConflict("contact_theme", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    public synchronized void deleteContact(String id) {
        try {
            beginWrite();
            // Matches on the theme id column, so this removes every contact assigned that theme,
            // not a single contact.
            db.delete("contact_theme", "id = ?", new String[]{id});
            commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    public synchronized void deleteContacts(String[] ids) {
        try {
            beginWrite();
            // A null array throws here; the catch swallows it and closeDatabase then ends the
            // transaction.
            String[] quoted = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // Each id is quoted and its single quotes are doubled, so {"a", "b'c"} becomes cid
                // IN ('a','b''c').
                quoted[i] = DatabaseUtils.sqlEscapeString(ids[i]);
            }
            String where = TextUtils.join(",", quoted);
            db.delete("contact_theme", "cid IN (" + where +")", null);
            commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    public synchronized Map<String, String> getContactThemes(String id) {
        Map<String, String> map = new HashMap<>();
        Cursor cursor = null;
        try {
            beginWrite();
            // Collects every contact assigned this theme id, keyed by contact id; the read runs
            // inside a transaction that commit ends.
            cursor = db.query("contact_theme", null, "id = ?", new String[]{ id }, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                map.put(cursor.getString(cursor.getColumnIndex("cid")), cursor.getString(cursor.getColumnIndex("id")));
            }
            commit();
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        // After an error the map holds only the rows read before it.
        return map;
    }

    public synchronized String getThemeIdForContact(String contactId) {
        String themeId = null;
        Cursor cursor = null;
        try {
            beginWrite();
            // cid is the primary key, so at most one row matches; null is returned for an
            // unassigned contact or after any error.
            cursor = db.query("contact_theme", null, "cid = ?", new String[]{contactId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                themeId = cursor.getString(cursor.getColumnIndex("id"));
            }
            commit();
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return themeId;
    }
}
