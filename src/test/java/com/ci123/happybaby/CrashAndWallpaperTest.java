/*
 * Covers the wallpaper picker and the crash-report flow. The picker is opened through the bridge
 * call and then built from the started intent. NATIVE graphics mode gives real bitmap pixels so
 * the preview colour can be read, and the shadow below fixes the wallpaper size the picker must
 * scale to. The crash tests reach CrashHandler from a native crash, from a scheduled restart and
 * from the download-error dialog.
 */
package com.ci123.happybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ci123.happybaby.wallpaper.WallPaperActivity;
import com.lansalix.happybaby.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWallpaperManager;

@Config(shadows = CrashAndWallpaperTest.SizedWallpaperManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashAndWallpaperTest extends HappybabyTestBase {

    /** A wallpaper manager that asks for a 960x800 wallpaper. */
    @Implements(WallpaperManager.class)
    public static class SizedWallpaperManager extends ShadowWallpaperManager {
        @Implementation
        protected int getDesiredMinimumWidth() {
            // The picker reads these values to size the bitmap it sets, and the test checks that
            // the stored wallpaper is exactly 960 by 800.
            return 960;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return 800;
        }
    }

    private WallPaperActivity openWallpaper() {
        Happybaby.bridge_jump_to_wallpaper_view();
        idle();
        // The bridge call only starts the activity; building it from that intent runs its
        // lifecycle so its views exist.
        return Robolectric.buildActivity(WallPaperActivity.class, nextActivity()).setup().get();
    }

    private static int shown(ImageView view) {
        // One pixel stands for the preview's colour; the expected colours are the ones at that
        // spot in items 0 and 3.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void wallpaperPreviewSetAndClose() {
        WallPaperActivity wp = openWallpaper();
        Gallery gallery = (Gallery) wp.findViewById(R.id.gallery);
        ImageView preview = (ImageView) wp.findViewById(R.id.image);
        ImageView button = (ImageView) wp.findViewById(R.id.imageButton1);
        // The gallery holds ten pictures, and item 0 is previewed at first.
        assertEquals(10, gallery.getAdapter().getCount());
        assertEquals(Color.rgb(200, 60, 60), shown(preview));

        gallery.setSelection(3);
        idle();
        assertEquals(Color.rgb(220, 180, 40), shown(preview));

        // Setting the wallpaper swaps the button to the done image but keeps the picker open.
        button.performClick();
        WallpaperManager manager = WallpaperManager.getInstance(wp);
        assertEquals(960, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals(800, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());
        assertEquals(R.drawable.shezhiwancheng, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertFalse(wp.isFinishing());

        // dragged to another item and released: that item can be set in turn
        View.OnTouchListener drag = shadowOf(gallery).getOnTouchListener();
        drag.onTouch(gallery, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        gallery.setSelection(5);
        idle();
        drag.onTouch(gallery, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(R.drawable.shezhibizhi, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertFalse(wp.isFinishing());
        assertEquals(R.drawable.shezhiwancheng, shadowOf(button.getDrawable()).getCreatedFromResId());
        // A click while the done image shows closes the picker.
        button.performClick();
        assertTrue(wp.isFinishing());

        wp = openWallpaper();
        // The top bar and the back key are the other two ways out; each needs a fresh picker,
        // since the previous one is finishing.
        wp.findViewById(R.id.topbar).performClick();
        assertTrue(wp.isFinishing());
        wp = openWallpaper();
        wp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(wp.isFinishing());
    }

    private CrashHandler openCrashReport() {
        Intent it = nextActivity();
        assertEquals(CrashHandler.class.getName(), it.getComponent().getClassName());
        // The report is launched with the crashing process's pid in its extras.
        assertEquals(Process.myPid(), it.getIntExtra("pid", 0));
        return Robolectric.buildActivity(CrashHandler.class, it).setup().get();
    }

    @Test
    public void crashReportFailsWithoutALogAndCancelCloses() throws Exception {
        Happybaby.nativeCrashed(11);
        CrashHandler report = openCrashReport();
        report.findViewById(R.id.report).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        // Sending runs off the main thread; polling 100 times at 20 ms gives it up to two seconds
        // to finish and update the dialog.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        // With no crash log present the send fails, the dialog keeps the failure message and the
        // report stays open.
        assertEquals("发送失败", shadowOf(progress).getMessage());
        assertFalse(report.isFinishing());

        report.findViewById(R.id.cancel).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void restartAfterAReportRelaunchesHappybaby() throws Exception {
        controller.pause();
        // set_alarm schedules a PendingIntent, and sending it by hand fires it at once.
        CrashHandler.set_alarm(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        idle();
        Intent relaunch = awaitActivity(3000);
        assertEquals(Happybaby.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch carries -1, the same no-alarm value that bridge_check_alarm returns.
        assertEquals(-1, relaunch.getIntExtra("idx", 0));
    }

    @Test
    public void downloadErrorDialogClosesOrOpensTheReport() {
        Happybaby.call_pop_download_error();
        idle();
        AlertDialog dialog = latestDialog();
        assertTrue(message(dialog).startsWith("未能成功定位到服务器"));
        // The positive button only closes the dialog; the neutral one opens the crash report,
        // which openCrashReport's assertions check.
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        Happybaby.call_pop_download_error();
        idle();
        click(AlertDialog.BUTTON_NEUTRAL);
        openCrashReport();
    }
}
