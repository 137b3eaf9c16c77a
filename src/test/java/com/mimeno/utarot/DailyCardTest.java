/*
 * Robolectric tests of the card of the day: a dealt card is saved in the prefs and shown again
 * unchanged, the daily reminder alarm is set from the settings screen, posts a notification that
 * reopens the card and comes back after the boot broadcast, and the widget gets its own daily
 * alarm and opens the card when tapped. The helpers find an alarm in the shadow AlarmManager by
 * the receiver class of its PendingIntent. They also compute the expected trigger time with nextAt
 * in the default time zone. All tests share UApp.instance, its prefs and the main looper.
 */
package com.mimeno.utarot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import ui.Ids;

@RunWith(RobolectricTestRunner.class)
public class DailyCardTest {

  /**
   * Runs after every test so image loads started through TestDecks finish before the next test
   * begins.
   */
  @After
  public void finishImageLoads() throws Exception {
    TestDecks.finishImageLoads();
  }

  /**
   * Milliseconds in 24 hours: the repeat interval expected of the daily alarms, and the step back
   * from nextAt(0) to the start of today.
   */
  static final long DAY = 86400000L;

  static Context app() {
    return UApp.instance;
  }

  static AlarmManager alarms() {
    return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
  }

  /** The alarm whose broadcast goes to the given receiver, or null. */
  static ScheduledAlarm alarmFor(Class<?> receiver) {
    // Matches on the class name in the component of each PendingIntent's saved intent and returns
    // the first hit; null lets tests assert that no alarm is set.
    for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
      if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
    }
    return null;
  }

  /** The next moment the local clock shows this time of day. */
  static long nextAt(long msOfDay) {
    // Clears the time fields to reach local midnight today and adds the offset; if that moment has
    // passed it adds a calendar day, so a DST change keeps the local time. At 10:00, nextAt(9h)
    // gives 09:00 tomorrow; at 08:00 it gives 09:00 today; an exactly equal moment stays today
    // because the check is a strict less-than.
    Calendar c = Calendar.getInstance();
    long now = c.getTimeInMillis();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    // The cast is lossless because msOfDay is below one DAY (86,400,000), which fits in an int.
    c.add(Calendar.MILLISECOND, (int) msOfDay);
    if (c.getTimeInMillis() < now) c.add(Calendar.DATE, 1);
    return c.getTimeInMillis();
  }

  static void idle() {
    // Runs everything already queued on the main looper without moving its clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static SpreadActivity openCardOfDay() {
    // The boolean extra makes the spread screen open as the card of the day.
    Intent intent = new Intent(app(), SpreadActivity.class).putExtra("com.mimeno.utarot.spread_cardofday", true);
    SpreadActivity a = Robolectric.buildActivity(SpreadActivity.class, intent).setup().get();
    // Idling lets the work posted during setup run before the caller looks at the views.
    idle();
    return a;
  }

  /** Lets the shuffle and deal animations run: they go by the real clock and by the looper's. */
  static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    // Each round sleeps 40 ms of real time and moves the looper clock 40 ms, because the
    // animations depend on both clocks; the whole wait fails after 20 seconds of real time.
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(40);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }
  }

  static <T extends View> T find(View root, Class<T> type) {
    // Searches depth first with children in index order, the root included, and returns the first
    // view of the type, or null.
    if (type.isInstance(root)) return type.cast(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void cardOfDayIsDealtOnceThenShownAllDay() throws Exception {
    TestDecks.installFirst();
    final UApp u = UApp.instance;
    // No card has been picked yet, so the app still wants to deal one automatically.
    assertTrue(u.shouldAutoCardOfDay());
    SpreadActivity a = openCardOfDay();
    a.findViewById(Ids.btn_begin).performClick();
    final SpreadActivity s = a;
    // Begin starts the shuffle, and the deal button appears only when that animation ends.
    waitFor(() -> s.findViewById(Ids.btn_deal).getVisibility() == View.VISIBLE);
    a.findViewById(Ids.btn_deal).performClick();
    // Dealing records the card of the day, and that turns the auto flag off; the test waits on the
    // flag because the deal is animated.
    waitFor(() -> !u.shouldAutoCardOfDay());
    int dealt = u.currentSpread.getCard(0).cardId;
    assertEquals(dealt, u.getIntPref("cod_card", -1));

    // Reopening the screen twice must show the stored card with its date label and must not deal
    // again.
    for (int i = 0; i < 2; i++) {
      a = openCardOfDay();
      assertEquals(dealt, u.currentSpread.getCard(0).cardId);
      TextView date = a.findViewById(Ids.txt_date);
      assertEquals(View.VISIBLE, date.getVisibility());
      assertEquals(u.formatCardDate(false, true), date.getText().toString());
    }
  }

  @Test
  public void notificationIsScheduledPostedAndOpensCardOfDay() throws Exception {
    ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class).setup();
    idle();
    // No reminder alarm exists until the notify preference is tapped on.
    assertNull(alarmFor(AlarmReceiver.class));
    SettingsTest.tap(prefs.get(), "notify");
    ScheduledAlarm alarm = alarmFor(AlarmReceiver.class);
    assertEquals(AlarmManager.RTC, alarm.type);
    // With notify just turned on, the reminder is a non-waking RTC alarm for the next 09:00 local
    // time that repeats every DAY.
    assertEquals(nextAt(9 * 3600000L), alarm.triggerAtTime);
    assertEquals(DAY, alarm.interval);

    AlertDialog d = (AlertDialog) SettingsTest.tap(prefs.get(), "notify_time");
    // The dialog's TimePicker has no id here, so it is found by type inside the decor view.
    TimePicker picker = find(d.getWindow().getDecorView(), TimePicker.class);
    picker.setHour(7);
    picker.setMinute(30);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    alarm = alarmFor(AlarmReceiver.class);
    assertEquals(nextAt(7 * 3600000L + 30 * 60000L), alarm.triggerAtTime);
    // Turning wake-up on changes only the alarm type; the time chosen above is kept.
    SettingsTest.tap(prefs.get(), "wakeup_device");
    assertEquals(AlarmManager.RTC_WAKEUP, alarmFor(AlarmReceiver.class).type);
    prefs.pause().stop();

    // Sending the alarm's PendingIntent directly makes the receiver act as if the alarm went off,
    // and it posts notification id 1.
    alarm.operation.send();
    idle();
    NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(1);
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(SpreadActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("com.mimeno.utarot.spread_cardofday", false));

    // A reboot loses the alarm; the boot broadcast sets it again.
    alarms().cancel(alarm.operation);
    assertNull(alarmFor(AlarmReceiver.class));
    // The boot broadcast must rebuild the alarm from the saved prefs, with both the 07:30 time and
    // the RTC_WAKEUP type.
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    alarm = alarmFor(AlarmReceiver.class);
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    assertEquals(nextAt(7 * 3600000L + 30 * 60000L), alarm.triggerAtTime);
  }

  @Test
  public void widgetShowsCardOfDayOpensItAndUpdatesDaily() throws Exception {
    TestDecks.installFirst();
    AppWidgetManager wm = AppWidgetManager.getInstance(app());
    // Creating the widget runs its first update, which sets an image; the bitmap is kept so the
    // daily update can be compared with it.
    int id = shadowOf(wm).createWidget(WidgetCard.class, res.Layouts.widget_card);
    View widget = shadowOf(wm).getViewFor(id);
    ImageView image = widget.findViewById(res.Ids.widget_image);
    Bitmap before = ((BitmapDrawable) image.getDrawable()).getBitmap();

    // With the automatic card of the day on, a daily alarm just after midnight updates the widget.
    PrefsActivity prefs = SettingsTest.start();
    SettingsTest.tap(prefs, "auto_card_of_day");
    ScheduledAlarm alarm = alarmFor(WidgetCard.class);
    // This widget alarm is due 3000 ms after the next local midnight and repeats every DAY.
    assertEquals(nextAt(3000), alarm.triggerAtTime);
    assertEquals(DAY, alarm.interval);
    alarm.operation.send();
    idle();
    widget = shadowOf(wm).getViewFor(id);
    image = widget.findViewById(res.Ids.widget_image);
    // assertNotSame compares identity, so this checks that a new bitmap was set, not that the
    // picture differs.
    assertNotSame(before, ((BitmapDrawable) image.getDrawable()).getBitmap());
    assertFalse(UApp.instance.shouldAutoCardOfDay());

    widget.findViewById(res.Ids.widget_image).performClick();
    // The tap's intent is read from the activities started on the application.
    Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(SpreadActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("com.mimeno.utarot.spread_cardofday", false));
  }

  @Test
  public void alarmTimeAndCardDateRules() {
    // The default zone is JVM-wide, so the finally block restores it to keep other tests
    // unaffected.
    TimeZone zone = TimeZone.getDefault();
    try {
      // East of UTC in summer time, and west of it: the next trigger is the next local moment.
      for (String z : new String[]{"Australia/Sydney", "America/New_York"}) {
        TimeZone.setDefault(TimeZone.getTimeZone(z));
        Calendar c = Calendar.getInstance();
        // This is the time of day to the minute; the two times tried lie one hour before and one
        // hour after it, wrapped with % DAY. At 23:30 they are 22:30 and 00:30, and both have
        // passed, so both land tomorrow; at 10:00 they are 09:00, which lands tomorrow, and 11:00,
        // which lands today.
        long nowOfDay = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60000L;
        for (long t : new long[]{(nowOfDay + DAY - 3600000L) % DAY, (nowOfDay + 3600000L) % DAY}) {
          AlarmReceiver.setAlarmBroadcast(app(), true, t, true, false);
          assertEquals(z + " " + t, nextAt(t), alarmFor(AlarmReceiver.class).triggerAtTime);
        }
      }
      // A false first flag cancels the reminder alarm.
      AlarmReceiver.setAlarmBroadcast(app(), false, 0, true, false);
      assertNull(alarmFor(AlarmReceiver.class));
    } finally {
      TimeZone.setDefault(zone);
    }

    // The card of the day belongs to the calendar day it was picked on.
    UApp u = UApp.instance;
    // nextAt(0) is the coming midnight, so one DAY earlier is the start of today: a pick one
    // minute before it belongs to yesterday and asks for a new card, and a pick one minute after
    // it does not.
    long midnight = nextAt(0) - DAY;
    u.putLongPref("cod_time", midnight - 60000);
    assertTrue(u.shouldAutoCardOfDay());
    u.putLongPref("cod_time", midnight + 60000);
    assertFalse(u.shouldAutoCardOfDay());
  }
}
