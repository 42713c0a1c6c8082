/*
 * Lets the web layer save and arm the reminder schedule, schedule a test alarm, and check or
 * request notification permission. At load it creates the notification channel and enqueues the
 * periodic sync. If a notification tap started the app, load also navigates the WebView to the
 * tapped path; taps while the app runs arrive through handleOnNewIntent. Both paths read the url
 * extra that AlarmReceiver sets on its launch intent.
 */
package il.co.quavevan.nativebridge;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

/**
 * JS bridge "QuavevanNative": stores and arms the reminder schedule, fires test alarms, reports
 * notification permission, and routes notification taps into the WebView.
 */
@CapacitorPlugin(
    name = "QuavevanNative",
    permissions = {
      @Permission(strings = {android.Manifest.permission.POST_NOTIFICATIONS}, alias = "notifications")
    })
public class QuavevanNativePlugin extends Plugin {

  // The extra key shared with AlarmReceiver's launch intent.
  static final String EXTRA_URL = "quavevan_url";

  @Override
  public void load() {
    AlarmReceiver.ensureChannel(getContext());
    SyncWorker.ensure(getContext());

    // Cold start via a notification tap.
    Intent launch = getActivity() != null ? getActivity().getIntent() : null;
    if (launch != null && launch.hasExtra(EXTRA_URL)) {
      String url = launch.getStringExtra(EXTRA_URL);
      // Removing the extra keeps a later load with the same activity intent from navigating again.
      launch.removeExtra(EXTRA_URL);
      open(url);
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    if (intent != null && intent.hasExtra(EXTRA_URL)) {
      open(intent.getStringExtra(EXTRA_URL));
    }
  }

  /** Navigate the WebView to a notification target path on the site. */
  private void open(String path) {
    // Only paths starting with a single '/' are loaded, such as '/calendar'. Null, 'calendar' and
    // '//x' are ignored.
    if (path == null || !path.startsWith("/") || path.startsWith("//")) return;
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null) return;
    // Posting runs loadUrl on the WebView's own thread.
    wv.post(() -> wv.loadUrl(AlarmStore.BASE + path));
  }

  @PluginMethod
  public void sync(PluginCall call) {
    // Boolean.TRUE.equals turns a null from getBoolean into false instead of failing on unboxing.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
    boolean voice = Boolean.TRUE.equals(call.getBoolean("voice", true));
    // Missing items become an empty array, which leaves no alarm armed.
    JSArray items = call.getArray("items", new JSArray());
    int armed = AlarmStore.apply(getContext(), enabled, voice, items);
    JSObject out = new JSObject();
    out.put("scheduled", armed);
    call.resolve(out);
  }

  @PluginMethod
  public void test(PluginCall call) {
    try {
      JSONObject o = new JSONObject();
      o.put("title", call.getString("title", "בדיקה"));
      o.put("body", call.getString("body", ""));
      o.put("speak", call.getString("speak", ""));
      o.put("url", "/settings/alerts");
      // seconds defaults to 10. Any failure while building the item or scheduling rejects the call
      // with the exception message.
      AlarmStore.scheduleTest(getContext(), call.getInt("seconds", 10), o);
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }

  @Override
  @PluginMethod
  public void checkPermissions(PluginCall call) {
    call.resolve(state());
  }

  @Override
  @PluginMethod
  public void requestPermissions(PluginCall call) {
    // Below Android 13 there is no runtime prompt, so the current state is returned directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "permCallback");
    } else {
      call.resolve(state());
    }
  }

  @PermissionCallback
  private void permCallback(PluginCall call) {
    call.resolve(state());
  }

  // Reports "granted" when notifications are enabled. Otherwise it reports "prompt" on Android 13
  // and later and "denied" on older versions.
  private JSObject state() {
    JSObject o = new JSObject();
    boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    o.put("notifications", enabled ? "granted" : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "prompt" : "denied"));
    return o;
  }
}
