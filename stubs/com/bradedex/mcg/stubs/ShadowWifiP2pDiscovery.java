package com.bradedex.mcg.stubs;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

/**
 * Stand-in for the device's Wi-Fi P2P peer discovery, which Robolectric's ShadowWifiP2pManager
 * lacks (its discoverPeers and requestPeers throw). Discovery succeeds, or fails once with the
 * reason that was set; a discovery that finds nearby devices sends the peers-changed broadcast, as
 * the device does, and requestPeers answers with the peers that nearby devices have made known.
 * Test code reaches it with Shadow.extract(manager). Registered for every Robolectric run in
 * robolectric.properties; the rest of WifiP2pManager stays Robolectric's.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pDiscovery extends ShadowWifiP2pManager {

    private static final int NO_FAILURE = -1;

    private final ArrayList<WifiP2pDevice> nearbyPeers = new ArrayList<>();
    private int nextDiscoveryFailure = NO_FAILURE;

    /** A nearby device makes itself known to discovery. */
    public void addNearbyPeer(WifiP2pDevice device) {
        nearbyPeers.add(device);
    }

    /** The next discovery fails with this reason (WifiP2pManager.BUSY, ERROR, P2P_UNSUPPORTED). */
    public void setNextDiscoveryFailure(int reason) {
        nextDiscoveryFailure = reason;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        final int failure = nextDiscoveryFailure;
        nextDiscoveryFailure = NO_FAILURE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (failure != NO_FAILURE) {
                    if (listener != null) listener.onFailure(failure);
                    return;
                }
                if (listener != null) listener.onSuccess();
                if (!nearbyPeers.isEmpty()) {
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
                }
            }
        });
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList peers = new WifiP2pDeviceList();
        for (WifiP2pDevice device : nearbyPeers) peers.update(device);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onPeersAvailable(peers);
            }
        });
    }
}
