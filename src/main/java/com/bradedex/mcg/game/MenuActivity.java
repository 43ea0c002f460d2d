/*
 * Builds the main menu in code, keeps the player's settings in a private file, and starts
 * GameActivity with a random deal passed as intent extras. onCreate creates the Bluetooth and
 * Wi-Fi P2P receivers first, hands them to the opponent panel, builds four stacked sections, then
 * loads saved settings into those widgets. Connection events reach menuActivityHandler, which
 * refreshes the opponent panel's connection button. When Wi-Fi P2P connects, it asks for
 * connection info, which arrives in onConnectionInfoAvailable and is passed to WifiP2pHandler as a
 * host or guest role. For networked games only the host starts play, and it first sends an encoded
 * start game message through the shared ApplicationHandler, which onCreate and onResume point at
 * this activity.
 */
package com.bradedex.mcg.game;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.mcg.bluetooth.utils.BluetoothBroadcastReceiver;
import com.bradedex.mcg.bluetooth.utils.BluetoothConstants;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pBroadcastReceiver;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pConstants;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pHandler;
import com.mcg.maxime.memorycardgame.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuActivity extends AppCompatActivity implements WifiP2pManager.ConnectionInfoListener {

    /**
     * Number of card images. It bounds the image indices drawn in startGame and the length of the
     * card browser cycle.
     */
    static final int imgNb = 80;
    /**
     * Image the card browser shows: 0 before the first touch, then 1 to imgNb for card images and
     * imgNb + 1 for the browser icon again.
     */
    private int cardBrowserIndex = 0;

    private EditText playerName;
    private Dimensions dimensions;
    private OpponentSettings opponentSettings;
    private CardNbSelector cardSelector;
    private MenuDialog menuDialog;

    /**
     * Deal arrays filled by startGame. randCard holds the chosen image indices and randPos the
     * shuffled board slots; both go out as intent extras and, for networked games, inside the
     * start game message.
     */
    private int randCard[];
    private int randPos[];

    private BluetoothBroadcastReceiver bluetoothBroadcastReceiver;

    private WifiP2pBroadcastReceiver wifiP2pBroadcastReceiver;

    private ImageView cardBrowserIcon;

    private LinearLayout optionsLayout;
    private RelativeLayout cardNbLayout;
    private LinearLayout opponentLayout;
    private RelativeLayout playerInfoLayout;

    /**
     * App-private file that saveUserSettings overwrites and loadUserSettings reads, one "key:
     * -value-" line per setting.
     */
    public static final String FILE_SAVE_NAME = "mcg_settings";

    /**
     * Intent extra keys under which startGame puts the deal, names and starting player for
     * GameActivity.
     */
    public static final String CARD_NUMBER = "CARD_NUMBER";
    public static final String CARD_TURNED_TIME = "CARD_TURNED_TIME";
    public static final String PLAYER1_NAME = "PLAYER1_NAME";
    public static final String PLAYER2_NAME = "PLAYER2_NAME";
    public static final String PLAYER_ONE_TURN = "PLAYER_ONE_TURN";
    public static final String RANDOM_CARD = "RANDOM_CARD";
    public static final String RANDOM_POSITION = "RANDOM_POSITION";

    /**
     * Opponent-kind extras. Each game puts at most one of COMPUTER_PLAYER, BLUETOOTH_PLAY and
     * WIFIP2P_PLAY, and a same-device game puts none of them.
     */
    public static final String COMPUTER_PLAYER = "COMPUTER_PLAYER";
    public static final String COMPUTER_DIFFICULTY = "COMPUTER_DIFFICULTY";
    public static final String BLUETOOTH_PLAY = "BLUETOOTH_PLAY";
    public static final String WIFIP2P_PLAY = "WIFIP2P_PLAY";

    /**
     * Receives connection events from both broadcast receivers and messages posted through
     * ApplicationHandler. The no-argument Handler binds to the looper of the thread that creates
     * the activity, so each case runs on that thread and may touch views.
     */
    private Handler menuActivityHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Toast_WifiP2p_Connection_Failed), Toast.LENGTH_SHORT).show();
                    break;
                // Bluetooth connect, disconnect and off, and Wi-Fi P2P off, each only refresh the
                // opponent panel's connection button.
                case BluetoothConstants.DEVICE_CONNECTED:
                    opponentSettings.setConnectionButton();
                    break;
                case BluetoothConstants.DEVICE_DISCONNECTED:
                    opponentSettings.setConnectionButton();
                    break;
                case BluetoothConstants.BT_OFF:
                    opponentSettings.setConnectionButton();
                    break;
                case WifiP2pConstants.WIFIP2P_OFF:
                    opponentSettings.setConnectionButton();
                    break;
                case WifiP2pConstants.WIFIP2P_CONNECTION_CHANGED:
                    // Skipped on devices without a Wi-Fi P2P manager, since onCreate then sets no
                    // channel.
                    if (WifiP2pHandler.getInstance().getWifiP2pManager() != null) {
                        NetworkInfo networkInfo = (NetworkInfo) msg.obj;
                        // This activity is the ConnectionInfoListener, so the answer comes back
                        // asynchronously in onConnectionInfoAvailable below. A disconnected
                        // NetworkInfo requests nothing.
                        if (networkInfo.isConnected()) WifiP2pHandler.getInstance().getWifiP2pManager().requestConnectionInfo(WifiP2pHandler.getInstance().getChannel(), MenuActivity.this);
                    }
                    break;
                case WifiP2pConstants.WIFIP2P_DEVICE_CHANGED: {
                    // status of this device changed
                    WifiP2pDevice device = (WifiP2pDevice) msg.obj;
                    // msg.obj is this device's WifiP2pDevice. On FAILED and AVAILABLE,
                    // HANDLER_CLOSE_CONNECTION is sent to WifiP2pHandler before the connection
                    // button is refreshed.
                    switch (device.status) {
                        case WifiP2pDevice.CONNECTED:
                            opponentSettings.setConnectionButton();
                            Log.i("DEBUG", "@MenuActivity->handleMessage(): Device status is CONNECTED.");
                            break;
                        // INVITED and UNAVAILABLE are only logged, and the button keeps its state
                        // until a later status arrives.
                        case WifiP2pDevice.INVITED:
                            Log.i("DEBUG", "@MenuActivity->handleMessage(): Device status is INVITED.");
                            break;
                        case WifiP2pDevice.FAILED:
                            WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_CLOSE_CONNECTION).sendToTarget();
                            opponentSettings.setConnectionButton();
                            Log.i("DEBUG", "@MenuActivity->handleMessage(): Device status is FAILED.");
                            break;
                        case WifiP2pDevice.AVAILABLE:
                            WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_CLOSE_CONNECTION).sendToTarget();
                            opponentSettings.setConnectionButton();
                            Log.i("DEBUG", "@MenuActivity->handleMessage(): Device status is AVAILABLE.");
                            break;
                        case WifiP2pDevice.UNAVAILABLE:
                            Log.i("DEBUG", "@MenuActivity->handleMessage(): Device status is UNAVAILABLE.");
                            break;
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dimensions gives the size of every section and widget below, so it must exist before any
        // create method runs.
        dimensions = new Dimensions(this, getWindowManager());

        // Both receivers post to menuActivityHandler and must exist before
        // createOpponentSelection, which passes them to OpponentSettings.
        bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(menuActivityHandler);

        // The channel is bound to the main looper, so Wi-Fi P2P callbacks run on the UI thread. A
        // device without Wi-Fi P2P has no manager.
        WifiP2pHandler.getInstance().setWifiP2pManager((WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE));
        if (WifiP2pHandler.getInstance().getWifiP2pManager() != null) WifiP2pHandler.getInstance().setChannel(WifiP2pHandler.getInstance().getWifiP2pManager().initialize(this, getMainLooper(), null));

        wifiP2pBroadcastReceiver = new WifiP2pBroadcastReceiver(menuActivityHandler);

        // Publishes this activity's context and handler to the shared singleton, so code outside
        // the activity can post messages that menuActivityHandler handles.
        ApplicationHandler.getInstance().setContext(this);
        ApplicationHandler.getInstance().setActivityHandler(menuActivityHandler);
        ApplicationHandler.getInstance().setRandCard(randCard);
        ApplicationHandler.getInstance().setRandPos(randPos);

        // Root column with four sections from top to bottom: opponent choice, player name, card
        // number and options. Each is full screen width, with its own height from Dimensions.
        LinearLayout menuLayout = new LinearLayout(this);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundResource(R.drawable.menu_background);

        opponentLayout = new LinearLayout(this);
        opponentLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams paramsOpponent = new LinearLayout.LayoutParams(dimensions.getScreenWidth(), dimensions.getMenuOpponentHeight());
        playerInfoLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams paramsPlayerInfo = new LinearLayout.LayoutParams(dimensions.getScreenWidth(), dimensions.getMenuPlayerInfoHeight());
        cardNbLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams paramsCardNb = new LinearLayout.LayoutParams(dimensions.getScreenWidth(), dimensions.getMenuCardNbHeight());
        optionsLayout = new LinearLayout(this);
        optionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams paramsOptions = new LinearLayout.LayoutParams(dimensions.getScreenWidth(), dimensions.getMenuOptionsHeight());

        // The create methods fill the section layouts made above, so they run after those are
        // built and before addView attaches the sections to the root.
        createOpponentSelection();
        createPlayerNameInput();
        createCardSelector();
        createOptions();

        Log.i("DEBUG", "--------------------- " + dimensions.getScreenWidth());
        Log.i("DEBUG", "--------------------- " + dimensions.getMenuOpponentHeight());

        menuLayout.addView(opponentLayout, paramsOpponent);
        menuLayout.addView(playerInfoLayout, paramsPlayerInfo);
        menuLayout.addView(cardNbLayout, paramsCardNb);
        menuLayout.addView(optionsLayout, paramsOptions);

        // Must follow the create methods because it writes saved values into playerName,
        // opponentSettings, cardSelector and menuDialog. Run earlier, it would hit null fields,
        // and the catch would drop the settings with only a log line.
        loadUserSettings();
        setContentView(menuLayout);

        Log.i("DEBUG", "@MenuActivity->onCreate(): MenuActivity created.");
    }

    /**
     * Tries all four patterns on every line, so the order of lines in the file does not matter.
     * The greedy group runs from the "-" after the key to the last "-" on the line, so "p1: -x-y-"
     * gives "x-y". A missing file leaves the widgets as built. Any exception, such as a value that
     * fails to parse, stops reading the remaining lines.
     */
    private void loadUserSettings() {
        try {
            if (getFileStreamPath(FILE_SAVE_NAME).exists()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(FILE_SAVE_NAME)));
                String line;
                while ((line = reader.readLine()) != null) {
                    Pattern pattern = Pattern.compile("p1: -(.*)-");
                    Matcher matcher = pattern.matcher(line);
                    // "P1" is the placeholder that saveUserSettings writes for an empty name, so
                    // it is skipped and the field keeps showing its hint. The p2 value is applied
                    // even when it is the "P2" placeholder.
                    if (matcher.find() && !matcher.group(1).equals("P1")) playerName.setText(matcher.group(1));
                    pattern = Pattern.compile("p2: -(.*)-");
                    matcher = pattern.matcher(line);
                    if (matcher.find()) opponentSettings.setPlayer2Name(matcher.group(1));
                    pattern = Pattern.compile("cardnb: -(.*)-");
                    matcher = pattern.matcher(line);
                    // cardnb and turntime go through parseInt and parseFloat, and a malformed
                    // value throws NumberFormatException into the catch below.
                    if (matcher.find()) cardSelector.setCardNb(Integer.parseInt(matcher.group(1)));
                    pattern = Pattern.compile("turntime: -(.*)-");
                    matcher = pattern.matcher(line);
                    if (matcher.find()) menuDialog.setCardTurnTime(Float.parseFloat(matcher.group(1)));
                }
                Log.i("DEBUG", "@MenuActivity->loadUserSettings(): Loaded user settings.");
                reader.close();
            } else {
                Log.i("DEBUG", "@MenuActivity->loadUserSettings(): No user settings to load.");
            }
        } catch (Exception e) {
            Log.i("DEBUG", "@MenuActivity->loadUserSettings(): Could not load user settings. Caught IOException (" + e.toString() + ").");
        }
    }

    /**
     * Overwrites the file with four lines in the format loadUserSettings parses, for example
     * "cardnb: -12-" and "turntime: -2.5-". The play icon calls this before startGame, so settings
     * are stored even when a networked game then refuses to start.
     */
    private void saveUserSettings() {
        try {
            PrintWriter writer = new PrintWriter(openFileOutput(FILE_SAVE_NAME, MODE_PRIVATE));
            // Empty names are written as the P1 and P2 placeholders, so each line still matches
            // its pattern on the next load.
            if (playerName.getText().length() > 0) writer.println("p1: -" + playerName.getText().toString() + "-");
            else writer.println("p1: -P1-");
            if (opponentSettings.getPlayer2Name().length() > 0) writer.println("p2: -" + opponentSettings.getPlayer2Name() + "-");
            else writer.println("p2: -P2-");
            writer.println("cardnb: -" + cardSelector.getCardNb() + "-");
            writer.println("turntime: -" + menuDialog.getCardTurnTime() + "-");
            Log.i("DEBUG", "@MenuActivity->saveUserSettings(): Saved user settings.");
            writer.close();
        } catch (Exception e) {
            Log.i("DEBUG", "@MenuActivity->saveUserSettings(): Could not save user settings. Caught IOException (" + e.toString() + ").");
        }
    }

    /**
     * Fills the opponent row: the OpponentSelector icon with side margins, then a full-height
     * RelativeLayout that centres the OpponentSettings panel. opponentSettings is kept in a field
     * because the handler, load, save, startGame and onResume all use it.
     */
    private void createOpponentSelection() {
        LinearLayout.LayoutParams opponentIconParams = new LinearLayout.LayoutParams(dimensions.getMenuOpponentIconSize(), dimensions.getMenuOpponentIconSize());
        opponentIconParams.setMargins(dimensions.getMenuOpponentMargins(), 0, dimensions.getMenuOpponentMargins(), 0);
        opponentIconParams.gravity = Gravity.CENTER_VERTICAL;

        RelativeLayout opponentSettingsLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams opponentSLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dimensions.getMenuOpponentHeight());
        RelativeLayout.LayoutParams opponentSParams = new RelativeLayout.LayoutParams(dimensions.getMenuOpponentSettingsWidth(), dimensions.getMenuOpponentSettingsHeight());
        opponentSParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // OpponentSettings receives both broadcast receivers made in onCreate, and the selector
        // receives the settings panel it drives.
        opponentSettings = new OpponentSettings(this, dimensions, opponentSettingsLayout, opponentSParams, bluetoothBroadcastReceiver, wifiP2pBroadcastReceiver);
        OpponentSelector opponentSelector = new OpponentSelector(this, opponentSettings);

        opponentSettingsLayout.addView(opponentSettings, opponentSParams);

        opponentLayout.addView(opponentSelector, opponentIconParams);
        opponentLayout.addView(opponentSettingsLayout, opponentSLParams);
    }

    /**
     * Builds the centred player-one name field and shares it with ApplicationHandler. Its text
     * becomes the player-one name in startGame and saveUserSettings, and an empty field falls back
     * to the P1 string.
     */
    private void createPlayerNameInput() {
        playerName = new EditText(this);
        playerName.setTextSize(dimensions.getMenuPlayerNameTextSize());
        playerName.setHint(getString(R.string.Player1_Name));
        playerName.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        playerName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Enter key-down hides the soft keyboard and consumes the event. Other keys, and
                // IME actions that come without a key event, go on to default handling.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) MenuActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(MenuActivity.this.playerName.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        playerName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks each entry of Constants.INPUT_RESTRICTIONS against the whole current text
                // after every edit, not only against the characters just typed.
                for (String invalidWord : Constants.INPUT_RESTRICTIONS) {
                    if (s.toString().contains(invalidWord)) {
                        Log.i("DEBUG", "@MenuActivity->createPlayerNameInput(): Invalid character: '" + invalidWord + "'.");
                        // Removes the restricted string wherever it was typed or pasted, and keeps
                        // the rest of the name. setText triggers onTextChanged again with the
                        // shortened text.
                        playerName.setText(s.toString().replace(invalidWord, ""));
                        // Puts the cursor after the cleaned text, so typing continues at the end
                        // of the name.
                        playerName.setSelection(playerName.getText().length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The width comes from Dimensions, and the height wraps the text.
        RelativeLayout.LayoutParams playerNameParams = new RelativeLayout.LayoutParams(dimensions.getMenuPlayer1NameFieldWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        playerNameParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        playerInfoLayout.addView(playerName, playerNameParams);

        ApplicationHandler.getInstance().setPlayerName(playerName);
    }

    /**
     * Centres the square card-number selector in its section and registers it with
     * ApplicationHandler. startGame and saveUserSettings read the chosen count from it.
     */
    private void createCardSelector() {
        cardSelector = new CardNbSelector(this, dimensions);
        RelativeLayout.LayoutParams cardSelectorParams = new RelativeLayout.LayoutParams(dimensions.getMenuCardNbSelectorSize(), dimensions.getMenuCardNbSelectorSize());
        cardSelectorParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        cardNbLayout.addView(cardSelector, cardSelectorParams);

        ApplicationHandler.getInstance().setCardNbSelector(cardSelector);
    }

    /**
     * Lays out the options row. The card browser and settings icons use the secondary size and sit
     * at the bottom with a bottom margin, while the larger play icon between them is centred
     * vertically. menuDialog is created here, before loadUserSettings, because the saved turn time
     * is written into it.
     */
    private void createOptions() {
        int marginsPrimary = dimensions.getMenuOptionsPrimaryMargins();
        int marginsSecondary = dimensions.getMenuOptionsSecondaryMargins();

        LinearLayout.LayoutParams cardBrowserIconParams = new LinearLayout.LayoutParams(dimensions.getMenuOptionsSecondarySize(), dimensions.getMenuOptionsSecondarySize());
        cardBrowserIconParams.setMargins(marginsSecondary, 0, marginsSecondary, marginsSecondary);
        cardBrowserIconParams.gravity = Gravity.BOTTOM;

        LinearLayout.LayoutParams playIconParams = new LinearLayout.LayoutParams(dimensions.getMenuOptionsPrimarySize(), dimensions.getMenuOptionsPrimarySize());
        playIconParams.setMargins(marginsPrimary, 0, marginsPrimary, 0);
        playIconParams.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams settingsIconParams = new LinearLayout.LayoutParams(dimensions.getMenuOptionsSecondarySize(), dimensions.getMenuOptionsSecondarySize());
        settingsIconParams.setMargins(marginsSecondary, 0, marginsSecondary, marginsSecondary);
        settingsIconParams.gravity = Gravity.BOTTOM;

        cardBrowserIcon = new ImageView(this);
        cardBrowserIcon.setBackgroundResource(R.drawable.card_browser);
        cardBrowserIcon.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                // cycles through card1..card80, then back to the browser icon
                cardBrowserIndex = cardBrowserIndex % (imgNb + 1) + 1;
                int resourceID;
                // Drawables are looked up by name at run time. getIdentifier returns 0 when no
                // drawable has that name.
                if (cardBrowserIndex == 81) resourceID = getResources().getIdentifier("card_browser", "drawable", "com.mcg.maxime.memorycardgame");
                else resourceID = getResources().getIdentifier("card" + cardBrowserIndex, "drawable", "com.mcg.maxime.memorycardgame");
                cardBrowserIcon.setBackgroundResource(resourceID);
                return false;
            }
        });

        ImageView playIcon = new ImageView(this);
        playIcon.setBackgroundResource(R.drawable.play);
        playIcon.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                saveUserSettings();
                startGame();
                return false;
            }
        });

        // The dialog holds the card turn time that startGame sends and saveUserSettings stores.
        menuDialog = new MenuDialog(this, dimensions, 2.5f);

        ImageView settingsIcon = new ImageView(this);
        settingsIcon.setBackgroundResource(R.drawable.settings);
        settingsIcon.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                menuDialog.show();
                return false;
            }
        });

        optionsLayout.addView(cardBrowserIcon, cardBrowserIconParams);
        optionsLayout.addView(playIcon, playIconParams);
        optionsLayout.addView(settingsIcon, settingsIconParams);
    }

    /**
     * Draws a new deal, picks the starting player with a coin flip, and puts the common extras,
     * then branches on the opponent kind to add names and mode flags. Computer and same-device
     * games start GameActivity at once. Bluetooth and Wi-Fi P2P games start it only when connected
     * and this device is host; otherwise a toast is shown and nothing starts.
     */
    private void startGame() {
        int cardNb = cardSelector.getCardNb();

        // cardNb / 2 distinct image indices in 0..imgNb-1. For example, cardNb 12 gives 6
        // distinct images.
        randCard = pickDistinct(cardNb / 2, imgNb);

        // A shuffle of the board slots 0..cardNb-1. For example, cardNb 4 could give {2,0,3,1}.
        // Each value appears exactly once.
        randPos = pickDistinct(cardNb, cardNb);

        String whichPlayerStartStr;
        // The flip is kept as the string "true" or "false" because the networked branches send it
        // in the start game message, while the intent gets the parsed boolean.
        if (new Random().nextInt(2) == 0) whichPlayerStartStr = Boolean.TRUE.toString();
        else whichPlayerStartStr = Boolean.FALSE.toString();

        Intent intent = new Intent(MenuActivity.this, GameActivity.class);

        intent.putExtra(CARD_NUMBER, cardNb);
        intent.putExtra(CARD_TURNED_TIME, menuDialog.getCardTurnTime());
        intent.putExtra(RANDOM_CARD, randCard);
        intent.putExtra(RANDOM_POSITION, randPos);
        intent.putExtra(PLAYER_ONE_TURN, Boolean.parseBoolean(whichPlayerStartStr));

        if (opponentSettings.getOpponent() == OpponentSettings.Opponent.computer) {

            String player1Name;
            if (playerName.getText().length() > 0) player1Name = playerName.getText().toString();
            else player1Name = getString(R.string.P1);

            intent.putExtra(PLAYER1_NAME, player1Name);
            // A later putExtra with the same key replaces the random value put above, so against
            // the computer the intent always carries false.
            intent.putExtra(PLAYER_ONE_TURN, false);
            intent.putExtra(PLAYER2_NAME, getString(R.string.P2));

            intent.putExtra(COMPUTER_PLAYER, true);
            intent.putExtra(COMPUTER_DIFFICULTY, opponentSettings.getDifficulty());

            MenuActivity.this.startActivity(intent);

        } else if (opponentSettings.getOpponent() == OpponentSettings.Opponent.humanDevice) {

            String player1Name;
            if (playerName.getText().length() > 0) player1Name = playerName.getText().toString();
            else player1Name = getString(R.string.P1);

            intent.putExtra(PLAYER1_NAME, player1Name);

            String player2Name;
            if (opponentSettings.getPlayer2Name().length() > 0) player2Name = opponentSettings.getPlayer2Name();
            else player2Name = getString(R.string.P2);

            intent.putExtra(PLAYER2_NAME, player2Name);

            MenuActivity.this.startActivity(intent);

        } else if (opponentSettings.getOpponent() == OpponentSettings.Opponent.humanBluetooth) {

            // Only a connected host starts a Bluetooth game. A guest, or a device that is not
            // connected, gets a toast and stays on the menu.
            if (ApplicationHandler.getInstance().isBluetoothConnected() == true) {

                if (ApplicationHandler.getInstance().getConnectionRole().equals(BluetoothConstants.ROLE_HOST) == true) {

                    intent.putExtra(BLUETOOTH_PLAY, true);

                    String player1Name;
                    if (playerName.getText().length() > 0) player1Name = playerName.getText().toString();
                    else player1Name =  getString(R.string.P1);

                    intent.putExtra(PLAYER1_NAME, player1Name);
                    // Locally the opponent is the P2 string. The host's own name reaches the guest
                    // inside the start game message.
                    intent.putExtra(PLAYER2_NAME, getString(R.string.P2));

                    String msg = startGameMessage(cardNb, menuDialog.getCardTurnTime(), player1Name, whichPlayerStartStr, randCard, randPos, true);

                    // The encoded message goes to ApplicationHandler as bytes before GameActivity
                    // starts, so the guest is sent the same card count, turn time, starting player
                    // and deal arrays.
                    ApplicationHandler.getInstance().obtainMessage(1, msg.getBytes()).sendToTarget();

                    MenuActivity.this.startActivity(intent);

                } else {

                    Toast.makeText(MenuActivity.this, getResources().getString(R.string.Toast_Play_Not_Host), Toast.LENGTH_SHORT).show();
                }

            } else {

                Toast.makeText(MenuActivity.this, getResources().getString(R.string.Toast_Bluetooth_Not_Connected), Toast.LENGTH_SHORT).show();
            }

        } else if (opponentSettings.getOpponent() == OpponentSettings.Opponent.humanWifiP2p) {

            // Same rule as the Bluetooth branch, checked against the Wi-Fi P2P connection state
            // and role.
            if (ApplicationHandler.getInstance().isWifiP2pConnected() == true) {

                if (ApplicationHandler.getInstance().getConnectionRole().equals(WifiP2pConstants.ROLE_HOST) == true) {

                    intent.putExtra(WIFIP2P_PLAY, true);

                    String player1Name;
                    if (playerName.getText().length() > 0) player1Name = playerName.getText().toString();
                    else player1Name = getString(R.string.P1);

                    intent.putExtra(PLAYER1_NAME, player1Name);
                    intent.putExtra(PLAYER2_NAME, getString(R.string.P2));

                    // The last argument false marks the message as Wi-Fi P2P, so its final two
                    // fields read false, then true.
                    String msg = startGameMessage(cardNb, menuDialog.getCardTurnTime(), player1Name, whichPlayerStartStr, randCard, randPos, false);

                    ApplicationHandler.getInstance().obtainMessage(1, msg.getBytes()).sendToTarget();

                    MenuActivity.this.startActivity(intent);

                } else {

                    Toast.makeText(MenuActivity.this, getResources().getString(R.string.Toast_Play_Not_Host), Toast.LENGTH_SHORT).show();
                }

            } else {

                Toast.makeText(MenuActivity.this, getResources().getString(R.string.Toast_WifiP2p_Not_Connected), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The start game message (sgmsg) that tells the guest's device the deal, over Bluetooth when
     * bluetooth is true, else over Wi-Fi P2P.
     */
    static String startGameMessage(int cardNb, float cardTurnTime, String player1Name, String whichPlayerStartStr, int[] randCard, int[] randPos, boolean bluetooth) {
        // Each array is joined with a comma after every value, so {3,7} becomes "3,7," with a
        // trailing comma, and an empty array gives an empty field.
        String randCardStr = "";
        for (int rc : randCard) randCardStr += rc + ",";
        String randPosStr = "";
        // Worked example: cardNb 4, turn time 2.5, name "Host", "true", randCard {3,7}, randPos
        // {2,0,3,1} and bluetooth true give
        // "sgmsg_/-4,2.5,Host,true_/-3,7,_/-2,0,3,1,_/-false_/-true_/-false". The field after the
        // positions is always false.
        for (int rp : randPos) randPosStr += rp + ",";

        // start game message (sgmsg): (D,T,P1,W) _/- (R) _/- (P) _/- (O2T) _/- (B2P) _/- (W2P)
        return "sgmsg" + "_/-" +
                cardNb + "," + cardTurnTime + "," + player1Name + "," + whichPlayerStartStr +
                "_/-" +
                randCardStr +
                "_/-" +
                randPosStr +
                "_/-" +
                Boolean.FALSE.toString() +
                "_/-" +
                bluetooth +
                "_/-" +
                !bluetooth;
    }

    /**
     * Draws count distinct values in 0..bound-1 by redrawing until no earlier slot holds the same
     * value. count must not exceed bound, or the inner loop never finishes.
     */
    static int[] pickDistinct(int count, int bound) {
        // A count of 0 returns an empty array without drawing. Integer division in startGame means
        // an odd card number gives one fewer image than half the cards.
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            boolean found = false;
            while (found == false) {
                values[i] = new Random().nextInt(bound);
                found = true;
                // A match with any earlier slot clears found and forces another draw. Repeats
                // become likelier as slots fill, so when count equals bound the last slot waits
                // for the one value still free.
                for (int y = 0; y < i; y++) if (values[y] == values[i]) found = false;
            }
        }
        return values;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        // The role message (HANDLER_CONNECTION_ROLE_HOST or _GUEST) is sent before
        // HANDLER_CONNECTION_ESTABLISHED. Only the guest passes the group owner's address along
        // with it. Nothing is sent while no group is formed.
        if (info.groupFormed && info.isGroupOwner) {
            WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_CONNECTION_ROLE_HOST).sendToTarget();
            WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_CONNECTION_ESTABLISHED).sendToTarget();
            Log.i("DEBUG", "@MenuActivity->onConnectionInfoAvailable(): WifiP2p connected as host.");
        } else if (info.groupFormed) {
            WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_CONNECTION_ROLE_GUEST).sendToTarget();
            WifiP2pHandler.getInstance().obtainMessage(WifiP2pConstants.HANDLER_CONNECTION_ESTABLISHED, info.groupOwnerAddress).sendToTarget();
            Log.i("DEBUG", "@MenuActivity->onConnectionInfoAvailable(): WifiP2p connected as guest.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so each broadcast arrives once.
        bluetoothBroadcastReceiver.setIntentFilters(this);
        wifiP2pBroadcastReceiver.setIntentFilters(this);
        Log.i("DEBUG", "@MenuActivity->onStart().");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Points the shared handler and context back at this activity. After returning to the
        // menu, messages land here again.
        ApplicationHandler.getInstance().setActivityHandler(menuActivityHandler);
        ApplicationHandler.getInstance().setContext(this);

        // Redraws the connection button so it shows the current connection state when the menu
        // comes back to the front.
        opponentSettings.setConnectionButton();

        Log.i("DEBUG", "@MenuActivity->onResume().");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("DEBUG", "@MenuActivity->onPause().");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Any exception here is caught and only logged.
        try {
            unregisterReceiver(bluetoothBroadcastReceiver);
            unregisterReceiver(wifiP2pBroadcastReceiver);
            Log.i("DEBUG", "@MenuActivity->onStop(): Unregistered broadcast receivers.");
        } catch (Exception e) {
            Log.i("DEBUG", "@MenuActivity->onStop(): Could not unregister broadcast receivers. Caught IOException (" + e.toString() + ").");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("DEBUG", "@MenuActivity->onDestroy().");
    }

    @Override
    public void onBackPressed() {
        // Default back handling finishes the activity. Nothing is saved here, so settings are
        // written only when the play icon is touched.
        super.onBackPressed();
        Log.i("DEBUG", "@MenuActivity->onBackPressed().");
    }
}
