/*
 * Handles an armed reminder broadcast. It drops events already notified, using AlarmStore's
 * fired-key list, and posts a high-priority notification whose tap reopens the app at the carried
 * site path. When the stored voice setting is on, it also starts VoiceService to speak a text.
 * ensureChannel is also called by the plugin at load, and the channel must exist before posting on
 * Android O and later.
 */
package il.co.quavevan.nativebridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {

  static final String CHANNEL = "quavevan_appts";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    int id = intent.getIntExtra("id", 0);
    String title = intent.getStringExtra("title");
    String body = intent.getStringExtra("body");
    String speak = intent.getStringExtra("speak");
    String url = intent.getStringExtra("url");
    // Intents without a title carry no item extras, so nothing is shown for them.
    if (title == null) return;

    // Test alarms carry an empty key and skip this check. A real event is marked fired before it
    // is shown, so a re-armed copy with the same id and start time is dropped.
    String key = intent.getStringExtra("key");
    if (key != null && !key.isEmpty()) {
      if (AlarmStore.wasFired(ctx, key)) return;
      AlarmStore.markFired(ctx, key);
    }

    // Missing body and url default to empty text and the calendar path.
    show(ctx, id, title, body == null ? "" : body, url == null ? "/calendar" : url);

    // Speech needs a non-empty text and the voice setting, which defaults to true. A failure to
    // start the foreground service is swallowed so the notification still stands.
    if (speak != null && !speak.isEmpty() && AlarmStore.voice(ctx)) {
      Intent svc = new Intent(ctx, VoiceService.class).putExtra("speak", speak);
      try {
        ContextCompat.startForegroundService(ctx, svc);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Creates the channel at most once: it returns early below O, where channels do not exist, or
   * when the channel is already registered.
   */
  static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel c = new NotificationChannel(CHANNEL, "תורים מתקרבים", NotificationManager.IMPORTANCE_HIGH);
    c.setDescription("התראה לפני כל תור, לפי ההגדרות בקוסמיקל");
    c.enableVibration(true);
    nm.createNotificationChannel(c);
  }

  /**
   * Finds the status-bar icon by name at runtime, since this package's R has no fields. It falls
   * back to a platform reminder icon when the lookup returns 0.
   */
  static int smallIcon(Context ctx) {
    int icon = ctx.getResources().getIdentifier("ic_stat_quavevan", "drawable", ctx.getPackageName());
    return icon == 0 ? android.R.drawable.ic_popup_reminder : icon;
  }

  private static void show(Context ctx, int id, String title, String body, String url) {
    ensureChannel(ctx);
    // On Android 13 and later, nothing is posted without POST_NOTIFICATIONS.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ctx,
        android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    if (launch == null) return;
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    launch.putExtra(QuavevanNativePlugin.EXTRA_URL, url);
    // The event id is the request code, so each event's tap intent is separate.
    // FLAG_UPDATE_CURRENT refreshes the url when the same id fires again.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, launch,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(smallIcon(ctx))
        .setColor(0xFFC4506F)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setAutoCancel(true)
        .setContentIntent(pi);

    try {
      // Tag "appt" plus the id makes a later alarm with the same id replace the earlier
      // notification. A SecurityException on posting is ignored.
      NotificationManagerCompat.from(ctx).notify("appt", id, b.build());
    } catch (SecurityException ignored) {
    }
  }
}
