package com.bradedex.mcg.game;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mcg.maxime.memorycardgame.R;

/**
 * Shows the number of cards to deal over the selector image. Each tap steps to the next count of
 * the cycle, and the last one goes back to the first. Every count is even, and at most twice the
 * 80 card images.
 */
public class CardNbSelector extends TextView implements View.OnClickListener {

    private static final int[] CARD_NUMBERS = {8, 12, 16, 20, 24, 30, 36};

    private int cardNb;

    public CardNbSelector(Context context, Dimensions dimensions) {
        super(context);
        setBackgroundResource(R.drawable.card_nb_selector_nb);
        setTextSize(dimensions.getCardNbSelectorTextSize());
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setCardNb(CARD_NUMBERS[0]);
        setOnClickListener(this);
    }

    public int getCardNb() {
        return cardNb;
    }

    public void setCardNb(int cardNb) {
        this.cardNb = cardNb;
        setText(String.valueOf(cardNb));
    }

    @Override
    public void onClick(View v) {
        // A count that is not in the cycle (one read from the settings file) steps to the first.
        int next = 0;
        for (int i = 0; i < CARD_NUMBERS.length; i++) {
            if (CARD_NUMBERS[i] == cardNb) next = (i + 1) % CARD_NUMBERS.length;
        }
        setCardNb(CARD_NUMBERS[next]);
    }
}
