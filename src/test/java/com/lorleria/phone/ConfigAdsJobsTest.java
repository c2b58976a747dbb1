/*
 * Tests remote config flags, analytics events, two banner ad adapters and the VAST model under
 * Robolectric. Config is fed from a temporary JSON file named in a system property; freshConfig
 * clears that property and the config singleton before and after each test, and tests call it
 * mid-way to read config with no file. Ad adapters are loaded the way a mediation host would,
 * through a listener and the non-public loadAd, and analytics calls are read back from AppsFlyer's
 * own debug record.
 */
package com.lorleria.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.gson.Gson;
import com.lorleria.phone.act.PhoneFinishActivity;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.model2.CallLogInfo;
import com.we.sdk.core.api.listener.AdError;
import com.we.sdk.core.api.listener.SimpleAdListener;
import com.we.sdk.core.api.model.BannerAdSize;
import com.we.sdk.core.api.model.ILineItem;
import com.we.sdk.core.custom.CustomBanner;
import com.we.sdk.exchange.ExchangeBannerAd;
import com.we.sdk.exchange.inner.vast.model.MediaFile;
import com.we.sdk.exchange.inner.vast.model.VAST;
import com.we.sdk.mediation.banner.DspBanner;
import com.we.sdk.mediation.banner.ToutiaoBanner;
import com.xsldx.shining.phone.flash.call.screen.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Remote config, analytics, ad adapters, VAST model. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAdsJobsTest {

    /**
     * VAST in JSON form, attributes under @ keys and element text under #text; single quotes are
     * swapped for double before parsing. Four media files run from 1280x720 down to 320x240.
     */
    static final String VAST_DOC = "{'@version':'3.0','Ad':[{'InLine':{'Creatives':{'Creative':[{'Linear':[{'MediaFiles':"
            + "{'MediaFile':[{'@width':'1280','@height':'720','#text':'http://127.0.0.1/hd.mp4'},"
            + "{'@width':'854','@height':'480','#text':'http://127.0.0.1/wvga.mp4'},"
            + "{'@width':'480','@height':'320','#text':'http://127.0.0.1/sd.mp4'},"
            + "{'@width':'320','@height':'240','#text':'http://127.0.0.1/qvga.mp4'}]}}]}]}}}]}";

    /** Writes the remote config file that the config stand-in reads and names it in the setting. */
    static void config(String json) throws Exception {
        // Created in the system temp directory and deleted when the JVM exits.
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        // Turns the single-quoted test strings into double-quoted JSON.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
        // Each call writes a new file and points the setting at it, so the last call wins.
        System.setProperty("remote.config.file", file.getPath());
    }

    /** UiConfigManager is a process singleton that outlives a test's application: start a fresh one. */
    @Before
    @After
    public void freshConfig() throws Exception {
        Field instance = UiConfigManager.class.getDeclaredField("instance");
        // setAccessible lets the field be written whatever its access; once it is null the next
        // getInstance builds a manager for the current application.
        instance.setAccessible(true);
        instance.set(null, null);
        System.clearProperty("remote.config.file");
    }

    static UiConfigManager loadConfig() {
        // Reads the file named at this moment; a config made after freshConfig with no file gets
        // every default.
        UiConfigManager config = UiConfigManager.getInstance(RuntimeEnvironment.getApplication());
        config.load();
        return config;
    }

    /**
     * What AppsFlyer 5.4.3 itself recorded: the real library keeps every public API call
     * ("trackEvent {params}, name") in its debug record, com.appsflyer.internal.ae, until it has
     * launched with a dev key. reset drops the record, as the library's own reset does.
     */
    static String appsFlyerCalls(boolean reset) throws Exception {
        // The record is the static field whose type is the class itself. With reset it is nulled
        // before being read, so record is null and an empty string comes back; otherwise each
        // JSONArray field of the record is joined, one call per line.
        Class<?> type = Class.forName("com.appsflyer.internal.ae");
        Field[] fields = type.getDeclaredFields();
        Object record = null;
        for (Field f : fields) {
            f.setAccessible(true);
            if (f.getType() == type) {
                if (reset) {
                    f.set(null, null);
                }
                record = f.get(null);
            }
        }
        StringBuilder calls = new StringBuilder();
        for (Field f : fields) {
            if (record != null && f.getType() == JSONArray.class) {
                JSONArray lines = (JSONArray) f.get(record);
                for (int i = 0; i < lines.length(); i++) {
                    calls.append(lines.getString(i)).append('\n');
                }
            }
        }
        return calls.toString();
    }

    static ILineItem lineItem(final BannerAdSize size, final Map<String, String> extras) {
        return new ILineItem() {
            public BannerAdSize getBannerAdSize() { return size; }
            // The 1.5 here is the bid floor the DSP adapter's no-fill message quotes.
            public double getEcpm() { return 1.5; }
            public Map<String, String> getServerExtras() { return extras; }
        };
    }

    /** Does the mediation host's part: sets the listener, loads, and returns what the listener got. */
    static List<AdError> load(CustomBanner banner) throws Exception {
        final List<AdError> errors = new ArrayList<>();
        banner.setAdListener(new SimpleAdListener() {
            @Override
            public void onAdLoaded() {
                // Null marks a load and an error a failure, so the list's size counts callbacks.
                errors.add(null);
            }

            @Override
            public void onAdFailedToLoad(AdError error) {
                errors.add(error);
            }
        });
        // loadAd is found on CustomBanner and made accessible; invoking it still runs the
        // adapter's override.
        Method loadAd = CustomBanner.class.getDeclaredMethod("loadAd");
        loadAd.setAccessible(true);
        loadAd.invoke(banner);
        return errors;
    }

    @Test
    public void remoteConfigFlagsAndCallAssistantCarrierRule() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        config("{'ui_control':{'show_banner':1,'show_popup':1},'guide_show':'0','force_request_permissions':'on',"
                + "'move_stack_to_back':'on','theme_list':'{}','CFS_config':{'cah':{'e':1,'attr':['Test-Net']}}}");
        // The device reports TEST-NET while attr lists Test-Net: the carrier rule matches
        // regardless of case.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("TEST-NET");
        UiConfigManager config = loadConfig();
        // Each flag follows its key: 1 and on read true, and the string 0 turns the guide off.
        assertTrue(config.isBannerEnabled());
        assertTrue(config.isPopupEnabled());
        assertFalse(config.isGuideShown());
        assertTrue(config.isForceRequestPermissions());
        assertTrue(config.isMoveStackToBack());
        assertEquals("{}", config.getThemeList());
        // load alone leaves the assistant off; only refreshCfsConfig applies the carrier rule.
        assertFalse(config.shouldShowCallAssistant());
        config.refreshCfsConfig();
        assertTrue(config.shouldShowCallAssistant());

        // Without the file every flag reads off, the guide shows and the assistant has no rule.
        freshConfig();
        config = loadConfig();
        config.refreshCfsConfig();
        assertFalse(config.isBannerEnabled() || config.isPopupEnabled() || config.isForceRequestPermissions()
                || config.isMoveStackToBack() || config.shouldShowCallAssistant());
        assertTrue(config.isGuideShown());
        // With no file the theme list is null rather than empty.
        assertNull(config.getThemeList());
    }

    @Test
    public void callEndScreenEventsReachAppsFlyer() throws Exception {
        // Drops what earlier tests recorded so only this screen's events are checked.
        appsFlyerCalls(true);
        CallLogInfo call = new CallLogInfo();
        call.setCallType(CallLog.Calls.INCOMING_TYPE);
        call.setPhoneNumber("5550100");
        PhoneFinishActivity screen = Robolectric.buildActivity(PhoneFinishActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), PhoneFinishActivity.class)
                        .putExtra("extra_callinfo", call)).setup().get();
        screen.findViewById(R.id.alert_close_btn).performClick();
        String calls = appsFlyerCalls(false);
        // Opening an incoming call's screen logs CallEndShow and CallCountIncoming; the close
        // click adds CallEndCloseClick, all with empty params.
        assertTrue(calls, calls.contains("trackEvent {}, CallEndShow"));
        assertTrue(calls, calls.contains("trackEvent {}, CallCountIncoming"));
        assertTrue(calls, calls.contains("trackEvent {}, CallEndCloseClick"));
    }

    @Test
    public void adAdaptersReportNoFillWithMappedSizesAndCallEndAdStaysHidden() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DspBanner dsp = new DspBanner(app, lineItem(BannerAdSize.BANNER_300_250, null));
        List<AdError> dspErrors = load(dsp);
        // One callback, a no-fill error naming the size and the 1.5 floor, and the ad view gets no
        // children.
        assertEquals(1, dspErrors.size());
        assertEquals(AdError.CODE_NO_FILL, dspErrors.get(0).getCode());
        assertTrue(dspErrors.get(0).getMessage(), dspErrors.get(0).getMessage().contains("no Banner_300_250 ad above bid floor 1.5"));
        assertEquals(0, ((ExchangeBannerAd) dsp.getAdView()).getChildCount());

        Map<String, String> extras = new HashMap<>();
        extras.put("app_id", "app-1");
        // Ids given as server extras; the load still reports no fill.
        extras.put("code_id", "code-1");
        ToutiaoBanner toutiao = new ToutiaoBanner(app, lineItem(BannerAdSize.BANNER_728_90, extras));
        List<AdError> toutiaoErrors = load(toutiao);
        assertEquals(1, toutiaoErrors.size());
        assertEquals(AdError.CODE_NO_FILL, toutiaoErrors.get(0).getCode());
        // The adapter asks for the size in pixels, rounded to nearest: 728x90 at density 1.0,
        // 1456x180 at 2.0.
        float density = app.getResources().getDisplayMetrics().density;
        assertTrue(toutiaoErrors.get(0).getMessage(), toutiaoErrors.get(0).getMessage()
                .contains("no ad for " + (int) (728 * density + 0.5f) + "x" + (int) (90 * density + 0.5f) + " px"));
        // After a failed load this adapter has no ad view.
        assertNull(toutiao.getAdView());

        // The call-end screen asks for its native ad; none loads, so its container stays hidden.
        config("{'CFS_call_end':'placement-1'}");
        CallLogInfo call = new CallLogInfo();
        call.setCallType(CallLog.Calls.MISSED_TYPE);
        PhoneFinishActivity screen = Robolectric.buildActivity(PhoneFinishActivity.class,
                new android.content.Intent(app, PhoneFinishActivity.class).putExtra("extra_callinfo", call)).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.ad_banner_layout).getVisibility());
    }

    @Test
    public void vastDocumentParsedCheckedAndBestMediaFileChosen() throws Exception {
        Gson gson = new Gson();
        VAST vast = gson.fromJson(VAST_DOC.replace('\'', '"'), VAST.class);
        assertEquals("3.0", vast.getVersion());
        // Valid here because the one linear has media files; the empty case below fails it.
        assertTrue(vast.isValid());
        MediaFile best = vast.getAd().get(0).getInLine().getCreatives().getCreative().get(0).getLinear().get(0)
                .getMediaFiles().getBestMediaFile(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1/sd.mp4", best.getValue());
        assertEquals(Integer.valueOf(480), best.getWidth());

        VAST noMedia = gson.fromJson("{'@version':'3.0','Ad':[{'InLine':{'Creatives':{'Creative':[{'Linear':"
                + "[{'MediaFiles':{'MediaFile':[]}}]}]}}}]}".replace('\'', '"'), VAST.class);
        // The same shape with an empty MediaFile list is not valid.
        assertFalse(noMedia.isValid());
    }
}
