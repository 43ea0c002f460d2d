package com.bradedex.mcg.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * This class is used to try to connect to a server.
 */
public class ConnectThread extends Thread
{
	/**
	 * Set once in the constructor; it stays null if the socket could not be created.
	 */
	private final BluetoothSocket socket;
	private BluetoothAdapter bluetoothAdapter;

	public ConnectThread(BluetoothDevice device, BluetoothAdapter bluetoothAdapter)
	{
		this.bluetoothAdapter = bluetoothAdapter;

		BluetoothSocket tmp = null;

		try
		{
			tmp = device.createRfcommSocketToServiceRecord(BluetoothConstants.SERVICE_UUID);
		} catch (IOException e)
		{
			Log.i("DEBUG", "@ConnectThread->ConnectThread(): Could not initialize socket. Caught IOException (" + e.toString()
					+ ").");
		}

		socket = tmp;

		Log.i("DEBUG", "@ConnectThread->ConnectThread(): ConnectThread created.");
	}

	@Override
	public void run()
	{
		// connect() blocks until it succeeds or fails. Discovery is stopped first because it slows
		// the attempt.
		bluetoothAdapter.cancelDiscovery();

		// Without a socket there is nothing to connect; as on a failed attempt, the dialog stays
		// open for another choice.
		if (socket == null)
			return;

		try
		{
			socket.connect();
		} catch (IOException connectException)
		{
			Log.i("DEBUG", "@ConnectThread->run(): Connection was unsuccessful. Caught IOException ("
					+ connectException.toString() + ").");

			// On failure the socket is closed and no message is sent, so the dialog stays open for
			// another choice.
			try
			{
				socket.close();
			} catch (IOException closeException)
			{
				Log.i("DEBUG", "@ConnectThread->run(): Could not close socket. Caught IOException (" + closeException.toString()
						+ ").");
			}

			return;
		}

		// Hand the connected socket over, then switch the menu state
		BluetoothHandler.getInstance().obtainMessage(BluetoothConstants.HANDLER_CONNECTION_ESTABLISHED, socket)
				.sendToTarget();
		BluetoothHandler.getInstance().obtainMessage(BluetoothConstants.HANDLER_CONNECTION_ROLE_HOST)
				.sendToTarget();
	}

	/**
	 * Called from the UI thread. Closing the socket aborts a connect() that is blocking in run().
	 */
	public void cancel()
	{
		// A socket that was never created has nothing to close.
		if (socket == null)
			return;

		try
		{
			socket.close();

			Log.i("DEBUG", "@ConnectThread->cancel(): Socket closed, ConnectThread finished.");

		} catch (IOException e)
		{
			Log.i("DEBUG", "@ConnectThread->cancel(): Could not close socket. Caught IOException (" + e.toString() + ").");
		}
	}
}
