/*
 * Checks single bridge calls against the Android services they touch, each on an activity the base
 * class launches fresh. Most tests call the static bridge method directly and run the main looper
 * with idle when the call posts work. Results are read back from Robolectric shadows, from the log
 * tags the code writes to, or from files in the app's files directory.
 */
package com.ci123.happybaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ci123.happybaby.components.alarm.AlarmService;
import com.lansalix.PushService;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class HappybabyTest extends HappybabyTestBase {

    @Test
    public void startResumeAndPause() {
        // Launch starts AlarmService first and then PushService with happybaby_run true, in that
        // order.
        Intent alarm = nextService();
        assertEquals(AlarmService.class.getName(), alarm.getComponent().getClassName());
        Intent push = nextService();
        assertEquals(PushService.class.getName(), push.getComponent().getClassName());
        assertTrue(push.getBooleanExtra("happybaby_run", false));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(Happybaby.is_active());

        // Pausing starts PushService again without the extra, releases the wake lock taken on
        // resume and clears is_active.
        controller.pause();
        Intent paused = nextService();
        assertEquals(PushService.class.getName(), paused.getComponent().getClassName());
        assertFalse(paused.hasExtra("happybaby_run"));
        assertFalse(lock.isHeld());
        assertFalse(Happybaby.is_active());
    }

    @Test
    public void hideLogo() {
        ViewGroup game = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Index 1 of the game layout holds the logo image above the first child; hiding it leaves
        // one child.
        assertTrue(game.getChildAt(1) instanceof ImageView);
        Happybaby.bridge_hide_logo_view();
        idle();
        assertEquals(1, game.getChildCount());
        assertFalse(game.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void vibrateOnAndOff() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        Happybaby.bridge_set_vibrator(true);
        assertTrue(shadowOf(vibrator).isVibrating());
        // A pattern of 500 ms wait and 500 ms on, with repeat index 0, loops until it is switched
        // off.
        assertArrayEquals(new long[] {500, 500}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        Happybaby.bridge_set_vibrator(false);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void musicVolumeIsAFractionOfTheMaximum() {
        Happybaby.bridge_set_music_volume(0.5f);
        // The level is stored in whole steps: with the 15-step maximum this expects, 0.5 gives
        // 7.5, which is kept as 7 and read back as 7/15.
        assertEquals(7f / 15f, Happybaby.bridge_get_music_volume(), 1e-6);
    }

    @Test
    public void timePickerSendsTheTimeToLua() {
        Happybaby.bridge_call_time_picker(21, 5);
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        // Hour and minute reach Lua unpadded, so 5 minutes appears as 5, not 05.
        assertTrue(lua().contains("Raw_bridge_callback(21:5)"));
    }

    @Test
    public void toastIsCentred() {
        Happybaby.bridge_show_toast("你好");
        idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenMetrics() {
        // 360 by 640 dp at the 3x scale of xxhdpi gives 1080 by 1920 pixels and a density of 480
        // dpi.
        assertEquals(1080, Happybaby.getScreenWidth());
        assertEquals(1920, Happybaby.getScreenHeight());
        assertEquals(480f, Happybaby.getScreenDensity(), 0);
    }

    @Test
    public void umengEventCarriesThePairsAndTheValue() {
        Happybaby.bridge_umeng_event("alarm", "{\"hero\":\"2\",\"days\":\"5\"}", true, 9);
        Happybaby.bridge_umeng_event("open", null, true, 9);
        idle();
        // The second-to-last line belongs to the first call, since the later call with null pairs
        // logs after it.
        String valued = logs("MobclickAgent").get(logs("MobclickAgent").size() - 2);
        assertTrue(valued, valued.startsWith("onEventValue alarm {") && valued.endsWith("} 9"));
        // Pair order in the logged map is not fixed, so each pair is checked on its own.
        assertTrue(valued, valued.contains("hero=2") && valued.contains("days=5"));
        assertTrue(logs("MobclickAgent").contains("onEvent open"));
    }

    @Test
    public void newerApkEmptiesTheOldVersionFolders() throws Exception {
        // The installed versionName is set to 2.10 so it can be compared with what version.dat
        // holds.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.10";
        File old = new File(app.getFilesDir(), "v1/main.lua");
        File current = new File(app.getFilesDir(), "v2/main.lua");
        old.getParentFile().mkdirs();
        current.getParentFile().mkdirs();
        old.createNewFile();
        current.createNewFile();

        writeFile("version.dat", "{\"version\":\"2.10\"}");
        Happybaby.java_version_judge();
        // Equal versions keep every folder.
        assertTrue(old.exists());

        writeFile("version.dat", "{\"version\":\"2.9\"}");
        Happybaby.java_version_judge();
        // 2.9 must count as older than 2.10, which only holds when the parts are compared as
        // numbers, not as text; the old folder goes and the current version's folder stays.
        assertFalse(old.exists());
        assertTrue(current.exists());
    }

    @Test
    public void dataManagerReadsNestedKeysOrGivesEmpty() throws Exception {
        writeFile("user.dat", "{\"qq\":{\"openid\":\"ABC\"}}");
        assertEquals("ABC", DataManager.load("user.dat", "qq.openid"));
        // A missing key and a missing file both give an empty string, not null.
        assertEquals("", DataManager.load("user.dat", "qq.token"));
        assertEquals("", DataManager.load("missing.dat", "qq.openid"));
    }

    @Test
    public void luaFetchReachesTheHandler() {
        Happybaby.call_lua_fetch("news");
        // Nothing is logged before idle, so the fetch is posted to the main looper rather than run
        // inside the call.
        assertTrue(logs("happybaby").isEmpty());
        idle();
        assertEquals("30", logs("happybaby").get(0));
    }
}
