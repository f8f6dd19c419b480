/*
 * Tests the version check, the APK download and install, extra-app downloads with progress and
 * cancelling, the installed-app comparison and the app launch, all driven through the static
 * bridge methods of Happybaby and CheckVersion as the Lua side would call them. Before each test,
 * serve() starts an HttpServer on a free local port that answers every path with SIZE zero bytes,
 * and stop() shuts it down afterwards. A test calls a bridge method and runs idle(), then feeds
 * back the online-check result. It then reads dialogs, lua() entries, started intents and the
 * files in the external download folder.
 */
package com.ci123.happybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** Update and download jobs against an HTTP server on 127.0.0.1, whose URL the test passes as Lua would. */
public class UpdateTest extends HappybabyTestBase {
    /**
     * 20 chunks of 1024 bytes. Under /slow/ each chunk is followed by a 100 ms sleep, so a slow
     * transfer takes about 2 s and a cancel can land in the middle of it.
     */
    private static final int SIZE = 20 * 1024;
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port, so the real port is read back at 55 to build
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow/");
            // The full length is declared before any body is written, so the client knows the
            // total and a finished download can report 100.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < SIZE / 1024; i++) {
                    out.write(new byte[1024]);
                    // Each chunk is flushed on its own so the client receives bytes gradually,
                    // which lets progress(5) appear before a slow transfer ends.
                    out.flush();
                    if (slow) {
                        Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException stopped) {
                // the client cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every download target lies under getExternalStorageDirectory(), so storage is marked as
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, even while a slow exchange is still sending.
        server.stop(0);
    }

    private static File download(String name) {
        // For example, download("game.apk") is <external>/download/game.apk, and download("") is
        // the download folder itself, which the test at 152 uses to reach its parent.
        return new File(Environment.getExternalStorageDirectory() + "/download", name);
    }

    /** Waits for an install intent; null when none comes. */
    private Intent installed(int millis) throws InterruptedException {
        // The action and type are asserted only when an intent arrived, so a null result after the
        // timeout goes back to the caller unchanged.
        Intent it = awaitActivity(millis);
        if (it != null) {
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals("application/vnd.android.package-archive", it.getType());
        }
        return it;
    }

    /** The progress that bridge_get_download_progress gives for idx. */
    private static String progress(int idx) {
        // The progress string holds '|'-separated "idx:percent" pairs. For "13:40|3:100", idx 3
        // matches only "3:100", because "13:40" does not start with "3:", and the result is "100".
        for (String pair : Happybaby.bridge_get_download_progress().split("\\|")) {
            if (pair.startsWith(idx + ":")) {
                return pair.substring(pair.indexOf(':') + 1);
            }
        }
        // Null means idx has no entry yet, which is what the cancel test polls on.
        return null;
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        Happybaby.bridge_check_version(1);
        idle();
        // Argument 1 first asks Lua for the online version, and the loading flag stays true until
        // a result comes back.
        assertEquals("Raw_check_online_version(1)", lua().get(0));
        assertTrue(CheckVersion.bridge_check_show_loading());

        // The offered version comes from the file name: happybaby_v2.0.apk yields the 2.0 shown in
        // the dialog.
        CheckVersion.bridge_check_online_version_success(base + "/apk/happybaby_v2.0.apk");
        idle();
        assertFalse(CheckVersion.bridge_check_show_loading());
        assertEquals("有更新版本 2.0 可用，是否更新？", message(latestDialog()));
        // The positive button starts the download. It finishes asynchronously, so the install
        // intent is awaited for up to 5 s.
        click(AlertDialog.BUTTON_POSITIVE);

        Intent install = installed(5000);
        assertEquals("file://" + download("happybaby_v2.0.apk"), install.getDataString());
        // The stored file must hold the whole body of SIZE bytes.
        assertEquals(SIZE, download("happybaby_v2.0.apk").length());
    }

    @Test
    public void sameVersionIsTheLatestOnlyWhenAsked() {
        Happybaby.bridge_check_version(1);
        idle();
        CheckVersion.bridge_check_online_version_success(base + "/apk/happybaby_v1.0.apk");
        idle();
        // With argument 1, an equal version still brings up the "already latest" dialog.
        assertEquals("此版本已是最新版本,无需更新。", message(latestDialog()));
        latestDialog().dismiss();

        // With argument 0, the same equal version must open no dialog, so the check at 120 passes
        // only if nothing is showing.
        Happybaby.bridge_check_version(0);
        idle();
        CheckVersion.bridge_check_online_version_success(base + "/apk/happybaby_v1.0.apk");
        idle();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void versionPartsCompareAsNumbers() {
        // The installed versionName is set through the shadow. 1.9 against an offered 1.10 must be
        // an update because 10 > 9, whereas a plain string compare would rank "1.10" below "1.9".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        Happybaby.bridge_check_version(1);
        idle();
        CheckVersion.bridge_check_online_version_success(base + "/apk/happybaby_v1.10.apk");
        idle();
        assertEquals("有更新版本 1.10 可用，是否更新？", message(latestDialog()));
        latestDialog().dismiss();

        // The reverse case, installed 1.10 against an offered 1.9, must give the "latest" message.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
        Happybaby.bridge_check_version(1);
        idle();
        CheckVersion.bridge_check_online_version_success(base + "/apk/happybaby_v1.9.apk");
        idle();
        assertEquals("此版本已是最新版本,无需更新。", message(latestDialog()));
    }

    @Test
    public void failedOnlineCheckEndsTheLoading() {
        Happybaby.bridge_check_version(1);
        idle();
        assertTrue(CheckVersion.bridge_check_show_loading());
        CheckVersion.bridge_check_online_version_fail();
        // The failure call ends the loading state at once, with no idle() between it and the
        // assert.
        assertFalse(CheckVersion.bridge_check_show_loading());
    }

    @Test
    public void downloadThatCannotBeStoredShowsTheError() throws Exception {
        // download("") has the external root as its parent. The root is created so that a plain
        // file named "download" can take the folder's place, and the APK then cannot be written
        // under it.
        download("").getParentFile().mkdirs();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "download").createNewFile());
        Happybaby.bridge_check_version(1);
        idle();
        CheckVersion.bridge_check_online_version_success(base + "/apk/happybaby_v2.0.apk");
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        // This polls for up to 250 × 20 ms = 5 s and runs idle() each round, so the error dialog
        // posted to the main looper can appear.
        for (int i = 0; i < 250 && !"下载错误".equals(shadowOf(latestDialog()).getTitle()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("下载错误", shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void extraAppIsDownloadedWithProgressAndInstalled() throws Exception {
        // 3 is the index under which this download's progress is reported.
        Happybaby.bridge_download_extra_app(base + "/extra/game.apk", 3);
        Intent install = installed(5000);
        assertEquals("file://" + download("game.apk"), install.getDataString());
        assertEquals(SIZE, download("game.apk").length());
        assertEquals("100", progress(3));

        // Downloading the same file again, with game.apk already present, must still end in an
        // install and a progress of 100.
        Happybaby.bridge_download_extra_app(base + "/extra/game.apk", 3);
        assertEquals("file://" + download("game.apk"), installed(5000).getDataString());
        assertEquals("100", progress(3));
    }

    @Test
    public void cancelStopsTheExtraAppDownload() throws Exception {
        Happybaby.bridge_download_extra_app(base + "/slow/other.apk", 5);
        // The loop waits until index 5 first reports progress, that is, until the slow transfer is
        // under way.
        for (int i = 0; i < 250 && progress(5) == null; i++) {
            Thread.sleep(20);
        }
        Happybaby.bridge_download_cancel(5);
        // The 3 s wait is longer than the roughly 2 s slow transfer, so a download that kept going
        // would have produced an install intent.
        assertNull(installed(3000));
        // Only part of the body was written before the cancel stopped it.
        assertTrue(download("other.apk").length() < SIZE);
    }

    @Test
    public void installedAppIsNullSameOrOld() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        other.versionName = "1.2";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Each result goes back to Lua function 4. Installed 1.2 against an asked 1.2 gives Same,
        // against 1.3 gives Old, and a package that is not installed gives Null.
        Happybaby.bridge_judge_app_install("com.other.game", "1.2", 4);
        Happybaby.bridge_judge_app_install("com.other.game", "1.3", 4);
        Happybaby.bridge_judge_app_install("com.none.game", "1.2", 4);
        assertEquals("[4(Same), 4(Old), 4(Null)]", lua().toString());
    }

    @Test
    public void otherAppOpensOncePerTwoSeconds() throws Exception {
        ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter lets the package's main activity be resolved by its package name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        Happybaby.bridge_jump_to_other_app("com.other.game");
        assertEquals(main, awaitActivity(2000).getComponent());
        // A second jump within two seconds must start nothing. The 500 ms sleep gives any start
        // time to show up.
        Happybaby.bridge_jump_to_other_app("com.other.game");
        Thread.sleep(500);
        assertNull(nextActivity());
    }
}
