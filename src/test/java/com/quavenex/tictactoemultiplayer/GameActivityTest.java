/*
 * Plays whole games against a Rival over the shadow socket and checks the board, the scores, the
 * status text, the dialogs and what the app sends to the other phone. In these games the app draws
 * its own marks as zeros and the rival's as crosses. It sends each move as its cell number, a
 * rival win as "scorerival|1" and leaving as "quit". From the rival it takes moves, "again" and
 * "scoreme|n".
 */
package com.quavenex.tictactoemultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import cn.pedant.SweetAlert.R.id;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Rival.ListeningAdapter.class)
public class GameActivityTest {

    @Test
    public void hostOpensOnABlankBoardAndMovesFirst() {
        Rival rival = new Rival();
        // Opened with no rival connected; setting rival.activity is enough for drawn() to read
        // this board.
        GameActivity game = rival.activity = Rival.open(null, "host");
        for (int cell = 1; cell <= 9; cell++) {
            assertEquals(R.drawable.default_placeholder, rival.drawn(cell));
        }
        assertEquals("0", game.tvFirstScore.getText().toString());
        assertEquals("0", game.tvSecondScore.getText().toString());
        assertEquals("It's your turn!", game.tvStatus.getText().toString());
    }

    @Test
    public void aMoveOnYourTurnIsSentAndATapOutOfTurnIsNot() throws IOException {
        Rival rival = new Rival();
        GameActivity game = rival.joinHost();
        // The host moves first: its tap draws a zero, passes the turn and sends the cell number.
        rival.tap(1);
        assertEquals(R.drawable.zero, rival.drawn(1));
        assertEquals("It's your opponent's turn!", game.tvStatus.getText().toString());
        assertEquals("1", rival.received());

        // Out of turn the tap only shows a snackbar; nothing is sent and the cell stays blank.
        rival.tap(2);
        assertEquals("It's not Your turn", Rival.snackbar(game));
        assertEquals("", rival.received());
        assertEquals(R.drawable.default_placeholder, rival.drawn(2));
    }

    @Test
    public void theRivalsLineWinsAndBothSidesScoreIt() throws IOException {
        Rival rival = new Rival();
        GameActivity game = rival.joinHost();
        // The app takes 1, 2 and 9 and the rival 4, 5 and 6, completing the middle row; the app's
        // moves and the score arrive joined as "129scorerival|1".
        rival.play(1, 4, 2, 5, 9, 6);
        assertEquals("Opponent Wins", Rival.title(Rival.dialog()));
        assertEquals("129scorerival|1", rival.received());
        assertEquals("1", game.tvSecondScore.getText().toString());

        // The rival's own report of 1 leaves the score at 1 instead of adding to it.
        rival.send("scoreme|1");
        assertEquals("1", game.tvSecondScore.getText().toString());
        assertEquals("0", game.tvFirstScore.getText().toString());
    }

    @Test
    public void aDrawAsksForMoreAndItsNoTellsTheRival() throws IOException {
        Rival rival = new Rival();
        GameActivity game = rival.joinHost();
        // The app holds 1, 3, 4, 8 and 9 and the rival 2, 5, 6 and 7: all nine cells are full and
        // no line is complete.
        rival.play(1, 2, 3, 5, 4, 6, 8, 7, 9);
        SweetAlertDialog draw = Rival.dialog();
        assertEquals("Match Draw!", Rival.title(draw));
        // Drains the moves so the next check sees only what declining sends.
        rival.received();

        // Declining another round sends "quit" and closes the game.
        Rival.click(draw, id.cancel_button);
        assertEquals("quit", rival.received());
        assertTrue(game.isFinishing());
    }

    @Test
    public void aWinOnTheLastCellIsNoDraw() throws IOException {
        Rival rival = new Rival();
        GameActivity game = rival.joinHost();
        // The app's last tap, on 9, fills the board and completes 3-6-9, so the win is scored and
        // no draw is shown.
        rival.play(1, 2, 3, 4, 6, 5, 8, 7, 9);
        assertEquals("You Win", Rival.title(Rival.dialog()));
        assertEquals("1", game.tvFirstScore.getText().toString());
    }

    @Test
    public void againFromEitherSideClearsTheBoardAndTheSenderWaits() throws IOException {
        Rival rival = new Rival();
        rival.joinHost();
        // The app wins on the top row and asks for another round itself; its board is cleared, and
        // its first tap sends nothing because the side that asked waits.
        rival.play(1, 4, 2, 5, 3);
        SweetAlertDialog won = Rival.dialog();
        Rival.click(won, id.confirm_button);
        Rival.waitFor(() -> !won.isShowing());
        assertEquals(R.drawable.default_placeholder, rival.drawn(1));
        rival.received();
        rival.tap(1);
        assertEquals("", rival.received());

        // Now the rival opens and takes the top row; its "again" clears the app's board and gives
        // the app the first move, so its tap sends "1".
        rival.play(1, 4, 2, 5, 3);
        SweetAlertDialog lost = Rival.dialog();
        assertEquals("Opponent Wins", Rival.title(lost));
        rival.send("again");
        Rival.waitFor(() -> !lost.isShowing());
        assertEquals(R.drawable.default_placeholder, rival.drawn(1));
        rival.received();
        rival.tap(1);
        assertEquals("1", rival.received());
    }

    @Test
    public void quittingTellsTheRivalAndTheRivalsQuitEndsTheGame() throws IOException {
        Rival rival = new Rival();
        GameActivity game = rival.joinHost();
        // Quitting needs confirming, sends "quit" and finishes; destroying the activity then
        // closes the link.
        game.btnQuit.performClick();
        Rival.click(Rival.dialog(), id.confirm_button);
        assertEquals("quit", rival.received());
        assertTrue(game.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(game);
        assertFalse(rival.socket.isConnected());

        GameActivity left = rival.joinHost();
        // The rival's quit shows a notice, and the game stays open until the notice is confirmed.
        rival.send("quit");
        SweetAlertDialog told = Rival.dialog();
        assertEquals("Your Opponent left the Game!", Rival.text(told, id.content_text));
        assertFalse(left.isFinishing());
        Rival.click(told, id.confirm_button);
        assertTrue(left.isFinishing());
    }

    @Test
    public void theBackKeyLeavesOnceConfirmedAndTellsTheRival() throws IOException {
        // With nobody connected the back key still asks first and leaves only on confirm.
        GameActivity alone = Rival.open(null, "host");
        alone.onBackPressed();
        assertFalse(alone.isFinishing());
        Rival.click(Rival.dialog(), id.confirm_button);
        assertTrue(alone.isFinishing());

        Rival rival = new Rival();
        GameActivity game = rival.joinHost();
        game.onBackPressed();
        Rival.click(Rival.dialog(), id.confirm_button);
        assertEquals("quit", rival.received());
        assertTrue(game.isFinishing());
    }

    @Test
    public void aMalformedMoveOrScoreChangesNothing() throws IOException {
        Rival rival = new Rival();
        GameActivity game = rival.joinHost();
        // Each message still counts as handled, since send() waits for gameProgress to grow, yet
        // none marks a cell, changes a score or gets an answer.
        rival.send("x");
        rival.send("scoreme|x");
        rival.send("scoreme");
        for (int cell = 1; cell <= 9; cell++) {
            assertEquals(R.drawable.default_placeholder, rival.drawn(cell));
        }
        assertEquals("0", game.tvFirstScore.getText().toString());
        assertEquals("0", game.tvSecondScore.getText().toString());
        assertEquals("", rival.received());
    }
}
