/*
 * Runs the opponent-settings button, whose face and click action depend on the opponent that the
 * selector view writes in. For the computer it cycles the difficulty. For the Bluetooth and Wi-Fi
 * P2P opponents it sends message 0 to the application handler and then opens a connect dialog or
 * starts a disconnect, according to the handler's connection state. For the same-device opponent
 * it is swapped out of the layout for a second-player name field, built by setImageAndSettings,
 * whose text is filtered against the input restrictions as it is typed.
 */
package com.bradedex.mcg.game;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.mcg.bluetooth.utils.BluetoothBroadcastReceiver;
import com.bradedex.mcg.bluetooth.utils.BluetoothConnectDialog;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pBroadcastReceiver;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pConnectDialog;
import com.bradedex.mcg.wifiP2p.utils.WifiP2pHandler;
import com.mcg.maxime.memorycardgame.R;

public class OpponentSettings extends ImageView implements View.OnClickListener
{
    private Context context;
    public enum Opponent
    {
        computer,
        humanDevice,
        humanBluetooth,
        humanWifiP2p
    }

    public enum Difficulty
    {
        easy,
        medium,
        hard
    }

    private BluetoothConnectDialog bluetoothConnectDialog;
    private WifiP2pConnectDialog wifiP2pConnectDialog;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Written only through setOpponent; it decides what a click and setConnectionButton do.
     */
    private Opponent opponent = Opponent.computer;
    /**
     * Starts at easy and changes only through onClick while the opponent is computer.
     */
    private Difficulty difficulty = Difficulty.easy;
    private RelativeLayout opponentLayout;
    /**
     * This view's own place in the layout, reused when it is put back after the name field.
     */
    private LayoutParams opponentSettingsParams;
    private EditText player2Name;
    private Dimensions dimensions;

    public OpponentSettings(Context context)
    {
        super(context);

        this.context = context;
        setImageAndSettings();
    }

    public OpponentSettings(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        setImageAndSettings();
    }

    public OpponentSettings(Context context, AttributeSet attrs,
                            int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        setImageAndSettings();
    }

    public OpponentSettings(Context context,
                            Dimensions dimensionsInput,
                            RelativeLayout opponentLayoutInput,
                            LayoutParams settingsParams,
                            BluetoothBroadcastReceiver bluetoothReceiver,
                            WifiP2pBroadcastReceiver wifiP2pReceiver)
    {
        super(context);

        this.context = context;

        opponentLayout = opponentLayoutInput;
        opponentSettingsParams = settingsParams;
        dimensions = dimensionsInput;

        // Dimensions must be assigned first so that the name field built here gets its text size.
        setImageAndSettings();

        setOnClickListener(this);

        // A device without Bluetooth has no adapter, and no dialog to use it.
        if(bluetoothAdapter != null) bluetoothConnectDialog = new BluetoothConnectDialog(context, dimensionsInput, bluetoothReceiver, bluetoothAdapter);
        wifiP2pConnectDialog = new WifiP2pConnectDialog(context, dimensionsInput, wifiP2pReceiver);
    }
    public void setOpponent(Opponent opp)
    {
        opponent = opp;
    }

    public Opponent getOpponent()
    {
        return opponent;
    }

    public  Difficulty getDifficulty()
    {
        return difficulty;
    }

	public void setPlayer2Name(String p2Name)
	{
        // The value "P2" is ignored and leaves whatever the field holds; a null name throws from
        // equals.
        if(!(p2Name.equals("P2")))
		{
			player2Name.setText(p2Name);
		}
	}

	/**
	 * Returns only the typed text, so an untouched field gives an empty string, not the hint.
	 */
	public String getPlayer2Name()
	{
		return player2Name.getText().toString();
	}

    /**
     * Builds a fresh name field on each call and shows the easy image. The difficulty field itself
     * is not reset here. A view built without dimensions (from a layout) keeps the default text
     * size.
     */
    public void setImageAndSettings()
    {
        setBackgroundResource(R.drawable.easy);

        player2Name = new EditText(getContext());
        if (dimensions != null) player2Name.setTextSize(dimensions.getMenuPlayerNameTextSize());
        player2Name.setHint(context.getString(R.string.Player2_Name));
        player2Name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        player2Name.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;

                // Only a key-down Enter event hides the keyboard and is consumed; editor actions
                // that come without an event return false and keep their default handling.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(player2Name.getWindowToken(), 0);

                    handled = true;
                }

                return handled;
            }
        });

		player2Name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each restricted entry found is removed wherever it stands, and the rest of the
                // name is kept. For example, "Bo,b" leaves "Bob". The setText call fires this
                // watcher again on the shortened text.
                for(String invalidWord : Constants.INPUT_RESTRICTIONS)
                {
                    if(s.toString().contains(invalidWord))
                    {
                        Log.i("DEBUG", "@OpponentSettings->setImageAndSettings(): Invalid character: '" + invalidWord + "'.");

                        player2Name.setText(s.toString().replace(invalidWord, ""));
                        // The cursor is put at the end of the shortened text so typing goes on
                        // after the last character.
                        player2Name.setSelection(player2Name.getText().length());
                    }
                }
            }

            @Override public void afterTextChanged(Editable s){}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        });
    }

    /**
     * Swaps this view and the name field in the layout. True shows the field centred and as wide
     * as this view's params; false restores this view with its original params. It needs the
     * six-argument constructor, since the layout is null otherwise. Calls must alternate, because
     * adding a view that already has a parent throws.
     */
    public void togglePlayer2NameEdition(boolean isEditing)
    {
        if(isEditing)
        {
            opponentLayout.removeView(this);

            LayoutParams player2FieldParams = new LayoutParams(opponentSettingsParams.width, LayoutParams.WRAP_CONTENT);
            player2FieldParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			
            opponentLayout.addView(player2Name, player2FieldParams);
        }
        else
        {
			opponentLayout.removeView(player2Name);

            opponentLayout.addView(this, opponentSettingsParams);
        }
    }

    /**
     * Chooses the connect image for the current network opponent, or the disconnect image when the
     * handler reports that link as connected; for computer or same-device opponents no branch
     * matches and the image is left as it is.
     */
    public void setConnectionButton()
    {
		if((opponent == Opponent.humanBluetooth) && (ApplicationHandler.getInstance().isBluetoothConnected()))
		{
            this.setBackgroundResource(R.drawable.network_disconnect);
		}
		else if((opponent == Opponent.humanBluetooth) && (ApplicationHandler.getInstance().isBluetoothConnected() == false))
        {
			this.setBackgroundResource(R.drawable.bluetooth_connect);
        }
        else if((opponent == Opponent.humanWifiP2p) && (ApplicationHandler.getInstance().isWifiP2pConnected()))
        {
            this.setBackgroundResource(R.drawable.network_disconnect);
        }
        else if((opponent == Opponent.humanWifiP2p) && (ApplicationHandler.getInstance().isWifiP2pConnected() == false))
        {
            this.setBackgroundResource(R.drawable.wifip2p_connect);
        }
	}

    /**
     * Any difficulty other than easy or medium shows the hard image.
     */
    public void setDifficultyImage()
    {
        if(difficulty == Difficulty.easy)
        {
            setBackgroundResource(R.drawable.easy);
        }
        else if(difficulty == Difficulty.medium)
        {
            setBackgroundResource(R.drawable.medium);
        }
        else
        {
            setBackgroundResource(R.drawable.hard);
        }
    }

    @Override
    public void onClick(View v)
    {
        // For the computer, clicks cycle easy, medium, hard and back to easy, changing image and
        // state together; the same-device opponent matches no branch, so clicks then do nothing.
        if(opponent == Opponent.computer)
        {
            switch(difficulty)
            {
                case easy:
                    setBackgroundResource(R.drawable.medium);
                    difficulty = Difficulty.medium;
                    break;

                case medium:
                    setBackgroundResource(R.drawable.hard);
                    difficulty = Difficulty.hard;
                    break;

                case hard:
                    setBackgroundResource(R.drawable.easy);
                    difficulty = Difficulty.easy;
                    break;
            }
        }
        else if(opponent == Opponent.humanBluetooth)
        {
			// While a Wi-Fi P2P link is up, Bluetooth is refused with a toast and no message is
			// sent.
			if(ApplicationHandler.getInstance().isWifiP2pConnected())
			{
				Toast.makeText(context, context.getString(R.string.Toast_Disconnect_WifiP2p), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Message 0 goes to the application handler before the Bluetooth connection state
				// is read.
				ApplicationHandler.getInstance().obtainMessage(0).sendToTarget();
				
				if(ApplicationHandler.getInstance().isBluetoothConnected() == false)
				{
					if(bluetoothAdapter == null)
					{
						Toast.makeText(context, context.getString(R.string.Toast_Bluetooth_No_Bluetooth), Toast.LENGTH_SHORT).show();
					}
					else if(!bluetoothAdapter.isEnabled())
					{
						Toast.makeText(context, context.getString(R.string.Toast_Bluetooth_Need_Enable_Bluetooth), Toast.LENGTH_SHORT).show();

						// The enable request is only started; the dialog is not shown on this
						// click, so the user must click again once Bluetooth is on.
						Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						context.startActivity(enableBTIntent);
					}
					else
					{
						bluetoothConnectDialog.show();
					}
				}
				else // Disconnect.
				{
					Toast.makeText(context, context.getString(R.string.Toast_Disconnecting), Toast.LENGTH_SHORT).show();
					// The disconnect path sends message 0 again, after the one sent above.
					ApplicationHandler.getInstance().obtainMessage(0).sendToTarget();
				}
			}
        }
        else if(opponent == Opponent.humanWifiP2p)
        {
            // Mirrors the Bluetooth branch: an open Bluetooth link blocks Wi-Fi P2P, and message 0
            // is sent before the state check.
            if(ApplicationHandler.getInstance().isBluetoothConnected())
            {
                Toast.makeText(context, context.getString(R.string.Toast_Disconnect_Bluetooth), Toast.LENGTH_SHORT).show();
            }
            else
            {
                ApplicationHandler.getInstance().obtainMessage(0).sendToTarget();

                if(ApplicationHandler.getInstance().isWifiP2pConnected() == false)
                {
                    // A null manager from WifiP2pHandler is treated as no Wi-Fi P2P support.
                    if(WifiP2pHandler.getInstance().getWifiP2pManager() == null)
                    {
                        Toast.makeText(context, context.getString(R.string.Toast_WifiP2p_No_WifiP2p), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Wi-Fi is switched on if it is off, and the dialog is shown straight away
                        // without waiting for Wi-Fi to come up.
                        if(((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() == false)
                        {
                            ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
                        }

                        wifiP2pConnectDialog.show();
                    }
                }
                else // Disconnect.
                {
                    Toast.makeText(context, context.getString(R.string.Toast_Disconnecting), Toast.LENGTH_SHORT).show();
                    ApplicationHandler.getInstance().obtainMessage(0).sendToTarget();
                }
            }
        }
    }
}
