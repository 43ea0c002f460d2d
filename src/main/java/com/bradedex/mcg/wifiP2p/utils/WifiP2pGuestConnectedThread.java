/*
 * Runs the guest end of a TCP connection to the host on a background thread. run() connects a new
 * socket to the host address on PORT and then loops, reading up to 1024 bytes at a time and
 * posting each chunk to the WifiP2pHandler singleton as HANDLER_MESSAGE_READ; if the connect fails
 * it posts HANDLER_CLOSE_CONNECTION instead. write() sends bytes on the calling thread and relies
 * on run() having opened the output stream first.
 */
package com.bradedex.mcg.wifiP2p.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.HANDLER_CLOSE_CONNECTION;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.HANDLER_MESSAGE_READ;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.PORT;
import static com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants.TAG;

public class WifiP2pGuestConnectedThread extends Thread {

	private Socket socket;

	private InputStream inputStream;

	private OutputStream outputStream;

	private InetAddress hostAddress;

	public WifiP2pGuestConnectedThread(InetAddress hostAddress) {
		this.hostAddress = hostAddress;

		Log.i(TAG, "@WifiP2pGuestConnectedThread->WifiP2pGuestConnectedThread(): Initialized WifiP2pGuestConnectedThread.");
	}

	@Override
	public void run() {

		socket = new Socket();

		try {
			// Binding to null picks an ephemeral local port and address before connecting.
			socket.bind(null);
			socket.setReuseAddress(true);
			// Blocks until connected or failed; because it runs inside run(), the caller that
			// started the thread is not held up.
			socket.connect(new InetSocketAddress(hostAddress, PORT));

			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		} catch (IOException e) {
			// Closes the socket, reports the failure and ends the thread without entering the
			// read loop.
			try {
				socket.close();
			} catch (IOException closeException) {
				Log.i(TAG, "@WifiP2pGuestConnectedThread->run(): Could not close the socket (" + closeException.getMessage() + ").");
			}
			WifiP2pHandler.getInstance().obtainMessage(HANDLER_CLOSE_CONNECTION).sendToTarget();
			e.printStackTrace();
			return;
		}

		while (true) {
			try {
				// A new buffer for each read, because the buffer goes to another thread inside the
				// message; reusing one would let the next read overwrite bytes the handler has not
				// processed yet.
				byte[] buffer = new byte[1024];

				int bytes = inputStream.read(buffer);
				// -1 means the host closed its end; the loop ends without posting anything.
				if (bytes == -1) {
					break;
				}

				// arg1 carries the byte count so the receiver uses only that many entries; a
				// 5-byte read gives arg1 = 5, and the other 1019 entries stay zero. arg2 is unused
				// and set to -1.
				WifiP2pHandler.getInstance().obtainMessage(HANDLER_MESSAGE_READ, bytes, -1, buffer).sendToTarget();

			} catch (IOException e) {
				// A read error, including one caused by cancel closing the socket, ends the thread
				// without posting a message.
				break;
			}
		}
	}

	/**
	 * Runs on the caller's thread; a failure is only logged, with the bytes shown both as numbers
	 * and as text.
	 */
	public void write(byte[] buffer) {
		try {
			outputStream.write(buffer);
		} catch (IOException e) {
			Log.i(TAG, "@WifiP2pGuestConnectedThread->write(): Could not write bytes: (" + Arrays.toString(buffer) + "|" + new String(buffer) + "). Caught IOException (" + e.getMessage() + ").");
		}
	}

	/**
	 * Closing the socket makes the blocked connect or read in run() throw, which ends the thread.
	 * While it still connects there are no streams to close. If any close throws, the later fields
	 * are left unnulled.
	 */
	public void cancel() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			socket.close();

			socket = null;
			outputStream = null;
			inputStream = null;

			Log.i(TAG, "@WifiP2pGuestConnectedThread->cancel(): Streams and socket closed, connection terminated.");
		} catch (Exception e) {
			Log.i(TAG, "@WifiP2pGuestConnectedThread->cancel(): Could not close the socket and streams (" + e.getMessage() + ").");
		}
	}
}
