/*
 * Shows a title-less guest waiting dialog made of a waiting message and a cancel option; outside
 * touches and the back key do not close it. initDialog must be called before show: it adds this
 * dialog's handler to the shared receiver list, and closeDialog removes that handler again before
 * dismissing. While it is registered, the handler closes the dialog when Wifi P2P turns off or
 * when this device's status becomes connected.
 */
package com.bradedex.mcg.wifiP2p.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.mcg.game.Dimensions;
import com.mcg.maxime.memorycardgame.R;

import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.TAG;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.WIFIP2P_DEVICE_CHANGED;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.WIFIP2P_OFF;

/**
 * Represents the dialog widget to initiate a Wifi P2P connection as guest. Shows a waiting display for a host connection. Has one option, cancel.
 */
public class WifiP2pGuestConnectDialog extends Dialog {

	private Context context;
	private Dimensions dimensions;
	/**
	 * Kept so initDialog and closeDialog can add and remove the handler on the receiver's live
	 * list.
	 */
	private WifiP2pBroadcastReceiver receiver;

	public WifiP2pGuestConnectDialog(Context context, Dimensions dimensions, WifiP2pBroadcastReceiver receiver) {

		super(context);

		this.context = context;
		this.dimensions = dimensions;
		this.receiver = receiver;

		// Outside touches are ignored so the wait cannot be left by accident; onBackPressed blocks
		// the back key in the same way.
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setBackgroundColor(Color.parseColor("#4895D4"));

		// The waiting text and the cancel option share one params object, so both get the same
		// size.
		LinearLayout.LayoutParams optionLayoutParams = new LinearLayout.LayoutParams(dimensions.getDialogOptionWidth(), dimensions.getDialogOptionHeight());
		dialogLayout.addView(getWaitingDisplay(), optionLayoutParams);
		dialogLayout.addView(createSeparator(), createSeparatorParams());
		dialogLayout.addView(getCancelOption(), optionLayoutParams);

		this.setContentView(dialogLayout);
		Log.i(TAG, "@WifiP2pGuestConnectDialog->WifiP2pGuestConnectDialog(): WifiP2pGuestConnectDialog created.");
	}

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
	 * Displays a text indicating waiting for host.
	 * @return The layout of the text.
	 */
	private LinearLayout getWaitingDisplay() {
		LinearLayout display = new LinearLayout(context);
		display.setOrientation(LinearLayout.VERTICAL);

		TextView displayText = new TextView(context);
		displayText.setText(context.getString(R.string.Network_Dialog_Waiting_For_Host));
		displayText.setTextSize(dimensions.getDialogSmallTextSize());
		displayText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensions.getDialogOptionHeight());
		displayText.setLayoutParams(textLayoutParams);

		display.addView(displayText);

		return display;
	}

	/**
	 * Option to cancel the waiting for a host connection.
	 * Will remove the handler from the receiver list and dismiss the dialog.
	 * @return The layout of the option.
	 */
	private LinearLayout getCancelOption() {
		LinearLayout option = new LinearLayout(context);
		option.setOrientation(LinearLayout.VERTICAL);
		// The cancel option gets its own background so it stands apart from the waiting text above
		// it.
		option.setBackgroundColor(Color.parseColor("#486ED4"));

		TextView optionText = new TextView(context);
		optionText.setText(context.getString(R.string.Network_Dialog_Cancel));
		optionText.setTextSize(dimensions.getDialogBigTextSize());
		optionText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensions.getDialogOptionHeight());
		optionText.setLayoutParams(textLayoutParams);

		optionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();

				Log.i(TAG, "@WifiP2pGuestConnectDialog->getCancelOption(): Cancel option was clicked.");
			}
		});

		option.addView(optionText);

		return option;
	}

	/**
	 * Receives messages only between initDialog and closeDialog.
	 */
	private Handler guestDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {

				case WIFIP2P_OFF:
					closeDialog();
					Log.i(TAG, "@WifiP2pGuestConnectDialog->handleMessage(): Guest connect dialog was closed because wifi was turned off.");
					break;

				case WIFIP2P_DEVICE_CHANGED:

					// For this code the receiver puts the device extra in msg.obj, so the cast
					// matches what it sends.
					WifiP2pDevice device = (WifiP2pDevice) msg.obj;

					// Only CONNECTED closes the dialog; other statuses such as invited or
					// available leave it waiting.
					switch (device.status) {

						case WifiP2pDevice.CONNECTED:
							closeDialog();
							Log.i(TAG, "@WifiP2pGuestConnectDialog->handleMessage(): Guest connect dialog was closed because connection was established.");
							break;
					}
					break;
			}
		}
	};

	/**
	 * Each call appends one more entry to an ArrayList, and each closeDialog removes one entry, so
	 * the two calls should be paired.
	 */
	public void initDialog() {

		receiver.getHandlers().add(guestDialogHandler);

		Log.i(TAG, "@WifiP2pGuestConnectDialog->initDialog(): Handler was added to receiver list.");
	}

	private void closeDialog() {

		// Removing before dismissing stops further messages from reaching a dialog that is
		// closing; removing a handler that is not in the list changes nothing.
		receiver.getHandlers().remove(guestDialogHandler);
		dismiss();

		Log.i(TAG, "@WifiP2pGuestConnectDialog->closeDialog(): Dialog was dismissed and handler was removed from receiver list.");
	}

	/**
	 * Overridden without calling super, so the back key never dismisses this dialog.
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "@WifiP2pGuestConnectDialog->onBackPressed(): Back was pressed, do nothing.");
	}
}
