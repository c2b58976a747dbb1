/*
 * Drives the theme detail screens end to end on the DetailFixture host. A theme that is not on
 * disk is downloaded from the local server with visible progress; the preview then plays and gives
 * way to calls, and applying it stores it as selected and leads to a rating dialog, a toast or the
 * permission screen, depending on the state. Other tests cover binding contacts through a stub
 * contacts provider and the contact picker, the permission screen's order of requests, and the
 * try-phone prompt. Downloads run on server threads while until advances the main looper, so UI
 * changes are waited for rather than expected at once.
 */
package com.lorleria.phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorleria.phone.HomeActivity;
import com.lorleria.phone.act.PermissionDialogActivity;
import com.lorleria.phone.act.PreviewDetail2Activity;
import com.lorleria.phone.act.PreviewDetailActivity;
import com.lorleria.phone.act.TryPhoneActivity;
import com.lorleria.phone.callui.VideoPlayerManager;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.ser.NotificationServiceV18;
import com.lorleria.phone.store.ThemeDao;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.view.VideoPlayerView;
import com.wafflecopter.multicontactpicker.MultiContactPickerActivity;
import com.xsldx.shining.phone.flash.call.screen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DetailJobsTest extends DetailFixture {

    /**
     * Grants the three runtime permissions and the overlay permission, so applying a theme does
     * not open the permission screen.
     */
    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The platform gives the video view its surface: the preview plays; an incoming call stops it, its end resumes it. */
    private static void playsAndYieldsToCalls(Activity detail, ThemeInfo theme) throws InterruptedException {
        ((VideoPlayerView) detail.findViewById(R.id.animation_view)).onSurfaceTextureAvailable(new SurfaceTexture(0), 9, 16);
        // Once the surface is available, the video manager plays the theme's file.
        assertEquals(theme.getFilePath(), VideoPlayerManager.getInstance().getVideoPath());
        detail.sendBroadcast(new Intent("com.lorleria.phone.intent.action.SHOW_INCALL_VIEW"));
        // The show-in-call broadcast stops playback, and the path goes back to null.
        until(() -> VideoPlayerManager.getInstance().getVideoPath() == null);
        detail.sendBroadcast(new Intent("com.lorleria.phone.intent.action.HIDE_INCALL_VIEW"));
        // The hide-in-call broadcast starts the same file again.
        until(() -> theme.getFilePath().equals(VideoPlayerManager.getInstance().getVideoPath()));
    }

    /**
     * Looks only at the grid's attached children, so it returns null until that cell has been laid
     * out; callers poll it with until.
     */
    private static View cell(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.equals(((TextView) cell.findViewById(R.id.theme_name)).getText().toString())) {
                return cell;
            }
        }
        return null;
    }

    /** Grid cell -> download with progress -> preview plays -> apply (rating, then toast). */
    @Test
    public void gridThemeDownloadsPlaysAndApplies() throws Exception {
        // Here theme_list is a nested object and base_url points at the fixture server, so theme
        // files come from its /theme/ path.
        config("{\"guide_show\":\"0\",\"theme_list\":{\"base_url\":\"" + base + "#SUB#/#NAME#\",\"cover_sub_url\":\"cover\","
                + "\"theme_sub_url\":\"theme\",\"theme_list\":[{\"name\":\"Sea Wave\",\"type\":\"video\",\"cover_n\":\"sea.png\","
                + "\"theme_n\":\"sea.mp4\"},{\"name\":\"Sky Run\",\"type\":\"video\",\"cover_n\":\"sky.png\",\"theme_n\":\"sky.mp4\"}]}}");
        // Sea is already on disk and Sky is not, so opening Sky starts a download.
        ThemeInfo sea = theme("Sea Wave", "sea.mp4", true);
        ThemeInfo sky = theme("Sky Run", "sky.mp4", false);
        // Both preferences are set before HomeActivity is built, so it starts with them already
        // true.
        AppUtils.putBoolean(app, "pref_agree_protocol", true);
        AppUtils.putBoolean(app, "welcome_first_open", true);
        grantAll();
        final RecyclerView grid = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.theme_list);
        until(() -> cell(grid, "Sky Run") != null);
        // Clicking a cell's call_layout opens the detail screen for that theme.
        cell(grid, "Sky Run").findViewById(R.id.call_layout).performClick();

        final PreviewDetail2Activity detail = next(PreviewDetail2Activity.class).get();
        // While the file is missing, the download panel shows and the apply button is hidden.
        assertTrue(shown(detail, R.id.download_layout));
        assertFalse(shown(detail, R.id.apply_cur_theme));
        final TextView percent = detail.findViewById(R.id.down_percent);
        // Waits for text such as "Downloading 37%": one or two digits that do not start with 0, so
        // neither 0% nor 100% matches; the server's 40 ms slices leave time to catch it.
        until(() -> percent.getText().toString().matches("Downloading [1-9]\\d?%"));
        // The percent text and the progress bar show the same number.
        assertEquals(percent.getText().toString(), "Downloading " + ((ProgressBar) detail.findViewById(R.id.progress_bar)).getProgress() + "%");
        until(() -> shown(detail, R.id.apply_cur_theme));
        assertFalse(shown(detail, R.id.download_layout));
        assertTrue(shown(detail, R.id.btn_contacts));
        // The finished file holds all 100,000 bytes of BODY.
        assertEquals(BODY.length, new File(sky.getFilePath()).length());

        playsAndYieldsToCalls(detail, sky);

        // First apply with every permission: stored as current, the grid's check moves, rating dialog.
        detail.findViewById(R.id.apply_cur_theme).performClick();
        assertEquals(sky.getId(), ThemeDao.getInstance().getSelectedTheme().getId());
        // After applying, the button is disabled and reads "Current theme".
        assertFalse(detail.findViewById(R.id.apply_cur_theme).isEnabled());
        assertEquals("Current theme", ((TextView) detail.findViewById(R.id.apply_cur_theme)).getText().toString());
        // The rating dialog is waited for because it appears later, not at the click.
        until(() -> detail.getSupportFragmentManager().findFragmentByTag("RatingDialogFragment") != null);
        // The home grid's check moves from the default theme to Sky.
        assertTrue(((CheckBox) cell(grid, "Sky Run").findViewById(R.id.theme_apply)).isChecked());
        assertFalse(((CheckBox) cell(grid, "default").findViewById(R.id.theme_apply)).isChecked());
        detail.findViewById(R.id.backview).performClick();
        assertTrue(detail.isFinishing());

        // A theme on disk: apply at once; a later apply shows the success toast.
        PreviewDetail2Activity onDisk = detail(PreviewDetail2Activity.class, sea).get();
        // A theme on disk can be applied at once: the button is visible and enabled and no
        // download panel shows.
        assertTrue(shown(onDisk, R.id.apply_cur_theme) && onDisk.findViewById(R.id.apply_cur_theme).isEnabled());
        assertFalse(shown(onDisk, R.id.download_layout));
        onDisk.findViewById(R.id.apply_cur_theme).performClick();
        assertEquals(sea.getId(), ThemeDao.getInstance().getSelectedTheme().getId());
        // This second apply shows the success toast rather than the rating dialog.
        assertEquals("Theme applied", ShadowToast.getTextOfLatestToast());
        onDisk.onBackPressed();
        assertTrue(onDisk.isFinishing());
    }

    /** Banner -> PreviewDetailActivity: download with progress, preview, apply, permission screen. */
    @Test
    public void bannerThemeDownloadsPlaysAppliesAndAsksPermissions() throws Exception {
        // No permissions are granted in this test, so applying will open the permission screen.
        final ThemeInfo sky = theme("Sky Run", "sky.mp4", false);
        store(sky);
        final PreviewDetailActivity detail = detail(PreviewDetailActivity.class, sky).get();
        assertTrue(shown(detail, R.id.download_layout));
        final TextView percent = detail.findViewById(R.id.down_percent);
        // This screen shows only the percent, with no "Downloading" prefix.
        until(() -> percent.getText().toString().matches("[1-9]\\d?%"));
        until(() -> shown(detail, R.id.apply_cur_theme));
        assertFalse(shown(detail, R.id.download_layout));
        playsAndYieldsToCalls(detail, sky);

        detail.findViewById(R.id.apply_cur_theme).performClick();
        assertEquals(sky.getId(), ThemeDao.getInstance().getSelectedTheme().getId());
        assertEquals("Theme applied", ShadowToast.getTextOfLatestToast());
        // The permission screen is started after the toast because permissions are missing.
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionDialogActivity.class.getName(), permission.getComponent().getClassName());
        // The read falls back to true, so the assertion passes only if the extra is present and
        // false.
        assertFalse(permission.getBooleanExtra("extra_notification_alert", true));
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    /** The device's contacts, as ContactsContract.Contacts lists them. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            cursor.addRow(new Object[]{"1", "Ann"});
            cursor.addRow(new Object[]{"2", "Bob"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Contacts button -> permission screen, then the picker; the pick is bound to this theme only. */
    @Test
    public void contactsPickedForThemeAreMovedToIt() throws Exception {
        ThemeInfo sea = theme("Sea Wave", "sea.mp4", true);
        ThemeInfo sky = theme("Sky Run", "sky.mp4", false);
        store(sea, sky);
        // Before the pick, contact 1 is bound to Sky and contact 2 to Sea.
        Map<String, String> bound = new HashMap<>();
        bound.put("1", sky.getId());
        bound.put("2", sea.getId());
        ThemeDao.getInstance().saveContacts(bound);
        // Registers the stub under the contacts authority, so the picker's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        PreviewDetail2Activity detail = detail(PreviewDetail2Activity.class, sea).get();

        // Without READ_CONTACTS, the first click opens the permission screen instead of the
        // picker.
        detail.findViewById(R.id.btn_contacts).performClick();
        next(PermissionDialogActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        detail.findViewById(R.id.btn_contacts).performClick();
        // Peeking leaves the intent in the queue for next and keeps the request code for
        // receiveResult.
        Intent pick = shadowOf(app).peekNextStartedActivityForResult().intent;
        Activity picker = next(MultiContactPickerActivity.class).get();
        // In the picker's layout the list is the first child of the content root and the confirm
        // view is the second.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        // The picker opens with contact 2 checked, since it is bound to Sea, and contact 1, bound
        // to Sky, unchecked.
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));
        list.setItemChecked(0, true);
        list.setItemChecked(1, false);
        root.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        // Delivers the picker's result to the detail screen as the reply to its request.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Contact 1 moves from Sky to Sea, and contact 2, unchecked in the picker, loses its
        // binding.
        Map<String, String> expected = new HashMap<>();
        expected.put("1", sea.getId());
        assertEquals(expected, ThemeDao.getInstance().getContactThemes(sea.getId()));
        assertTrue(ThemeDao.getInstance().getContactThemes(sky.getId()).isEmpty());
        assertNull(ThemeDao.getInstance().getThemeIdForContact("2"));
    }

    /** Apply with permissions missing -> permission screen asks for each, then closes. */
    @Test
    public void permissionScreenAsksForEachGrantAndCloses() throws Exception {
        ThemeInfo sea = theme("Sea Wave", "sea.mp4", true);
        store(sea);
        // With no permissions granted, applying opens the permission screen.
        detail(PreviewDetail2Activity.class, sea).get().findViewById(R.id.apply_cur_theme).performClick();
        PermissionDialogActivity screen = next(PermissionDialogActivity.class).get();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.permission_button).performClick();
        // The first-request preference turns false once the button has been pressed.
        assertFalse(AppUtils.getBoolean(app, "is_first_request_permission", true));
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[3] holds three zeros, and 0 is PERMISSION_GRANTED, so all three requests count
        // as granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);

        Intent overlay = shadowOf(app).getNextStartedActivity();
        // After the runtime permissions, the screen opens the overlay settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        // A cancelled result does not end the screen, since the overlay is now allowed and another
        // step follows.
        assertFalse(screen.isFinishing());

        Intent access = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, access.getAction());
        // Enabling the notification listener means writing its flattened component name into the
        // secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationServiceV18.class).flattenToString());
        shadowOf(screen).receiveResult(access, Activity.RESULT_CANCELED, null);
        // With every grant in place, the screen finishes.
        assertTrue(screen.isFinishing());
    }

    /** First apply in the guide flow with a permission missing -> after the permission screen, the try-phone prompt. */
    @Test
    public void tryPhonePromptAfterPermissionScreen() throws Exception {
        // With "{}" there is no guide_show, and a missing value reads as shown, so the guide flow
        // is on, unlike the fixture's default "0".
        config("{}");
        ThemeInfo sea = theme("Sea Wave", "sea.mp4", true);
        store(sea);
        ActivityController<PreviewDetail2Activity> detail = detail(PreviewDetail2Activity.class, sea);
        detail.get().findViewById(R.id.apply_cur_theme).performClick();
        next(PermissionDialogActivity.class);
        // Pausing and resuming the detail screen stands for returning from the permission screen,
        // which is when the prompt opens.
        detail.pause().resume();

        TryPhoneActivity prompt = next(TryPhoneActivity.class).get();
        prompt.onBackPressed();
        // Back does not close the prompt.
        assertFalse(prompt.isFinishing());
        prompt.findViewById(R.id.enable_btn).performClick();
        // enable_btn starts the dialer and then finishes the prompt.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(prompt.isFinishing());

        // A prompt built directly can be closed with its close button.
        TryPhoneActivity again = Robolectric.buildActivity(TryPhoneActivity.class).setup().get();
        again.findViewById(R.id.close).performClick();
        assertTrue(again.isFinishing());
    }
}
