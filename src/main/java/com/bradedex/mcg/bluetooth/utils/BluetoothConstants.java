package com.bradedex.mcg.bluetooth.utils;

import java.util.UUID;

/**
 * SERVICE_UUID and RFCOMM_SERVICE_NAME name the listening record; a connecting peer has to use the
 * same UUID to reach it.
 */
public class BluetoothConstants {
    // A unique UUID for this app.
    public static final UUID SERVICE_UUID = UUID.fromString("83304d94-f50b-4eee-944e-cbd5f1cbc5c7");
    // A name for the SDP record when creating server socket.
    public static final String RFCOMM_SERVICE_NAME = "bMax.BT";
    // Default java log tag.
    public static final String TAG = "DEBUG";
    // Connection values for message Handler.
    public static final int HANDLER_CONNECTION_ESTABLISHED = 100;
    /**
     * Codes 100-105 are handled by BluetoothHandler and 110-115 go to handlers in
     * BluetoothBroadcastReceiver's list. Codes must stay distinct so a handler can tell them apart
     * by what.
     */
    public static final int HANDLER_CLOSE_CONNECTION = 101;
    public static final int HANDLER_MESSAGE_WRITE = 102;
    public static final int HANDLER_MESSAGE_READ = 103;
    public static final int HANDLER_CONNECTION_ROLE_HOST = 104;
    public static final int HANDLER_CONNECTION_ROLE_GUEST = 105;
    public static final int DISCOVERABLE_STARTED = 110;
    public static final int SCAN_DEVICE_FOUND = 111;
    public static final int DEVICE_CONNECTED = 112;
    public static final int DEVICE_DISCONNECTED = 113;
    public static final int BT_ON = 114;
    public static final int BT_OFF = 115;
    // Role values.
    public static final String ROLE_HOST = "HOST";
    /**
     * Stored in BluetoothHandler.connectionRole, which stays empty until a role message is
     * handled.
     */
    public static final String ROLE_GUEST = "GUEST";

}
