/*
 * Runs the app under Robolectric the way the phone would, posting plugin calls through the
 * WebView's JavaScript interface as the page does and idling the main looper until each answer
 * arrives. Alarms, notifications, started services and permission requests are read back through
 * Robolectric shadows, and periodic sync runs through the WorkManager test driver. The helpers
 * share the application, the notification shadow, a static callback counter and `now`, which is
 * taken when each test instance is made and anchors every item's fireAt. Portal tests point the
 * static AlarmStore.BASE at a PortalStub and restore it in finally, so later tests see the default
 * address.
 */
package il.co.quavevan.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import il.co.quavevan.app.MainActivity;
import il.co.quavevan.app.R;
import il.co.quavevan.stubs.PortalStub;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of ../shared/JOBS.md, each from its own start as the phone runs the app. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * Static and incremented before each post, so every message in the run carries a distinct
   * callbackId, the first being 1.
   */
  private static int callbackId;
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
  /**
   * JUnit builds a new instance per test, so each test gets its own `now`; margins such as the 9 s
   * ones shrink if a test runs slowly before using it.
   */
  private final long now = System.currentTimeMillis();

  /**
   * Sets the package WebView.getCurrentWebViewPackage reports; every test that builds MainActivity
   * calls this before setup.
   */
  private void installWebView() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  private void initWorkManager() {
    // The synchronous executor runs work on the calling thread, so runSync can read the attempt
    // count as soon as the driver returns.
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
  }

  private Intent launcher() {
    // The same intent the home screen would use to open the app.
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  /** Starts MainActivity; the user has allowed notifications and exact alarms. */
  private ActivityController<MainActivity> start(Intent intent) {
    installWebView();
    // WorkManager is initialised before setup() so that any WorkManager.getInstance call during
    // activity creation finds the test instance.
    initWorkManager();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  private List<ScheduledAlarm> alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  private static String item(int id, long fireAt, String more) {
    // For example, item(7, 1000, ",\"startsAt\":5") gives
    // {"id":7,"fireAt":1000,"title":"Dentist","startsAt":5}; a non-empty `more` must begin with a
    // comma.
    return "{\"id\":" + id + ",\"fireAt\":" + fireAt + ",\"title\":\"Dentist\"" + more + "}";
  }

  /** Posts a call as native-bridge.js does; returns the page's last script before its answer. */
  private String post(MainActivity a, String method, String options) {
    ShadowWebView wv = shadowOf(a.getBridge().getWebView());
    ((MessageHandler) wv.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
        + ++callbackId + "\",\"pluginId\":\"QuavevanNative\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Read straight after posting, so answer() can tell the plugin's reply apart by waiting for
    // this script to change.
    return wv.getLastEvaluatedJavascript();
  }

  /** Waits for the answer that reaches the page; returns its data. */
  private JSONObject answer(MainActivity a, String before) throws Exception {
    ShadowWebView wv = shadowOf(a.getBridge().getWebView());
    // Polls up to 500 rounds of 10 ms, about 5 s, idling the main looper each round because the
    // bridge evaluates its reply there.
    for (int i = 0; i < 500 && Objects.equals(before, wv.getLastEvaluatedJavascript()); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    String js = wv.getLastEvaluatedJavascript();
    // The reply script has the form name({...}); the JSON is the text between the first '(' and
    // the last ')'.
    JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    // A call the plugin rejects fails the test, carrying the whole script.
    if (!reply.getBoolean("success")) throw new AssertionError(js);
    return reply.optJSONObject("data");
  }

  private JSONObject call(MainActivity a, String method, String options) throws Exception {
    return answer(a, post(a, method, options));
  }

  /** Syncs reminder 7 from the page and delivers its alarm. */
  private PendingIntent fire(MainActivity a, boolean voice, String more) throws Exception {
    // One item due a minute from now with startsAt 5, so the receiver keys it as "7:5" (see "7:6"
    // below).
    call(a, "sync", "{\"voice\":" + voice + ",\"items\":[" + item(7, now + 60_000, ",\"startsAt\":5" + more) + "]}");
    PendingIntent alarm = alarms().get(0).operation;
    // Sending the operation delivers the alarm at once rather than advancing the clock; idling
    // lets the receiver's work finish.
    alarm.send();
    ShadowLooper.idleMainLooper();
    return alarm;
  }

  private Intent tap() {
    // Notifications are posted with tag "appt" and the reminder id as their id.
    return shadowOf(shown.getNotification("appt", 7).contentIntent).getSavedIntent();
  }

  /** WorkManager runs the periodic sync with its period and constraints met; returns its retries. */
  private int runSync() throws Exception {
    WorkManager wm = WorkManager.getInstance(app);
    UUID id = wm.getWorkInfosForUniqueWork("quavevan-alerts-sync").get().get(0).getId();
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
    // Meeting both constraints and the period delay makes the driver run the worker, which
    // finishes before this returns.
    driver.setAllConstraintsMet(id);
    driver.setPeriodDelayMet(id);
    // Zero after a first-try success; each run that asks for a retry raises it by one.
    return wm.getWorkInfoById(id).get().getRunAttemptCount();
  }

  @Test
  public void launcherStartsPortalWithPluginLoaded() throws Exception {
    installWebView();
    // Process start runs androidx.startup; a test WorkManager from an earlier test would stand in.
    WorkManagerImpl.setDelegate(null);
    Robolectric.setupContentProvider(InitializationProvider.class, "il.co.quavevan.app.androidx-startup");
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();

    // The activity loads the portal's default base address.
    assertEquals("https://portal.example", shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
    assertNotNull(a.getBridge().getPlugin("QuavevanNative"));
    assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("quavevan_appts"));
    assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(a)
        .getWorkInfosForUniqueWork("quavevan-alerts-sync").get().get(0).getState());
  }

  @Test
  public void syncArmsOneExactAlarmPerItem() throws Exception {
    MainActivity a = start(launcher()).get();
    String items = ",\"items\":[" + item(7, now + 3_600_000, "") + "]}";
    assertEquals(1, call(a, "sync", "{\"enabled\":true" + items).getInt("scheduled"));
    assertEquals(now + 3_600_000, alarms().get(0).getTriggerAtMs());
    // WINDOW_EXACT marks an exact alarm rather than a windowed one.
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms().get(0).getWindowLengthMs());

    // Syncing with enabled false cancels the armed alarm and reports nothing scheduled.
    assertEquals(0, call(a, "sync", "{\"enabled\":false" + items).getInt("scheduled"));
    assertTrue(alarms().isEmpty());
  }

  @Test
  public void scheduleSkipsBadPastAndFiredItemsAndCancelsTheLastOnes() throws Exception {
    AlarmStore.markFired(app, "4:" + (now + 9_000));
    // Of the five items, 0 is the bad one, 2 is over a minute late, and 4 is already marked fired
    // under its "id:fireAt" key; only 3 and 5 are armed, in that order.
    assertEquals(2, AlarmStore.apply(app, true, true, new JSONArray("[" + item(0, now + 9_000, "") + ","
        + item(2, now - 61_000, "") + "," + item(3, now - 59_000, "") + "," + item(4, now + 9_000, "") + ","
        + item(5, now + 9_000, "") + "]")));
    // The item due 59 s ago fires 2 s from now.
    long dueNow = alarms().get(0).getTriggerAtMs() - now;
    // The one-second width allows for time spent between taking `now` and applying the list.
    assertTrue(dueNow >= 2_000 && dueNow < 3_000);
    assertEquals(now + 9_000, alarms().get(1).getTriggerAtMs());

    // Applying a new list cancels alarms of items no longer in it, leaving only item 6.
    AlarmStore.apply(app, true, true, new JSONArray("[" + item(6, now + 9_000, "") + "]"));
    assertEquals(1, alarms().size());
  }

  @Test
  public void testAlarmShowsItsNotificationEveryTime() throws Exception {
    MainActivity a = start(launcher()).get();
    // Two rounds show the test alarm under request code 999999 is armed and shown again after its
    // first delivery.
    for (int round = 0; round < 2; round++) {
      long asked = System.currentTimeMillis();
      call(a, "test", "{\"title\":\"Test\",\"seconds\":0}");
      ScheduledAlarm alarm = alarms().get(0);
      assertEquals(999999, shadowOf(alarm.operation).getRequestCode());
      // Even with 0 seconds asked, the alarm is set 1 to 2 s after the call.
      assertTrue(alarm.getTriggerAtMs() - asked >= 1_000 && alarm.getTriggerAtMs() - asked < 2_000);
      a.getSystemService(NotificationManager.class).cancelAll();
      alarm.operation.send();
      ShadowLooper.idleMainLooper();
      Intent open = shadowOf(shown.getNotification("appt", 999999).contentIntent).getSavedIntent();
      assertEquals("/settings/alerts", open.getStringExtra(QuavevanNativePlugin.EXTRA_URL));
    }
  }

  @Test
  public void permissionsAnswerTheNotificationState() throws Exception {
    MainActivity a = start(launcher()).get();
    // Before the user's answer on SDK 35, notifications are off and the page is to prompt.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shown.setNotificationsEnabled(false);
    assertEquals("prompt", call(a, "checkPermissions", "{}").getString("notifications"));

    String before = post(a, "requestPermissions", "{}");
    PermissionsRequest asked = null;
    // requestPermissions answers only after the user does, so poll until the activity records the
    // request.
    for (int i = 0; i < 500 && asked == null; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
      asked = shadowOf(a).getLastRequestedPermission();
    }
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    // The user allows them.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shown.setNotificationsEnabled(true);
    // A result of 0 is PackageManager.PERMISSION_GRANTED.
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
    // Waits against the script seen before the request, since the answer only arrives now.
    assertEquals("granted", answer(a, before).getString("notifications"));
  }

  @Test
  public void firedReminderShowsItsNotification() throws Exception {
    fire(start(launcher()).get(), true, ",\"body\":\"At 10\",\"url\":\"/appointments/7\"");
    Notification n = shown.getNotification("appt", 7);
    assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("At 10", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat_quavevan, n.getSmallIcon().getResId());
    // The tap opens MainActivity, carrying the item's url as an extra.
    assertEquals(MainActivity.class.getName(), tap().getComponent().getClassName());
    assertEquals("/appointments/7", tap().getStringExtra(QuavevanNativePlugin.EXTRA_URL));
  }

  @Test
  public void reminderShowsOnceAndOnlyWithTitleAndPermission() throws Exception {
    MainActivity a = start(launcher()).get();
    PendingIntent alarm = fire(a, true, "");
    a.getSystemService(NotificationManager.class).cancelAll();
    // Delivering the same alarm again shows nothing, its key being already marked fired.
    alarm.send();
    ShadowLooper.idleMainLooper();
    // An intent with no title shows nothing and does not mark its key fired.
    new AlarmReceiver().onReceive(a, new Intent().putExtra("id", 3).putExtra("key", "3:1"));
    assertEquals(0, shown.size());
    assertFalse(AlarmStore.wasFired(a, "3:1"));

    // Without POST_NOTIFICATIONS nothing shows, but the event counts as fired.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // startsAt 6 gives the new key "7:6", so this delivery is not taken as already fired.
    fire(a, true, ",\"startsAt\":6");
    assertEquals(0, shown.size());
    assertTrue(AlarmStore.wasFired(a, "7:6"));
  }

  @Test
  public void reminderSpeaksItsTextOnlyWithVoiceOn() throws Exception {
    MainActivity a = start(launcher()).get();
    fire(a, true, ",\"speak\":\"Dentist at ten\"");
    Intent started = shadowOf(app).getNextStartedService();
    // Start id 1 becomes the utterance id, which the service later hands to stopSelf.
    ServiceController<VoiceService> voice = Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1);
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // The shadow engine doesn't report readiness by itself, so the test invokes onInit as the
    // engine would.
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("Dentist at ten", tts.getLastSpokenText());
    // Idling lets the utterance's completion reach the service so it stops itself.
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(voice.get()).isStoppedBySelf());

    fire(a, false, ",\"speak\":\"Dentist at ten\",\"startsAt\":6");
    // With voice off, delivering the reminder starts no service.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void notificationTapOpensItsPage() throws Exception {
    ActivityController<MainActivity> running = start(launcher());
    fire(running.get(), true, ",\"url\":\"/appointments/7\"");
    // The notification's intent starts a fresh activity, which loads the path under the base.
    MainActivity cold = start(tap()).get();
    ShadowLooper.idleMainLooper();
    assertEquals("https://portal.example/appointments/7", shadowOf(cold.getBridge().getWebView()).getLastLoadedUrl());

    // Warm start: the running activity gets the tap as a new intent; bad paths load nothing.
    for (String path : new String[] {null, "calendar", "//evil.example/x", "/calendar"}) {
      // Each bad path leaves the last loaded URL at the base; only "/calendar" is loaded.
      running.newIntent(new Intent(tap()).putExtra(QuavevanNativePlugin.EXTRA_URL, path));
      ShadowLooper.idleMainLooper();
      assertEquals("https://portal.example" + ("/calendar".equals(path) ? path : ""),
          shadowOf(running.get().getBridge().getWebView()).getLastLoadedUrl());
    }
  }

  @Test
  public void bootRearmsStoredRemindersButNotFiredOnes() throws Exception {
    initWorkManager();
    // Item 2 is marked fired beforehand, so boot re-arms item 1 alone.
    AlarmStore.markFired(app, "2:" + (now + 9_000));
    AlarmStore.apply(app, true, true, new JSONArray("[" + item(1, now + 9_000, "") + "," + item(2, now + 9_000, "") + "]"));
    // Alarms don't survive a reboot.
    while (shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null) {}

    // The boot broadcast both re-arms stored items and enqueues the periodic sync, hence
    // initWorkManager above.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    ShadowLooper.idleMainLooper();
    assertEquals(1, alarms().size());
    // Each alarm's request code is its reminder id.
    assertEquals(1, shadowOf(alarms().get(0).operation).getRequestCode());
    assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("quavevan-alerts-sync").get().size());
  }

  @Test
  public void loggedInSyncArmsThePortalsReminders() throws Exception {
    try (PortalStub portal = new PortalStub()) {
      // BASE is static, so the finally below restores it for the other tests.
      AlarmStore.BASE = portal.url();
      start(launcher());
      portal.setAlerts("s1", "{\"ok\":true,\"voice\":false,\"items\":[" + item(1, now + 9_000, "") + ","
          + item(2, now + 9_000, "") + "]}");
      // The WebView keeps the portal's session cookie after login.
      CookieManager.getInstance().setCookie(AlarmStore.BASE, "session=s1");
      // Zero attempts counted means the first run succeeded.
      assertEquals(0, runSync());
      assertEquals(2, alarms().size());
      // The fetched items are stored as well as armed, two in both places.
      assertEquals(2, new JSONArray(AlarmStore.prefs(app).getString(AlarmStore.KEY_ITEMS, "")).length());
      // The document's "voice":false is stored for later reminders.
      assertFalse(AlarmStore.voice(app));
    } finally {
      AlarmStore.BASE = "https://portal.example";
    }
  }

  @Test
  public void syncKeepsRetriesOrClearsTheScheduleByAnswer() throws Exception {
    try (PortalStub portal = new PortalStub()) {
      AlarmStore.BASE = portal.url();
      start(launcher());
      AlarmStore.apply(app, true, true, new JSONArray("[" + item(1, now + 9_000, "") + "]"));
      // No session cookie: nothing is fetched.
      assertEquals(0, runSync());
      // The alarm armed from the stored list stays armed.
      assertEquals(1, alarms().size());

      // An answer without "ok" leaves the schedule as it is.
      portal.setAlerts("s1", "{\"items\":[]}");
      CookieManager.getInstance().setCookie(AlarmStore.BASE, "session=s1");
      assertEquals(0, runSync());
      assertEquals(1, alarms().size());

      // A body that is not JSON, or another status, is retried.
      portal.setAlerts("s1", "<html>");
      // The non-JSON body makes the worker ask for a retry, the first.
      assertEquals(1, runSync());
      portal.setAlerts("s1", "{\"ok\":true,\"items\":[]}");
      // The stub serves only /app/alerts.json, so the server answers other paths with 404, which
      // is retried as well.
      AlarmStore.BASE = portal.url() + "/missing";
      assertEquals(2, runSync());
      assertEquals(1, alarms().size());

      // Logged out: the portal answers 401 and the alarms are cleared.
      AlarmStore.BASE = portal.url();
      // The stub knows no "gone" session and answers 401.
      CookieManager.getInstance().setCookie(AlarmStore.BASE, "session=gone");
      runSync();
      assertEquals(0, alarms().size());
      // Logging out also turns reminders off in the stored settings.
      assertFalse(AlarmStore.prefs(app).getBoolean(AlarmStore.KEY_ENABLED, true));
    } finally {
      AlarmStore.BASE = "https://portal.example";
    }
  }
}
