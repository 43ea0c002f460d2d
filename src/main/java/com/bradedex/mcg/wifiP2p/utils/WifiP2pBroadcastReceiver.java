/*
 * Turns Wifi P2P system broadcasts into Handler messages. The constructor seeds the handler list
 * with one Handler, and other objects add or remove their own through getHandlers(), which returns
 * the list itself. setIntentFilters registers the receiver for four Wifi P2P actions. onReceive
 * maps each of those actions to one message code from WifiP2pConstants and sends that code to
 * every handler currently in the list. For connection and device changes it attaches the matching
 * intent extra as the message object.
 */
package com.bradedex.mcg.wifiP2p.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.TAG;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.WIFIP2P_CONNECTION_CHANGED;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.WIFIP2P_DEVICE_CHANGED;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.WIFIP2P_OFF;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.WIFIP2P_ON;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.WIFIP2P_PEERS_CHANGED;

/**
 * Custom BroadcastReceiver responsible for receiving and broadcasting information received from Wifi P2P to the handlers.
 */
public class WifiP2pBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Shared with the dialogs, which add their handlers straight into it, so each fan-out in
	 * onReceive reaches whatever handlers are present at that moment.
	 */
	private List<Handler> handlers = new ArrayList<>();

	public WifiP2pBroadcastReceiver(Handler handler) {
		handlers.add(handler);
	}

	/**
	 * Returns the list itself, not a copy, so a caller's add and remove calls change which
	 * handlers onReceive notifies.
	 */
	public List<Handler> getHandlers() {
		return handlers;
	}

	/**
	 * Registers this receiver on the given context for exactly the four actions that onReceive
	 * branches on; without this call no broadcasts reach it.
	 */
	public void setIntentFilters(Context context) {
		IntentFilter wifiP2pConnectIntentFilter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		wifiP2pConnectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		wifiP2pConnectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		wifiP2pConnectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		context.registerReceiver(this, wifiP2pConnectIntentFilter);
	}

	/**
	 * Handles the intent and notifies the handlers. For connection and device changes, the related intent extra is sent along with the message.
	 * @param context The Context in which the receiver is running.
	 * @param intent The Intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {

			// A missing extra reads as -1, which is not the enabled state, so it lands in the else
			// branch and is reported as WIFIP2P_OFF, the same as any other non-enabled state.
			if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {

				for (Handler handler : handlers) {
					handler.obtainMessage(WIFIP2P_ON).sendToTarget();
				}

				Log.i(TAG, "@WifiP2pBroadcastReceiver->onReceive(): WifiP2p has been enabled.");
			} else {

				for (Handler handler : handlers) {
					handler.obtainMessage(WIFIP2P_OFF).sendToTarget();
				}

				Log.i(TAG, "@WifiP2pBroadcastReceiver->onReceive(): WifiP2p has been disabled.");
			}
		} else if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {

			for (Handler handler : handlers) {
				handler.obtainMessage(WIFIP2P_PEERS_CHANGED).sendToTarget();
			}
			Log.i(TAG, "@WifiP2pBroadcastReceiver->onReceive(): WifiP2p peers found.");
		} else if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {

			for (Handler handler : handlers) {
				// The network info extra travels as msg.obj; each receiving handler has to cast it
				// back itself.
				handler.obtainMessage(WIFIP2P_CONNECTION_CHANGED, intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)).sendToTarget();
			}
			Log.i(TAG, "@WifiP2pBroadcastReceiver->onReceive(): WifiP2p connection has changed.");
		} else if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {

			for (Handler handler : handlers) {
				// The device extra becomes msg.obj; the guest dialog's handler casts it to
				// WifiP2pDevice to read its status.
				handler.obtainMessage(WIFIP2P_DEVICE_CHANGED, intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)).sendToTarget();
			}

			Log.i(TAG, "@WifiP2pBroadcastReceiver->onReceive(): WifiP2p this device has changed.");
		}
	}
}
