/*
 * Checks how remote config is read: a ConfigItem's enable flag and attribution list, the hourly
 * gate on refreshing the call-assistant rule, off as the reading of malformed config, VAST
 * validity and media-file choice, decryption of an encrypted theme list, and tracked events.
 * Config text, loading and the record of tracking calls come from ConfigAdsJobsTest's static
 * helpers. Its freshConfig resets state before and after every test here, so no test sees
 * another's config.
 */
package com.lorleria.phone;

import static com.lorleria.phone.ConfigAdsJobsTest.appsFlyerCalls;
import static com.lorleria.phone.ConfigAdsJobsTest.config;
import static com.lorleria.phone.ConfigAdsJobsTest.loadConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.b.ConfigItem;
import com.lorleria.phone.callui.ThemeManager;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.util.CipherUtils;
import com.we.sdk.exchange.inner.vast.model.MediaFiles;
import com.we.sdk.exchange.inner.vast.model.VAST;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ConfigAdsRulesTest {

    @Before
    @After
    public void freshConfig() throws Exception {
        new ConfigAdsJobsTest().freshConfig();
    }

    @Test
    public void enableFlagIsExactlyOneAndAttrMatchesIgnoringCase() throws Exception {
        // With e at 1 and no attr list, any attribution is allowed, null included; an empty list
        // acts the same.
        ConfigItem noList = ConfigItem.fromJson(new JSONObject("{\"e\":1}"));
        assertTrue(noList.isEnabled());
        assertTrue(noList.isAllowed(null));
        assertTrue(ConfigItem.fromJson(new JSONObject("{\"e\":1,\"attr\":[]}")).isAllowed(null));

        // An e of 2 does not enable, since the flag must be exactly 1. A non-empty list matches
        // ignoring case, so tEST-nET passes, while an unlisted name or null is refused.
        ConfigItem listed = ConfigItem.fromJson(new JSONObject("{\"e\":2,\"attr\":[\"Test-Net\"]}"));
        assertFalse(listed.isEnabled());
        assertTrue(listed.isAllowed("tEST-nET"));
        assertFalse(listed.isAllowed("Other-Net"));
        assertFalse(listed.isAllowed(null));
        // Without an e key there is no item at all.
        assertNull(ConfigItem.fromJson(new JSONObject("{\"attr\":[]}")));
    }

    @Test
    public void callAssistantRuleRefreshesAtMostHourly() throws Exception {
        config("{'CFS_config':{'cah':{'e':1}}}");
        UiConfigManager config = loadConfig();
        config.refreshCfsConfig();
        assertTrue(config.shouldShowCallAssistant());

        // Switched off in config, yet still on after this refresh: the last update is under an
        // hour old, so nothing is reread.
        config("{'CFS_config':{'cah':{'e':0}}}");
        config.refreshCfsConfig();
        assertTrue(config.shouldShowCallAssistant());

        Application app = RuntimeEnvironment.getApplication();
        // Backdating the stored update time to one hour and one second ago passes the gate, so
        // this refresh reads e as 0.
        AppUtils.putLong(app, "pref_CFS_config_last_update", System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS - 1000);
        config.refreshCfsConfig();
        assertFalse(config.shouldShowCallAssistant());
    }

    @Test
    public void malformedConfigReadsAsOff() throws Exception {
        // Unclosed braces make the text invalid JSON: the banner reads as off, while the guide
        // still reads as shown.
        config("{'ui_control':{'show_banner':1");
        assertFalse(loadConfig().isBannerEnabled());
        assertTrue(loadConfig().isGuideShown());

        // Valid JSON whose sections are strings instead of objects: after a refresh, banner, popup
        // and call assistant all read as off.
        config("{'ui_control':'{show_banner','CFS_config':'cah: on'}");
        UiConfigManager config = loadConfig();
        config.refreshCfsConfig();
        assertFalse(config.isBannerEnabled() || config.isPopupEnabled() || config.shouldShowCallAssistant());
    }

    @Test
    public void vastIsValidOnlyWithEveryFirstLinkAndAFirstMediaValue() {
        Gson gson = new Gson();
        String[] links = {"Ad", "InLine", "Creatives", "Creative", "Linear", "MediaFiles", "MediaFile"};
        for (String link : links) {
            // Replacing one quoted name on the path from the VAST root to a media file renames
            // that key, so Gson leaves that step unset and the path breaks.
            String doc = ConfigAdsJobsTest.VAST_DOC.replace("'" + link + "'", "''").replace('\'', '"');
            assertFalse(link, gson.fromJson(doc, VAST.class).isValid());
        }
        String firstWithoutText = ConfigAdsJobsTest.VAST_DOC.replace(",'#text':'http://127.0.0.1/hd.mp4'", "");
        assertFalse(gson.fromJson(firstWithoutText.replace('\'', '"'), VAST.class).isValid());
    }

    @Test
    public void bestMediaFileFitsTheScreenAndDropsFilesWithoutValue() {
        Application app = RuntimeEnvironment.getApplication();
        // w is the longer screen side and h the shorter, so the sizes below are landscape in
        // either orientation.
        int w = Math.max(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
        int h = Math.min(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
        // Candidates: a file with no value at screen size, big at 8 times each side, wide at 4
        // times the width but half the height, and fit 10 px over each side. Fit must win, and the
        // valueless file is expected to leave the list, giving 3.
        String json = ("{'MediaFile':[{'@width':" + w + ",'@height':" + h + "},{'#text':'big','@width':" + 8 * w
                + ",'@height':" + 8 * h + "},{'#text':'wide','@width':" + 4 * w + ",'@height':" + h / 2 + "},"
                + "{'#text':'fit','@width':" + (w + 10) + ",'@height':" + (h + 10) + "}]}").replace('\'', '"');
        MediaFiles files = new Gson().fromJson(json, MediaFiles.class);
        assertEquals("fit", files.getBestMediaFile(app).getValue());
        assertEquals(3, files.getMediaFile().size());
    }

    @Test
    public void encryptedRemoteThemeListIsDecrypted() throws Exception {
        String list = ("{'base_url':'http://127.0.0.1/#SUB#/#NAME#','cover_sub_url':'cover','theme_sub_url':'theme',"
                + "'theme_list':[{'name':'Secret Sea','type':'video','cover_n':'sea.png','theme_n':'sea.mp4'}]}")
                .replace('\'', '"');
        // Builds the form the app must decrypt: AES in CBC mode with PKCS5 padding, a key that is
        // the SHA-256 of the passphrase (32 bytes, so AES-256), and a random 16-byte IV placed
        // before the ciphertext, all Base64-encoded.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest("123456789".getBytes("UTF-8")), "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(list.getBytes("UTF-8"));
        byte[] data = new byte[16 + body.length];
        System.arraycopy(iv, 0, data, 0, 16);
        System.arraycopy(body, 0, data, 16, body.length);
        String encrypted = Base64.getEncoder().encodeToString(data);
        // A wrong key, or input that is not Base64, gives null rather than an exception.
        assertNull(CipherUtils.decrypt("another key", encrypted));
        assertNull(CipherUtils.decrypt("123456789", "not a list"));

        Application app = RuntimeEnvironment.getApplication();
        // The list arrives as that encrypted string, and a stored hash that cannot match it makes
        // checkForUpdates treat the list as changed.
        config("{'theme_list':'" + encrypted + "'}");
        AppUtils.saveThemeListMd5(app, "md5 of an older list");
        ThemeManager.getInstance().init(app);
        ThemeManager.getInstance().checkForUpdates();
        String names = "";
        // The update finishes off the test thread, so this polls up to 200 times, 25 ms apart,
        // running main-looper tasks and rebuilding the names each round.
        for (int i = 0; i < 200 && !names.contains("Secret Sea"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            names = "";
            for (ThemeInfo theme : ThemeManager.getInstance().loadThemes()) {
                names += theme.getName() + ";";
            }
        }
        assertTrue(names, names.contains("Secret Sea;"));
    }

    @Test
    public void eventsCarryTheEntryPointAndANullContextDropsThem() throws Exception {
        // true starts recording tracking calls; the later call with false returns what was
        // recorded as one string.
        appsFlyerCalls(true);
        AnalyticsManager.getInstance(RuntimeEnvironment.getApplication()).trackEventWithParam("MainBannerClick", "Sea");
        // An instance got with a null context must drop both kinds of event.
        AnalyticsManager.getInstance(null).trackEvent("DroppedEvent");
        AnalyticsManager.getInstance(null).trackEventWithParam("DroppedEvent", "Sea");
        String calls = appsFlyerCalls(false);
        assertTrue(calls, calls.contains("trackEvent {\"entry_point\":\"Sea\"}, MainBannerClick"));
        assertFalse(calls, calls.contains("DroppedEvent"));
    }
}
