/*
 * Launches the app's main screen through Capacitor's bridge activity.
 */
package il.co.quavevan.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
