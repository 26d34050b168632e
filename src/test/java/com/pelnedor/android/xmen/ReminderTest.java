/*
 * Tests reminder scheduling through toggleReminders on the bridge and through
 * NotificationMGR.scheduleNotifications, reading results from the alarm manager's shadow. Events
 * come in groups (dailies, weeklies, monthlies, yearlies, oneOffs); each alarm's request code is
 * its id, and its repeat interval follows the group and, for monthly and yearly ones, the
 * calendar. schedule fixes the device zone at GMT+09:00 for the call and restores it, and at turns
 * a device local time at +9 into epoch milliseconds for expected triggers. A newer schedule
 * replaces earlier alarms, and turning reminders off clears them.
 */
package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ReminderTest extends AppTest {
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static String message(ScheduledAlarm alarm) {
        // The message extra saved in the alarm's pending intent, which names the reminder.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("message");
    }

    private static void toggle(MainActivity main, Object... args) {
        load(main, "jsbridge:toggleReminders:cb:" + Uri.encode(new org.json.JSONArray(List.of(args)).toString()));
    }

    // Schedules through NotificationMGR with the device at GMT+09:00.
    private List<ScheduledAlarm> schedule(String json) throws Exception {
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        try {
            // NotificationMGR gets an activity that is built but not set up.
            NotificationMGR.getInstance(Robolectric.buildActivity(MainActivity.class).get()).scheduleNotifications(new JSONObject(json));
        } finally {
            TimeZone.setDefault(device);
        }
        return alarms();
    }

    private static long at(String deviceTime) {
        return LocalDateTime.parse(deviceTime).toInstant(ZoneOffset.ofHours(9)).toEpochMilli();
    }

    @Test
    public void toggleRemindersSchedulesAnAlarmWhoseNotificationOpensTheGame() throws Exception {
        MainActivity main = startMain();
        String zone = "\"timezone\":\"" + TimeZone.getDefault().getID() + "\"";
        // Daily A and one-off B give two alarms; the next toggle, with only weekly C, replaces
        // both with one alarm repeating every seven days.
        toggle(main, 1, new JSONObject("{dailies:[{hour:9," + zone + ",message:'A'}],oneOffs:[{year:2099," + zone + ",message:'B'}]}"));
        waitFor(() -> alarms().size() == 2);
        toggle(main, 1, new JSONObject("{weeklies:[{hour:9," + zone + ",message:'C'}]}"));
        waitFor(() -> alarms().size() == 1 && "C".equals(message(alarms().get(0))));
        assertEquals(7 * DAY, alarms().get(0).interval);
        assertEquals("[1,]", bridge(main, "getRemindersState"));

        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
        // Running NotificationService with the alarm's intent posts a notification with text C
        // that opens MainActivity.
        Robolectric.buildService(NotificationService.class, alarm).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("C", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Toggling with 0 removes every alarm and saves 0 as reminderState.
        toggle(main, 0);
        waitFor(() -> alarms().isEmpty() && main.getPreferences(Context.MODE_PRIVATE).getInt("reminderState", 1) == 0);
        assertEquals("[0,]", bridge(main, "getRemindersState"));
    }

    @Test
    public void intervalsFollowTheGroupAndTheCalendarOfTheEventZone() throws Exception {
        String zone = ",hour:8,timezone:'GMT+09:00',message:'m'}";
        // Jan 31 08:00 at GMT+09:00 is still Jan 30 at GMT-08:00, so its month there ends on Feb 28
        List<ScheduledAlarm> alarms = schedule("{oneOffs:[{year:2099,month:5,day:1" + zone + "],"
                + "yearlies:[{year:2095,month:3,day:1" + zone + "],"
                + "monthlies:[{year:2099,month:1,day:31" + zone + ",{year:2099,month:1,day:31,hour:8,timezone:'GMT-08:00',message:'m'}],"
                + "weeklies:[{year:2099,month:1,day:1" + zone + "],"
                + "dailies:[{year:2099,month:1,day:1" + zone + "]}");
        // Six slots indexed by request code, so each interval lands at its alarm's id.
        long[] intervals = new long[6];
        for (ScheduledAlarm alarm : alarms) {
            intervals[shadowOf(alarm.operation).getRequestCode()] = alarm.interval;
        }
        // dailies get the lowest ids, then weeklies, monthlies, yearlies, oneOffs
        assertEquals(List.of(DAY, 7 * DAY, 28 * DAY, 29 * DAY, 366 * DAY, 0L), List.of(intervals[0], intervals[1],
                intervals[2], intervals[3], intervals[4], intervals[5]));
    }

    @Test
    public void serverTimeShiftsToTheDeviceAndAPastTriggerMovesOneInterval() throws Exception {
        // 10:00 at GMT-08:00 on 10 January is 18:00 UTC, which is 03:00 on 11 January at +9. The
        // 2000 event is already past, so it moves one daily interval to 2 January at 10:00;
        // triggers are compared in whole seconds.
        List<ScheduledAlarm> alarms = schedule("{dailies:["
                + "{year:2099,month:1,day:10,hour:10,minute:0,second:0,timezone:'GMT-08:00',message:'m'},"
                + "{year:2000,month:1,day:1,hour:10,minute:0,second:0,timezone:'GMT+09:00',message:'m'}]}");
        long[] triggers = new long[2];
        for (ScheduledAlarm alarm : alarms) {
            triggers[shadowOf(alarm.operation).getRequestCode()] = alarm.triggerAtTime / 1000;
        }
        assertEquals(2, alarms.size());
        assertEquals(at("2099-01-11T03:00") / 1000, triggers[0]);
        assertEquals(at("2000-01-02T10:00") / 1000, triggers[1]);
    }

    @Test
    public void eventsWithoutTimezoneOrMessageAreSkippedAndIdsStayContiguous() throws Exception {
        // The daily without a timezone and the weekly without a message are skipped and take no
        // id, leaving two alarms.
        List<ScheduledAlarm> alarms = schedule("{dailies:[{hour:1,message:'no zone'},{hour:1,timezone:'UTC',message:'a'}],"
                + "weeklies:[{hour:1,timezone:'UTC'},{hour:1,timezone:'UTC',message:'b'}]}");
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            // the daily "a" gets id 0 and the weekly "b" id 1
            assertEquals(alarm.interval == DAY ? 0 : 1, shadowOf(alarm.operation).getRequestCode());
        }
        // user.pref.alarms stores the number scheduled, 2, not the four events listed.
        assertEquals(2, app.getSharedPreferences("MainActivity", 0).getInt("user.pref.alarms", 0));
    }
}
