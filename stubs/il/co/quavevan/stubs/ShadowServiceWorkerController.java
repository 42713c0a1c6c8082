package il.co.quavevan.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's WebView provider, which Robolectric lacks: its ServiceWorkerController
 * takes the service worker client that Capacitor's Bridge sets while it loads the WebView; with
 * no service workers here, nothing calls that client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {}
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
