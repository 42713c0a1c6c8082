package il.co.quavevan.nativebridge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks a reminder's "speak" text aloud as a foreground service, then stops itself.
 */
public class VoiceService extends Service implements TextToSpeech.OnInitListener {

  private TextToSpeech tts;
  private boolean ready;
  // Text and start id of each start that arrived before the engine was ready.
  private final List<String[]> queue = new ArrayList<>();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AlarmReceiver.ensureChannel(this);
    startForeground(1, new NotificationCompat.Builder(this, AlarmReceiver.CHANNEL)
        .setSmallIcon(AlarmReceiver.smallIcon(this))
        .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
        .build());
    String text = intent != null ? intent.getStringExtra("speak") : null;
    if (text == null || text.isEmpty()) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    queue.add(new String[] {text, String.valueOf(startId)});
    if (tts == null) tts = new TextToSpeech(this, this);
    else if (ready) flush();
    return START_NOT_STICKY;
  }

  @Override
  public void onInit(int status) {
    if (status != TextToSpeech.SUCCESS) {
      stopSelf();
      return;
    }
    ready = true;
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override
      public void onStart(String id) {}

      // The utterance id is the start id, so only the last start's utterance stops the service.
      @Override
      public void onDone(String id) {
        stopSelf(Integer.parseInt(id));
      }

      @Override
      public void onError(String id) {
        stopSelf(Integer.parseInt(id));
      }
    });
    flush();
  }

  private void flush() {
    for (String[] q : queue) tts.speak(q[0], TextToSpeech.QUEUE_ADD, null, q[1]);
    queue.clear();
  }

  @Override
  public void onDestroy() {
    if (tts != null) tts.shutdown();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
