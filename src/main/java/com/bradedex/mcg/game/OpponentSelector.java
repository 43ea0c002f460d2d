/*
 * Cycles the chosen opponent on each click: computer, same-device human, Bluetooth human, Wi-Fi
 * P2P human, then back to computer. Each step swaps this view's image, pushes the new opponent
 * into the OpponentSettings view, and adjusts that view. It shows the second player's name field
 * for the same-device case, a connect image for the two network cases, and the stored difficulty
 * image for the computer. The opponent kept here and the one in the settings view both start at
 * computer and stay in step only through these setOpponent calls.
 */
package com.bradedex.mcg.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bradedex.mcg.game.OpponentSettings.Opponent;
import com.mcg.maxime.memorycardgame.R;

public class OpponentSelector extends ImageView implements View.OnClickListener
{
    private Opponent opponent = Opponent.computer;
    private OpponentSettings opponentSettings;

    public OpponentSelector(Context context)
    {
        super(context);
        setBackgroundResource(R.drawable.vs_device);
    }

    public OpponentSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundResource(R.drawable.vs_device);
    }

    public OpponentSelector(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.vs_device);
    }
    
    /**
     * Only this constructor keeps a settings view and registers the click listener; the others
     * leave opponentSettings null.
     */
    public OpponentSelector(Context context, OpponentSettings settingsInput)
    {
        super(context);

        opponentSettings = settingsInput;

        setBackgroundResource(R.drawable.vs_device);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch(opponent)
        {
            case computer:
                setBackgroundResource(R.drawable.vs_human);
                opponent = Opponent.humanDevice;

                // The name field takes the settings view's place in the layout here, so the empty
                // image set below goes on a view that is no longer shown.
                opponentSettings.togglePlayer2NameEdition(true);
                opponentSettings.setOpponent(Opponent.humanDevice);

                opponentSettings.setBackgroundResource(R.drawable.empty);

                break;

            case humanDevice:
                setBackgroundResource(R.drawable.vs_human_bluetooth);
                opponent = Opponent.humanBluetooth;

                // Puts the settings view back in place of the name field; the opponent must be set
                // before setConnectionButton, which reads it to pick its image.
                opponentSettings.togglePlayer2NameEdition(false);
                opponentSettings.setOpponent(Opponent.humanBluetooth);
                opponentSettings.setConnectionButton();
                break;
            case humanBluetooth:
                setBackgroundResource(R.drawable.vs_human_wifip2p);
                opponent = Opponent.humanWifiP2p;

                opponentSettings.setOpponent(Opponent.humanWifiP2p);
                opponentSettings.setConnectionButton();
                break;

            case humanWifiP2p:
                setBackgroundResource(R.drawable.vs_device);
                opponent = Opponent.computer;

                opponentSettings.setOpponent(Opponent.computer);
                opponentSettings.setDifficultyImage();
                break;
        }
    }
}
