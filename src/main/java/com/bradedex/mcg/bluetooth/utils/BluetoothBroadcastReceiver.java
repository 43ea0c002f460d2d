package com.bradedex.mcg.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mcg.maxime.memorycardgame.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns system Bluetooth broadcasts into BluetoothConstants message codes for every handler in the
 * list, plus toasts for state and connection changes. Dialogs add and remove their handlers at
 * runtime through getHandlers().
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver implements Serializable {

    /**
     * List of handlers to be notified of bluetooth events.
     */
    private List<Handler> handlers;

    /**
     * The list starts with the given handler; handlers added later get every message too, in list
     * order.
     */
    public BluetoothBroadcastReceiver(Handler handler) {
        handlers = new ArrayList<Handler>();
        // Add game's main activity handler to the list.
        handlers.add(handler);
    }

    // Getters/Setters.
    public List<Handler> getHandlers() {
        // Returns the live list, not a copy, so callers add and remove handlers directly. Handlers
        // react later through their message queue, so a handler that removes itself never does so
        // while onReceive is looping over the list.
        return handlers;
    }

    public void setIntentFilters(Context context) {
        // Set intent filters for the BluetoothBroadcastReceiver.
        // Bluetooth on, off.
        IntentFilter filters = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Device found.
        filters.addAction(BluetoothDevice.ACTION_FOUND);
        // Connected, disconnected
        filters.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filters.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Discoverable mode.
        filters.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        // Discovery (the scanning for other BT devices).
        filters.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filters.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Broadcasts keep arriving until this receiver is unregistered from the same context.
        context.registerReceiver(this, filters);
    }

    public void onReceive(Context context, Intent intent) {
        // Bluetooth ENABLED.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // -1 is the fallback for a missing extra and matches neither STATE_ON nor STATE_OFF,
            // so the turning-on and turning-off states fall through with no message.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                // Show toast for successful bluetooth activation.
                Toast.makeText(context, context.getString(R.string.Toast_Bluetooth_Enabled), Toast.LENGTH_SHORT).show();
                for (Handler handler : handlers) {
                    // Send bluetooth is enabled message to game's handlers.
                    handler.obtainMessage(BluetoothConstants.BT_ON).sendToTarget();
                }
                Log.i(BluetoothConstants.TAG, "@BluetoothBroadcastReceiver->onReceive(): Bluetooth has been enabled.");
                // Bluetooth DISABLED.
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                // Show toast for successful bluetooth deactivation.
                Toast.makeText(context, context.getString(R.string.Toast_Bluetooth_Disabled), Toast.LENGTH_SHORT).show();
                for (Handler handler : handlers) {
                    // Send bluetooth is disabled message to game's handlers.
                    handler.obtainMessage(BluetoothConstants.BT_OFF).sendToTarget();
                }
                Log.i(BluetoothConstants.TAG, "@BluetoothBroadcastReceiver->onReceive(): Bluetooth has been disabled.");
            }
        }
        // Device found.
        if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
            // Retrieve BluetoothDevice from intent.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Every handler gets the same BluetoothDevice object as msg.obj.
            for (Handler handler : handlers) {
                // Notify handler when a device was found during discovery.
                handler.obtainMessage(BluetoothConstants.SCAN_DEVICE_FOUND, device).sendToTarget();
            }
            Log.i(BluetoothConstants.TAG, "@BluetoothBroadcastReceiver->onReceive(): Device found: " + device.getName() + " - " + device.getAddress() + ".");
        }
        // Devices connected.
        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            // Retrieve BluetoothDevice from intent.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Show toast with connection name.
            Toast.makeText(context, context.getString(R.string.Toast_Bluetooth_Connected_To) + " " + device.getName(), Toast.LENGTH_SHORT).show();
            // Only the code is sent; handlers do not get the connected device from this message.
            for (Handler handler : handlers) {
                // Notify handler when a device has connected.
                handler.obtainMessage(BluetoothConstants.DEVICE_CONNECTED).sendToTarget();
            }
            Log.i(BluetoothConstants.TAG, "@BluetoothBroadcastReceiver->onReceive(): Connected to: " + device.getName() + " - " + device.getAddress() + ".");
        }
        // Devices disconnected.
        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            // Show toast with connectivity status.
            Toast.makeText(context, context.getString(R.string.Toast_Bluetooth_Lost_Connection), Toast.LENGTH_SHORT).show();
            // Sent for any ACL link that drops, whichever device it was; the intent's device is
            // not read here.
            for (Handler handler : handlers) {
                // Notify handler when a device connection has terminated.
                handler.obtainMessage(BluetoothConstants.DEVICE_DISCONNECTED).sendToTarget();
            }
            Log.i(BluetoothConstants.TAG, "@BluetoothBroadcastReceiver->onReceive(): Lost connection.");
        }
        // Device is now discoverable.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
            // Device is discoverable.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1) == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                for (Handler handler : handlers) {
                    // Notify handler that our device was set to discoverable.
                    handler.obtainMessage(BluetoothConstants.DISCOVERABLE_STARTED).sendToTarget();
                }
                Log.i(BluetoothConstants.TAG, "@BluetoothBroadcastReceiver->onReceive(): Device is now discoverable.");
                // Device is no longer discoverable.
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1) == BluetoothAdapter.SCAN_MODE_NONE) {
                // Leaving discoverable mode is only logged; no handler message is sent, and the
                // connectable-only scan mode is ignored.
                Log.i(BluetoothConstants.TAG, "@BluetoothBroadcastReceiver->onReceive(): Device is no longer discoverable.");
            }
        }
    }

}
