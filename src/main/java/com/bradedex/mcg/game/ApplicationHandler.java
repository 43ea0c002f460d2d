package com.bradedex.mcg.game;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.bradedex.mcg.bluetooth.utils.BluetoothConstants;
import com.bradedex.mcg.bluetooth.utils.BluetoothHandler;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pHandler;
import com.mcg.maxime.memorycardgame.R;

/**
 * The app's handler singleton. It stands between the screens and the two link handlers: it closes
 * and writes to whichever link is up, and passes what the link receives on to the activity in
 * front.
 */
public class ApplicationHandler extends Handler {

    // Like the link handlers, it binds to the Looper of the first caller, the main thread.
    private static ApplicationHandler applicationHandler = null;

    private Context context;
    private Handler activityHandler;
    private int[] randCard;
    private int[] randPos;
    private EditText playerName;
    private CardNbSelector cardNbSelector;

    public static ApplicationHandler getInstance() {
        if (applicationHandler == null) {
            applicationHandler = new ApplicationHandler();
        }
        return applicationHandler;
    }

    protected ApplicationHandler() {

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivityHandler(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    public void setRandCard(int[] randCard) {
        this.randCard = randCard;
    }

    public void setRandPos(int[] randPos) {
        this.randPos = randPos;
    }

    public void setPlayerName(EditText playerName) {
        this.playerName = playerName;
    }

    public void setCardNbSelector(CardNbSelector cardNbSelector) {
        this.cardNbSelector = cardNbSelector;
    }

    public boolean isBluetoothConnected() {
        return BluetoothHandler.getInstance().isConnected();
    }

    public boolean isWifiP2pConnected() {
        return WifiP2pHandler.getInstance().isConnected();
    }

    /**
     * The role of the link that is up, "HOST" or "GUEST"; empty while no link is up.
     */
    public String getConnectionRole() {
        if (isBluetoothConnected()) return BluetoothHandler.getInstance().getConnectionRole();
        if (isWifiP2pConnected()) return WifiP2pHandler.getInstance().getConnectionRole();
        return "";
    }

    /**
     * Starts, on the guest's device, the game that the host dealt in its start message
     * "sgmsg_/-D,T,P1,W_/-R_/-P_/-O2T_/-B2P_/-W2P" (see MenuActivity.startGameMessage). The host
     * is player one on both devices, and player two is this device's player.
     */
    private void startGame(String message) {
        String[] fields = message.split("_/-");
        String[] settings = fields[1].split(",");
        randCard = parseInts(fields[2]);
        randPos = parseInts(fields[3]);
        cardNbSelector.setCardNb(Integer.parseInt(settings[0]));

        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra(MenuActivity.CARD_NUMBER, Integer.parseInt(settings[0]));
        intent.putExtra(MenuActivity.CARD_TURNED_TIME, Float.parseFloat(settings[1]));
        intent.putExtra(MenuActivity.PLAYER1_NAME, settings[2]);
        intent.putExtra(MenuActivity.PLAYER_ONE_TURN, Boolean.parseBoolean(settings[3]));
        intent.putExtra(MenuActivity.RANDOM_CARD, randCard);
        intent.putExtra(MenuActivity.RANDOM_POSITION, randPos);
        if (playerName.getText().length() > 0) intent.putExtra(MenuActivity.PLAYER2_NAME, playerName.getText().toString());
        else intent.putExtra(MenuActivity.PLAYER2_NAME, context.getString(R.string.P2));
        intent.putExtra(MenuActivity.COMPUTER_PLAYER, Boolean.parseBoolean(fields[4]));
        intent.putExtra(MenuActivity.BLUETOOTH_PLAY, Boolean.parseBoolean(fields[5]));
        intent.putExtra(MenuActivity.WIFIP2P_PLAY, Boolean.parseBoolean(fields[6]));
        context.startActivity(intent);
        // A finished game in front (the host restarted) gives way to the new one.
        if (context instanceof GameActivity) ((GameActivity) context).finish();
    }

    // "3,17," gives {3, 17}.
    private static int[] parseInts(String list) {
        String[] values = list.split(",");
        int[] numbers = new int[values.length];
        for (int i = 0; i < values.length; i++) numbers[i] = Integer.parseInt(values[i]);
        return numbers;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Close the link that is up.
            case 0:
                if (isBluetoothConnected()) BluetoothHandler.getInstance().obtainMessage(BluetoothConstants.HANDLER_CLOSE_CONNECTION).sendToTarget();
                else if (isWifiP2pConnected()) WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_CLOSE_CONNECTION).sendToTarget();
                break;
            // Send msg.obj's bytes over the link that is up.
            case 1:
                if (isBluetoothConnected()) BluetoothHandler.getInstance().obtainMessage(BluetoothConstants.HANDLER_MESSAGE_WRITE, msg.obj).sendToTarget();
                else if (isWifiP2pConnected()) WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_MESSAGE_WRITE, msg.obj).sendToTarget();
                break;
            // Bytes received, arg1 of them valid: the host's start message starts the game here,
            // anything else goes on to the activity in front.
            case 2:
                String received = new String((byte[]) msg.obj, 0, msg.arg1);
                if (received.startsWith("sgmsg")) startGame(received);
                else if (activityHandler != null) activityHandler.obtainMessage(2, msg.arg1, -1, msg.obj).sendToTarget();
                break;
            // The Wi-Fi P2P link failed.
            case 4:
                if (activityHandler != null) activityHandler.obtainMessage(4).sendToTarget();
                break;
        }
    }
}
