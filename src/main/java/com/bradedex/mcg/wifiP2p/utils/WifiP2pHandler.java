/*
 * A single shared Handler runs Wi-Fi P2P socket sessions for the game. Role messages set
 * connectionRole. HANDLER_CONNECTION_ESTABLISHED then starts the host or guest socket thread for
 * that role, HANDLER_MESSAGE_WRITE passes bytes to it, and HANDLER_MESSAGE_READ, which the socket
 * threads post back here, forwards received bytes to the ApplicationHandler. The WifiP2pManager
 * and Channel must be set through their setters before getConnectedDevices or
 * HANDLER_CLOSE_CONNECTION, since both call requestGroupInfo on them. A close request removes the
 * P2P group when one exists and then cancels the socket threads and drops them.
 */
package com.bradedex.mcg.wifiP2p.utils;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bradedex.mcg.game.ApplicationHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler for Wifi P2P connectivity.
 */
public class WifiP2pHandler extends Handler
{
    /**
     * Created on the first getInstance call; the socket threads and the connect dialog reach this
     * handler through it.
     */
    static private WifiP2pHandler wifiP2pHandler = null;
    /**
     * Assigned only by the two role messages and never reset, so a later session keeps the
     * previous role until a new role message replaces it.
     */
    private String connectionRole = "";
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    /**
     * Each of these stays referenced after its read loop ends, until a close request clears it or
     * a new ESTABLISHED message replaces it.
     */
    private WifiP2pHostConnectedThread wifiP2pHostConnectedThread;
    private WifiP2pGuestConnectedThread wifiP2pGuestConnectedThread;


    public static WifiP2pHandler getInstance()
    {
        if(wifiP2pHandler == null)
            wifiP2pHandler = new WifiP2pHandler();

        return wifiP2pHandler;
    }

    //Used to prevent instantiation from other classes
    protected WifiP2pHandler()
    {
        // The no-argument Handler constructor binds to the Looper of the calling thread, so the
        // thread that first calls getInstance decides where handleMessage runs, and it needs a
        // Looper.
        super();
    }

    /**
     * Devices are added from the group info callback, which answers later; when there is no group
     * the list stays empty. The filled list then goes to handler as message what.
     */
    public void getConnectedDevices(final Handler handler, final int what)
    {
        final List<WifiP2pDevice> deviceList = new ArrayList<>();
        wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group)
            {
                if(group != null)
                    deviceList.addAll(group.getClientList());
                // Sent from inside the callback, so the caller receives the list only after it has
                // been filled; with no group it still receives an empty one.
                handler.obtainMessage(what, deviceList).sendToTarget();
            }
        });
    }

    public WifiP2pManager getWifiP2pManager()
    {
        return this.wifiP2pManager;
    }


    public void setWifiP2pManager(WifiP2pManager wifiP2pManager)
    {
        this.wifiP2pManager = wifiP2pManager;
    }

    public WifiP2pManager.Channel getChannel()
    {
        return this.channel;
    }

    public void setChannel(WifiP2pManager.Channel channel)
    {
        this.channel = channel;
    }

    public String getConnectionRole()
    {
        return connectionRole;
    }

    /**
     * True while either socket thread is running, for example while the host still waits in accept
     * or a read loop is going. The role is not checked.
     */
    public boolean isConnected()
    {
        return (wifiP2pHostConnectedThread != null && wifiP2pHostConnectedThread.isAlive())
                || (wifiP2pGuestConnectedThread != null && wifiP2pGuestConnectedThread.isAlive());
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        // Roles must be set with HANDLER_CONNECTION_ROLE_HOST or HANDLER_CONNECTION_ROLE_GUEST
        // before HANDLER_CONNECTION_ESTABLISHED or HANDLER_MESSAGE_WRITE do anything, since
        // connectionRole starts empty and matches neither role.
        switch(msg.what)
        {
            //Establish connection
            case WifiP2pConstants.HANDLER_CONNECTION_ESTABLISHED:
                // The isConnected check keeps a second socket thread from starting while one is
                // alive. A thread whose read loop has ended still has its sockets closed first.
                if(WifiP2pConstants.ROLE_HOST.equals(connectionRole) && !isConnected())
                {
                    if(wifiP2pHostConnectedThread != null)
                        wifiP2pHostConnectedThread.cancel();
                    wifiP2pHostConnectedThread = new WifiP2pHostConnectedThread();
                    wifiP2pHostConnectedThread.start();
                }
                else if(WifiP2pConstants.ROLE_GUEST.equals(connectionRole) && !isConnected())
                {
                    if(wifiP2pGuestConnectedThread != null)
                        wifiP2pGuestConnectedThread.cancel();
                    // For the guest role msg.obj must be the host's InetAddress; the host branch
                    // ignores msg.obj.
                    wifiP2pGuestConnectedThread = new WifiP2pGuestConnectedThread((InetAddress)msg.obj);
                    wifiP2pGuestConnectedThread.start();
                }

                break;

            //Disconnect
            case WifiP2pConstants.HANDLER_CLOSE_CONNECTION:
                // The group lookup answers later, so the threads are cancelled in the callback and
                // not before this case breaks.
                wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                    @Override
                    public void onGroupInfoAvailable(WifiP2pGroup group)
                    {
                        if(group != null)
                        {
                            wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess()
                                {
                                    // After the group is removed, only the thread matching the
                                    // current role is cancelled, alive or not, so a thread whose
                                    // read loop has already ended still has its socket closed.
                                    if(WifiP2pConstants.ROLE_HOST.equals(connectionRole) && wifiP2pHostConnectedThread != null)
                                    {
                                        wifiP2pHostConnectedThread.cancel();
                                        wifiP2pHostConnectedThread = null;
                                    }
                                    else if(WifiP2pConstants.ROLE_GUEST.equals(connectionRole) && wifiP2pGuestConnectedThread != null)
                                    {
                                        wifiP2pGuestConnectedThread.cancel();
                                        wifiP2pGuestConnectedThread = null;
                                    }

                                    Log.i("DEBUG", "@WifiP2pHandler->handleMessage(): Successfully disconnected.");
                                }

                                @Override
                                public void onFailure(int reason)
                                {
                                    // On failure the socket threads are left untouched, so the
                                    // sockets stay open.
                                    Log.i("DEBUG", "@WifiP2pHandler->handleMessage(): Disconnect failed + ("
                                            + reason + ").");
                                }
                            });
                        }

                        else
                        {
                            // With no group there is no role check: both threads are cancelled and
                            // cleared, whichever role was set.
                            if(wifiP2pHostConnectedThread != null)
                            {
                                wifiP2pHostConnectedThread.cancel();
                                wifiP2pHostConnectedThread = null;
                            }

                            if(wifiP2pGuestConnectedThread != null)
                            {
                                wifiP2pGuestConnectedThread.cancel();
                                wifiP2pGuestConnectedThread = null;
                            }

                            Log.i("DEBUG", "@WifiP2pHandler->handleMessage(): Group no longer exists. Successfully disconnected.");
                        }
                    }
                });
                break;

            //Role: host
            case WifiP2pConstants.HANDLER_CONNECTION_ROLE_HOST:
                connectionRole = WifiP2pConstants.ROLE_HOST;
                Log.i("DEBUG", "@WifiP2pHandler->handleMessage(): Role: HOST");
                break;

            //Role: guest
            case WifiP2pConstants.HANDLER_CONNECTION_ROLE_GUEST:
                connectionRole = WifiP2pConstants.ROLE_GUEST;
                Log.i("DEBUG", "@WifiP2pHandler->handleMessage(): Role: GUEST");
                break;

            //Send message
            case WifiP2pConstants.HANDLER_MESSAGE_WRITE:
                if(WifiP2pConstants.ROLE_HOST.equals(connectionRole) && isConnected())
                {
                    // The bytes are sent as given; write catches any failure and only logs it, so
                    // this handler gets no error back.
                    wifiP2pHostConnectedThread.write((byte[])msg.obj);
                    Log.i("DEBUG", "@WifiP2pHandler->handleMessage(): Message sent:(" + new String((byte[])msg.obj) + ").");
                }
                else if(WifiP2pConstants.ROLE_GUEST.equals(connectionRole) && isConnected())
                {
                    wifiP2pGuestConnectedThread.write((byte[])msg.obj);
                    Log.i("DEBUG", "@WifiP2pHandler->handleMessage(): Message sent:(" + new String((byte[])msg.obj) + ").");
                }
                break;

            //Message received, forwarded to the application handler
            case WifiP2pConstants.HANDLER_MESSAGE_READ:
                // arg1 is the count the socket thread read into its 1024-byte buffer, so only that
                // prefix is decoded; a 5-byte read decodes just those 5 bytes.
                String receivedMessage = new String((byte[])msg.obj, 0, msg.arg1);
                // The whole buffer goes on as obj with the byte count in arg1, so the receiver has
                // to use arg1 to ignore the unused tail.
                ApplicationHandler.getInstance().obtainMessage(2, msg.arg1, -1, msg.obj).sendToTarget();
                Log.i("DEBUG", "@WifiP2pHandler->handleMessage(): Message received:(" + receivedMessage + ").");
                break;

            default:
                break;
        }
    }
}
