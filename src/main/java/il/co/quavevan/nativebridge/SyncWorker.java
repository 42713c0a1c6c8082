/*
 * Runs a WorkManager job about every 15 minutes while a network is connected. The job fetches the
 * alert schedule from the site with the WebView's session cookie and passes it to
 * AlarmStore.apply, which replaces and re-arms all alarms. ensure enqueues the job under one
 * unique name with KEEP, so the repeated calls from boot and plugin load leave an existing
 * schedule in place. A 401 clears the alarms, while other non-200 codes and exceptions ask
 * WorkManager to retry.
 */
package il.co.quavevan.nativebridge;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Periodic background refresh of the server alert schedule. */
public class SyncWorker extends Worker {

  private static final String NAME = "quavevan-alerts-sync";
  /**
   * Appended to the request's User-Agent header.
   */
  static String userAgentSuffix = "QuavevanApp/1.0.0 (android)";

  public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  static void ensure(Context ctx) {
    PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build();
    WorkManager.getInstance(ctx.getApplicationContext())
        .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req);
  }

  @NonNull
  @Override
  public Result doWork() {
    HttpURLConnection conn = null;
    try {
      String cookie = CookieManager.getInstance().getCookie(AlarmStore.BASE);
      // Without a cookie no request is sent, and the stored schedule stays as it is.
      if (cookie == null || cookie.isEmpty()) return Result.success(); // no WebView session

      conn = (HttpURLConnection) new URL(AlarmStore.BASE + "/app/alerts.json").openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(20000);
      // Redirects are not followed, so a 3xx response goes to the non-200 branch and retries.
      conn.setInstanceFollowRedirects(false);
      conn.setRequestProperty("Cookie", cookie); // session shared from the WebView
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) " + userAgentSuffix);

      int code = conn.getResponseCode();
      if (code == 401) {
        // Logged out: clear in-app alarms.
        AlarmStore.apply(getApplicationContext(), false, false, null);
        return Result.success();
      }
      if (code != 200) return Result.retry();

      // The read loop copies the whole body; read returns -1 at the end, which stops it.
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);

      JSONObject j = new JSONObject(bo.toString(StandardCharsets.UTF_8.name()));
      // A body without ok set to true leaves the alarms unchanged and counts as done.
      if (!j.optBoolean("ok", false)) return Result.success();
      // Missing enabled and voice default to true. A missing items array arrives as null and is
      // stored as empty.
      AlarmStore.apply(getApplicationContext(),
          j.optBoolean("enabled", true),
          j.optBoolean("voice", true),
          j.optJSONArray("items"));
      return Result.success();
    } catch (Exception e) {
      return Result.retry();
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
