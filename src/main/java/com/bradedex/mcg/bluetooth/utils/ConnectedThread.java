package com.bradedex.mcg.bluetooth.utils;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries the messages over a connected socket, the host's or the guest's: it forwards everything
 * it reads to BluetoothHandler, and writes what BluetoothHandler gives it.
 */
public class ConnectedThread extends Thread {

    private final BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    public ConnectedThread(BluetoothSocket socket) {
        this.socket = socket;
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            Log.i(BluetoothConstants.TAG, "@ConnectedThread->ConnectedThread(): Could not get the socket streams. Caught IOException (" + e.toString() + ").");
        }
        Log.i(BluetoothConstants.TAG, "@ConnectedThread->ConnectedThread(): ConnectedThread created.");
    }

    @Override
    public void run() {
        while (true) {
            try {
                // A fresh buffer on every read, because the previous one is handed on in a
                // message.
                byte[] buffer = new byte[1024];
                int bytes = inputStream.read(buffer);
                // -1 means the other device closed the stream; the thread ends and the link is
                // down.
                if (bytes == -1) break;
                BluetoothHandler.getInstance().obtainMessage(BluetoothConstants.HANDLER_MESSAGE_READ, bytes, -1, buffer).sendToTarget();
            } catch (IOException e) {
                break;
            }
        }
    }

    public void write(byte[] bytes) {
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            Log.i(BluetoothConstants.TAG, "@ConnectedThread->write(): Could not write bytes (" + new String(bytes) + "). Caught IOException (" + e.toString() + ").");
        }
    }

    // Closing the socket makes the blocked read in run() fail, which ends the thread.
    public void cancel() {
        try {
            socket.close();
            Log.i(BluetoothConstants.TAG, "@ConnectedThread->cancel(): Socket closed, ConnectedThread finished.");
        } catch (IOException e) {
            Log.i(BluetoothConstants.TAG, "@ConnectedThread->cancel(): Could not close socket. Caught IOException (" + e.toString() + ").");
        }
    }
}
