/*
 * Drives GameActivity under Robolectric, from the menu through the MenuActivityTest helpers or
 * from hand-built deals made by deal(). Game wraps one started screen and rebuilds the
 * slot-to-image board from the intent's extras. It then reads the views in the order GameActivity
 * adds them, so the tests can tap cards by slot and read the icons and won views. A tap runs only
 * the messages that are due at once. The turn-back pause and the computer's moves need pass() to
 * move the main looper's clock forward. Turns are read from the icons' alpha and scores from
 * PlayerIcon.
 */
package com.bradedex.mcg.game;

import static com.bradedex.mcg.game.MenuActivityTest.background;
import static com.bradedex.mcg.game.MenuActivityTest.play;
import static com.bradedex.mcg.game.MenuActivityTest.selector;
import static com.bradedex.mcg.game.MenuActivityTest.settings;
import static com.bradedex.mcg.game.MenuActivityTest.startMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.mcg.maxime.memorycardgame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** A game screen started from an intent, and the board that its extras deal. */
    static class Game {
        final GameActivity activity;
        final int[] slotImages;
        final List<View> cards = new ArrayList<>();

        /**
         * setup() runs onCreate, so the board is built before the views are read. slotImages
         * follows GameActivity's rule: randCard {0,1} and randPos {2,0,3,1} put image 0 on slots 2
         * and 0, and image 1 on slots 3 and 1.
         */
        Game(Intent intent) {
            activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
            int cardNb = intent.getIntExtra(MenuActivity.CARD_NUMBER, 0);
            int[] randCard = intent.getIntArrayExtra(MenuActivity.RANDOM_CARD);
            int[] randPos = intent.getIntArrayExtra(MenuActivity.RANDOM_POSITION);
            slotImages = new int[cardNb];
            for (int i = 0; i < cardNb; i++) slotImages[randPos[i]] = randCard[i / 2];
            // Rows are added in slot order and filled left to right, so each card's index in cards
            // is its slot.
            ViewGroup board = (ViewGroup) layout().getChildAt(0);
            for (int r = 0; r < board.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) board.getChildAt(r);
                for (int c = 0; c < row.getChildCount(); c++) cards.add(row.getChildAt(c));
            }
        }

        /**
         * The content view's only child is the vertical layout from setContentView: the board at 0
         * and the info panel at 1.
         */
        ViewGroup layout() {
            return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        }

        View infoPanel(int index) {
            return ((ViewGroup) layout().getChildAt(1)).getChildAt(index);
        }

        PlayerIcon icon(int player) {
            // The panel holds icon 1, won 1, spacer, won 2 and icon 2, so the icons sit at 0 and
            // 4.
            return (PlayerIcon) infoPanel(player == 1 ? 0 : 4);
        }

        /**
         * After the end the board holds only Home at 0 and Restart at 1.
         */
        View endButton(int index) {
            return ((ViewGroup) layout().getChildAt(0)).getChildAt(index);
        }

        boolean faceUp(int slot) {
            return background(cards.get(slot)) == image(slot);
        }

        int image(int slot) {
            // Uses the same name rule as GameActivity.cardImage: image index k is drawable "card"
            // + (k + 1).
            return activity.getResources().getIdentifier("card" + (slotImages[slot] + 1), "drawable", activity.getPackageName());
        }

        /**
         * Ignores visibility. A slot's match is the other slot of its image, since each image is
         * dealt twice.
         */
        int match(int slot) {
            for (int other = 0; other < slotImages.length; other++) {
                if (other != slot && slotImages[other] == slotImages[slot]) return other;
            }
            return -1;
        }

        /**
         * Returns -1 when every visible card shares the slot's image.
         */
        int mismatch(int slot) {
            for (int other = 0; other < slotImages.length; other++) {
                if (slotImages[other] != slotImages[slot] && cards.get(other).getVisibility() == View.VISIBLE) return other;
            }
            return -1;
        }

        /**
         * Runs only what is due now, so a miss stays face up until pass() covers the turn time.
         */
        void tap(int slot) {
            cards.get(slot).performClick();
            ShadowLooper.idleMainLooper();
        }

        /** Taps a pair that is still on the board. */
        void tapPair() {
            // Takes the first visible slot and its match. On a turn the test player does not hold,
            // the taps do nothing.
            for (int slot = 0; slot < cards.size(); slot++) {
                if (cards.get(slot).getVisibility() == View.VISIBLE) {
                    tap(slot);
                    tap(match(slot));
                    return;
                }
            }
        }

        /**
         * In play an icon reads name, newline, score. At the end it shows just the score, so the
         * end needs both no newline and every pair scored.
         */
        boolean ended() {
            return icon(1).getText().toString().indexOf('\n') < 0 && icon(1).getScore() + icon(2).getScore() == slotImages.length / 2;
        }
    }

    static void pass(double seconds) {
        ShadowLooper.idleMainLooper((long) (seconds * 1000), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void theComputerPlaysEachDifficultyToTheEnd() {
        // Clicks the settings view until it shows the difficulty. The intent check confirms that
        // difficulty reaches the game.
        for (OpponentSettings.Difficulty difficulty : OpponentSettings.Difficulty.values()) {
            MenuActivity menu = startMenu();
            while (settings(menu).getDifficulty() != difficulty) settings(menu).performClick();
            Intent intent = play(menu);
            assertEquals(difficulty, intent.getSerializableExtra(MenuActivity.COMPUTER_DIFFICULTY));
            Game game = new Game(intent);

            // The computer is player two and starts; a tap while it is on turn does nothing.
            game.tap(0);
            assertFalse(game.faceUp(0));
            // The computer's first card waits COMPUTER_PAUSE, 1000 ms, and its second a further
            // 1000 ms, so after one second exactly one card is up.
            pass(1);
            int faceUp = 0;
            for (int slot = 0; slot < game.cards.size(); slot++) if (game.faceUp(slot)) faceUp++;
            assertEquals(1, faceUp);
            // A full icon 2 means the computer is on turn, so the clock moves on. Otherwise the
            // player takes a pair. The count of 100 bounds the loop if the game never ends.
            for (int i = 0; i < 100 && !game.ended(); i++) {
                if (game.icon(2).getAlpha() == 1f) pass(1);
                else game.tapPair();
            }
            assertTrue(game.ended());
        }
    }

    @Test
    public void twoPlayersOnOneDeviceTakeTurnsAndScore() {
        MenuActivity menu = startMenu();
        // One click of the selector makes the two-player game that the next assert checks.
        selector(menu).performClick();
        Intent intent = play(menu);
        assertFalse(intent.getBooleanExtra(MenuActivity.COMPUTER_PLAYER, false));
        Game game = new Game(intent);
        boolean playerOne = intent.getBooleanExtra(MenuActivity.PLAYER_ONE_TURN, true);
        PlayerIcon onTurn = game.icon(playerOne ? 1 : 2);
        PlayerIcon other = game.icon(playerOne ? 2 : 1);
        assertEquals(1f, onTurn.getAlpha(), 0);
        assertEquals(menu.getString(R.string.P1) + "\n0", game.icon(1).getText().toString());

        // A pair scores, leaves the board for the won view, and keeps the turn.
        game.tapPair();
        assertEquals(1, onTurn.getScore());
        assertEquals(1f, onTurn.getAlpha(), 0);
        int wonView = onTurn == game.icon(1) ? 1 : 3;
        assertNotEquals(null, game.infoPanel(wonView).getBackground());

        // A miss stays face up for the turn time, then turns back and passes the turn.
        int first = 0;
        while (game.cards.get(first).getVisibility() != View.VISIBLE) first++;
        int second = game.mismatch(first);
        game.tap(first);
        game.tap(second);
        // The miss must still show at 2.4 s and be turned back by 2.6 s, so the checks rely on the
        // menu's turn time lying between them.
        pass(2.4);
        assertTrue(game.faceUp(first) && game.faceUp(second));
        pass(0.2);
        assertFalse(game.faceUp(first) || game.faceUp(second));
        assertEquals(R.drawable.back, background(game.cards.get(first)));
        assertEquals(1f, other.getAlpha(), 0);

        while (!game.ended()) game.tapPair();
        // tapPair never misses, so after the one miss the other player takes every pair left: all
        // pairs but the first.
        assertEquals(game.slotImages.length / 2 - 1, other.getScore());
    }

    @Test
    public void theEndShowsTheScoresThenHomeAndRestart() {
        MenuActivity menu = startMenu();
        selector(menu).performClick();
        Intent intent = play(menu);
        Game game = new Game(intent);
        while (!game.ended()) game.tapPair();
        // With no miss, the first player on turn keeps the turn for every pair. One icon ends with
        // all the pairs and the other with none.
        PlayerIcon winner = game.icon(1).getScore() > 0 ? game.icon(1) : game.icon(2);
        PlayerIcon loser = winner == game.icon(1) ? game.icon(2) : game.icon(1);
        assertEquals(String.valueOf(game.slotImages.length / 2), winner.getText().toString());
        assertEquals(Color.WHITE, winner.getCurrentTextColor());
        assertEquals("0", loser.getText().toString());
        assertEquals(Color.GRAY, loser.getCurrentTextColor());

        View home = game.endButton(0);
        View restart = game.endButton(1);
        assertEquals(R.drawable.home, background(home));
        assertEquals(R.drawable.restart, background(restart));

        // Restart finishes this screen and starts a fresh deal with the same names, card count and
        // turn time.
        restart.performClick();
        assertTrue(game.activity.isFinishing());
        Intent next = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        for (String extra : new String[]{MenuActivity.PLAYER1_NAME, MenuActivity.PLAYER2_NAME}) {
            assertEquals(intent.getStringExtra(extra), next.getStringExtra(extra));
        }
        assertEquals(intent.getIntExtra(MenuActivity.CARD_NUMBER, 0), next.getIntExtra(MenuActivity.CARD_NUMBER, -1));
        assertEquals(intent.getFloatExtra(MenuActivity.CARD_TURNED_TIME, 0), next.getFloatExtra(MenuActivity.CARD_TURNED_TIME, -1), 0);
        assertEquals(intent.getIntArrayExtra(MenuActivity.RANDOM_POSITION).length, next.getIntArrayExtra(MenuActivity.RANDOM_POSITION).length);
        Game again = new Game(next);
        assertEquals(0, again.icon(1).getScore() + again.icon(2).getScore());
        assertTrue(again.cards.get(0).isShown());

        // A second game from the same intent checks that Home only finishes the screen and starts
        // nothing.
        Game other = new Game(intent);
        while (!other.ended()) other.tapPair();
        other.endButton(0).performClick();
        assertTrue(other.activity.isFinishing());
        assertEquals(null, shadowOf(other.activity).getNextStartedActivity());
    }

    /**
     * The card count comes from randPos's length and the turn time is one second. No network
     * extras are set, so every tap counts locally.
     */
    static Intent deal(boolean computer, OpponentSettings.Difficulty difficulty, boolean playerOneTurn, int[] randCard, int[] randPos) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GameActivity.class);
        intent.putExtra(MenuActivity.CARD_NUMBER, randPos.length);
        intent.putExtra(MenuActivity.CARD_TURNED_TIME, 1.0f);
        intent.putExtra(MenuActivity.RANDOM_CARD, randCard);
        intent.putExtra(MenuActivity.RANDOM_POSITION, randPos);
        intent.putExtra(MenuActivity.PLAYER_ONE_TURN, playerOneTurn);
        intent.putExtra(MenuActivity.PLAYER1_NAME, "Ann");
        intent.putExtra(MenuActivity.PLAYER2_NAME, "Bob");
        intent.putExtra(MenuActivity.COMPUTER_PLAYER, computer);
        intent.putExtra(MenuActivity.COMPUTER_DIFFICULTY, difficulty);
        return intent;
    }

    @Test
    public void tapsOnFaceUpWonOrThirdCardsDoNothing() {
        // Slots 0,1 hold image 0; slots 2,3 image 1; slots 4,5 image 2.
        Game game = new Game(deal(false, null, true, new int[]{0, 1, 2}, new int[]{0, 1, 2, 3, 4, 5}));
        // The second tap on slot 0 hits a face-up card and is ignored. Slot 1 then wins the pair,
        // and a later tap on won slot 0 changes nothing.
        game.tap(0);
        game.tap(0);
        assertTrue(game.faceUp(0));
        game.tap(1);
        assertEquals(1, game.icon(1).getScore());
        game.tap(0);
        assertEquals(View.INVISIBLE, game.cards.get(0).getVisibility());
        assertEquals(1, game.icon(1).getScore());

        // Slots 2 and 4 miss, so slot 3, a third card, stays down. After one second both turn back
        // and player two is on turn.
        game.tap(2);
        game.tap(4);
        game.tap(3);
        assertFalse(game.faceUp(3));
        pass(1);
        assertFalse(game.faceUp(2) || game.faceUp(4));
        assertEquals(1f, game.icon(2).getAlpha(), 0);
    }

    @Test
    public void hardTakesEveryPairThatItHasSeen() {
        // Slots 0,1 hold image 0 and slots 2,3 image 1. Player one's miss on 0 and 2 shows the
        // computer one card of each pair: whichever card it turns next, it knows the match.
        Game game = new Game(deal(true, OpponentSettings.Difficulty.hard, true, new int[]{0, 1}, new int[]{0, 1, 2, 3}));
        // After the miss on 0 and 2, the computer plays after the one-second turn-back. It cannot
        // match a seen card yet, so it turns an unseen one, 1 or 3. Then it takes that card's
        // match from memory, and the same again for the other pair: 2 to 0.
        game.tap(0);
        game.tap(2);
        pass(10);
        assertTrue(game.ended());
        assertEquals("2", game.icon(2).getText().toString());
        assertEquals("0", game.icon(1).getText().toString());
    }

    @Test
    public void equalScoresEndInATie() {
        // Pairs on slots 0,1 / 2,3 / 4,5 / 6,7. Player one misses, player two takes two pairs and
        // misses, player one takes the last two.
        Game game = new Game(deal(false, null, true, new int[]{0, 1, 2, 3}, new int[]{0, 1, 2, 3, 4, 5, 6, 7}));
        // Player one misses 0 and 2 and the turn passes. Player two takes 0,1 and 2,3, then misses
        // 4 and 6. Player one then takes 4,5 and 6,7. pass(1) lets each miss turn back.
        int[][] turns = {{0, 2}, {0, 1, 2, 3, 4, 6}, {4, 5, 6, 7}};
        for (int[] turn : turns) {
            for (int slot : turn) game.tap(slot);
            pass(1);
        }
        assertTrue(game.ended());
        assertEquals("2", game.icon(1).getText().toString());
        assertEquals("2", game.icon(2).getText().toString());
        assertEquals(Color.WHITE, game.icon(1).getCurrentTextColor());
        assertEquals(Color.WHITE, game.icon(2).getCurrentTextColor());
    }
}
