/*
 * Checks the menu screen by walking its view tree: the content's first child holds four rows, and
 * helpers pick each control by its position. background reads the drawable resource id that a
 * view's background was created from, which is how icon changes are asserted. The tests cover the
 * opponent and difficulty cycles, name filtering, card-count steps and the game intent, the card
 * browser, the settings dialog, and saving and restoring through FILE_SAVE_NAME. LinkTest reuses
 * the static helpers.
 */
package com.bradedex.mcg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mcg.maxime.memorycardgame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    static MenuActivity startMenu() {
        // setup drives the activity through creation to resumed, so the views are laid out and
        // shown.
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** The menu's four rows: opponent, player name, card count, options. */
    static ViewGroup row(MenuActivity menu, int index) {
        ViewGroup content = menu.findViewById(android.R.id.content);
        // The rows are fixed by position. Row 0 holds the selector at child 0 and the setting's
        // layout at child 1, and row 3 holds the browser, play and settings icons at 0, 1 and 2.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    static OpponentSelector selector(MenuActivity menu) {
        return (OpponentSelector) row(menu, 0).getChildAt(0);
    }

    static ViewGroup settingsLayout(MenuActivity menu) {
        return (ViewGroup) row(menu, 0).getChildAt(1);
    }

    /** The opponent setting, also while the name field stands in its place. */
    static OpponentSettings settings(MenuActivity menu) {
        // The setting is read from the activity's field because for humanDevice it is detached
        // from the tree and a name field takes its place.
        return org.robolectric.util.ReflectionHelpers.getField(menu, "opponentSettings");
    }

    static EditText playerName(MenuActivity menu) {
        return (EditText) row(menu, 1).getChildAt(0);
    }

    static CardNbSelector cardNb(MenuActivity menu) {
        return (CardNbSelector) row(menu, 2).getChildAt(0);
    }

    static View option(MenuActivity menu, int index) {
        return row(menu, 3).getChildAt(index);
    }

    /** What a finger puts down first; the menu's icons act on it. */
    static void touch(View view) {
        // Sends only ACTION_DOWN at 0,0, then idles the looper so posted work runs before the
        // asserts.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static Intent play(MenuActivity menu) {
        // Option 1 is play. The game intent is the next started activity, so each call consumes
        // it.
        touch(option(menu, 1));
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void startShowsTheFourRowsSizedByDimensions() {
        MenuActivity menu = startMenu();
        Dimensions dimensions = new Dimensions(menu, menu.getWindowManager());

        assertEquals(dimensions.getMenuOpponentHeight(), row(menu, 0).getLayoutParams().height);
        assertEquals(dimensions.getMenuPlayerInfoHeight(), row(menu, 1).getLayoutParams().height);
        assertEquals(dimensions.getMenuCardNbHeight(), row(menu, 2).getLayoutParams().height);
        assertEquals(dimensions.getMenuOptionsHeight(), row(menu, 3).getLayoutParams().height);
        assertEquals(dimensions.getMenuOpponentIconSize(), selector(menu).getLayoutParams().width);
        assertEquals(dimensions.getMenuCardNbSelectorSize(), cardNb(menu).getLayoutParams().width);
        assertEquals(dimensions.getMenuOptionsPrimarySize(), option(menu, 1).getLayoutParams().width);
        assertEquals(R.drawable.vs_device, background(selector(menu)));
        assertEquals(R.drawable.easy, background(settings(menu)));
        assertEquals(R.drawable.card_browser, background(option(menu, 0)));
        assertEquals(R.drawable.play, background(option(menu, 1)));
        assertEquals(R.drawable.settings, background(option(menu, 2)));
        assertTrue(selector(menu).isShown() && settings(menu).isShown() && playerName(menu).isShown() && cardNb(menu).isShown());

        // A layout builds the setting too; a density of 1.3 scales the text like the others.
        new OpponentSettings(menu, null);
        // With a density of 1.3 and a screen height of 1000, the expected size is (int)(1000 *
        // 0.03 / 1.3) = 23.
        menu.getResources().getDisplayMetrics().density = 1.3f;
        dimensions = new Dimensions(menu, menu.getWindowManager());
        assertEquals((int) (dimensions.getScreenHeight() * 0.03 / 1.3), dimensions.getMenuPlayerNameTextSize());
    }

    @Test
    public void opponentPickerCyclesAndTheSettingFollows() {
        MenuActivity menu = startMenu();
        OpponentSettings settings = settings(menu);

        selector(menu).performClick();
        assertEquals(OpponentSettings.Opponent.humanDevice, settings.getOpponent());
        assertEquals(R.drawable.vs_human, background(selector(menu)));
        // humanDevice swaps the setting for an EditText holding player 2's name, and the setting
        // loses its parent.
        assertTrue(settingsLayout(menu).getChildAt(0) instanceof EditText);
        assertNull(settings.getParent());

        selector(menu).performClick();
        assertEquals(OpponentSettings.Opponent.humanBluetooth, settings.getOpponent());
        assertEquals(R.drawable.vs_human_bluetooth, background(selector(menu)));
        assertEquals(R.drawable.bluetooth_connect, background(settings));
        assertTrue(settings.isShown());

        selector(menu).performClick();
        assertEquals(OpponentSettings.Opponent.humanWifiP2p, settings.getOpponent());
        assertEquals(R.drawable.wifip2p_connect, background(settings));

        selector(menu).performClick();
        assertEquals(OpponentSettings.Opponent.computer, settings.getOpponent());
        assertEquals(R.drawable.vs_device, background(selector(menu)));
        assertEquals(R.drawable.easy, background(settings));
    }

    @Test
    public void difficultyCyclesAndIsKeptThroughTheOtherOpponents() {
        MenuActivity menu = startMenu();
        OpponentSettings settings = settings(menu);

        settings.performClick();
        assertEquals(OpponentSettings.Difficulty.medium, settings.getDifficulty());
        assertEquals(R.drawable.medium, background(settings));
        settings.performClick();
        assertEquals(OpponentSettings.Difficulty.hard, settings.getDifficulty());
        assertEquals(R.drawable.hard, background(settings));
        // Four clicks go round the full cycle back to computer. Difficulty stays hard throughout,
        // and the next click wraps it to easy.
        for (int i = 0; i < 4; i++) selector(menu).performClick();
        assertEquals(R.drawable.hard, background(settings));
        settings.performClick();
        assertEquals(OpponentSettings.Difficulty.easy, settings.getDifficulty());
        assertEquals(R.drawable.easy, background(settings));
    }

    @Test
    public void namesDropRestrictedStringsAndEnterHidesTheKeyboard() {
        MenuActivity menu = startMenu();
        EditText player1 = playerName(menu);
        // The comma and the "_/-" characters are removed as they are typed, so only "Ann" remains.
        player1.setText("Ann,");
        assertEquals("Ann", player1.getText().toString());
        player1.setText("Ann_/-");
        assertEquals("Ann", player1.getText().toString());

        OpponentSettings settings = settings(menu);
        selector(menu).performClick();
        EditText player2 = (EditText) settingsLayout(menu).getChildAt(0);
        player2.setText("Bob_/-");
        // Player 2's name is read from the setting, which holds the filtered text of the name
        // field.
        assertEquals("Bob", settings.getPlayer2Name());
        player2.setText("Bo,");
        assertEquals("Bo", settings.getPlayer2Name());

        InputMethodManager imm = (InputMethodManager) menu.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (EditText field : new EditText[]{player1, player2}) {
            field.requestFocus();
            imm.showSoftInput(field, 0);
            assertTrue(shadowOf(imm).isSoftInputVisible());
            // The keyboard's own action key comes without a key event.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // The Enter key as a key event must also leave the keyboard hidden.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertFalse(shadowOf(imm).isSoftInputVisible());
        }
    }

    @Test
    public void cardCountStepsAndPlayDealsThatMany() {
        MenuActivity menu = startMenu();
        CardNbSelector cardNb = cardNb(menu);
        int first = cardNb.getCardNb();
        Set<Integer> counts = new HashSet<>();
        // Steps until the count comes back to its first value. Each count is even, at most 160 and
        // shown as the view's text, and the set caps the loop at 100 distinct counts.
        do {
            counts.add(cardNb.getCardNb());
            assertEquals(String.valueOf(cardNb.getCardNb()), cardNb.getText().toString());
            assertEquals(0, cardNb.getCardNb() % 2);
            assertTrue(cardNb.getCardNb() <= 160);
            cardNb.performClick();
        } while (cardNb.getCardNb() != first && counts.size() < 100);
        assertTrue(counts.size() > 1 && counts.size() < 100);

        cardNb.performClick();
        int count = cardNb.getCardNb();
        Intent game = play(menu);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(count, game.getIntExtra(MenuActivity.CARD_NUMBER, 0));
        int[] cards = game.getIntArrayExtra(MenuActivity.RANDOM_CARD);
        int[] positions = game.getIntArrayExtra(MenuActivity.RANDOM_POSITION);
        // Half as many distinct images as cards, each in 0 to 79. The positions form a
        // permutation: for a count of 12 there are 6 images, and the sorted positions are 0
        // through 11.
        assertEquals(count / 2, cards.length);
        Set<Integer> images = new HashSet<>();
        for (int card : cards) assertTrue(card >= 0 && card < 80 && images.add(card));
        int[] sorted = positions.clone();
        java.util.Arrays.sort(sorted);
        for (int i = 0; i < count; i++) assertEquals(i, sorted[i]);
    }

    @Test
    public void cardBrowserShowsEveryCardThenItsIcon() {
        MenuActivity menu = startMenu();
        View browser = option(menu, 0);
        // The first 80 touches show card1 to card80, looked up by drawable name. The 81st returns
        // to the browser icon and the 82nd wraps to card1.
        for (int i = 1; i <= 80; i++) {
            touch(browser);
            assertEquals(menu.getResources().getIdentifier("card" + i, "drawable", menu.getPackageName()), background(browser));
        }
        touch(browser);
        assertEquals(R.drawable.card_browser, background(browser));
        touch(browser);
        assertEquals(R.drawable.card1, background(browser));
    }

    static LinearLayout dialogLayout(Dialog dialog) {
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    static TextView rowText(LinearLayout dialogLayout, int index) {
        return (TextView) ((ViewGroup) dialogLayout.getChildAt(index)).getChildAt(0);
    }

    @Test
    public void settingsDialogTurnTimeHelpAboutAndOk() {
        MenuActivity menu = startMenu();
        touch(option(menu, 2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout layout = dialogLayout(dialog);
        assertEquals(4, layout.getChildCount());
        assertEquals(menu.getString(R.string.Menu_Card_Turn_Time), rowText(layout, 0).getText().toString());

        // Clicking the turn-time row turns row 0 into the timer, with plus at child 0, the time at
        // 2 and minus at 4. The time starts at 2.5, ten pluses stop at 5.0, ten minuses stop at
        // 1.0, and one plus gives 1.5, a step of 0.5.
        rowText(layout, 0).performClick();
        LinearLayout timer = (LinearLayout) layout.getChildAt(0);
        TextView plus = (TextView) timer.getChildAt(0);
        TextView time = (TextView) timer.getChildAt(2);
        TextView minus = (TextView) timer.getChildAt(4);
        assertEquals("2.5 " + menu.getString(R.string.Menu_Dialog_Card_Timer_Secs), time.getText().toString());
        for (int i = 0; i < 10; i++) touch(plus);
        assertEquals("5.0 " + menu.getString(R.string.Menu_Dialog_Card_Timer_Secs), time.getText().toString());
        for (int i = 0; i < 10; i++) touch(minus);
        assertEquals("1.0 " + menu.getString(R.string.Menu_Dialog_Card_Timer_Secs), time.getText().toString());
        touch(plus);

        // OK sits in row 2. It closes the dialog and puts the four rows back.
        TextView ok = (TextView) ((ViewGroup) layout.getChildAt(2)).getChildAt(0);
        touch(ok);
        assertFalse(dialog.isShowing());
        assertEquals(4, layout.getChildCount());
        assertEquals(1.5f, Float.parseFloat(play(menu).getFloatExtra(MenuActivity.CARD_TURNED_TIME, 0) + ""), 0);

        touch(option(menu, 2));
        // The help row replaces row 0 with a scrolling view.
        rowText(layout, 1).performClick();
        assertTrue(((ViewGroup) layout.getChildAt(0)).getChildAt(0) instanceof ScrollView);
        touch(((ViewGroup) layout.getChildAt(2)).getChildAt(0));

        touch(option(menu, 2));
        rowText(layout, 2).performClick();
        TextView credits = (TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
        // The about text starts with the image credits and carries exactly one link span.
        URLSpan[] links = ((Spanned) credits.getText()).getSpans(0, credits.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        assertTrue(credits.getText().toString().startsWith(menu.getString(R.string.Menu_Dialog_Img_Credits)));
        touch(((ViewGroup) layout.getChildAt(2)).getChildAt(0));
        assertFalse(dialog.isShowing());
        assertEquals(4, layout.getChildCount());
    }

    @Test
    public void playSavesTheSettingsAndTheNextStartRestoresThem() {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        assertFalse(menu.getFileStreamPath(MenuActivity.FILE_SAVE_NAME).exists());
        assertEquals("", playerName(menu).getText().toString());
        playerName(menu).setText("Ann");
        selector(menu).performClick();
        ((EditText) settingsLayout(menu).getChildAt(0)).setText("Bob");
        cardNb(menu).performClick();
        int count = cardNb(menu).getCardNb();
        touch(option(menu, 2));
        LinearLayout layout = dialogLayout(ShadowDialog.getLatestDialog());
        rowText(layout, 0).performClick();
        // Child 0 of the timer is plus, so the turn time goes from 2.5 to 3.0 without pressing OK.
        touch(((ViewGroup) layout.getChildAt(0)).getChildAt(0));
        assertEquals("Ann", play(menu).getStringExtra(MenuActivity.PLAYER1_NAME));
        // Play has written the settings file by this point. Destroying this menu leaves it to the
        // next start to read.
        controller.pause().stop().destroy();

        MenuActivity next = startMenu();
        assertEquals("Ann", playerName(next).getText().toString());
        assertEquals("Bob", settings(next).getPlayer2Name());
        assertEquals(count, cardNb(next).getCardNb());
        assertEquals(3.0f, play(next).getFloatExtra(MenuActivity.CARD_TURNED_TIME, 0), 0);
    }

    @Test
    public void aBadNumberInTheSettingsFileStopsTheRestoreThere() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput(MenuActivity.FILE_SAVE_NAME, Context.MODE_PRIVATE)) {
            // Each line is a key followed by a value between dashes, and cardnb holds a word
            // instead of a number.
            out.write("p1: -Ann-\np2: -P2-\ncardnb: -twelve-\nturntime: -4.0-\n".getBytes());
        }
        MenuActivity menu = startMenu();
        // Player 1 is restored. Player 2's name stays empty, the card count keeps a non-zero
        // value, and the turn time stays at 2.5 instead of the saved 4.0.
        assertEquals("Ann", playerName(menu).getText().toString());
        assertEquals("", settings(menu).getPlayer2Name());
        assertNotEquals(0, cardNb(menu).getCardNb());
        assertEquals(2.5f, play(menu).getFloatExtra(MenuActivity.CARD_TURNED_TIME, 0), 0);
    }
}
