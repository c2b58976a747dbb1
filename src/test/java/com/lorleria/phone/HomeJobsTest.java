/*
 * Runs the home screen and the screens it leads to: agreement pages from the privacy gate and
 * settings, the theme grid with filters and detail launch, the banner, the first-cell guide, the
 * welcome pages and the permission tip. Remote config goes in through config, which writes a temp
 * JSON file, points a system property at it and reloads UiConfigManager. settle then pumps the
 * main looper until ThemeManager's worker threads end, so the grid is final before anything is
 * asserted. Started screens are read from the application shadow with lastStarted, and open checks
 * an intent's target before building that screen.
 */
package com.lorleria.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.lorleria.phone.act.PermissionDialogActivity;
import com.lorleria.phone.act.PreviewDetail2Activity;
import com.lorleria.phone.act.PreviewDetailActivity;
import com.lorleria.phone.act.PrivacyTipActivity;
import com.lorleria.phone.act.SysActivity;
import com.lorleria.phone.act.WebViewActivity;
import com.lorleria.phone.act.WelcomeGuideActivity;
import com.lorleria.phone.callui.SettingsManager;
import com.lorleria.phone.callui.ThemeManager;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.contact.DownloadDispatcher;
import com.lorleria.phone.guide.GuideOverlay;
import com.lorleria.phone.model2.BannerInfo;
import com.lorleria.phone.store.ThemeDao;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.view.BannerView;
import com.xsldx.shining.phone.flash.call.screen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Agreement pages, home grid, banner, guide, welcome pages, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HomeJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The dao keeps the context of the first App of this JVM; each test has its own App.
        ThemeDao.context = app;
    }

    /** Writes the remote config the stand-in reads, and has UiConfigManager load it. */
    static void config(String json) throws Exception {
        // The temp file is removed at JVM exit; load() rereads the config at once, so the next
        // screen sees it.
        File file = File.createTempFile("config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty("remote.config.file", file.getAbsolutePath());
        UiConfigManager.getInstance(RuntimeEnvironment.getApplication()).load();
    }

    /** Runs the main looper until ThemeManager's load threads have ended and their results are in. */
    static void settle() throws Exception {
        // Up to 400 rounds, 25 ms apart, about 10 s. A thread can end after posting results, so
        // the threads must be gone both before and after a second idle that runs those results.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!themeThreadAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!themeThreadAlive()) {
                    return;
                }
            }
            Thread.sleep(25);
        }
        fail("theme threads still running");
    }

    private static boolean themeThreadAlive() {
        // ThemeManager's threads are found by class name: any live thread whose class is nested in
        // ThemeManager or anonymous within it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().startsWith("com.lorleria.phone.callui.ThemeManager$")) {
                return true;
            }
        }
        return false;
    }

    /** The intent started last (Robolectric hands out the newest first); older ones are dropped. */
    private Intent lastStarted() {
        Intent last = shadowOf(app).getNextStartedActivity();
        // Drains the rest so the next read starts clean; the result is null when nothing was
        // started.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return last;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // A wrong target fails here, rather than the test building a screen the intent never asked
        // for.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private ActivityController<HomeActivity> home() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits for the theme loads so the grid is complete.
        settle();
        return home;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only rows laid out as children, in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.theme_name)).getText().toString());
        }
        return names;
    }

    private void assertAgreementPage(Intent intent, String page, String title) throws Exception {
        WebViewActivity web = open(WebViewActivity.class, intent);
        assertEquals(title, ((TextView) web.findViewById(R.id.title_view)).getText().toString());
        // The page is loaded from the app's assets; opening that asset then shows the file exists,
        // throwing if it does not.
        assertEquals("file:///android_asset/" + page, shadowOf((WebView) web.findViewById(R.id.cfcp_webview)).getLastLoadedUrl());
        app.getAssets().open(page).close();
    }

    @Test
    public void privacyGateLinksOpenTheAgreementPages() throws Exception {
        PrivacyTipActivity gate = Robolectric.buildActivity(PrivacyTipActivity.class).setup().get();
        TextView text = gate.findViewById(R.id.bs_protocol_text);
        Spanned spanned = (Spanned) text.getText();
        // Each link span in the protocol text is clicked in turn.
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        String sa = gate.getString(R.string.cfcp_service_agreement);
        String pp = gate.getString(R.string.cfcp_privacy_policy);
        for (ClickableSpan span : spans) {
            String linkText = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
            span.onClick(text);
            if (linkText.equals(sa)) {
                assertAgreementPage(lastStarted(), "sa.html", sa);
            } else if (linkText.equals(pp)) {
                assertAgreementPage(lastStarted(), "pp.html", pp);
            } else {
                // The one link that is neither page starts nothing.
                assertNull(lastStarted());
            }
        }
        // Checked after the loop, so all three links have run.
        assertEquals(3, spans.length);
    }

    @Test
    public void gridShowsBundledThenRemoteThemesFiltersAndOpensDetail() throws Exception {
        // Guide off, so no overlay covers the grid.
        config("{\"guide_show\": \"0\"}");
        HomeActivity home = home().get();
        RecyclerView list = home.findViewById(R.id.theme_list);
        // Bundled list: the default theme first, then six themes.
        assertEquals(List.of("default", "Dancing Cat", "Silly Dog", "Laughing Duck", "Pink Hearts", "Bunny Hug", "Starry Night"), names(list));
        View first = list.getChildAt(0);
        // The default theme is the applied one, with its check box shown and checked, while the
        // second cell hides its own.
        assertTrue(first.findViewById(R.id.theme_apply).isShown());
        assertTrue(((CheckBox) first.findViewById(R.id.theme_apply)).isChecked());
        View cat = list.getChildAt(1);
        // Dancing Cat shows a count of 1520 and the hot icon; Laughing Duck, the fourth cell,
        // hides its flag.
        assertEquals("1520", ((TextView) cat.findViewById(R.id.theme_favorite)).getText().toString());
        assertEquals(R.drawable.ic_hot, shadowOf(((ImageView) cat.findViewById(R.id.newflag_view)).getDrawable()).getCreatedFromResId());
        assertFalse(list.getChildAt(1).findViewById(R.id.theme_apply).isShown());
        assertFalse(list.getChildAt(3).findViewById(R.id.newflag_view).isShown());

        // Category buttons filter the list: funny keeps the three themes after default, lovely the
        // last three, and all brings back all seven; each click's update waits on the looper.
        home.findViewById(R.id.btn_funny).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Dancing Cat", "Silly Dog", "Laughing Duck"), names(list));
        home.findViewById(R.id.btn_lovely).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Pink Hearts", "Bunny Hug", "Starry Night"), names(list));
        home.findViewById(R.id.btn_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, list.getChildCount());

        // A download reported for a shown theme hands its id on to the detail screen.
        String catUrl = "http://127.0.0.1:8080/theme/dancing_cat.mp4";
        // A task for the cat's video, saved at that theme's file path; progress is private in
        // DownloadDispatcher, so reflection reports 10 of 100 for it.
        BaseDownloadTask task = FileDownloader.getImpl().create(catUrl).setPath(AppUtils.getThemeFilePath(app, "Dancing Cat"));
        Method progress = DownloadDispatcher.class.getDeclaredMethod("progress", BaseDownloadTask.class, int.class, int.class);
        progress.setAccessible(true);
        progress.invoke(DownloadDispatcher.getInstance(), task, 10, 100);
        // Drops intents started so far, so the next read is the click's.
        lastStarted();
        list.getChildAt(1).findViewById(R.id.call_layout).performClick();
        Intent detail = lastStarted();
        assertEquals(PreviewDetail2Activity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the md5 of the theme name and the task's id.
        assertEquals(AppUtils.md5("Dancing Cat"), detail.getStringExtra("extra_themeinfo"));
        assertEquals(task.getId(), detail.getIntExtra("extra_downloadid", 0));

        // Next start: a remote list with another hash replaces the bundled one.
        config("{\"guide_show\": \"0\", \"theme_list\": {\"base_url\": \"http://127.0.0.1:1/#SUB#/#NAME#\","
                + " \"cover_sub_url\": \"c\", \"theme_sub_url\": \"t\", \"theme_list\": ["
                + "{\"name\": \"Remote Fox\", \"type\": \"video\", \"category\": \"funny\", \"link_count\": 7, \"cover_n\": \"f.png\", \"theme_n\": \"f.mp4\"}]}}");
        // A new home and settle pick up the remote list: default, then Remote Fox.
        list = home().get().findViewById(R.id.theme_list);
        assertEquals(List.of("default", "Remote Fox"), names(list));
    }

    @Test
    public void closingHomeOnAFilterKeepsTheManagersList() throws Exception {
        config("{\"guide_show\": \"0\"}");
        ActivityController<HomeActivity> home = home();
        home.get().findViewById(R.id.btn_funny).performClick();
        // After filtering to funny, destroying home leaves the shared manager holding the three
        // filtered themes.
        home.pause().stop().destroy();
        assertEquals(3, ((List<?>) ReflectionHelpers.getField(ThemeManager.getInstance(), "themes")).size());
    }

    @Test
    public void permissionTipOpensPermissionScreenAndFollowsGrantsAfterFirstRequest() throws Exception {
        config("{\"guide_show\": \"0\"}");
        ActivityController<HomeActivity> home = home();
        View tip = home.get().findViewById(R.id.notification_new_tip);
        // The tip opens the permission screen; its button records that the first request was made,
        // so the flag reads false.
        tip.performClick();
        PermissionDialogActivity permissions = open(PermissionDialogActivity.class, lastStarted());
        permissions.findViewById(R.id.permission_button).performClick();
        assertFalse(AppUtils.getBoolean(app, "is_first_request_permission", true));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
        // Pause then resume reruns the tip check: the three runtime permissions alone leave the
        // tip shown, and adding the app's notification listener to secure settings hides it.
        home.pause().resume();
        assertTrue(tip.isShown());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.lorleria.phone.ser.NotificationServiceV18");
        home.pause().resume();
        assertFalse(tip.isShown());
    }

    @Test
    public void bannerRotatesBannerThemesAndOpensBannerDetail() throws Exception {
        config("{\"guide_show\": \"0\", \"ui_control\": {\"show_banner\": 1}}");
        HomeActivity home = home().get();
        assertTrue(home.findViewById(R.id.banner_view).isShown());
        ViewPager pager = home.findViewById(R.id.view_pager_banner);
        // Each banner page carries its BannerInfo as its tag; ids are sorted on both sides so page
        // order does not matter, and the two banners are Dancing Cat and the default theme.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ids.add(((BannerInfo) pager.getChildAt(i).getTag()).getId());
        }
        ids.sort(null);
        List<String> expected = new ArrayList<>(List.of(AppUtils.md5("Dancing Cat"), AppUtils.md5("file:///android_assets/default_theme.mp4")));
        expected.sort(null);
        assertEquals(expected, ids);

        int start = pager.getCurrentItem();
        // Mid-range start: there are pages to swipe back to.
        assertTrue(start > 0);
        // Each 3 s of main-looper time advances the pager one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(start + 1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(start + 2, pager.getCurrentItem());
        // Two banners: the third page is the first banner again.
        BannerView.BannerPagerAdapter adapter = (BannerView.BannerPagerAdapter) pager.getAdapter();
        assertEquals(adapter.toRealPosition(start), adapter.toRealPosition(start + 2));

        // Drains older intents, then clicks every laid-out page whose banner is Dancing Cat; the
        // last intent is the detail screen.
        lastStarted();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (AppUtils.md5("Dancing Cat").equals(((BannerInfo) pager.getChildAt(i).getTag()).getId())) {
                pager.getChildAt(i).performClick();
            }
        }
        Intent detail = lastStarted();
        assertEquals(PreviewDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(AppUtils.md5("Dancing Cat"), detail.getStringExtra("extra_themeinfo"));

        // ui_control without show_banner hides the banner on the next home.
        config("{\"guide_show\": \"0\", \"ui_control\": {}}");
        assertFalse(home().get().findViewById(R.id.banner_view).isShown());
    }

    private static GuideOverlay guide(Activity activity) {
        // The guide is added to the content frame; the result is null when none is there.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GuideOverlay) {
                return (GuideOverlay) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void firstCellGuideShowsOnceUnlessConfigSaysZero() throws Exception {
        config("{\"guide_show\": \"0\"}");
        HomeActivity home = home().get();
        // One second of looper time lets the guide appear if it is going to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(guide(home));

        // With no guide_show key the guide appears; tapping it removes it and opens the detail
        // screen for the first cell, the default theme.
        config("{}");
        home = home().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lastStarted();
        guide(home).performClick();
        assertNull(guide(home));
        Intent detail = lastStarted();
        assertEquals(PreviewDetail2Activity.class.getName(), detail.getComponent().getClassName());
        assertEquals(AppUtils.md5("file:///android_assets/default_theme.mp4"), detail.getStringExtra("extra_themeinfo"));

        // A third home shows no guide, so it shows only once.
        home = home().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(guide(home));
    }

    @Test
    public void welcomePagesShowOnceOnFirstHome() throws Exception {
        // The first home starts a screen whose intent opens a welcome guide with two pages;
        // pausing it finishes it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<WelcomeGuideActivity> welcome = Robolectric.buildActivity(WelcomeGuideActivity.class, intent).setup();
        assertEquals(2, ((ViewPager) welcome.get().findViewById(R.id.vp_guide)).getAdapter().getCount());
        welcome.pause();
        assertTrue(welcome.get().isFinishing());

        // A second home starts nothing; settle lets its theme threads end before the next test.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        settle();
    }

    @Test
    public void settingsSwitchPersistsAndLinksOpenAgreementPages() throws Exception {
        SysActivity settings = Robolectric.buildActivity(SysActivity.class).setup().get();
        // The switch mirrors SettingsManager; a click flips the stored value, which a new settings
        // screen reads back.
        SwitchCompat toggle = settings.findViewById(R.id.setting_item_call_assistant_toggle);
        boolean before = SettingsManager.getInstance(app).isCallAssistantEnabled();
        assertEquals(before, toggle.isChecked());
        toggle.performClick();
        assertEquals(!before, SettingsManager.getInstance(app).isCallAssistantEnabled());
        settings = Robolectric.buildActivity(SysActivity.class).setup().get();
        assertEquals(!before, ((SwitchCompat) settings.findViewById(R.id.setting_item_call_assistant_toggle)).isChecked());

        // The bottom links open the service agreement and privacy pages.
        settings.findViewById(R.id.cfcp_setting_bottom_sa).performClick();
        assertAgreementPage(lastStarted(), "sa.html", settings.getString(R.string.cfcp_service_agreement));
        settings.findViewById(R.id.cfcp_setting_bottom_pp).performClick();
        assertAgreementPage(lastStarted(), "pp.html", settings.getString(R.string.cfcp_privacy_policy));
    }
}
