package com.quavenex.tictactoemultiplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Rival.ListeningAdapter.class)
public class GameActivityTest {

    @Test
    public void hostOpensOnABlankBoardAndMovesFirst() {
        Rival rival = new Rival();
        GameActivity game = rival.activity = Rival.open(null, "host");
        for (int cell = 1; cell <= 9; cell++) {
            assertEquals(R.drawable.default_placeholder, rival.drawn(cell));
        }
        assertEquals("0", game.tvFirstScore.getText().toString());
        assertEquals("0", game.tvSecondScore.getText().toString());
        assertEquals("It's your turn!", game.tvStatus.getText().toString());
    }
}
