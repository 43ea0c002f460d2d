package com.bradedex.mcg.game;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.bradedex.mcg.bluetooth.utils.BluetoothConstants;
import com.bradedex.mcg.bluetooth.utils.BluetoothHandler;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pHandler;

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
            // Bytes received (arg1 of them valid), and the Wi-Fi P2P link failing, go on to the
            // activity in front.
            case 2:
            case 4:
                if (activityHandler != null) activityHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
                break;
        }
    }
}
