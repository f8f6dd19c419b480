/*
 * Gives every Robolectric test a freshly launched and resumed Happybaby, plus helpers that drive
 * the main looper, read log output, fake the network, write app files and read the queues of
 * started activities, services and dialogs. Helpers that read queues consume what they return, so
 * the order of calls in a test matters.
 */
package com.ci123.happybaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.ci123.happybaby.components.alarm.AlarmDisableKeyguard;
import com.ci123.happybaby.components.alarm.AlarmWakeLock;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Launches Happybaby as Android does; the tests then make the bridge calls the Lua side would. */
@RunWith(RobolectricTestRunner.class)
public abstract class HappybabyTestBase {
    protected ActivityController<Happybaby> controller;
    protected Happybaby activity;
    protected Application app;

    @Before
    public void launch() {
        // setup runs create, start and resume, so each test begins with the activity in front and
        // its launch services already queued.
        controller = Robolectric.buildActivity(Happybaby.class).setup();
        activity = controller.get();
        app = activity.getApplication();
    }

    /** The alarm's locks are static and outlive a test, as Happybaby.onPause would release them. */
    @After
    public void releaseAlarmLocks() {
        AlarmWakeLock.releaseCpuLock();
        AlarmDisableKeyguard.release();
    }

    protected static void idle() {
        // Runs every task queued on the main looper; calls that post to the UI thread need it
        // before their effects can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached the (absent) Lua game through Cocos2dxLuaJavaBridge. */
    protected static List<String> lua() {
        return logs("Cocos2dxLuaJavaBridge");
    }

    protected static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<String>();
        // Only the message text is kept, without level or throwable.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    /** A connected network of that type, or none for -1. */
    protected void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The info is marked CONNECTED in both state and detail and as available, so isConnected
        // holds; -1 sets no active network at all.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected void writeFile(String name, String content) throws IOException {
        FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits up to millis for an activity started from another thread, running the main looper meanwhile; null when none comes. */
    protected Intent awaitActivity(int millis) throws InterruptedException {
        // Polls every 20 ms, so 3000 gives 150 tries, and runs the looper before each check so
        // that posted starts land.
        for (int i = 0; i < millis / 20; i++) {
            idle();
            Intent it = nextActivity();
            if (it != null) {
                return it;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Makes a bridge call from its own thread, as the Lua side does from the game's thread; rethrows what it threw. */
    protected static void fromLua(Runnable call) throws Throwable {
        final Throwable[] thrown = new Throwable[1];
        // The one-element array lets the lambda pass its throwable out, and join makes the value
        // it stored visible to the read after it.
        Thread lua = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        lua.start();
        lua.join();
        if (thrown[0] != null) {
            throw thrown[0];
        }
        // Running the looper afterwards carries out whatever the call posted to the main thread.
        idle();
    }

    protected Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static void click(int button) {
        // Running the looper after the click lets the handlers the dialog posts run before the
        // test asserts.
        latestDialog().getButton(button).performClick();
        idle();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
