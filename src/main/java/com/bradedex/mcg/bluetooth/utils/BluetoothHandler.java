package com.bradedex.mcg.bluetooth.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bradedex.mcg.game.ApplicationHandler;

/**
 * Main bluetooth handler singleton. Used for receiving bluetooth states from AcceptThread (GUEST role)
 * and ConnectThread (HOST role), sending socket to ConnectedThread which allows sending/receiving
 * messages over socket.
 */
public class BluetoothHandler extends Handler {

    // Singleton instance of BTHandler.
    private static BluetoothHandler btHandler = null;
    /**
     * Set only when a socket arrives; HANDLER_CLOSE_CONNECTION leaves it as it is.
     */
    private BluetoothDevice connectedDevice;
    // ConnectedThread which handles messaging through the guest socket (waiting server side)
    // and the host socket (client side).
    private ConnectedThread connectedThread;
    // This is set when role HOST or GUEST is assigned from connectthread or accept thread.
    private String connectionRole = "";

    // Lazy initialization.
    public static BluetoothHandler getInstance() {
        // Handler() binds to the Looper of the calling thread, so the first call decides which
        // thread runs handleMessage and has to come from a thread with a Looper.
        if (btHandler == null) {
            btHandler = new BluetoothHandler();
        }
        return btHandler;
    }

    // Protected constructor to make it a singleton class.
    protected BluetoothHandler() {

    }

    // Getters/Setters.
    public boolean isConnected() {
        // True if connectedThread is not null and alive (connection was established and not
        // terminated).
        return connectedThread != null && connectedThread.isAlive();
    }

    public BluetoothDevice getConnectedDevice() { return connectedDevice; }

    /**
     * Empty string until a role message is handled; nothing here resets it.
     */
    public String getConnectionRole() {
        return connectionRole;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // msg.obj has to be a BluetoothSocket or the cast throws. AcceptThread sends the role
            // message after this one, so the role is set only after the connected thread has
            // started.
            case BluetoothConstants.HANDLER_CONNECTION_ESTABLISHED:
                // Get the BluetoothSocket object from the AcceptThread or ConnectThread threads.
                BluetoothSocket socket = (BluetoothSocket) msg.obj;
                // Set connectedDevice.
                connectedDevice = socket.getRemoteDevice();
                // Create ConnectedThread (it handles the messages over the socket).
                connectedThread = new ConnectedThread(socket);
                connectedThread.start();
                break;
            case BluetoothConstants.HANDLER_CLOSE_CONNECTION:
                // If a connection exists, close it and end ConnectedThread.
                if (connectedThread != null) {
                    connectedThread.cancel();
                    // Clearing the field makes isConnected() false and turns later WRITE messages
                    // into no-ops.
                    connectedThread = null;
                }
                break;
            case BluetoothConstants.HANDLER_MESSAGE_WRITE:
                if (connectedThread != null) {
                    // write() is called on this handler's thread, not on the connected thread.
                    connectedThread.write((byte[]) msg.obj);
                    Log.i(BluetoothConstants.TAG, "@BluetoothHandler->handleMessage(): Message sent:(" + new String((byte[])msg.obj) +").");
                }
                break;
            // arg1 is the count of valid bytes in msg.obj; only that prefix is decoded for the
            // log, while the whole buffer is passed on with arg1 as its length.
            case BluetoothConstants.HANDLER_MESSAGE_READ:
                // Retrieve comm info, not really required.
                String commMsg = new String((byte[]) msg.obj, 0, msg.arg1);
                // Send message to ApplicationHandler.
                ApplicationHandler.getInstance().obtainMessage(2, msg.arg1, -1, msg.obj).sendToTarget();
                Log.i(BluetoothConstants.TAG, "@BluetoothHandler->handleMessage(): Message received:(" + commMsg + ").");
                break;
            case BluetoothConstants.HANDLER_CONNECTION_ROLE_HOST:
                connectionRole = BluetoothConstants.ROLE_HOST;
                Log.i(BluetoothConstants.TAG, "@BluetoothHandler->handleMessage(): Role: " + BluetoothConstants.ROLE_HOST);
                break;
            case BluetoothConstants.HANDLER_CONNECTION_ROLE_GUEST:
                connectionRole = BluetoothConstants.ROLE_GUEST;
                Log.i(BluetoothConstants.TAG, "@BluetoothHandler->handleMessage(): Role: " + BluetoothConstants.ROLE_GUEST);
                break;
        }
    }
}
