/*
 * Robolectric tests of the theme detail screens and the DownloadDispatcher singleton, built on the
 * DetailFixture helpers. Most tests start a real FileDownloader task whose listener is the
 * dispatcher, register Heard counters with the dispatcher, and poll with until() before asserting.
 * The tests treat the files named "-slow" as unable to finish until gate.countDown() is called, so
 * they can hold one download while another completes. Every listener a test adds to the singleton
 * is removed before the test ends, so no counter carries over into another test.
 */
package com.lorleria.phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.lorleria.phone.act.PreviewDetail2Activity;
import com.lorleria.phone.act.PreviewDetailActivity;
import com.lorleria.phone.contact.DownloadDispatcher;
import com.lorleria.phone.contact.ImageLoader;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.store.ThemeDao;
import com.lorleria.phone.util.AppUtils;
import com.xsldx.shining.phone.flash.call.screen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DetailRulesTest extends DetailFixture {

    /** Counts the events one listener hears: begin, progress, completed. */
    static class Heard implements DownloadDispatcher.DownloadListener {
        /**
         * The slots are 0 for onTaskBegin, 1 for onTaskProgress and 2 for onTaskCompleted;
         * onTaskPaused has no slot.
         */
        final int[] count = new int[3];
        public void onTaskBegin(BaseDownloadTask task) { count[0]++; }
        public void onTaskProgress(BaseDownloadTask task, int soFar, int total) { count[1]++; }
        public void onTaskCompleted(BaseDownloadTask task) { count[2]++; }
        public void onTaskPaused(BaseDownloadTask task, int soFar, int total) { }
    }

    @Test
    public void dispatcherTellsEachListenerOnceEvenWhenAddedTwice() throws Exception {
        ThemeInfo sky = theme("Sky Run", "sky.mp4", false);
        final Heard twice = new Heard();
        Heard once = new Heard();
        // "twice" is added twice, yet the asserts below expect a single begin and a single
        // completion, so the dispatcher must ignore the second add.
        DownloadDispatcher.getInstance().addListener(twice);
        DownloadDispatcher.getInstance().addListener(once);
        DownloadDispatcher.getInstance().addListener(twice);
        // The dispatcher itself is the task's listener and fans each event out to the listeners
        // registered with it.
        FileDownloader.getImpl().create(sky.getUrl()).setPath(sky.getFilePath()).setListener(DownloadDispatcher.getInstance()).start();
        // Waiting for completion before removing matters: removing earlier would cut off events
        // the asserts count.
        until(() -> twice.count[2] > 0);
        DownloadDispatcher.getInstance().removeListener(twice);
        DownloadDispatcher.getInstance().removeListener(once);
        assertEquals(1, twice.count[0]);
        assertEquals(1, twice.count[2]);
        // The number of progress events depends on how the file arrives, so it is only required to
        // be positive, then compared across listeners. Equal counts show that both listeners got
        // every progress event.
        assertTrue(twice.count[1] > 0);
        assertEquals(twice.count[1], once.count[1]);
        assertEquals(1, once.count[2]);
    }

    @Test
    public void listenerLeavingInItsCompletionLeavesTheOthersTold() throws Exception {
        ThemeInfo sky = theme("Sky Run", "sky.mp4", false);
        // This listener removes itself from inside the dispatcher's completion callback. The test
        // has no assert: it passes only if "staying" still hears the completion, with no exception
        // from the ongoing dispatch.
        Heard leaving = new Heard() {
            @Override public void onTaskCompleted(BaseDownloadTask task) { DownloadDispatcher.getInstance().removeListener(this); }
        };
        final Heard staying = new Heard();
        DownloadDispatcher.getInstance().addListener(leaving);
        DownloadDispatcher.getInstance().addListener(staying);
        FileDownloader.getImpl().create(sky.getUrl()).setPath(sky.getFilePath()).setListener(DownloadDispatcher.getInstance()).start();
        until(() -> staying.count[2] > 0);
        DownloadDispatcher.getInstance().removeListener(staying);
    }

    @Test
    public void coverRequestCarriesTheThemeHeadersWithoutASize() throws Exception {
        final List<String> keys = new CopyOnWriteArrayList<>();
        // Records the X-Key header of each cover request and answers 404 with no body (-1).
        // String.valueOf turns a missing header into "null", so the list still fills and the
        // assert shows the mismatch.
        server.createContext("/cover/", ex -> {
            keys.add(String.valueOf(ex.getRequestHeaders().getFirst("X-Key")));
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        ImageView cover = new ImageView(app);
        // Gives the view fixed 10 by 10 px layout params before the load.
        cover.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
        ImageLoader.getInstance().loadImage(cover, base + "cover/sky.png", Collections.singletonMap("X-Key", "1"));
        until(() -> !keys.isEmpty());
        assertEquals("1", keys.get(0));
    }

    @Test
    public void unknownTotalShowsZeroPercentUntilDone() throws Exception {
        ThemeInfo sky = theme("Sky Run", "sky-chunked.mp4", false);
        store(sky);
        final Heard heard = new Heard();
        DownloadDispatcher.getInstance().addListener(heard);
        final PreviewDetail2Activity detail = detail(PreviewDetail2Activity.class, sky).get();
        // Waiting for more than one progress event means the download is under way before the
        // label is read. With the total unknown, the label must still read 0%.
        until(() -> heard.count[1] > 1);
        assertEquals("Downloading 0%", ((TextView) detail.findViewById(R.id.down_percent)).getText().toString());
        // Once the chunked download ends, the apply button replaces the progress.
        until(() -> shown(detail, R.id.apply_cur_theme));
        DownloadDispatcher.getInstance().removeListener(heard);
    }

    @Test
    public void anotherThemesDownloadLeavesThisDetailDownloading() throws Exception {
        ThemeInfo sky = theme("Sky Run", "sky-slow.mp4", false);
        ThemeInfo sea = theme("Sea Wave", "sea.mp4", false);
        store(sky, sea);
        final PreviewDetail2Activity waiting = detail(PreviewDetail2Activity.class, sky).get();
        final PreviewDetail2Activity other = detail(PreviewDetail2Activity.class, sea).get();
        // The sea download completes while the sky download is held, so its completion must not
        // switch the sky detail to apply.
        until(() -> shown(other, R.id.apply_cur_theme));
        assertTrue(shown(waiting, R.id.download_layout));
        assertFalse(shown(waiting, R.id.apply_cur_theme));
        // Releasing the gate lets the held sky download finish, and only then does its detail show
        // apply.
        gate.countDown();
        until(() -> shown(waiting, R.id.apply_cur_theme));
    }

    @Test
    public void downloadDoneWhileStoppedShowsApplyOnReturn() throws Exception {
        ThemeInfo sky = theme("Sky Run", "sky-slow.mp4", false);
        ThemeInfo sea = theme("Sea Wave", "sea-slow.mp4", false);
        store(sky, sea);
        final Heard heard = new Heard();
        DownloadDispatcher.getInstance().addListener(heard);
        // Both detail activity types are paused and stopped before the gate opens, so both
        // downloads complete while no screen is visible.
        List<ActivityController<? extends Activity>> stopped = Arrays.asList(
                detail(PreviewDetail2Activity.class, sky).pause().stop(), detail(PreviewDetailActivity.class, sea).pause().stop());
        gate.countDown();
        // A count of 2 means both tasks have completed before either activity is resumed.
        until(() -> heard.count[2] == 2);
        DownloadDispatcher.getInstance().removeListener(heard);
        for (ActivityController<? extends Activity> c : stopped) {
            // Each activity must notice on resume that its file is done, showing apply and hiding
            // the download layout.
            final Activity detail = c.start().resume().get();
            until(() -> shown(detail, R.id.apply_cur_theme));
            assertFalse(shown(detail, R.id.download_layout));
        }
    }

    @Test
    public void applyingTheSelectedThemeKeepsItSelected() throws Exception {
        config("{}");
        ThemeInfo sea = theme("Sea Wave", "sea.mp4", true);
        store(sea, theme("Sky Run", "sky.mp4", true));
        // Sea is already the selected theme before its detail first opens.
        ThemeDao.getInstance().selectTheme(sea.getId());
        // First open runs the guide: the button stays enabled to be tapped through it.
        TextView apply = detail(PreviewDetail2Activity.class, sea).get().findViewById(R.id.apply_cur_theme);
        assertTrue(apply.isEnabled());
        // Tapping apply on the already selected theme keeps sea selected and disables the button.
        apply.performClick();
        assertEquals(sea.getId(), ThemeDao.getInstance().getSelectedTheme().getId());
        assertFalse(apply.isEnabled());
        // Reopening the detail keeps the button disabled, labelled "Current theme".
        apply = detail(PreviewDetail2Activity.class, sea).get().findViewById(R.id.apply_cur_theme);
        assertFalse(apply.isEnabled());
        assertEquals("Current theme", apply.getText().toString());
    }

    @Test
    public void unknownThemeClosesEitherDetail() {
        // This id is never stored, so both detail classes must finish during create when no theme
        // matches the "extra_themeinfo" extra.
        ThemeInfo gone = new ThemeInfo();
        gone.setId(AppUtils.md5("Gone"));
        for (Class<? extends Activity> type : Arrays.asList(PreviewDetail2Activity.class, PreviewDetailActivity.class)) {
            Intent intent = new Intent(app, type).putExtra("extra_themeinfo", gone.getId());
            assertTrue(Robolectric.buildActivity(type, intent).create().get().isFinishing());
        }
    }
}
