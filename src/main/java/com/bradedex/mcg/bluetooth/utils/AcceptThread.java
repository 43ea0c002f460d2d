package com.bradedex.mcg.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * This thread gets started and fires the BluetoothServerSocket from server modus by listening at a
 * RFCOMM service record (like an opened port to other devices) for incoming connection attempts.
 */
public class AcceptThread extends Thread {

    /**
     * Set once in the constructor and stays null if the listening socket could not be created.
     */
    private final BluetoothServerSocket serverSocket;

    // Constructor - starts BT server by listening for incoming connections.
    public AcceptThread(BluetoothAdapter bluetoothAdapter) {
        // Temp var for object.
        BluetoothServerSocket tmpSocket = null;
        // Create a new listening server socket.
        try {
            tmpSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(BluetoothConstants.RFCOMM_SERVICE_NAME, BluetoothConstants.SERVICE_UUID);
        } catch (IOException e) {
            Log.i(BluetoothConstants.TAG, "@AcceptThread->AcceptThread(): Could not initialize server socket. Caught IOException (" + e.toString() + ").");
        }
        // Assigned through a temporary so the final field gets exactly one value on both the
        // success and the failure path.
        serverSocket = tmpSocket;

        Log.i(BluetoothConstants.TAG, "@AcceptThread->AcceptThread(): AcceptThread created.");
    }


    /**
     * Blocks in accept() until one peer connects or the socket is closed, hands the first socket
     * to BluetoothHandler, then stops listening.
     */
    public void run() {
        BluetoothSocket socket;
        // Without a listening socket there is nothing to accept, and the thread ends at once.
        if (serverSocket == null) return;
        // While there isn't an exception caught, keep listening on socket for an incoming connection.
        while (true) {
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                // accept() throws once the server socket is closed, including by cancel() from
                // another thread, and that ends the thread.
                break;
            }
            // If a connection was accepted.
            if (socket != null) {
                // Send socket to handler for created connection.
                BluetoothHandler.getInstance().obtainMessage(BluetoothConstants.HANDLER_CONNECTION_ESTABLISHED, socket).sendToTarget();
                // Role: Guest - send role to handler.
                BluetoothHandler.getInstance().obtainMessage(BluetoothConstants.HANDLER_CONNECTION_ROLE_GUEST).sendToTarget();
                // Close the server socket since only one connection is needed.
                try {
                    // Closing the server socket only stops new connections; the accepted socket
                    // stays open and now belongs to BluetoothHandler.
                    serverSocket.close();
                } catch (IOException e) {
                    Log.i(BluetoothConstants.TAG, "@AcceptThread->run(): Could not close server socket. Caught IOException (" + e.toString() + ").");
                }
                // Since a connection was established, leave loop.
                break;
            }
        }
    }

    // Closes the server socket and causes the thread to finish.
    public void cancel() {
        // Closing the socket makes the blocked accept() in run() throw, so run() leaves its loop.
        // A socket that was never created has nothing to close.
        if (serverSocket == null) return;
        try {
            serverSocket.close();
            Log.i(BluetoothConstants.TAG, "@AcceptThread->cancel(): Server socket closed, AcceptThread finished.");
        } catch (IOException e) {
            Log.i(BluetoothConstants.TAG, "@AcceptThread->cancel(): Could not close server socket. Caught IOException (" + e.toString() + ").");
        }
    }
}
