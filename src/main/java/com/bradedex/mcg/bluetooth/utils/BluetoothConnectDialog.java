package com.bradedex.mcg.bluetooth.utils;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

/**
 * This dialog allows the user to set up a bluetooth connection.
 * This dialog shows the following options: Guest, Host.
 * Depending on what option the user clicks, another dialog is shown.
 */
public class BluetoothConnectDialog extends Dialog {

    /**
     * Context of the activity which uses this dialog.
     */
    private Context context;
    /**
     * Dimensions object so pop up dialog scales with window.
     */
    private Dimensions dimensions;
    /**
     * Both child dialogs are built once in the constructor and reused on every click; their
     * initDialog() runs again each time an option is chosen.
     */
    private BluetoothHostConnectDialog hostDialog;
    private BluetoothGuestConnectDialog guestDialog;
    /**
     * BluetoothConnectDialog handler, listens for bluetooth states.
     */
    private Handler connectDialogHandler = new Handler() {
        // Runs on the thread that created this dialog; messages arrive through the receiver's
        // handler list.
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            switch (inputMessage.what) {
                // Only BT_OFF is acted on; every other receiver code is ignored.
                case BluetoothConstants.BT_OFF:
                    dismiss();
                    Log.i(BluetoothConstants.TAG, "@BluetoothConnectDialog->handleMessage(): Dismissed because bluetooth was turned off.");
                    break;
            }
        }
    };

    /**
     * connectDialogHandler is added to the receiver here and is not removed anywhere in this
     * class. Both child dialogs share the same receiver and adapter.
     */
    public BluetoothConnectDialog(
            Context context,
            Dimensions dimensions,
            BluetoothBroadcastReceiver receiver,
            BluetoothAdapter bluetoothAdapter
    ) {
        // requestWindowFeature has to run before setContentView, which is why it comes before the
        // layout is attached.
        super(context);
        // Save context.
        this.context = context;
        // Save dimensions.
        this.dimensions = dimensions;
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
        connectDialog.addView(getHostOption(), optionLp);
        // Views stack vertically in insertion order: host, separator, guest.
        connectDialog.addView(createSeparator(), createSeparatorParams());
        connectDialog.addView(getGuestOption(), optionLp);
        // Add BluetoothConnectDialog handler to BT Receiver's list of handlers.
        receiver.getHandlers().add(connectDialogHandler);
        // Make host dialog.
        hostDialog = new BluetoothHostConnectDialog(context, dimensions, receiver, bluetoothAdapter);
        // Make guest dialog.
        guestDialog = new BluetoothGuestConnectDialog(context, dimensions, receiver, bluetoothAdapter);
        // Set dialogs root layout.
        setContentView(connectDialog);
        Log.i(BluetoothConstants.TAG, "@BluetoothConnectDialog->BluetoothConnectDialog(): BluetoothConnectDialog created.");
    }

    // Separate guest and host option with black line.
    private LinearLayout createSeparator() {
        // Dialog popup linear layout.
        LinearLayout separatorContainer = new LinearLayout(context);
        separatorContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Container color.
        separatorContainer.setBackgroundColor(Color.BLACK);
        return separatorContainer;
    }

    /**
     * Full-width strip whose height comes from dimensions; the black background of the otherwise
     * empty layout draws the line.
     */
    protected LinearLayout.LayoutParams createSeparatorParams() {
        // Last parameter is height.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensions.getDialogSeparatorHeight());
    }

    private LinearLayout getHostOption() {
        // Parent Container.
        LinearLayout hostOption = new LinearLayout(context);
        hostOption.setOrientation(LinearLayout.VERTICAL);
        // Really required to have Host displayed.
        TextView hostText = new TextView(context);
        hostText.setText(context.getString(R.string.Network_Dialog_Host));
        hostText.setTextSize(dimensions.getDialogBigTextSize());
        hostText.setGravity(Gravity.CENTER);
        // Apply layout params so text will fill the whole option container and be centered.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimensions.getDialogOptionHeight()
        );
        hostText.setLayoutParams(textLp);
        // OnClick listener.
        hostText.setOnClickListener(new View.OnClickListener() {
            // The host dialog is set up before it is shown, and this dialog is dismissed only
            // after that.
            public void onClick(View v) {
                // Start bluetooth connection.
                hostDialog.initDialog();
                // Open host dialog.
                hostDialog.show();
                // Close current dialog.
                dismiss();
                Log.i(BluetoothConstants.TAG, "@BluetoothConnectDialog->getHostOption(): Host option was clicked.");
            }
        });
        hostOption.addView(hostText);
        return hostOption;
    }

    private LinearLayout getGuestOption() {
        // Parent container.
        LinearLayout guestOption = new LinearLayout(context);
        guestOption.setOrientation(LinearLayout.VERTICAL);
        // Really required to have Search for Guest option displayed.
        TextView guestText = new TextView(context);
        guestText.setText(context.getString(R.string.Network_Dialog_Guest));
        guestText.setTextSize(dimensions.getDialogBigTextSize());
        guestText.setGravity(Gravity.CENTER);
        // Apply layout params so text will fill the whole option container and be centered.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimensions.getDialogOptionHeight()
        );
        guestText.setLayoutParams(textLp);
        // OnClick listener.
        guestText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // startActivity does not wait for the user's answer, so the guest dialog starts
                // listening whether or not discoverability is granted.
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                // The requested discoverable time, in seconds.
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
                context.startActivity(discoverableIntent);
                // Start bluetooth connection.
                guestDialog.initDialog();
                // Open guest dialog.
                guestDialog.show();
                // Close current dialog.
                dismiss();
                Log.i(BluetoothConstants.TAG, "@BluetoothConnectDialog->getGuestOption(): Guest option was clicked.");
            }
        });
        guestOption.addView(guestText);
        return guestOption;
    }

}
