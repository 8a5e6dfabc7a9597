/*
 * Drives the note table and every path that raises a note: exact alarms that NoteManager sets and
 * cancels, the MyService pop-up started by an alarm (opened directly when unlocked, or as a
 * full-screen notification when locked), the ForegroundService polling thread, and NoteJobService.
 * setUp binds the shared fields to the Application that Robolectric builds for each test.
 * popUpTips reads back what was raised. startFromAlarm replays an alarm's saved intent as the
 * system would deliver it.
 */
package com.raldefen.unity.lwp.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.widget.TextView;

import com.raldefen.unity.lwp.LiveWallpaperManager;
import com.raldefen.unity.lwp.R;
import com.raldefen.unity.lwp.activity.PopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

  private LiveWallpaperManager app;
  private NoteManager notes;
  private ShadowApplication shadowApp;
  private ShadowAlarmManager alarms;

  @Before
  public void setUp() throws Exception {
    // NotiUtils keeps the first test's Application; each test gets one made with its own.
    Field instance = NotiUtils.class.getDeclaredField("INSTANCE");
    // The field is private and static, so it must be made accessible and is set with a null
    // receiver.
    instance.setAccessible(true);
    instance.set(null, null);
    // Robolectric creates the manifest's Application and runs its onCreate, which publishes the
    // instance, builds noteManager and starts ForegroundService.
    app = (LiveWallpaperManager) RuntimeEnvironment.getApplication();
    assertSame(app, LiveWallpaperManager.getInstance());
    notes = app.noteManager;
    shadowApp = shadowOf(app);
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
  }

  /** Tips of every MyService start so far, in order. */
  private List<String> popUpTips() {
    List<String> tips = new ArrayList<>();
    for (Intent intent : shadowApp.getAllStartedServices()) {
      if (intent.getComponent().getClassName().equals(MyService.class.getName())) {
        // Every MyService start seen here is expected to be a pop-up request of type 1, whether it
        // came from AlertNote or from an alarm.
        assertEquals(1, intent.getIntExtra("type", 0));
        tips.add(intent.getStringExtra("tips"));
      }
    }
    return tips;
  }

  private ServiceController<MyService> startFromAlarm(String tips) {
    notes.AddNote(1, "2099-01-02 03:04:05", tips);
    // The alarm's PendingIntent is not fired by Robolectric, so its saved intent is used to build
    // the service; startCommand(0, 1) passes no flags and start id 1.
    Intent start = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    return Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
  }

  @Test
  public void noteTableSetsMovesAndCancelsExactAlarms() {
    notes.AddNote(1, "2099-01-02 03:04:05", "drink water");
    ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // GregorianCalendar months count from zero, so 0 is January. Both sides use the default time
    // zone, so the expected trigger equals the parsed note time.
    assertEquals(new GregorianCalendar(2099, 0, 2, 3, 4, 5).getTimeInMillis(), alarm.triggerAtTime);
    // Alarm-clock info is present only when the alarm was set with setAlarmClock.
    assertNotNull(alarm.getAlarmClockInfo());
    Intent start = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(MyService.class.getName(), start.getComponent().getClassName());
    assertEquals("drink water", start.getStringExtra("tips"));

    // Adding an id that already exists changes nothing: the text stays "drink water" and the
    // trigger time is unchanged.
    notes.AddNote(1, "2099-05-05 05:05:05", "ignored");
    assertEquals("drink water", notes.noteDic.get(1).alertStr);
    assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);

    notes.SetNoteTime(1, "2099-03-04 05:06:07");
    // Moving the time replaces the alarm rather than adding one. Month 2 is March.
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals(new GregorianCalendar(2099, 2, 4, 5, 6, 7).getTimeInMillis(),
        alarms.peekNextScheduledAlarm().triggerAtTime);

    notes.SetAlertStr(1, "stretch");
    notes.AlertNote(1);
    // AlertNote uses the text set just before. The scheduled alarms are not service starts, so
    // this is the only pop-up tip.
    assertEquals(List.of("stretch"), popUpTips());

    notes.AddNote(2, "2099-06-06 06:06:06", "walk");
    assertEquals(2, alarms.getScheduledAlarms().size());
    notes.RemoveNote(1);
    // Removing note 1 cancels only its own alarm; the alarm for note 2 survives.
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals("walk", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("tips"));
    assertFalse(notes.noteDic.containsKey(1));
  }

  @Test
  public void pastOrUnreadableTimeSetsNoAlarm() {
    notes.AddNote(2, "2000-01-01 00:00:00", "past");
    notes.AddNote(3, "not a date", "unreadable");
    // A past or unreadable time schedules nothing, and the note is marked isAlert as if already
    // raised.
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertTrue(notes.noteDic.get(2).isAlert);
    assertTrue(notes.noteDic.get(3).isAlert);
  }

  @Test
  public void alarmUnlockedOpensPopUpThenStopsAndReleasesWakeLock() {
    ServiceController<MyService> service = startFromAlarm("drink water");
    Intent pop = shadowApp.getNextStartedActivity();
    assertEquals(PopActivity.class.getName(), pop.getComponent().getClassName());
    assertEquals("drink water", pop.getStringExtra("tips"));
    // The pop-up service holds a wake lock while it works.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    // Advancing the main looper three seconds runs the service's delayed self-stop; destroy then
    // releases the lock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

    // The system restarts the sticky service with no intent: nothing to show, so it stops.
    MyService restarted = Robolectric.buildService(MyService.class).create().get();
    // A null intent with start id 2 models a sticky restart.
    restarted.onStartCommand(null, 0, 2);
    assertTrue(shadowOf(restarted).isStoppedBySelf());
  }

  @Test
  public void alarmOnLockScreenPostsFullScreenNotification() {
    // The keyguard now reports restricted input, which the service reads as a locked screen.
    shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
    ServiceController<MyService> service = startFromAlarm("drink water");
    // When locked, no activity starts. A foreground notification on the "xll.Notifications"
    // channel carries the pop-up as its full-screen intent instead.
    assertNull(shadowApp.getNextStartedActivity());
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("xll.Notifications", notification.getChannelId());
    Intent pop = shadowOf(notification.fullScreenIntent).getSavedIntent();
    assertEquals(PopActivity.class.getName(), pop.getComponent().getClassName());
    assertEquals("drink water", pop.getStringExtra("tips"));
  }

  @Test
  public void popUpShowsTipsAndClosesOnTap() {
    startFromAlarm("drink water");
    // The pop-up is built from the exact intent MyService started.
    PopActivity pop = Robolectric.buildActivity(PopActivity.class, shadowApp.getNextStartedActivity()).setup().get();
    assertEquals("drink water", ((TextView) pop.findViewById(R.id.tips)).getText().toString());
    pop.findViewById(R.id.close_btn).performClick();
    assertTrue(pop.isFinishing());
  }

  @Test
  public void pollingTimerRaisesEachDueNoteOnceWhileRunning() throws Exception {
    // This is the ForegroundService start made by the Application's onCreate.
    Intent start = shadowApp.getNextStartedService();
    assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
    // Two seconds ahead, written in the same pattern and zone that dateToStamp parses. Because
    // seconds are truncated, the note becomes due within two seconds.
    String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000));
    notes.AddNote(1, soon, "due");
    notes.AddNote(2, "2099-01-01 00:00:00", "later");

    Set<Thread> before = Thread.getAllStackTraces().keySet();
    ServiceController<ForegroundService> service =
        Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());
    // A second start command must not spawn a second poller; the thread-set difference below must
    // hold exactly one new thread.
    service.startCommand(0, 2);
    Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
    started.removeAll(before);
    assertEquals(1, started.size());
    Thread poller = started.iterator().next();
    // Waits up to five seconds (50 × 100 ms) for note 1 to be raised, then 1.5 s more, so a
    // repeated poll would show up as a second tip.
    for (int i = 0; i < 50 && !notes.noteDic.get(1).isAlert; i++) {
      Thread.sleep(100);
    }
    Thread.sleep(1500);
    service.destroy();
    // Destroying the service must end the polling thread within three seconds and release its wake
    // lock.
    poller.join(3000);

    assertFalse(poller.isAlive());
    assertFalse(wakeLock.isHeld());
    assertTrue(notes.noteDic.get(1).isAlert);
    assertFalse(notes.noteDic.get(2).isAlert);
    assertEquals(List.of("due"), popUpTips());
  }

  @Test
  public void jobAlertRaisesItsNote() {
    notes.AddNote(7, "2099-01-01 00:00:00", "job note");
    PersistableBundle extras = new PersistableBundle();
    extras.putInt("id", 7);
    // The extras carry the note id under "id", which the job reads; job id 1 is arbitrary.
    JobParameters params = new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null);
    // onStartJob returns false, meaning the work finished synchronously and no jobFinished call is
    // owed.
    assertFalse(Robolectric.buildService(NoteJobService.class).create().get().onStartJob(params));
    assertEquals(List.of("job note"), popUpTips());
  }
}
