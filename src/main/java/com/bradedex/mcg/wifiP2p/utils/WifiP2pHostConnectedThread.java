package com.bradedex.mcg.wifiP2p.utils;

import android.util.Log;

import com.bradedex.mcg.game.ApplicationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class WifiP2pHostConnectedThread extends Thread
{
    private OutputStream outputStream;
    private InputStream inputStream;
    private Socket guestSocket;
    private ServerSocket serverSocket;


    public WifiP2pHostConnectedThread()
    {
        Log.i("DEBUG", "@WifiP2pHostConnectedThread->WifiP2pHostConnectedThread(): Initialized WifiP2pHostConnectedThread.");
    }

    @Override
    public void run()
    {
        try
        {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            // Fixed port; the guest must connect to PORT. Reuse must be set before bind so a new
            // session can rebind while an old socket lingers.
            serverSocket.bind(new InetSocketAddress(WifiP2pConstants.PORT));

            // Blocks until one guest connects; only that one is accepted.
            guestSocket = serverSocket.accept();
            outputStream = guestSocket.getOutputStream();
            inputStream = guestSocket.getInputStream();
        }
        catch(IOException e)
        {
            //Ask the P2P handler to disconnect and notify the application of the opponent's disconnection
            WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_CLOSE_CONNECTION).sendToTarget();
            ApplicationHandler.getInstance().obtainMessage(4).sendToTarget();
            Log.i("DEBUG", "@WifiP2pHostConnectedThread->run(): Could not connect the guest socket ("
                    + e.getMessage() + "). Disconnected.");
            return;
        }

        byte[] buffer;
        int bytes;
        while(true)
        {
            try
            {
                // A new buffer per read, because it is handed to another thread by message and
                // reusing it would overwrite data not yet handled.
                buffer = new byte[1024];
                bytes = inputStream.read(buffer);
                // -1 means the guest closed the stream; the thread ends and isConnected turns
                // false.
                if(bytes == -1)
                    break;

                WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_MESSAGE_READ, bytes, -1, buffer).sendToTarget();
            }
            catch(IOException e)
            {
                break;
            }
        }
    }

    public void write(byte[] bytes)
    {
        try
        {
            outputStream.write(bytes);
        }
        catch(Exception e)
        {
            Log.i("DEBUG", "@WifiP2pHostConnectedThread->write(): Could not write bytes: (" + Arrays.toString(bytes)+"|"+ new String(bytes)
                    + "). Caught IOException (" + e.getMessage() + ")." );
        }
    }

    public void cancel()
    {
        try
        {
            // Before a guest connects there are no streams and no guest socket yet; closing the
            // server socket then ends the wait in accept() and frees the port.
            if(outputStream != null)
                outputStream.close();
            if(inputStream != null)
                inputStream.close();
            if(guestSocket != null)
                guestSocket.close();
            serverSocket.close();
            serverSocket = null;
            guestSocket = null;
            outputStream = null;
            inputStream = null;
            Log.i("DEBUG", "@WifiP2pHostConnectedThread->cancel(): Streams and sockets closed, connection terminated.");
        }
        catch(Exception e)
        {
            Log.i("DEBUG", "@WifiP2pHostConnectedThread->cancel(): Could not close the sockets and streams (" + e.getMessage() + ").");
        }
    }
}
