/*
 * Tests, under Robolectric, the rules behind the home screen: how a remote theme list becomes
 * stored themes, how the theme store handles selection, locks and contact bindings, how the theme
 * manager reports a change of current theme, and how config flags read loose values. setUp points
 * ThemeDao at the test's application before any dao call. Config text is written with the config
 * helper shared from HomeJobsTest, and results are read back through ThemeDao, AppUtils
 * preferences or UiConfigManager. For list tests, remoteList writes the config, calls
 * ThemeManager's init and then checkForUpdates, and waits with settle before the assertions run.
 */
package com.lorleria.phone;

import static com.lorleria.phone.HomeJobsTest.config;
import static com.lorleria.phone.HomeJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.lorleria.phone.callui.ThemeManager;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.store.DbSchema;
import com.lorleria.phone.store.ThemeDao;
import com.lorleria.phone.util.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules under the home jobs: remote theme list parsing, the theme store, config flags. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /**
     * Robolectric's application for the current test, assigned in setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ThemeDao takes its context from this static field, so it has to be set before the first
        // dao call; Robolectric gives each test a new application, so it is set again for every
        // test.
        ThemeDao.context = app;
    }

    /** Puts list as the config's remote theme list and runs the app's update check to its end. */
    private void remoteList(String list) throws Exception {
        // The list goes in as a JSON string value, not a nested object, so the update check
        // receives it as text; the same path can then carry plain garbage or Base64 ciphertext.
        config(new JSONObject().put("theme_list", list).toString());
        ThemeManager.getInstance().init(app);
        ThemeManager.getInstance().checkForUpdates();
        // settle is called so that the background work of the check has finished before the store
        // is read.
        settle();
    }

    /**
     * Sorts the names so the assertions do not depend on row order; String order puts uppercase
     * first, so "Owl" (O is 79) comes before "default" (d is 100).
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (ThemeInfo info : ThemeDao.getInstance().getAllThemes()) {
            names.add(info.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void remoteListBuildsUrlsDropsInvalidItemsKeepsNewestVersion() throws Exception {
        // As after a first start: the bundled list's hash is stored.
        AppUtils.saveThemeListMd5(app, "bundled");
        remoteList("{\"theme_ver\": 5, \"base_url\": \"http://127.0.0.1:1/#SUB#/#NAME#\", \"cover_sub_url\": \"c\","
                + " \"theme_sub_url\": \"t\", \"lock_sub_url\": \"l\", \"theme_list\": ["
                + "{\"name\": \"Owl\", \"type\": \"gif\", \"link_count\": 3, \"cover_n\": \"o.png\", \"theme_n\": \"o.gif\", \"lock_n\": \"o.jpg\"},"
                + "{\"name\": \"No File\", \"type\": \"gif\", \"cover_n\": \"n.png\"},"
                + "{\"type\": \"gif\", \"cover_n\": \"x.png\", \"theme_n\": \"x.gif\"},"
                + "{\"name\": \"No Type\", \"cover_n\": \"y.png\", \"theme_n\": \"y.gif\"}]}");
        // Apart from the one valid remote item, the store also holds the theme named "default".
        assertEquals(List.of("Owl", "default"), names());
        // A theme's id is the MD5 of its name, so the stored theme is found by hashing "Owl".
        ThemeInfo owl = ThemeDao.getInstance().getThemeById(AppUtils.md5("Owl"));
        assertEquals("http://127.0.0.1:1/c/o.png", owl.getCoverUrl());
        assertEquals("http://127.0.0.1:1/t/o.gif", owl.getUrl());
        // lock_n, placed under lock_sub_url, becomes the thumb URL.
        assertEquals("http://127.0.0.1:1/l/o.jpg", owl.getThumbUrl());
        // link_count is what the theme reports as its like count.
        assertEquals(3, owl.getLikeCount());
        // The list's theme_ver is kept in the pref_theme_ver preference; the -1 default would show
        // it was never written.
        assertEquals(5, AppUtils.getInt(app, "pref_theme_ver", -1));

        // An older theme_ver replaces the list but not the stored version.
        remoteList("{\"theme_ver\": 3, \"base_url\": \"h/#SUB#/#NAME#\", \"cover_sub_url\": \"c\", \"theme_sub_url\": \"t\","
                + " \"theme_list\": [{\"name\": \"Elk\", \"type\": \"video\", \"cover_n\": \"e\", \"theme_n\": \"e\"}]}");
        // This list has no lock_sub_url and no lock_n, and Elk is still stored, so neither is
        // required.
        assertEquals(List.of("Elk", "default"), names());
        assertEquals(5, AppUtils.getInt(app, "pref_theme_ver", -1));

        // Text that is neither JSON nor decrypts keeps the list; encrypted JSON is read.
        remoteList("not a theme list");
        assertEquals(List.of("Elk", "default"), names());
        // The decrypted list has no theme_ver, and Yak still replaces Elk, so a missing version
        // does not stop the replacement.
        remoteList(encrypt("{\"base_url\": \"h/#SUB#/#NAME#\", \"cover_sub_url\": \"c\", \"theme_sub_url\": \"t\","
                + " \"theme_list\": [{\"name\": \"Yak\", \"type\": \"video\", \"cover_n\": \"y\", \"theme_n\": \"y\"}]}"));
        assertEquals(List.of("Yak", "default"), names());
    }

    /**
     * Encrypts text the way the update check can read it, as the assertion after it shows: the key
     * is the SHA-256 digest of a fixed passphrase (32 bytes, so AES-256), the mode is CBC with
     * PKCS5 padding and the IV is 16 zero bytes. For a 100-byte text the padding gives 112 bytes
     * of ciphertext, the buffer holds 128 bytes, and the Base64 string is 172 characters long.
     */
    private static String encrypt(String text) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("123456789".getBytes("UTF-8"));
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
        // The first 16 bytes are left as zeros, the same bytes as the IV, and the ciphertext
        // follows them.
        byte[] all = new byte[16 + body.length];
        System.arraycopy(body, 0, all, 16, body.length);
        // NO_WRAP keeps the Base64 on one line, so it fits inside a single JSON string value.
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    /**
     * Builds a theme that is not yet saved; its id is the MD5 of its name, the same id the list
     * parsing gives.
     */
    private static ThemeInfo theme(String name, boolean locked) {
        ThemeInfo info = new ThemeInfo();
        info.setId(AppUtils.md5(name));
        info.setName(name);
        info.setLocked(locked);
        return info;
    }

    @Test
    public void themeStoreSelectionLockViewAndContactBinding() throws Exception {
        ThemeDao dao = ThemeDao.getInstance();
        ThemeInfo a = theme("A", true);
        ThemeInfo b = theme("B", false);
        dao.insertTheme(a);
        dao.insertTheme(b);
        // With nothing selected yet, the dao answers null, and an unknown id also gives null
        // rather than an error.
        assertNull(dao.getSelectedTheme());
        assertNull(dao.getThemeById("unknown"));
        // Selecting A and then B leaves only B selected, because the second selection clears A's
        // flag.
        dao.selectTheme(a.getId());
        dao.selectTheme(b.getId());
        assertEquals(b, dao.getSelectedTheme());
        assertFalse(dao.getThemeById(a.getId()).isSelected());

        // The view shows themeinfo's lock unless theme_status has one; the dao reports all unlocked.
        SQLiteDatabase db = new DbSchema.ThemeDbOpenHelper(app).getWritableDatabase();
        // A new helper opens the database the dao wrote to, so A, inserted as locked, reads 1 in
        // the view.
        assertEquals(1, viewLock(db, a.getId()));
        ContentValues unlock = new ContentValues();
        unlock.put("is_locked", 0);
        // Only theme_status changes; the themeinfo row for A still says locked.
        db.update("theme_status", unlock, "id = ?", new String[]{a.getId()});
        assertEquals(0, viewLock(db, a.getId()));
        // The helper's own connection is closed before the test goes back to the dao.
        db.close();
        assertFalse(dao.getThemeById(a.getId()).isLocked());

        // A contact keeps its first theme until it is unbound.
        dao.saveContacts(Map.of("c1", a.getId(), "c2", a.getId()));
        dao.saveContacts(Map.of("c1", b.getId()));
        assertEquals(a.getId(), dao.getThemeIdForContact("c1"));
        // Once c1 is unbound, binding it to B takes effect, and B's map then holds c1 alone.
        dao.deleteContacts(new String[]{"c1"});
        dao.saveContacts(Map.of("c1", b.getId()));
        assertEquals(Map.of("c1", b.getId()), dao.getContactThemes(b.getId()));
        // deleteContact takes a theme id here; it removes c2's binding to A, while c1, now bound
        // to B, is untouched.
        dao.deleteContact(a.getId());
        assertNull(dao.getThemeIdForContact("c2"));
    }

    @Test
    public void themeMissingFromTheLoadedListStillBecomesCurrent() {
        ThemeManager manager = ThemeManager.getInstance();
        ThemeInfo a = theme("A", false);
        ThemeInfo b = theme("B", false);
        ThemeDao.getInstance().insertTheme(a);
        // The manager loads the store while it holds only A, so B is not among the loaded themes.
        manager.loadThemes();
        // The listener is cleared so that the switch to A is not recorded.
        manager.setChangeListener(null);
        manager.setCurrentTheme(a);
        List<ThemeInfo> told = new ArrayList<>();
        // The listener is given the old theme and then the new one, and both go into told in that
        // order.
        manager.setChangeListener((from, to) -> { told.add(from); told.add(to); });
        manager.setCurrentTheme(b);
        // ThemeManager is a singleton shared with later tests, so the listener is removed again.
        manager.setChangeListener(null);
        // B was never loaded but still becomes current, and the listener sees the change from A to
        // B.
        assertEquals(List.of(a, b), told);
    }

    /**
     * Reads is_locked for one id from the db_view_theme view; asserting moveToFirst makes a
     * missing row fail the test instead of reading an empty cursor, and the cursor is closed
     * afterwards.
     */
    private static int viewLock(SQLiteDatabase db, String id) {
        try (Cursor c = db.rawQuery("SELECT is_locked FROM db_view_theme WHERE id = ?", new String[]{id})) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void configFlagsOnMissingOrMalformedConfig() throws Exception {
        UiConfigManager ui = UiConfigManager.getInstance(app);
        // The numeric 1 and the string "1" both switch a flag on, and so does "on" for
        // force_request_permissions; guide_show "0" hides the guide.
        config("{\"ui_control\": {\"show_banner\": 1, \"show_popup\": \"1\"}, \"guide_show\": \"0\","
                + " \"force_request_permissions\": \"on\"}");
        assertTrue(ui.isBannerEnabled() && ui.isPopupEnabled() && ui.isForceRequestPermissions());
        assertFalse(ui.isGuideShown());

        // "yes" and the uppercase "ON" are not accepted, and a flag that is absent, as show_popup
        // is here, reads false; guide_show "no" is not an off value, so the guide falls back to
        // shown.
        config("{\"ui_control\": {\"show_banner\": \"yes\"}, \"guide_show\": \"no\", \"force_request_permissions\": \"ON\"}");
        assertFalse(ui.isBannerEnabled() || ui.isPopupEnabled() || ui.isForceRequestPermissions());
        assertTrue(ui.isGuideShown());

        // Points the config at a file that does not exist: the guide reads as shown, the theme
        // list is null and the flags are false. The same ui instance follows each new config.
        System.setProperty("remote.config.file", app.getFilesDir() + "/missing.json");
        assertTrue(ui.isGuideShown());
        assertNull(ui.getThemeList());
        assertFalse(ui.isForceRequestPermissions() || ui.isMoveStackToBack());
    }
}
