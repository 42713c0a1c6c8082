/*
 * Keeps the reminder schedule in one private SharedPreferences file, with the enabled and voice
 * flags, the armed request codes and the keys already notified, and arms one AlarmManager
 * broadcast to AlarmReceiver per upcoming item. apply saves a schedule and then calls scheduleAll.
 * scheduleAll first cancels every request code saved by its previous run and then re-arms from the
 * saved items, so repeated calls leave no stale alarms. wasFired and markFired are shared by
 * scheduling and the receiver so that one event notifies only once.
 */
package il.co.quavevan.nativebridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists the reminder schedule and arms AlarmManager events. */
final class AlarmStore {

  /**
   * Site origin that the plugin and SyncWorker join with paths.
   */
  static String BASE = "https://portal.example";
  static final String PREFS = "quavevan_alarms";
  static final String KEY_ENABLED = "enabled";
  static final String KEY_VOICE = "voice";
  static final String KEY_ITEMS = "items";
  static final String KEY_IDS = "ids";     // last scheduled request codes
  static final String KEY_FIRED = "fired"; // "|"-joined event keys already notified (anti-dup)
  /**
   * Fixed request code for test alarms. It is never written to KEY_IDS, so scheduleAll does not
   * cancel a pending test.
   */
  static final int TEST_ID = 999999;

  private AlarmStore() {}

  /**
   * The application context keeps the same preferences file whichever context calls.
   */
  static SharedPreferences prefs(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean voice(Context ctx) {
    return prefs(ctx).getBoolean(KEY_VOICE, true);
  }

  /** Save a fresh schedule and (re)arm every alarm. Returns armed count. */
  static int apply(Context ctx, boolean enabled, boolean voice, JSONArray items) {
    // Null items are stored as an empty array, so nothing gets armed. apply() writes
    // asynchronously, but the in-memory preferences already hold the new values when scheduleAll
    // reads them.
    SharedPreferences sp = prefs(ctx);
    sp.edit()
        .putBoolean(KEY_ENABLED, enabled)
        .putBoolean(KEY_VOICE, voice)
        .putString(KEY_ITEMS, items != null ? items.toString() : "[]")
        .apply();
    return scheduleAll(ctx);
  }

  /** Cancel + re-arm all stored alarms. Safe to call on boot. */
  static int scheduleAll(Context ctx) {
    SharedPreferences sp = prefs(ctx);
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return 0;

    // Cancel previously-armed ones.
    String prevIds = sp.getString(KEY_IDS, "");
    // Stored ids are comma-joined. FLAG_NO_CREATE only finds an existing PendingIntent matching
    // the same data URI and request code. Unparseable entries are skipped.
    if (!prevIds.isEmpty()) {
      for (String a : prevIds.split(",")) {
        try {
          int id = Integer.parseInt(a.trim());
          PendingIntent old = pending(ctx, id, null, PendingIntent.FLAG_NO_CREATE);
          if (old != null) {
            am.cancel(old);
            old.cancel();
          }
        } catch (Exception ignored) {
        }
      }
    }

    StringBuilder newIds = new StringBuilder();
    int armed = 0;
    // When disabled, all old alarms are still cancelled and KEY_IDS becomes empty.
    if (sp.getBoolean(KEY_ENABLED, true)) {
      long now = System.currentTimeMillis();
      try {
        // A JSON failure ends the loop, but alarms armed before it stay armed and their ids are
        // still saved.
        JSONArray arr = new JSONArray(sp.getString(KEY_ITEMS, "[]"));
        for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.getJSONObject(i);
          long fireAt = o.optLong("fireAt", 0);
          int id = o.optInt("id", 0);
          // Example: with now = 1,000,000 ms, fireAt 930,000 is skipped because it is below
          // 940,000, while 950,000 is kept and moved to 1,002,000 below.
          if (id <= 0 || fireAt < now - 60_000L) continue;
          if (wasFired(ctx, key(id, o))) continue; // already notified once
          if (fireAt < now) fireAt = now + 2_000L; // edge: due almost now
          setAlarm(ctx, am, id, fireAt, o);
          if (newIds.length() > 0) newIds.append(',');
          newIds.append(id);
          armed++;
        }
      } catch (Exception ignored) {
      }
    }
    // Only ids armed in this run are saved, and those are what the next call cancels.
    sp.edit().putString(KEY_IDS, newIds.toString()).apply();
    return armed;
  }

  /** Per-event identity: id plus startsAt (falling back to fireAt). */
  static String key(int id, JSONObject o) {
    // Example: id 7 with startsAt 1700 gives "7:1700". Without startsAt the fireAt value is used,
    // and a null item gives "7:0".
    return id + ":" + (o != null ? o.optLong("startsAt", o.optLong("fireAt", 0)) : 0);
  }

  static boolean wasFired(Context ctx, String key) {
    // Wrapping both sides in '|' matches whole entries only, so "7:1" is not found inside "17:10".
    String s = "|" + prefs(ctx).getString(KEY_FIRED, "") + "|";
    return s.contains("|" + key + "|");
  }

  static void markFired(Context ctx, String key) {
    if (key == null || key.isEmpty()) return;
    SharedPreferences sp = prefs(ctx);
    String cur = sp.getString(KEY_FIRED, "");
    if (("|" + cur + "|").contains("|" + key + "|")) return;
    String next = cur.isEmpty() ? key : cur + "|" + key;
    // Cap so it never grows unbounded (keep the most recent 200).
    String[] parts = next.split("\\|");
    // Keeps the newest 200 entries. For example, with 201 entries the copy starts at index 1 and
    // the oldest is dropped.
    if (parts.length > 200) {
      StringBuilder sb = new StringBuilder();
      for (int i = parts.length - 200; i < parts.length; i++) {
        if (sb.length() > 0) sb.append('|');
        sb.append(parts[i]);
      }
      next = sb.toString();
    }
    sp.edit().putString(KEY_FIRED, next).apply();
  }

  /** Schedule a one-off "test" notification. */
  static void scheduleTest(Context ctx, int seconds, JSONObject item) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    // Seconds below 1 are raised to 1, so 10 seconds gives now plus 10,000 ms. Reusing TEST_ID
    // replaces any pending test.
    setAlarm(ctx, am, TEST_ID, System.currentTimeMillis() + Math.max(1, seconds) * 1000L, item);
  }

  private static void setAlarm(Context ctx, AlarmManager am, int id, long at, JSONObject o) {
    PendingIntent pi = pending(ctx, id, o, PendingIntent.FLAG_UPDATE_CURRENT);
    if (pi == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
      // No exact-alarm permission – degrade to an inexact alarm instead of crashing the call.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } else {
      // The while-idle variant lets the alarm fire even when the device is dozing.
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
  }

  private static PendingIntent pending(Context ctx, int id, JSONObject o, int extraFlags) {
    Intent i = new Intent(ctx, AlarmReceiver.class);
    // The data URI makes each id's intent distinct. Extras do not count in matching, which lets a
    // cancel lookup build the intent without an item.
    i.setData(Uri.parse("quavevan-alarm://appt/" + id));
    if (o != null) {
      i.putExtra("id", id);
      // The test alarm gets an empty key, so the receiver never de-duplicates it.
      i.putExtra("key", id == TEST_ID ? "" : key(id, o));
      i.putExtra("title", o.optString("title", "תור מתקרב"));
      i.putExtra("body", o.optString("body", ""));
      i.putExtra("speak", o.optString("speak", ""));
      i.putExtra("url", o.optString("url", "/calendar"));
    }
    return PendingIntent.getBroadcast(ctx, id, i,
        PendingIntent.FLAG_IMMUTABLE | extraFlags);
  }
}
