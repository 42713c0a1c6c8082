package il.co.quavevan.nativebridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms alarms after device reboot (alarms don't survive a reboot). */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Fired events are skipped by scheduleAll, so boot does not repeat delivered reminders.
    // Periodic sync is then re-enqueued.
    AlarmStore.scheduleAll(ctx);
    SyncWorker.ensure(ctx);
  }
}
