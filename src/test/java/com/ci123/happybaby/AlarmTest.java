/*
 * Drives the alarm flow under Robolectric. Entries are written to alarm.dat and alarm_sleep.dat,
 * and the bridge call must then schedule the earliest one with AlarmManager and tell AlarmService
 * its time. A fired broadcast must either reach Lua or relaunch Happybaby. The helpers build
 * entries relative to the current minute, read back the shadow's next scheduled alarm and walk the
 * started-service queue in order, so each test's assertions depend on which service starts came
 * before them.
 */
package com.ci123.happybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ci123.happybaby.components.alarm.Alarm;
import com.ci123.happybaby.components.alarm.AlarmDisableKeyguard;
import com.ci123.happybaby.components.alarm.AlarmService;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AlarmTest extends HappybabyTestBase {

    /** An alarm.dat entry ringing every day at the minute that lies minutesAhead from now. */
    private static String normal(boolean off, int minutesAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesAhead);
        // Only hour and minute are taken from the shifted calendar, so an entry built at 14:25:40
        // with minutesAhead 60 asks for 15:25.
        return "{\"is_shake\":true,\"is_off\":" + off + ",\"sleep_time\":5,\"min\":" + c.get(Calendar.MINUTE)
                + ",\"hour\":" + c.get(Calendar.HOUR_OF_DAY) + ",\"volume\":0.5,\"days\":1111111,\"hero\":1}";
    }

    /**
     * Gives the same shifted minute as normal(), with seconds and milliseconds cut, so 14:25:40
     * plus 60 gives 15:25:00, matching a trigger time computed from an entry's hour and minute.
     */
    private static long minute(int minutesAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesAhead);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Robolectric's record of the next alarm set on AlarmManager, or null when none is pending.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduled() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private long serviceTime() {
        Intent it;
        // Skips started services until an AlarmService start that carries set_alarm, consuming
        // everything before it; successive calls therefore return successive reported times.
        while (!AlarmService.class.getName().equals((it = nextService()).getComponent().getClassName())
                || !it.getBooleanExtra("set_alarm", false)) {
        }
        return it.getLongExtra("alarm_time", -1);
    }

    @Test
    public void earliestAlarmIsScheduledWithItsIdx() throws Exception {
        // The third entry is only 10 minutes ahead but switched off, so the 60-minute second entry
        // must win over the 180-minute first.
        writeFile("alarm.dat", "[" + normal(false, 180) + "," + normal(false, 60) + "," + normal(true, 10) + "]");
        Happybaby.bridge_set_alarm(1);
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = scheduled();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(minute(60), alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Alarm.ALARM_ALERT_ACTION, fired.getAction());
        // The idx extra is the entry's 1-based position, so the second entry gives 2.
        assertEquals(2, fired.getIntExtra("idx", 0));
        String toast = ShadowToast.getTextOfLatestToast();
        // A figure of 2 hours fits only the 180-minute first entry, so the countdown is not taken
        // from the scheduled 60-minute one.
        assertTrue(toast, toast.startsWith("2小时") && toast.endsWith("分后，闹钟将响起"));
        // AlarmService is told the same trigger time that AlarmManager got.
        assertEquals(minute(60), serviceTime());
    }

    @Test
    public void sleepAlarmAloneIsScheduledAndNoneCancels() throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 30);
        writeFile("alarm.dat", "[" + normal(true, 10) + "]");
        // The null first element stays in the array; the entry after it carries its own idx 7, and
        // the fired intent must carry that value instead of a position.
        writeFile("alarm_sleep.dat", "[null,{\"idx\":7,\"year\":" + c.get(Calendar.YEAR) + ",\"month\":" + (c.get(Calendar.MONTH) + 1)
                + ",\"day\":" + c.get(Calendar.DAY_OF_MONTH) + ",\"hour\":" + c.get(Calendar.HOUR_OF_DAY)
                + ",\"min\":" + c.get(Calendar.MINUTE) + ",\"sec\":" + c.get(Calendar.SECOND) + "}]");
        Happybaby.bridge_set_alarm(0);
        // Sleep entries keep their seconds, so only milliseconds are cut: the expected trigger is
        // now plus 30 minutes, to the second.
        c.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled();
        assertEquals(c.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(7, shadowOf(alarm.operation).getSavedIntent().getIntExtra("idx", 0));

        // An empty sleep list beside a switched-off normal alarm leaves nothing to schedule, so
        // the pending alarm is cancelled.
        writeFile("alarm_sleep.dat", "[]");
        Happybaby.bridge_set_alarm(0);
        assertNull(scheduled());
        // The first bridge_set_alarm call reported the sleep time, and the second reports 0,
        // meaning no alarm.
        assertEquals(c.getTimeInMillis(), serviceTime());
        assertEquals(0, serviceTime());
    }

    @Test
    public void serviceNotifiesTheNextAlarmAndClearsForNone() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent it = new Intent(app, AlarmService.class).putExtra("set_alarm", true).putExtra("alarm_time", minute(60));
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, it).create().startCommand(0, 1);
        // Notification id 1 carries the next-alarm notice; it must be ongoing so the user cannot
        // swipe it away.
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("[Happybaby]下一个闹钟", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Restarting the same service with alarm_time 0 removes that notification.
        service.withIntent(it.putExtra("alarm_time", 0L)).startCommand(0, 2);
        assertNull(shadowOf(nm).getNotification(1));
    }

    private void ring(int idx) {
        // The explicit class sends the broadcast straight to the Alarm receiver; idle then runs
        // whatever it posts to the main thread.
        app.sendBroadcast(new Intent(Alarm.ALARM_ALERT_ACTION).setClass(app, Alarm.class).putExtra("idx", idx));
        idle();
    }

    @Test
    public void ringingOpensTheAlarmInLuaOrRelaunchesHappybaby() throws Exception {
        ring(2);
        // While Happybaby is resumed, a ring only asks Lua to open the alarm page for that idx.
        assertEquals("Raw_bridge_open_alarm(2)", lua().get(0));

        // When paused, a ring takes a wake lock, disables the keyguard and starts Happybaby from
        // another thread, hence the polling wait.
        controller.pause();
        ring(3);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        KeyguardManager.KeyguardLock keyguard = ReflectionHelpers.getStaticField(AlarmDisableKeyguard.class, "keyguardLock");
        assertFalse(shadowOf(keyguard).isEnabled());
        Intent relaunch = awaitActivity(3000);
        assertEquals(Happybaby.class.getName(), relaunch.getComponent().getClassName());

        // Delivering the relaunch intent stores idx 3; bridge_check_alarm returns it once and then
        // -1.
        controller.newIntent(relaunch);
        assertEquals(3, Happybaby.bridge_check_alarm());
        assertEquals(-1, Happybaby.bridge_check_alarm());
    }

    @Test
    public void otherBroadcastsKeepTheAlarmServiceUp() {
        Robolectric.buildService(AlarmService.class).create();
        // Drains the starts from launch and from creating the service, so the checks below see
        // only what USER_PRESENT causes.
        while (nextService() != null) {
        }
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        // With no running AlarmService listed, the broadcast starts it.
        assertEquals(AlarmService.class.getName(), nextService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AlarmService.class);
        // Once ActivityManager reports the service as running, the same broadcast starts nothing.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertNull(nextService());
    }
}
