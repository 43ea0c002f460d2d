package com.bradedex.mcg.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mcg.maxime.memorycardgame.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The game screen, built in code like the menu: the board of cards on top and, under it, the info
 * panel with both players' icons and the last pair each has won. It plays the deal that the menu
 * (or, on a guest device, the host's start message) puts in its extras.
 */
public class GameActivity extends AppCompatActivity {

    // The pause before each card the computer turns, so that a player can follow it.
    private static final int COMPUTER_PAUSE = 1000;

    private Dimensions dimensions;
    private LinearLayout boardLayout;
    private PlayerIcon player1Icon;
    private PlayerIcon player2Icon;
    private ImageView player1Won;
    private ImageView player2Won;
    private ImageView[] cardViews;

    private int cardNb;
    private float cardTurnedTime;
    // Image index (0..79) of the card on each board slot.
    private int[] slotImages;
    private boolean[] won;
    // The face-up cards of the turn being played, -1 while not turned.
    private int firstSlot = -1;
    private int secondSlot = -1;
    private boolean playerOneTurn;
    private boolean computerPlayer;
    private OpponentSettings.Difficulty difficulty;
    private boolean networkPlay;
    // In a network game the host plays player one and the guest player two.
    private boolean hostDevice;

    // What the computer has seen face up and is still on the board: slot to image index.
    private Map<Integer, Integer> seenCards = new HashMap<>();
    private Random random = new Random();

    /**
     * Runs the pauses of the game, and gets from ApplicationHandler what the other device sends
     * (2, arg1 bytes of msg.obj valid): the other player's taps.
     */
    private Handler gameHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // One read may hold several taps, "tap_/-3tap_/-7".
                    String received = new String((byte[]) msg.obj, 0, msg.arg1);
                    for (String part : received.split("tap_/-")) {
                        if (part.isEmpty()) continue;
                        // The other device's turn-back pause may end before this one's.
                        if (secondSlot != -1) {
                            removeCallbacks(turnBack);
                            turnBack.run();
                        }
                        turnCard(Integer.parseInt(part.trim()));
                    }
                    break;
            }
        }
    };

    // Turns the two cards of a miss back and passes the turn.
    private Runnable turnBack = new Runnable() {
        public void run() {
            cardViews[firstSlot].setBackgroundResource(R.drawable.back);
            cardViews[secondSlot].setBackgroundResource(R.drawable.back);
            firstSlot = -1;
            secondSlot = -1;
            playerOneTurn = !playerOneTurn;
            showTurn();
            playComputer();
        }
    };

    private Runnable computerMove = new Runnable() {
        public void run() {
            turnCard(pickComputerCard());
            if (firstSlot != -1 && secondSlot == -1) gameHandler.postDelayed(computerMove, COMPUTER_PAUSE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dimensions = new Dimensions(this, getWindowManager());

        Intent intent = getIntent();
        cardNb = intent.getIntExtra(MenuActivity.CARD_NUMBER, 0);
        cardTurnedTime = intent.getFloatExtra(MenuActivity.CARD_TURNED_TIME, 0);
        playerOneTurn = intent.getBooleanExtra(MenuActivity.PLAYER_ONE_TURN, true);
        computerPlayer = intent.getBooleanExtra(MenuActivity.COMPUTER_PLAYER, false);
        difficulty = (OpponentSettings.Difficulty) intent.getSerializableExtra(MenuActivity.COMPUTER_DIFFICULTY);
        networkPlay = intent.getBooleanExtra(MenuActivity.BLUETOOTH_PLAY, false) || intent.getBooleanExtra(MenuActivity.WIFIP2P_PLAY, false);
        hostDevice = ApplicationHandler.getInstance().getConnectionRole().equals("HOST");

        // Card i shows image randCard[i / 2], so cards 2k and 2k+1 make a pair, and lies on slot
        // randPos[i].
        int[] randCard = intent.getIntArrayExtra(MenuActivity.RANDOM_CARD);
        int[] randPos = intent.getIntArrayExtra(MenuActivity.RANDOM_POSITION);
        slotImages = new int[cardNb];
        for (int i = 0; i < cardNb; i++) slotImages[randPos[i]] = randCard[i / 2];
        won = new boolean[cardNb];

        LinearLayout gameLayout = new LinearLayout(this);
        gameLayout.setOrientation(LinearLayout.VERTICAL);
        gameLayout.setBackgroundResource(R.drawable.menu_background);

        boardLayout = new LinearLayout(this);
        boardLayout.setOrientation(LinearLayout.VERTICAL);
        boardLayout.setGravity(Gravity.CENTER);
        createBoard();

        gameLayout.addView(boardLayout, new LinearLayout.LayoutParams(dimensions.getScreenWidth(), dimensions.getGameBoardHeight()));
        gameLayout.addView(createInfoPanel(intent), new LinearLayout.LayoutParams(dimensions.getScreenWidth(), dimensions.getGameInfoPanelHeight()));
        setContentView(gameLayout);

        showTurn();
        playComputer();
        Log.i("DEBUG", "@GameActivity->onCreate(): GameActivity created.");
    }

    /**
     * Lays the cards face down in rows, with the column count that gives the biggest square cards
     * that fit the board.
     */
    private void createBoard() {
        int columns = 1;
        int cardSize = 0;
        for (int c = 1; c <= cardNb; c++) {
            int rows = (cardNb + c - 1) / c;
            int size = Math.min(dimensions.getScreenWidth() / c, dimensions.getGameBoardHeight() / rows);
            if (size > cardSize) {
                cardSize = size;
                columns = c;
            }
        }

        cardViews = new ImageView[cardNb];
        LinearLayout row = null;
        for (int slot = 0; slot < cardNb; slot++) {
            if (slot % columns == 0) {
                row = new LinearLayout(this);
                boardLayout.addView(row);
            }
            final int cardSlot = slot;
            cardViews[slot] = new ImageView(this);
            cardViews[slot].setBackgroundResource(R.drawable.back);
            cardViews[slot].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCardTapped(cardSlot);
                }
            });
            row.addView(cardViews[slot], new LinearLayout.LayoutParams(cardSize, cardSize));
        }
    }

    private LinearLayout createInfoPanel(Intent intent) {
        player1Icon = new PlayerIcon(this, dimensions, 1, intent.getStringExtra(MenuActivity.PLAYER1_NAME));
        player2Icon = new PlayerIcon(this, dimensions, 2, intent.getStringExtra(MenuActivity.PLAYER2_NAME));
        player1Won = new ImageView(this);
        player2Won = new ImageView(this);

        int margins = dimensions.getGameInfoPanelMargins();
        LinearLayout infoPanel = new LinearLayout(this);
        infoPanel.setGravity(Gravity.CENTER_VERTICAL);
        infoPanel.addView(player1Icon, squareParams(dimensions.getGameUserIconSize(), margins, 0));
        infoPanel.addView(player1Won, squareParams(dimensions.getGameCardWonSize(), margins, 0));
        infoPanel.addView(new View(this), new LinearLayout.LayoutParams(dimensions.getGameInfoPanelSpacerWidth(), 1));
        infoPanel.addView(player2Won, squareParams(dimensions.getGameCardWonSize(), 0, margins));
        infoPanel.addView(player2Icon, squareParams(dimensions.getGameUserIconSize(), 0, margins));
        return infoPanel;
    }

    private LinearLayout.LayoutParams squareParams(int size, int leftMargin, int rightMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(leftMargin, 0, rightMargin, 0);
        return params;
    }

    // The player on turn shows in full, the other faded.
    private void showTurn() {
        player1Icon.setAlpha(playerOneTurn ? 1f : 0.5f);
        player2Icon.setAlpha(playerOneTurn ? 0.5f : 1f);
    }

    /**
     * A tap by the player at this device counts only on that player's turn. In a network game it
     * is sent to the other device too.
     */
    private void onCardTapped(int slot) {
        boolean localTurn;
        if (computerPlayer) localTurn = playerOneTurn;
        else if (networkPlay) localTurn = playerOneTurn == hostDevice;
        else localTurn = true;

        if (localTurn && turnCard(slot) && networkPlay) {
            ApplicationHandler.getInstance().obtainMessage(1, ("tap_/-" + slot).getBytes()).sendToTarget();
        }
    }

    /**
     * Turns a card for the player on turn. A won card, a face-up card, or any card while two are
     * shown is not turned, and false is returned.
     */
    private boolean turnCard(int slot) {
        if (won[slot] || slot == firstSlot || secondSlot != -1) return false;

        cardViews[slot].setBackgroundResource(cardImage(slotImages[slot]));
        seenCards.put(slot, slotImages[slot]);

        if (firstSlot == -1) {
            firstSlot = slot;
        } else {
            secondSlot = slot;
            if (slotImages[firstSlot] == slotImages[secondSlot]) winPair();
            else gameHandler.postDelayed(turnBack, (long) (cardTurnedTime * 1000));
        }
        return true;
    }

    // The pair leaves the board for the winner's won view, and the winner plays again.
    private void winPair() {
        (playerOneTurn ? player1Icon : player2Icon).increaseScore();
        (playerOneTurn ? player1Won : player2Won).setBackgroundResource(cardImage(slotImages[firstSlot]));
        for (int slot : new int[]{firstSlot, secondSlot}) {
            won[slot] = true;
            cardViews[slot].setVisibility(View.INVISIBLE);
            seenCards.remove(slot);
        }
        firstSlot = -1;
        secondSlot = -1;

        if (player1Icon.getScore() + player2Icon.getScore() == cardNb / 2) endGame();
        else playComputer();
    }

    private int cardImage(int image) {
        return getResources().getIdentifier("card" + (image + 1), "drawable", "com.mcg.maxime.memorycardgame");
    }

    // On the computer's turn (it is player two), its first card comes after a pause.
    private void playComputer() {
        if (computerPlayer && !playerOneTurn) gameHandler.postDelayed(computerMove, COMPUTER_PAUSE);
    }

    /**
     * easy turns random cards. hard takes a pair that it has seen whenever it can, and otherwise
     * a card that it has not seen. medium plays like hard only half of the time.
     */
    private int pickComputerCard() {
        boolean remember = difficulty == OpponentSettings.Difficulty.hard
                || (difficulty == OpponentSettings.Difficulty.medium && random.nextBoolean());

        if (remember && firstSlot != -1) {
            int match = seenMatch(firstSlot);
            if (match != -1) return match;
        } else if (remember) {
            for (int slot : seenCards.keySet()) if (seenMatch(slot) != -1) return slot;
        }

        List<Integer> choices = new ArrayList<>();
        for (int slot = 0; slot < cardNb; slot++) {
            if (!won[slot] && slot != firstSlot && !(remember && seenCards.containsKey(slot))) choices.add(slot);
        }
        if (choices.isEmpty()) {
            for (int slot = 0; slot < cardNb; slot++) if (!won[slot] && slot != firstSlot) choices.add(slot);
        }
        return choices.get(random.nextInt(choices.size()));
    }

    // Another seen slot with the same image as slot, or -1.
    private int seenMatch(int slot) {
        for (Map.Entry<Integer, Integer> card : seenCards.entrySet()) {
            if (card.getKey() != slot && card.getValue() == slotImages[slot]) return card.getKey();
        }
        return -1;
    }

    // The final scores on the icons, and Home and Restart in place of the board.
    private void endGame() {
        if (player1Icon.getScore() > player2Icon.getScore()) {
            player1Icon.setWinner();
            player2Icon.setLoser();
        } else if (player1Icon.getScore() < player2Icon.getScore()) {
            player1Icon.setLoser();
            player2Icon.setWinner();
        } else {
            player1Icon.setTie();
            player2Icon.setTie();
        }
        player1Icon.setAlpha(1f);
        player2Icon.setAlpha(1f);

        ImageView home = new ImageView(this);
        home.setBackgroundResource(R.drawable.home);
        home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ImageView restart = new ImageView(this);
        restart.setBackgroundResource(R.drawable.restart);
        restart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restart();
            }
        });

        boardLayout.removeAllViews();
        int size = dimensions.getMenuOptionsPrimarySize();
        boardLayout.addView(home, new LinearLayout.LayoutParams(size, size));
        LinearLayout.LayoutParams restartParams = new LinearLayout.LayoutParams(size, size);
        restartParams.topMargin = size / 2;
        boardLayout.addView(restart, restartParams);
    }

    /**
     * A new deal with the same opponent, names, card count and turn time, picked as the menu
     * picks it: against the computer, the computer starts. In a network game only the host deals,
     * and sends the deal to the guest's device as the menu does.
     */
    private void restart() {
        if (networkPlay && !hostDevice) {
            Toast.makeText(this, getString(R.string.Toast_Play_Not_Host), Toast.LENGTH_SHORT).show();
            return;
        }
        int[] randCard = MenuActivity.pickDistinct(cardNb / 2, MenuActivity.imgNb);
        int[] randPos = MenuActivity.pickDistinct(cardNb, cardNb);
        boolean playerOneStarts = !computerPlayer && random.nextInt(2) == 0;

        Intent intent = new Intent(getIntent());
        intent.putExtra(MenuActivity.RANDOM_CARD, randCard);
        intent.putExtra(MenuActivity.RANDOM_POSITION, randPos);
        intent.putExtra(MenuActivity.PLAYER_ONE_TURN, playerOneStarts);
        if (networkPlay) {
            String msg = MenuActivity.startGameMessage(cardNb, cardTurnedTime, intent.getStringExtra(MenuActivity.PLAYER1_NAME),
                    String.valueOf(playerOneStarts), randCard, randPos, intent.getBooleanExtra(MenuActivity.BLUETOOTH_PLAY, false));
            ApplicationHandler.getInstance().obtainMessage(1, msg.getBytes()).sendToTarget();
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // What the other device sends comes here while the game is in front.
        ApplicationHandler.getInstance().setActivityHandler(gameHandler);
        ApplicationHandler.getInstance().setContext(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No pause of a closed game may run.
        gameHandler.removeCallbacksAndMessages(null);
    }
}
