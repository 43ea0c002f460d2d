/*
 * Shows one player as white text over the drawable named "user" plus the id (id 2 looks up "user2"
 * in the app package), with a short name above the score. The score starts at 0 and rises by one
 * per increaseScore, and each change redraws the text. The end-game methods drop the name and show
 * the score alone in the end-game text size.
 */
package com.bradedex.mcg.game;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PlayerIcon extends TextView
{
    private Dimensions dimensions;
    private String playerName;
    private int score;
    private String playerImg;

    public PlayerIcon(Context context)
    {
        super(context);
    }

    public PlayerIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PlayerIcon(Context context, AttributeSet attrs,
                      int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor sets dimensions, which setImage and the end-game methods read.
     */
    public PlayerIcon(Context context, Dimensions dimensionsInput, int id,String name)
    {
        super(context);
        dimensions = dimensionsInput;
        playerImg  ="user"+id;
        // Names over three characters are cut to three plus a dot, so "Alexandra" becomes "Ale."
        // and "Bob" stays "Bob".
        if(name.length()>3)
        {
            playerName = name.substring(0,3)+".";
        }
        else
        {
            playerName = name;
        }
        score      = 0;
        setImage();
    }

    public int getScore()
    {
        return score;
    }

    public void increaseScore()
    {
        score++;
        setText(playerName+"\n"+score);
    }

    public String getPlayerName()
    {
        return playerName;
    }

    public void setPlayerName(String name)
    {
            if(name.length()>3)
            {
                playerName = name.substring(0,3)+".";
            }
            else
            {
                playerName = name;
            }
        setText(playerName+"\n"+score);
    }

    public void setImage()
    {
         // getIdentifier gives 0 when no drawable has that name, and a resource of 0 clears the
         // background.
         int id = getContext().getResources().getIdentifier(
                playerImg, "drawable", "com.mcg.maxime.memorycardgame");
         setBackgroundResource(id);
         setText(playerName+"\n"+score);
         setTextColor(Color.WHITE);
         setGravity(Gravity.CENTER);
         setTextSize(dimensions.getUserIconGameTextSize());
    }

    public void setLoser()
    {
        // Losers differ from winners and ties only in their grey text.
        setText(""+score);
        setTextColor(Color.GRAY);
        setTextSize(dimensions.getUserIconEndGameTextSize());
    }

    public void setWinner()
    {
        setText(""+score);
        setTextColor(Color.WHITE);
        setTextSize(dimensions.getUserIconEndGameTextSize());
    }

    public void setTie()
    {
        setText(""+score);
        setTextColor(Color.WHITE);
        setTextSize(dimensions.getUserIconEndGameTextSize());
    }
}
