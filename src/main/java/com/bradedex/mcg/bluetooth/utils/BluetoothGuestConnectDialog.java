package com.bradedex.mcg.bluetooth.utils;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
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

/**
 * Bluetooth connection setup dialog.
 * For bluetooth, guest choice keeps dialog open until establishing a connection to another device or closing dialog.
 */
public class BluetoothGuestConnectDialog extends Dialog {

    private Context context;
    private Dimensions dimensions;
    private BluetoothBroadcastReceiver receiver;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * This AcceptThread is used for listening for incoming connection attempts and accepting them.
     */
    private AcceptThread acceptThread;
    /**
     * BluetoothGuestConnectDialog handler, listens for bluetooth states.
     */
    private Handler guestDialogHandler = new Handler() {
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            switch (inputMessage.what) {
                // DEVICE_CONNECTED comes from any ACL connection, so the dialog closes on the link
                // event, not when accept() returns.
                case BluetoothConstants.DEVICE_CONNECTED: closeDialog();
                    Log.i(BluetoothConstants.TAG, "@BluetoothGuestConnectDialog->handleMessage(): Dismissed because connection was established.");
                    break;
                case BluetoothConstants.BT_OFF: closeDialog();
                    Log.i(BluetoothConstants.TAG, "@BluetoothGuestConnectDialog->handleMessage(): Dismissed because bluetooth was turned off.");
                    break;
            }
        }
    };



    public BluetoothGuestConnectDialog(
            Context context,
            Dimensions dimensions,
            BluetoothBroadcastReceiver receiver,
            BluetoothAdapter bluetoothAdapter
    ) {
        super(context);
        // Save context.
        this.context = context;
        // Save locally dimensions so scales depending on resolution.
        this.dimensions = dimensions;
        // Save BT receiver to add and remove this dialog's handler.
        this.receiver = receiver;
        // Save local BT adapter reference.
        this.bluetoothAdapter = bluetoothAdapter;

        // Together with onBackPressed this leaves only Cancel, a connection or Bluetooth turning
        // off as ways to close the dialog, and each goes through closeDialog().
        this.setCanceledOnTouchOutside(false);

        // This flag turns off title text bar of dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Parent linear layout.
        LinearLayout connectDialog = new LinearLayout(context);
        connectDialog.setOrientation(LinearLayout.VERTICAL);
        // Set color to sky blue.
        connectDialog.setBackgroundColor(Color.parseColor("#4895D4"));
        // Options dimensions.
        LinearLayout.LayoutParams optionLp = new LinearLayout.LayoutParams(
                dimensions.getDialogOptionWidth(),
                dimensions.getDialogOptionHeight()
        );
        // Add options to parent layout.
        connectDialog.addView(getWaitingDisplay(), optionLp);
        connectDialog.addView(createSeparator(), createSeparatorParams());
        connectDialog.addView(getCancelOption(), optionLp);
        // Set dialogs root layout.
        setContentView(connectDialog);

        Log.i(BluetoothConstants.TAG, "@BluetoothGuestConnectDialog->BluetoothGuestConnectDialog(): BluetoothGuestConnectDialog created.");
    }

    // Separate waiting display and cancel option with black line.
    private LinearLayout createSeparator() {
        // Dialog popup linear layout.
        LinearLayout separatorContainer = new LinearLayout(context);
        separatorContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Container color.
        separatorContainer.setBackgroundColor(Color.BLACK);
        return separatorContainer;
    }

    protected LinearLayout.LayoutParams createSeparatorParams() {
        // Last parameter is height.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensions.getDialogSeparatorHeight());
    }

    private LinearLayout getWaitingDisplay() {
        // Parent Container.
        LinearLayout serverDisplay = new LinearLayout(context);
        serverDisplay.setOrientation(LinearLayout.VERTICAL);
        // Really required to have Waiting displayed.
        TextView waitingText = new TextView(context);
        waitingText.setText(context.getString(R.string.Network_Dialog_Waiting_For_Host));
        waitingText.setTextSize(dimensions.getDialogSmallTextSize());
        // Left-aligned and vertically centred, unlike the centred option labels.
        waitingText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimensions.getDialogOptionHeight()
        );
        waitingText.setLayoutParams(textLp);
        serverDisplay.addView(waitingText);
        return serverDisplay;
    }

    private LinearLayout getCancelOption() {
        LinearLayout cancelOption = new LinearLayout(context);
        cancelOption.setOrientation(LinearLayout.VERTICAL);
        // A darker blue than the dialog background marks the cancel button.
        cancelOption.setBackgroundColor(Color.parseColor("#486ED4"));
        // Really required to have Cancel option displayed.
        TextView cancelText = new TextView(context);
        cancelText.setText(context.getString(R.string.Network_Dialog_Cancel));
        cancelText.setTextSize(dimensions.getDialogBigTextSize());
        cancelText.setGravity(Gravity.CENTER);
        // Apply layout params so text will fill the whole option container and be centered.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimensions.getDialogOptionHeight()
        );
        cancelText.setLayoutParams(textLp);
        // OnClick listener.
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(context, context.getString(R.string.Toast_Bluetooth_Connection_Canceled), Toast.LENGTH_SHORT).show();
                // The handler is removed before the thread is cancelled; cancelling closes the
                // server socket so accept() stops blocking.
                closeDialog();
                // Close accept thread if opened in initDialog().
                if (acceptThread  != null) {
                    acceptThread.cancel();
                    // Cleared so a second click does not cancel again and the next initDialog()
                    // creates a fresh thread.
                    acceptThread = null;
                }
                Log.i(BluetoothConstants.TAG, "@BluetoothGuestConnectDialog->getCancelOption(): Cancel option was clicked.");
            }
        });
        cancelOption.addView(cancelText);
        return cancelOption;
    }

    /**
     * Called once per Guest click. The list accepts duplicates, so calling this again before
     * closeDialog() registers the handler twice. A thread still listening from an earlier showing
     * (closed by a connection or Bluetooth turning off) is cancelled before a new one starts.
     */
    public void initDialog() {
        // Add BluetoothGuestConnectDialog handler to BT Receiver's list of handlers.
        receiver.getHandlers().add(guestDialogHandler);
        if (acceptThread != null) acceptThread.cancel();
        // Start bluetooth in guest (server) mode.
        acceptThread = new AcceptThread(bluetoothAdapter);
        // The server socket is created in AcceptThread's constructor on the calling thread; only
        // accept() blocks on the new thread.
        acceptThread.start();
        Log.i(BluetoothConstants.TAG, "@BluetoothGuestConnectDialog->initDialog(): Handler was added to receiver list and acceptThread was started.");
    }

    /**
     * Removing a handler that is not in the list changes nothing, so closing twice only dismisses
     * again.
     */
    private void closeDialog() {
        // Remove BluetoothGuestConnectDialog handler from BT Receiver's list of handlers.
        receiver.getHandlers().remove(guestDialogHandler);
        dismiss();
        Log.i(BluetoothConstants.TAG, "@BluetoothGuestConnectDialog->closeDialog(): Dialog was dismissed and handler was removed from receiver list.");
    }

    // Do nothing if device's back button is pressed.
    @Override
    public void onBackPressed() {
        Log.i(BluetoothConstants.TAG, "@BluetoothGuestConnectDialog->onBackPressed(): Back was pressed, do nothing.");
    }

}
