/*
 * Tests a two-player game between this device and a simulated peer under Robolectric. The peer is
 * driven by hand through the raw byte streams of a Bluetooth shadow socket or a Wi-Fi P2P socket.
 * Each game scenario first plays this device as host and keeps the messages it sends. It then
 * unlinks and plays this device as guest, feeding it those same messages, and compares the intents
 * of the two runs. Because the device is unlinked between the two halves, one test can check both
 * sides of a game.
 */
package com.bradedex.mcg.game;

import static com.bradedex.mcg.game.GameActivityTest.pass;
import static com.bradedex.mcg.game.MenuActivityTest.cardNb;
import static com.bradedex.mcg.game.MenuActivityTest.play;
import static com.bradedex.mcg.game.MenuActivityTest.playerName;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;

import com.bradedex.mcg.game.GameActivityTest.Game;
import com.mcg.maxime.memorycardgame.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Games across a link. The test plays this device from its menu and the other device through the
 * link's streams; a game's two boards are checked by playing the host's device, then the guest's
 * with the start message that the host sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkGameTest {

    /** The other device's ends of a link: what this device sends, and what it receives. */
    static class OtherDevice {
        /**
         * Bytes this device writes arrive here; the other device sends on toThisDevice.
         */
        final InputStream fromThisDevice;
        final OutputStream toThisDevice;

        OtherDevice(InputStream fromThisDevice, OutputStream toThisDevice) {
            this.fromThisDevice = fromThisDevice;
            this.toThisDevice = toThisDevice;
        }

        /**
         * Waits for the first bytes, then sleeps 50 ms so that a message written in several pieces
         * has landed. It returns everything available as one string, so two taps sent together
         * come back concatenated.
         */
        String read() throws Exception {
            LinkTest.waitFor(() -> available() > 0);
            Thread.sleep(50);
            byte[] bytes = new byte[available()];
            fromThisDevice.read(bytes);
            return new String(bytes);
        }

        /**
         * An IOException counts as nothing available, so LinkTest.waitFor keeps polling instead of
         * failing.
         */
        int available() {
            try {
                return fromThisDevice.available();
            } catch (java.io.IOException e) {
                return 0;
            }
        }

        /**
         * After writing, it sleeps so the app's reading side can take the bytes. It then runs the
         * main looper's queued tasks, so the caller's next assertion sees their effect.
         */
        void send(String message) throws Exception {
            toThisDevice.write(message.getBytes());
            toThisDevice.flush();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Connects a menu to a simulated peer in one role (host or guest) over one transport.
     */
    interface Link {
        OtherDevice link(MenuActivity menu) throws Exception;
    }

    static final Link BLUETOOTH_HOST = menu -> bluetooth(LinkTest.linkBluetoothHost(menu));
    static final Link BLUETOOTH_GUEST = menu -> bluetooth(LinkTest.linkBluetoothGuest(menu));
    static final Link WIFIP2P_HOST = menu -> wifiP2p(LinkTest.linkWifiP2pHost(menu));
    static final Link WIFIP2P_GUEST = menu -> wifiP2p(LinkTest.linkWifiP2pGuest(menu));

    /**
     * On the shadow socket the output sink collects what the app writes and the input feeder
     * supplies what the app reads. The directions therefore cross over here.
     */
    static OtherDevice bluetooth(BluetoothSocket socket) {
        return new OtherDevice(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * The socket passed in is the other device's end, so its input stream carries what this device
     * wrote.
     */
    static OtherDevice wifiP2p(Socket socket) throws Exception {
        return new OtherDevice(socket.getInputStream(), socket.getOutputStream());
    }

    /**
     * Runs after every test, even though some tests already unlinked halfway through.
     */
    @After
    public void unlink() throws Exception {
        new LinkTest().unlink();
    }

    /**
     * The name must be set before play, because it goes into the start message (for example, "Ann"
     * checked in playsOneGameOn).
     */
    static MenuActivity menuFor(OpponentSettings.Opponent opponent, String name) {
        MenuActivity menu = LinkTest.menuFor(opponent);
        playerName(menu).setText(name);
        return menu;
    }

    /**
     * One miss by each player, the one on turn first: the taps at this device reach the other,
     * and the other's taps, two in one read, turn the same cards here.
     */
    static void missBothWays(Game game, OtherDevice other, boolean playerOneTurn, boolean hostDevice) throws Exception {
        // Two turns, one per player, each revealing a mismatched pair so that the turn passes.
        for (int turn = 0; turn < 2; turn++) {
            int first = 0;
            while (game.cards.get(first).getVisibility() != View.VISIBLE) first++;
            // The first card that is still visible is paired with a card that does not match it.
            int second = game.mismatch(first);
            // The host is player one (its name arrives as PLAYER1_NAME on the guest), so this
            // device is on turn exactly when playerOneTurn equals hostDevice.
            if (playerOneTurn == hostDevice) {
                game.tap(first);
                game.tap(second);
                assertEquals("tap_/-" + first + "tap_/-" + second, other.read());
            } else {
                // A tap made while the other player is on turn must not turn the card. The other
                // player's two taps then arrive in a single message.
                game.tap(first);
                assertTrue(!game.faceUp(first));
                other.send("tap_/-" + first + "tap_/-" + second);
            }
            assertTrue(game.faceUp(first) && game.faceUp(second));
            // The card-turned time from the game's intent, 0 if absent, is passed to pass before
            // the next turn.
            pass(game.activity.getIntent().getFloatExtra(MenuActivity.CARD_TURNED_TIME, 0));
            playerOneTurn = !playerOneTurn;
        }
    }

    void playsOneGameOn(OpponentSettings.Opponent opponent, Link host, Link guest, String flag) throws Exception {
        MenuActivity hostMenu = menuFor(opponent, "Ann");
        OtherDevice guestDevice = host.link(hostMenu);
        Intent hostIntent = play(hostMenu);
        assertTrue(hostIntent.getBooleanExtra(flag, false));
        // The start message is kept so that it can be replayed to this device when it plays as
        // guest.
        String startMessage = guestDevice.read();
        // The message begins with the host's card count and the host's name. For example, with 12
        // cards it begins "sgmsg_/-12,2.5,Ann,".
        assertTrue(startMessage.startsWith("sgmsg_/-" + cardNb(hostMenu).getCardNb() + ",2.5,Ann,"));
        boolean playerOneTurn = hostIntent.getBooleanExtra(MenuActivity.PLAYER_ONE_TURN, true);
        missBothWays(new Game(hostIntent), guestDevice, playerOneTurn, true);
        // The host side is unlinked before the same test plays this device as the guest.
        unlink();

        MenuActivity guestMenu = menuFor(opponent, "Bob");
        OtherDevice hostDevice = guest.link(guestMenu);
        // Receiving the start message alone launches the game; play is never pressed on the guest.
        hostDevice.send(startMessage);
        Intent guestIntent = shadowOf(guestMenu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), guestIntent.getComponent().getClassName());
        // The card and position arrays must match, so both devices lay out the same board.
        for (String board : new String[]{MenuActivity.RANDOM_CARD, MenuActivity.RANDOM_POSITION}) {
            assertArrayEquals(hostIntent.getIntArrayExtra(board), guestIntent.getIntArrayExtra(board));
        }
        assertEquals(playerOneTurn, guestIntent.getBooleanExtra(MenuActivity.PLAYER_ONE_TURN, false));
        assertEquals("Ann", guestIntent.getStringExtra(MenuActivity.PLAYER1_NAME));
        assertEquals("Bob", guestIntent.getStringExtra(MenuActivity.PLAYER2_NAME));
        assertTrue(guestIntent.getBooleanExtra(flag, false));
        // The guest's menu adopts the host's card count from the message.
        assertEquals(hostIntent.getIntExtra(MenuActivity.CARD_NUMBER, 0), cardNb(guestMenu).getCardNb());
        // With hostDevice false, the turn rule in missBothWays flips, so this device now plays
        // player two.
        missBothWays(new Game(guestIntent), hostDevice, playerOneTurn, false);
    }

    @Test
    public void aGameOverBluetoothPlaysTheSameBoardOnBothDevices() throws Exception {
        playsOneGameOn(OpponentSettings.Opponent.humanBluetooth, BLUETOOTH_HOST, BLUETOOTH_GUEST, MenuActivity.BLUETOOTH_PLAY);
    }

    @Test
    public void aGameOverWifiP2pPlaysTheSameBoardOnBothDevices() throws Exception {
        playsOneGameOn(OpponentSettings.Opponent.humanWifiP2p, WIFIP2P_HOST, WIFIP2P_GUEST, MenuActivity.WIFIP2P_PLAY);
    }

    /**
     * Covers three refusals: Bluetooth unlinked, Wi-Fi P2P unlinked, and Bluetooth linked as
     * guest. Each one returns no intent and shows its own toast.
     */
    @Test
    public void onlyALinkedHostStartsAGame() throws Exception {
        MenuActivity menu = LinkTest.menuFor(OpponentSettings.Opponent.humanBluetooth);
        assertNull(play(menu));
        assertEquals(menu.getString(R.string.Toast_Bluetooth_Not_Connected), ShadowToast.getTextOfLatestToast());

        menu = LinkTest.menuFor(OpponentSettings.Opponent.humanWifiP2p);
        assertNull(play(menu));
        assertEquals(menu.getString(R.string.Toast_WifiP2p_Not_Connected), ShadowToast.getTextOfLatestToast());

        menu = LinkTest.menuFor(OpponentSettings.Opponent.humanBluetooth);
        BLUETOOTH_GUEST.link(menu);
        assertNull(play(menu));
        assertEquals(menu.getString(R.string.Toast_Play_Not_Host), ShadowToast.getTextOfLatestToast());
    }

    /** Plays to the end: the player on turn takes every pair, from this device or the other. */
    static void playToTheEnd(Game game, OtherDevice other, boolean hostDevice) throws Exception {
        // Computed once and never flipped, because every turn played here is a match.
        boolean localTurn = game.activity.getIntent().getBooleanExtra(MenuActivity.PLAYER_ONE_TURN, true) == hostDevice;
        while (!game.ended()) {
            int first = 0;
            while (game.cards.get(first).getVisibility() != View.VISIBLE) first++;
            if (localTurn) {
                game.tap(first);
                game.tap(game.match(first));
                // Drains the two tap messages so that a later read sees only what comes next, such
                // as the restart message.
                other.read();
            } else {
                other.send("tap_/-" + first + "tap_/-" + game.match(first));
            }
        }
    }

    @Test
    public void theHostsRestartStartsTheNextGameOnBothDevices() throws Exception {
        MenuActivity hostMenu = LinkTest.menuFor(OpponentSettings.Opponent.humanBluetooth);
        OtherDevice guestDevice = BLUETOOTH_HOST.link(hostMenu);
        Game hostGame = new Game(play(hostMenu));
        // The start message is kept for the guest half, which replays it.
        String startMessage = guestDevice.read();
        playToTheEnd(hostGame, guestDevice, true);
        hostGame.endButton(1).performClick();
        // The host's restart is itself a new start message.
        String restartMessage = guestDevice.read();
        assertTrue(restartMessage.startsWith("sgmsg_/-"));
        // The host finishes its game and launches the next one over Bluetooth.
        assertTrue(hostGame.activity.isFinishing());
        Intent next = shadowOf(hostGame.activity).getNextStartedActivity();
        assertTrue(next.getBooleanExtra(MenuActivity.BLUETOOTH_PLAY, false));
        unlink();

        MenuActivity guestMenu = LinkTest.menuFor(OpponentSettings.Opponent.humanBluetooth);
        OtherDevice host = BLUETOOTH_GUEST.link(guestMenu);
        host.send(startMessage);
        Game guestGame = new Game(shadowOf(guestMenu).getNextStartedActivity());
        playToTheEnd(guestGame, host, false);
        // On the guest the same end button only shows the not-host toast, and the game stays open.
        guestGame.endButton(1).performClick();
        assertEquals(guestMenu.getString(R.string.Toast_Play_Not_Host), ShadowToast.getTextOfLatestToast());
        assertTrue(!guestGame.activity.isFinishing());

        // Replaying the host's restart message makes the guest finish and start a game whose board
        // arrays equal those of the host's next game.
        host.send(restartMessage);
        assertTrue(guestGame.activity.isFinishing());
        Intent guestNext = shadowOf(guestGame.activity).getNextStartedActivity();
        assertArrayEquals(next.getIntArrayExtra(MenuActivity.RANDOM_POSITION), guestNext.getIntArrayExtra(MenuActivity.RANDOM_POSITION));
        assertArrayEquals(next.getIntArrayExtra(MenuActivity.RANDOM_CARD), guestNext.getIntArrayExtra(MenuActivity.RANDOM_CARD));
    }
}
