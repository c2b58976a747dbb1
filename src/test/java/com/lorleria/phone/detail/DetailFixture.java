/*
 * Base class for the detail-screen tests, giving every test the same host. host runs before each
 * test: it points ThemeDao at the application, clears the theme manager's listener, sets the free
 * space, binds the download service, starts a local HTTP server for theme files and writes a
 * default config. The helpers build themes that are served by that server or already on disk,
 * store them, open a detail screen, follow the activity the app started last, and wait for a
 * condition by advancing the main looper. stopServer opens the gate so held requests can finish,
 * then stops the server.
 */
package com.lorleria.phone.detail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;
import com.lorleria.phone.callui.ThemeManager;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.store.ThemeDao;
import com.lorleria.phone.util.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host around the detail screens: a theme file server on 127.0.0.1 (Range requests as a file
 * server answers them; "chunked" files without a length, "slow" files held until {@link #gate}
 * opens), the device's free space, its media decoder, and FileDownloader's service bound as the
 * platform would bind it (Robolectric creates no service on bindService).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DetailFixture {
    /**
     * The payload served for every theme path and written for themes already on disk; tests check
     * its length, not its content.
     */
    static final byte[] BODY = new byte[100_000];
    // One download service for the whole run, as one :filedownloader process serves a device: a second
    // one in this JVM would take over the library's static message flow from the first.
    private static IBinder downloadService;
    /**
     * A latch for each test that holds "slow" responses until it is counted down; stopServer
     * counts it down so held handler threads can end.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    Application app;
    HttpServer server;
    String base;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ThemeDao.context = app;
        // ThemeManager is a shared singleton, so a listener left by an earlier test would
        // otherwise still be called.
        ThemeManager.getInstance().setChangeListener(null);
        // Registers "/" with 100,000 blocks, of which 50,000 are free and 50,000 available, so the
        // free-space check has a known answer.
        ShadowStatFs.registerStats("/", 100_000, 50_000, 50_000);
        if (downloadService == null) {
            Intent bind = new Intent(app, SeparateProcessService.class);
            // Builds the service, runs its onCreate and keeps the binder from onBind, which is
            // what a bound client receives.
            downloadService = Robolectric.buildService(SeparateProcessService.class, bind).create().get().onBind(bind);
        }
        // Registered again in each test because each test has a new application, so bindService
        // for this component gets the shared binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SeparateProcessService.class), downloadService);
        // Port 0 lets the system pick a free port on loopback, and backlog 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a held "slow" request does not
        // block others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/theme/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths containing "chunked" ignore Range, so they always get the whole body with
            // status 200.
            String range = path.contains("chunked") ? null : ex.getRequestHeaders().getFirst("Range");
            int from = 0, to = BODY.length - 1;
            if (range != null) {
                // Parses "bytes=from-to"; the -1 limit keeps an empty last part, so "bytes=40000-"
                // gives to = 99,999 and the header "bytes 40000-99999/100000".
                String[] r = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(r[0]);
                to = r[1].isEmpty() ? to : Integer.parseInt(r[1]);
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + BODY.length);
            }
            try {
                if (path.contains("slow")) {
                    // A "slow" file waits here, before any header is sent, until the gate opens.
                    gate.await();
                }
                // A length of 0 makes HttpServer use chunked transfer, so no length is sent;
                // otherwise the length is that of the range, for example 99,999 - 40,000 + 1 =
                // 60,000.
                ex.sendResponseHeaders(range == null ? 200 : 206, path.contains("chunked") ? 0 : to - from + 1);
                try (OutputStream out = ex.getResponseBody()) {
                    // Writes 10,000-byte slices with a 40 ms pause after each, so a full body
                    // takes ten slices (about 400 ms) and progress can be seen part-way; the last
                    // slice is cut short, for example from 95,000 only 5,000 bytes.
                    for (int i = from; i <= to; i += 10_000) {
                        out.write(BODY, i, Math.min(10_000, to + 1 - i));
                        out.flush();
                        Thread.sleep(40);
                    }
                }
            } catch (InterruptedException e) {
                // If the wait or a pause is interrupted, the exchange is closed, which cuts the
                // response short.
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The default config turns the guide off; tests that need another config write their own.
        config("{\"guide_show\":\"0\"}");
    }

    @After
    public void stopServer() {
        gate.countDown();
        // stop(0) does not wait for exchanges that are still running.
        server.stop(0);
    }

    /**
     * Each call writes a new temp file and points the remote.config.file property at it, so the
     * latest call wins.
     */
    void config(String json) throws Exception {
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty("remote.config.file", file.getPath());
    }

    /** A video theme served as theme/{file}; with onDisk its file is already downloaded. */
    ThemeInfo theme(String name, String file, boolean onDisk) throws Exception {
        ThemeInfo theme = new ThemeInfo();
        theme.setName(name);
        // Every theme built here is a video theme.
        theme.setType("video");
        theme.setId(AppUtils.md5(name));
        theme.setUrl(base + "theme/" + file);
        theme.setCoverUrl(base + "cover/" + file);
        // The file path comes from the theme name, and the theme counts as downloaded once that
        // file exists.
        theme.setFilePath(AppUtils.getThemeFilePath(app, name));
        // Gives ShadowMediaPlayer media info for the file (1000 ms long, no preparation delay) so
        // the preview player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(theme.getFilePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        if (onDisk) {
            // For an on-disk theme, BODY is written to the path, so its size equals a completed
            // download.
            try (OutputStream out = new FileOutputStream(theme.getFilePath())) {
                out.write(BODY);
            }
        }
        return theme;
    }

    void store(ThemeInfo... themes) {
        // Replaces every stored theme with the ones given.
        ThemeDao.getInstance().replaceAllThemes(Arrays.asList(themes));
    }

    /** The detail screen as the grid (extra_themeinfo, extra_downloadid) or the banner opens it. */
    static <T extends Activity> ActivityController<T> detail(Class<T> type, ThemeInfo theme) {
        // Only the id is passed, so the theme has to be in the store before the screen opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("extra_themeinfo", theme.getId());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Builds the activity the app started last, checking its class. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent's text is the failure message, so a failed check shows what was started
        // instead; a null intent also fails.
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds, each advancing the main looper 20 ms and sleeping 10 ms of real time:
        // about 12 s of looper time and at least 6 s of real time before the final assert.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean shown(Activity activity, int id) {
        // isShown is true only if the view and all its ancestors are visible and attached to a
        // window.
        return activity.findViewById(id).isShown();
    }
}
