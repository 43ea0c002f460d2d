/*
 * Builds a title-less chooser dialog with a host option and a guest option, separated by a thin
 * bar and sized from the Dimensions object. The constructor registers its own handler on the
 * shared broadcast receiver and creates the host and guest follow-up dialogs up front, so both
 * exist before either option can be clicked. Clicking an option starts peer discovery, prepares
 * and shows the matching follow-up dialog, then dismisses the chooser. Later, peer-change messages
 * from the receiver trigger a peer list request whose result goes to the host dialog, and a
 * Wifi-off message dismisses the chooser.
 */
package com.bradedex.mcg.wifiP2p.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.mcg.game.Dimensions;
import com.mcg.maxime.memorycardgame.R;

import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.TAG;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.WIFIP2P_OFF;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.WIFIP2P_PEERS_CHANGED;

/**
 * Represents the dialog widget to initiate a Wifi P2P connection. Has two options: host and guest.
 */
public class WifiP2pConnectDialog extends Dialog {

	private Context context;
	private Dimensions dimensions;
	private WifiP2pHostConnectDialog wifiP2pHostConnectDialog;
	private WifiP2pGuestConnectDialog wifiP2pGuestConnectDialog;

	public WifiP2pConnectDialog(Context context, Dimensions dimensions, WifiP2pBroadcastReceiver receiver) {
		super(context);

		// Both fields are assigned before the option builders run below, because those builders
		// read context and dimensions.
		this.context = context;
		this.dimensions = dimensions;

		// Must come before setContentView further down, as Android requires window features to be
		// requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setBackgroundColor(Color.parseColor("#4895D4"));

		// One params object is shared by both options, so they get identical width and height; the
		// separator uses full width and its own height.
		LinearLayout.LayoutParams optionLayoutParams = new LinearLayout.LayoutParams(dimensions.getDialogOptionWidth(), dimensions.getDialogOptionHeight());
		dialogLayout.addView(getHostOption(), optionLayoutParams);
		dialogLayout.addView(createSeparator(), createSeparatorParams());
		dialogLayout.addView(getGuestOption(), optionLayoutParams);

		// connectDialogHandler is a field initializer, so it is already built when this line runs;
		// it starts receiving messages from construction, before the dialog is ever shown.
		receiver.getHandlers().add(connectDialogHandler);

		// Created eagerly because the click listeners and the discovery failure callback call
		// methods on both dialogs without null checks.
		wifiP2pGuestConnectDialog = new WifiP2pGuestConnectDialog(context, dimensions, receiver);
		wifiP2pHostConnectDialog = new WifiP2pHostConnectDialog(context, dimensions, receiver);

		this.setContentView(dialogLayout);
		Log.i(TAG, "@WifiP2pConnectDialog->WifiP2pConnectDialog(): WifiP2pConnectDialog created.");
	}

	/**
	 * An empty layout whose only visible trait is its background; its thickness comes entirely
	 * from createSeparatorParams.
	 */
	private LinearLayout createSeparator() {
		LinearLayout separator = new LinearLayout(context);
		separator.setOrientation(LinearLayout.HORIZONTAL);
		separator.setBackgroundColor(Color.BLACK);

		return separator;
	}

	protected LinearLayout.LayoutParams createSeparatorParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensions.getDialogSeparatorHeight());
	}

	/**
	 * Option to host a Wifi P2P selection.
	 * Start device discover, show a dialog with the list of available devices for selection.
	 * @return The layout of the option.
	 */
	private LinearLayout getHostOption() {
		LinearLayout option = new LinearLayout(context);
		option.setOrientation(LinearLayout.VERTICAL);

		TextView optionText = new TextView(context);
		optionText.setText(context.getString(R.string.Network_Dialog_Host));
		optionText.setTextSize(dimensions.getDialogBigTextSize());
		optionText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensions.getDialogOptionHeight());
		optionText.setLayoutParams(textLayoutParams);

		optionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Discovery results arrive asynchronously, so the host dialog opens first and its
				// peer list is filled later through the WIFIP2P_PEERS_CHANGED path in
				// connectDialogHandler.
				discoverPeers();

				wifiP2pHostConnectDialog.initDialog();
				wifiP2pHostConnectDialog.show();

				// The chooser closes after the follow-up dialog is shown, so exactly one of them
				// stays on screen.
				dismiss();
				Log.i(TAG, "@WifiP2pConnectDialog->getHostOption(): Host option was clicked.");
			}
		});

		option.addView(optionText);

		return option;
	}

	/**
	 * Option to guest a Wifi P2P selection.
	 * Start device discover, show a dialog indicating a waiting for a host connection.
	 * @return The layout of the option.
	 */
	private LinearLayout getGuestOption() {
		LinearLayout option = new LinearLayout(context);
		option.setOrientation(LinearLayout.VERTICAL);

		TextView optionText = new TextView(context);
		optionText.setText(context.getString(R.string.Network_Dialog_Guest));
		optionText.setTextSize(dimensions.getDialogBigTextSize());
		optionText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensions.getDialogOptionHeight());
		optionText.setLayoutParams(textLayoutParams);

		optionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				discoverPeers();

				// initDialog puts the guest dialog's handler on the receiver list, so Wifi-off and
				// device-change messages reach it while it waits.
				wifiP2pGuestConnectDialog.initDialog();
				wifiP2pGuestConnectDialog.show();

				dismiss();
				Log.i(TAG, "@WifiP2pConnectDialog->getGuestOption(): Guest option was clicked.");
			}
		});

		option.addView(optionText);

		return option;
	}

	private void discoverPeers() {
		// Uses the manager and channel held by the WifiP2pHandler singleton. The listener only
		// reports whether the discovery request was accepted; peers found later are announced by
		// the peers-changed broadcast.
		WifiP2pHandler.getInstance().getWifiP2pManager().discoverPeers(WifiP2pHandler.getInstance().getChannel(), new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Log.i(TAG, "@WifiP2pConnectDialog->discoverPeers(): Discover peers success.");
			}

			@Override
			public void onFailure(int reason) {

				// Both follow-up dialogs are dismissed because one of them was already shown
				// before this callback runs; dismissing the one not on screen has no visible
				// effect.
				wifiP2pGuestConnectDialog.dismiss();
				wifiP2pHostConnectDialog.dismiss();

				// Each known reason gets a log line and a short toast; any other code is only
				// logged with its number.
				switch (reason) {
					case WifiP2pManager.BUSY:
						Log.i(TAG, "@WifiP2pConnectDialog->discoverPeers(): Discover peers has failed. Reason: BUSY.");
						Toast.makeText(getContext(), "Device is busy, try again.", Toast.LENGTH_SHORT).show();
						break;
					case WifiP2pManager.ERROR:
						Log.i(TAG, "@WifiP2pConnectDialog->discoverPeers(): Discover peers has failed. Reason: ERROR.");
						Toast.makeText(getContext(), "Error while trying to find peers. Try again.", Toast.LENGTH_SHORT).show();
						break;
					case WifiP2pManager.P2P_UNSUPPORTED:
						Log.i(TAG, "@WifiP2pConnectDialog->discoverPeers(): Discover peers has failed. Reason: P2P_UNSUPPORTED.");
						Toast.makeText(getContext(), "Wifi P2P is not enabled on this device.", Toast.LENGTH_SHORT).show();
						break;
					default:
						Log.i(TAG, "@WifiP2pConnectDialog->discoverPeers(): Discover peers has failed. Reason: " + reason + ".");
						break;
				}

			}
		});
	}

	/**
	 * Nothing in this class removes it from the receiver's list, so peer-change messages keep
	 * refreshing the host dialog's list after the chooser itself is dismissed.
	 */
	private Handler connectDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			// Any other code, such as WIFIP2P_ON or a connection change, passes through with no
			// action.
			switch (msg.what) {

				case WIFIP2P_OFF:
					dismiss();
					Log.i(TAG, "@WifiP2pConnectDialog->handleMessage(): WifiP2p connect dialog was closed because wifi was turned off.");
					break;

				case WIFIP2P_PEERS_CHANGED:
					Log.i(TAG, "@WifiP2pConnectDialog->handleMessage(): Wifi peers changed.");
					// The answer arrives asynchronously in peerListListener rather than as a
					// return value.
					WifiP2pHandler.getInstance().getWifiP2pManager().requestPeers(WifiP2pHandler.getInstance().getChannel(), peerListListener);
					break;
			}
		}
	};

	private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

		@Override
		public void onPeersAvailable(WifiP2pDeviceList peers) {
			// Only the host dialog receives the list; the guest dialog waits for a host instead of
			// choosing a peer.
			wifiP2pHostConnectDialog.setPeersList(peers);
		}
	};


}
