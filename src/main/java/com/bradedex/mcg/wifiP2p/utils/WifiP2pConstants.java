/*
 * Shared constants for the Wifi P2P code: the log tag, integer codes carried in a Handler
 * message's what field, the socket port, and role names. The broadcast receiver sends the 210 to
 * 214 codes, while the guest connection thread posts 200-range codes to the WifiP2pHandler
 * singleton. Every code has a distinct value, so one handler switching on msg.what can tell them
 * all apart.
 */
package com.bradedex.mcg.wifiP2p.utils;

/**
 * Constants for Wifi P2P related processing.
 */
public class WifiP2pConstants {

	// -------------------------------------------------------------------------------
	// LOGGING
	// -------------------------------------------------------------------------------

	public static final String TAG = "DEBUG";

	// -------------------------------------------------------------------------------
	// HANDLER MESSAGES
	// -------------------------------------------------------------------------------

	public static final int HANDLER_CONNECTION_ESTABLISHED = 200;

	/**
	 * Posted by the guest connection thread when its socket fails to connect.
	 */
	public static final int HANDLER_CLOSE_CONNECTION = 201;

	public static final int HANDLER_MESSAGE_WRITE = 202;

	/**
	 * Sent with arg1 holding the number of bytes read and obj holding the read buffer.
	 */
	public static final int HANDLER_MESSAGE_READ = 203;

	public static final int HANDLER_CONNECTION_ROLE_HOST = 204;

	public static final int HANDLER_CONNECTION_ROLE_GUEST = 205;

	// -------------------------------------------------------------------------------
	// WIFIP2P HANDLER MESSAGES
	// -------------------------------------------------------------------------------

	public static final int WIFIP2P_ON = 210;

	/**
	 * Sent for any P2P state other than enabled, including a missing state extra.
	 */
	public static final int WIFIP2P_OFF = 211;

	public static final int WIFIP2P_PEERS_CHANGED = 212;

	/**
	 * The message object carries the network info extra from the broadcast.
	 */
	public static final int WIFIP2P_CONNECTION_CHANGED = 213;

	/**
	 * The message object carries the WifiP2pDevice extra from the broadcast.
	 */
	public static final int WIFIP2P_DEVICE_CHANGED = 214;

	// -------------------------------------------------------------------------------
	// CONNECTIONS
	// -------------------------------------------------------------------------------
	public static final int PORT = 8888;

	public static final String ROLE_HOST = "HOST";

	public static final String ROLE_GUEST = "GUEST";
}
