/*
 * Runs the menu's network opponent setting through Bluetooth and Wi-Fi P2P links, with the test
 * acting as the remote device. For Bluetooth it uses the shadow socket's streams, and for Wi-Fi
 * P2P it uses real loopback sockets on port 8888. Helpers pick dialog options by their text, send
 * system broadcasts and idle the main looper, while waitFor polls so the link threads get time to
 * run. The static lists received and otherDevice are shared by the helpers. After each test,
 * unlink sends message 0, closes the other device's ends and waits until neither link reports
 * connected. Each link helper needs a menu already set to the matching opponent by menuFor, and
 * carriesBytesBothWays exchanges bytes through the socket it returns.
 */
package com.bradedex.mcg.game;

import static com.bradedex.mcg.game.MenuActivityTest.background;
import static com.bradedex.mcg.game.MenuActivityTest.selector;
import static com.bradedex.mcg.game.MenuActivityTest.settings;
import static com.bradedex.mcg.game.MenuActivityTest.startMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.mcg.bluetooth.utils.BluetoothHandler;
import com.bradedex.mcg.stubs.ShadowWifiP2pDiscovery;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pHandler;
import com.mcg.maxime.memorycardgame.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The Bluetooth and Wi-Fi P2P links, run from the menu's button. Robolectric's shadows play the
 * radios, and the test plays the other device through the socket streams.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    /**
     * Strings decoded from message 2 by the handler that receive installs. The list is static so
     * that lambdas passed to waitFor can read it, and unlink clears it between tests.
     */
    static final List<String> received = new ArrayList<>();
    /**
     * Every socket and server socket the test opens as the other device. Each is closed in unlink,
     * so port 8888 is free again for the next test.
     */
    static final List<AutoCloseable> otherDevice = new ArrayList<>();

    @After
    public void unlink() throws Exception {
        // Message 0 to the application handler drops any link, as the Bluetooth refusal test also
        // relies on. Idling the main looper delivers the message before the other device's ends
        // are closed.
        ApplicationHandler.getInstance().obtainMessage(0).sendToTarget();
        ShadowLooper.idleMainLooper();
        for (AutoCloseable end : otherDevice) end.close();
        otherDevice.clear();
        received.clear();
        // Waiting for both flags to turn false keeps a link thread that is still closing from
        // carrying into the next test.
        waitFor(() -> !ApplicationHandler.getInstance().isWifiP2pConnected() && !ApplicationHandler.getInstance().isBluetoothConnected());
    }

    /** Runs posted work until the condition holds, the link threads having their time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep each, roughly five seconds in all. Each round also
        // runs posted main-thread work, and the assert after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void broadcast(Intent intent) {
        // Idling after the send lets every registered receiver run before the caller's asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** What the other device sends reaches the activity in front as message 2. */
    static void receive() {
        // Replaces the activity handler with one on the main looper that keeps only message 2. It
        // decodes the first arg1 bytes of obj, so "hi there" arrives as 8 bytes with arg1 equal to
        // 8.
        ApplicationHandler.getInstance().setActivityHandler(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what == 2) received.add(new String((byte[]) msg.obj, 0, msg.arg1));
            }
        });
    }

    static void send(String text) {
        // Message 1 carries these bytes out to the linked device, and idling delivers it to the
        // handler.
        ApplicationHandler.getInstance().obtainMessage(1, text.getBytes()).sendToTarget();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A single read may return fewer bytes than asked for. For a length of 5 and a first read of
     * 3, the next call asks for 2 bytes at offset 3, so the method blocks until all length bytes
     * have come.
     */
    static String read(InputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) read += in.read(bytes, read, length - read);
        return new String(bytes);
    }

    /** The first view in the tree, depth first, that is wanted. */
    static View find(View view, Predicate<View> wanted) {
        // The node is tested before its children, so the first match in depth-first preorder wins,
        // and null comes back when nothing in the subtree matches.
        if (wanted.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    static ListView list(Dialog dialog) {
        return (ListView) find(dialog.getWindow().getDecorView(), view -> view instanceof ListView);
    }

    static Dialog choose(String option) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks the TextView whose text equals option exactly. The dialog returned is the latest
        // one after the click, which can be a new dialog the click opened, as with Host or Guest.
        find(dialog.getWindow().getDecorView(), view -> view instanceof TextView && option.equals(((TextView) view).getText().toString())).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static MenuActivity menuFor(OpponentSettings.Opponent opponent) {
        MenuActivity menu = startMenu();
        while (settings(menu).getOpponent() != opponent) selector(menu).performClick();
        return menu;
    }

    static BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter keeps the menu from asking the user to turn Bluetooth on, which is
        // the path the refusal test checks.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The name is set on the shadow because the dialogs list devices by name, for example
        // "Paired phone".
        shadowOf(device).setName(name);
        return device;
    }

    /** Links as Bluetooth host to a scanned device; returns the socket the other device holds. */
    static BluetoothSocket linkBluetoothHost(MenuActivity menu) throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice paired = device("00:11:22:33:44:55", "Paired phone");
        // A single bonded device, so the Paired option lists exactly one row.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        settings(menu).performClick();
        Dialog host = choose(menu.getString(R.string.Network_Dialog_Host));
        ListView devices = list(host);

        choose(menu.getString(R.string.Network_Dialog_Paired));
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("Paired phone", devices.getAdapter().getItem(0));

        // Scan starts discovery and empties the list; devices appear in it only as ACTION_FOUND
        // broadcasts arrive.
        choose(menu.getString(R.string.Network_Dialog_Scan));
        assertTrue(adapter.isDiscovering());
        assertEquals(0, devices.getAdapter().getCount());
        BluetoothDevice found = device("66:77:88:99:AA:BB", "Found phone");
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("Found phone", devices.getAdapter().getItem(0));

        // Clicking row 0 connects to the found device on a link thread, so waitFor polls for the
        // connected flag instead of checking it once.
        devices.performItemClick(null, 0, 0);
        waitFor(() -> ApplicationHandler.getInstance().isBluetoothConnected());
        assertEquals("HOST", ApplicationHandler.getInstance().getConnectionRole());
        // The dialog stays open after the socket links. Only the ACL_CONNECTED broadcast closes it
        // and switches the setting to the disconnect icon.
        assertTrue(host.isShowing());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertFalse(host.isShowing());
        assertEquals(R.drawable.network_disconnect, background(settings(menu)));
        // Reaches through BluetoothHandler's connectedThread for its socket. The shadow socket's
        // sink and feeder then act as the other device's ends.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(BluetoothHandler.getInstance(), "connectedThread"), "socket");
    }

    /** Links as Bluetooth guest; returns the socket the other device holds. */
    static BluetoothSocket linkBluetoothGuest(MenuActivity menu) throws Exception {
        bluetoothOn();
        settings(menu).performClick();
        Dialog guest = choose(menu.getString(R.string.Network_Dialog_Guest));
        // Choosing Guest asks to make the device discoverable by starting this intent.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(menu).getNextStartedActivity().getAction());
        assertTrue(guest.isShowing());

        // Takes the server socket that the guest dialog's acceptThread listens on. deviceConnected
        // makes the shadow accept a connection from host and returns the socket that the other
        // side holds.
        BluetoothServerSocket listening = ReflectionHelpers.getField(ReflectionHelpers.getField(guest, "acceptThread"), "serverSocket");
        BluetoothDevice host = device("12:34:56:78:9A:BC", "Host phone");
        BluetoothSocket socket = shadowOf(listening).deviceConnected(host);
        waitFor(() -> ApplicationHandler.getInstance().isBluetoothConnected());
        assertEquals("GUEST", ApplicationHandler.getInstance().getConnectionRole());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, host));
        assertFalse(guest.isShowing());
        return socket;
    }

    static void carriesBytesBothWays(InputStream fromThisDevice, java.io.OutputStream toThisDevice) throws Exception {
        // The handler is installed before any bytes are sent, so nothing the other device writes
        // arrives before it is in place.
        receive();
        send("hello");
        // Blocks until all five bytes of "hello" come out of the app's side.
        assertEquals("hello", read(fromThisDevice, 5));
        toThisDevice.write("hi there".getBytes());
        toThisDevice.flush();
        waitFor(() -> received.contains("hi there"));
    }

    @Test
    public void bluetoothHostLinksCarriesBytesAndUnlinks() throws Exception {
        MenuActivity menu = menuFor(OpponentSettings.Opponent.humanBluetooth);
        BluetoothSocket socket = linkBluetoothHost(menu);
        // The output sink holds what the app wrote, and the input feeder holds what the app will
        // read.
        carriesBytesBothWays(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        // Clicking the setting while linked disconnects. The toast and the cleared flag come at
        // once, but the icon returns to bluetooth_connect only after the ACL_DISCONNECTED
        // broadcast.
        settings(menu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(menu.getString(R.string.Toast_Disconnecting), ShadowToast.getTextOfLatestToast());
        assertFalse(ApplicationHandler.getInstance().isBluetoothConnected());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertEquals(R.drawable.bluetooth_connect, background(settings(menu)));
    }

    @Test
    public void bluetoothGuestLinksAndCarriesBytes() throws Exception {
        MenuActivity menu = menuFor(OpponentSettings.Opponent.humanBluetooth);
        BluetoothSocket socket = linkBluetoothGuest(menu);
        carriesBytesBothWays(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    @Test
    public void bluetoothDialogsCloseOnCancelAndWhenBluetoothTurnsOff() throws Exception {
        MenuActivity menu = menuFor(OpponentSettings.Opponent.humanBluetooth);
        BluetoothAdapter adapter = bluetoothOn();
        settings(menu).performClick();
        Dialog host = choose(menu.getString(R.string.Network_Dialog_Host));
        choose(menu.getString(R.string.Network_Dialog_Scan));
        // Cancel during a scan closes the host dialog and stops discovery.
        choose(menu.getString(R.string.Network_Dialog_Cancel));
        assertFalse(host.isShowing());
        assertFalse(adapter.isDiscovering());
        assertEquals(menu.getString(R.string.Toast_Bluetooth_Connection_Canceled), ShadowToast.getTextOfLatestToast());

        settings(menu).performClick();
        Dialog guest = choose(menu.getString(R.string.Network_Dialog_Guest));
        // Bluetooth turning off while the guest dialog shows closes it with its own toast.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(guest.isShowing());
        assertEquals(menu.getString(R.string.Toast_Bluetooth_Disabled), ShadowToast.getTextOfLatestToast());
        // The cancel toast and one for Bluetooth turning off: each broadcast arrives once.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** A radio that can open no socket, to listen or to connect. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowNoListeningSocket extends ShadowBluetoothAdapter {
        /**
         * Makes every attempt to open a listening socket fail, so the guest side cannot wait for a
         * host.
         */
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            throw new IOException("no socket");
        }
    }

    @Implements(BluetoothDevice.class)
    public static class ShadowNoConnectingSocket extends ShadowBluetoothDevice {
        /**
         * Makes every outgoing socket fail, so a host's click on a device cannot connect.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("no socket");
        }
    }

    /**
     * The two failing shadows apply to this test only.
     */
    @Test
    @Config(shadows = {ShadowNoListeningSocket.class, ShadowNoConnectingSocket.class})
    public void bluetoothDialogsCancelWhenNoSocketCanBeMade() throws Exception {
        MenuActivity menu = menuFor(OpponentSettings.Opponent.humanBluetooth);
        shadowOf(bluetoothOn()).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "Paired phone")));
        settings(menu).performClick();
        // Even with listening failing, the guest dialog can be cancelled and ends up closed.
        Dialog guest = choose(menu.getString(R.string.Network_Dialog_Guest));
        choose(menu.getString(R.string.Network_Dialog_Cancel));
        assertFalse(guest.isShowing());

        settings(menu).performClick();
        Dialog host = choose(menu.getString(R.string.Network_Dialog_Host));
        choose(menu.getString(R.string.Network_Dialog_Paired));
        // Clicking the paired device tries to connect and the socket cannot be made. Cancel then
        // closes the dialog and the link flag stays false.
        list(host).performItemClick(null, 0, 0);
        choose(menu.getString(R.string.Network_Dialog_Cancel));
        assertFalse(host.isShowing());
        assertFalse(ApplicationHandler.getInstance().isBluetoothConnected());
    }

    @Test
    public void bluetoothIsRefusedWithoutBluetoothWhenOffAndWhileWifiP2pIsLinked() throws Exception {
        // The flag is static, so it is set back to true right after the check, so that the later
        // menus see an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MenuActivity menu = menuFor(OpponentSettings.Opponent.humanBluetooth);
        settings(menu).performClick();
        assertEquals(menu.getString(R.string.Toast_Bluetooth_No_Bluetooth), ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        menu = menuFor(OpponentSettings.Opponent.humanBluetooth);
        // bluetoothOn is not called here, so the adapter stays off. The menu shows a toast and
        // starts an enable request, and no dialog opens.
        settings(menu).performClick();
        assertEquals(menu.getString(R.string.Toast_Bluetooth_Need_Enable_Bluetooth), ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(menu).getNextStartedActivity().getAction());
        assertEquals(null, ShadowDialog.getLatestDialog());

        menu = menuFor(OpponentSettings.Opponent.humanWifiP2p);
        linkWifiP2pHost(menu);
        // Three clicks step humanWifiP2p to computer, humanDevice and then humanBluetooth. The
        // Bluetooth setting then refuses with a toast asking to disconnect Wi-Fi P2P first.
        selector(menu).performClick();
        selector(menu).performClick();
        selector(menu).performClick();
        settings(menu).performClick();
        assertEquals(menu.getString(R.string.Toast_Disconnect_WifiP2p), ShadowToast.getTextOfLatestToast());
    }

    static ShadowWifiP2pDiscovery discovery() {
        // Casts the manager's shadow to ShadowWifiP2pDiscovery, which the tests use to add nearby
        // peers and to make the next discovery fail.
        return Shadow.extract(WifiP2pHandler.getInstance().getWifiP2pManager());
    }

    static WifiP2pManager.Channel channel() {
        return WifiP2pHandler.getInstance().getChannel();
    }

    static void wifiP2pConnected(boolean groupOwner, InetAddress groupOwnerAddress) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = groupOwner;
        info.groupOwnerAddress = groupOwnerAddress;
        // The info goes on the shadow before the broadcast, so it is already in place when the
        // receiver handles the connected network state. groupOwner decides whether this device
        // acts as host or guest.
        shadowOf(WifiP2pHandler.getInstance().getWifiP2pManager()).setConnectionInfo(channel(), info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));
    }

    static void thisDevice(int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.status = status;
        // A CONNECTED status closes the open dialog, and AVAILABLE after a disconnect returns the
        // icon to wifip2p_connect.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
    }

    static WifiP2pDevice peer(String name, String address) {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = name;
        peer.deviceAddress = address;
        return peer;
    }

    /** Links as Wi-Fi P2P host to a discovered peer; returns the other device's socket. */
    static Socket linkWifiP2pHost(MenuActivity menu) throws Exception {
        // One peer before Host, so the first discovery lists one row; the second peer is added
        // before Scan, so it shows two.
        discovery().addNearbyPeer(peer("Guest phone", "aa:bb:cc:dd:ee:01"));
        settings(menu).performClick();
        Dialog host = choose(menu.getString(R.string.Network_Dialog_Host));
        ListView peers = list(host);
        assertEquals(1, peers.getAdapter().getCount());

        discovery().addNearbyPeer(peer("Late phone", "aa:bb:cc:dd:ee:02"));
        choose(menu.getString(R.string.Network_Dialog_Scan));
        assertEquals(2, peers.getAdapter().getCount());
        // The order of peers is not fixed, so the row index is looked up: 0 if "Guest phone" comes
        // first, else 1.
        int guestPhone = peers.getAdapter().getItem(0).equals("Guest phone") ? 0 : 1;
        assertEquals("Guest phone", peers.getAdapter().getItem(guestPhone));

        peers.performItemClick(null, guestPhone, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(host.isShowing());
        // As group owner the app listens and needs no address, so null is passed.
        wifiP2pConnected(true, null);
        waitFor(() -> ApplicationHandler.getInstance().isWifiP2pConnected());
        assertEquals("HOST", ApplicationHandler.getInstance().getConnectionRole());

        Socket guest = new Socket();
        otherDevice.add(guest);
        // Retries loopback port 8888 up to 100 times with 20 ms pauses, about two seconds, because
        // the host thread may not be listening yet. A socket whose connect failed is closed and
        // replaced, and every one goes into otherDevice.
        for (int i = 0; i < 100 && !guest.isConnected(); i++) {
            try {
                guest.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8888));
            } catch (java.io.IOException notYetListening) {
                Thread.sleep(20);
                guest.close();
                guest = new Socket();
                otherDevice.add(guest);
            }
        }
        // The host dialog closes only once this device reports CONNECTED.
        thisDevice(WifiP2pDevice.CONNECTED);
        assertFalse(host.isShowing());
        assertEquals(R.drawable.network_disconnect, background(settings(menu)));
        return guest;
    }

    @Test
    public void wifiP2pHostLinksCarriesBytesAndUnlinks() throws Exception {
        MenuActivity menu = menuFor(OpponentSettings.Opponent.humanWifiP2p);
        // Unlinked while it still waits for the guest, the host stops listening and frees port
        // 8888 for the next link.
        wifiP2pConnected(true, null);
        waitFor(() -> ApplicationHandler.getInstance().isWifiP2pConnected());
        // The host's waiting thread is read from its field. Its serverSocket becomes non-null once
        // it listens, and only then is the click tested to stop it.
        Thread waiting = ReflectionHelpers.getField(WifiP2pHandler.getInstance(), "wifiP2pHostConnectedThread");
        waitFor(() -> ReflectionHelpers.getField(waiting, "serverSocket") != null);
        settings(menu).performClick();
        // The thread ending shows that unlinking stopped it, which the next link on port 8888
        // relies on.
        waitFor(() -> !waiting.isAlive());

        Socket guest = linkWifiP2pHost(menu);
        carriesBytesBothWays(guest.getInputStream(), guest.getOutputStream());

        settings(menu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(menu.getString(R.string.Toast_Disconnecting), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !ApplicationHandler.getInstance().isWifiP2pConnected());
        // The AVAILABLE broadcast, not the disconnect itself, brings back the connect icon.
        thisDevice(WifiP2pDevice.AVAILABLE);
        assertEquals(R.drawable.wifip2p_connect, background(settings(menu)));
    }

    /** Links as Wi-Fi P2P guest; returns the socket that the other device, the host, accepted. */
    static Socket linkWifiP2pGuest(MenuActivity menu) throws Exception {
        ServerSocket host = new ServerSocket();
        otherDevice.add(host);
        // Address reuse must be set before bind. It lets the port bind again right after an
        // earlier test's socket on 8888 was closed.
        host.setReuseAddress(true);
        host.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8888));
        // With a 5 s timeout, accept throws instead of hanging if the guest never connects.
        host.setSoTimeout(5000);

        settings(menu).performClick();
        Dialog guest = choose(menu.getString(R.string.Network_Dialog_Guest));
        assertTrue(guest.isShowing());
        // Not being group owner, with the loopback address, makes the app connect as guest to the
        // server bound above.
        wifiP2pConnected(false, InetAddress.getLoopbackAddress());
        Socket accepted = host.accept();
        otherDevice.add(accepted);
        waitFor(() -> ApplicationHandler.getInstance().isWifiP2pConnected());
        assertEquals("GUEST", ApplicationHandler.getInstance().getConnectionRole());
        thisDevice(WifiP2pDevice.CONNECTED);
        assertFalse(guest.isShowing());
        return accepted;
    }

    @Test
    public void wifiP2pGuestLinksAndCarriesBytes() throws Exception {
        MenuActivity menu = menuFor(OpponentSettings.Opponent.humanWifiP2p);
        Socket host = linkWifiP2pGuest(menu);
        carriesBytesBothWays(host.getInputStream(), host.getOutputStream());
    }

    @Test
    public void wifiP2pDialogsCloseOnCancelWifiOffAndFailedDiscovery() throws Exception {
        MenuActivity menu = menuFor(OpponentSettings.Opponent.humanWifiP2p);
        settings(menu).performClick();
        Dialog host = choose(menu.getString(R.string.Network_Dialog_Host));
        choose(menu.getString(R.string.Network_Dialog_Cancel));
        assertFalse(host.isShowing());

        settings(menu).performClick();
        Dialog guest = choose(menu.getString(R.string.Network_Dialog_Guest));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        assertFalse(guest.isShowing());

        // The next discovery fails with BUSY. The host dialog then closes at once and the toast
        // gives the reason.
        discovery().setNextDiscoveryFailure(WifiP2pManager.BUSY);
        settings(menu).performClick();
        host = choose(menu.getString(R.string.Network_Dialog_Host));
        assertFalse(host.isShowing());
        assertEquals("Device is busy, try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiP2pIsRefusedWithoutWifiP2pWhileBluetoothIsLinkedAndWhenItCannotListen() throws Exception {
        MenuActivity menu = menuFor(OpponentSettings.Opponent.humanBluetooth);
        linkBluetoothHost(menu);
        // One click moves humanBluetooth to humanWifiP2p, whose setting refuses while Bluetooth is
        // linked. Message 0 then unlinks, so the rest of the test starts with no link.
        selector(menu).performClick();
        settings(menu).performClick();
        assertEquals(menu.getString(R.string.Toast_Disconnect_Bluetooth), ShadowToast.getTextOfLatestToast());
        ApplicationHandler.getInstance().obtainMessage(0).sendToTarget();
        ShadowLooper.idleMainLooper();

        // Holding port 8888 makes the host's listening socket fail, which shows the
        // connection-failed toast; try-with-resources frees the port afterwards.
        try (ServerSocket taken = new ServerSocket(8888)) {
            menu = menuFor(OpponentSettings.Opponent.humanWifiP2p);
            settings(menu).performClick();
            choose(menu.getString(R.string.Network_Dialog_Host));
            wifiP2pConnected(true, null);
            String failed = menu.getString(R.string.Toast_WifiP2p_Connection_Failed);
            waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        }

        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        // With the Wi-Fi P2P service removed from the base context, the next menu reports that it
        // has no Wi-Fi P2P.
        context.removeSystemService(Context.WIFI_P2P_SERVICE);
        menu = menuFor(OpponentSettings.Opponent.humanWifiP2p);
        settings(menu).performClick();
        assertEquals(menu.getString(R.string.Toast_WifiP2p_No_WifiP2p), ShadowToast.getTextOfLatestToast());
    }
}
