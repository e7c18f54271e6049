/*
 * Runs the service inside a whole GameActivity under Robolectric, with Rival playing the other
 * phone over the shadow socket's pipes and ListeningAdapter exposing the server socket the host
 * listens on. The tests cover a hosted and a dialled link with a move each way, and the fall back
 * to "Not Connected" with a snackbar after a failed dial or a lost link.
 */
package com.quavenex.tictactoemultiplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Rival.ListeningAdapter.class)
public class BluetoothChatServiceTest {

    @Test
    public void hostAcceptsThePeerAndMarksItsMoves() throws IOException {
        Rival rival = new Rival();
        GameActivity game = rival.joinHost();
        assertEquals("Connected to Rival", game.tvConnecting.getText().toString());

        // The rival's "5" passes through the host's read loop and is drawn as a cross on cell 5.
        rival.send("5");
        assertEquals(R.drawable.cross, rival.drawn(5));
    }

    @Test
    public void clientDialsThePeerAndItsOwnTapComesBackAsAZero() throws IOException {
        Rival rival = new Rival();
        GameActivity game = rival.hostClient();
        assertEquals("Connected to Rival", game.tvConnecting.getText().toString());

        // The host moves first, so the rival plays 5 before the client's tap counts; the tap is
        // drawn as a zero and sent as "1".
        rival.send("5");
        rival.tap(1);
        assertEquals(R.drawable.zero, rival.drawn(1));
        assertEquals("1", rival.received());
    }

    @Test
    public void failedDialAndLostLinkEachGoBackToListening() throws IOException {
        Rival rival = new Rival();
        BluetoothSocket socket = rival.device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Arming a connect failure on the device's socket makes the app's dial fail with "Unable
        // to connect device".
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        GameActivity dialled = Rival.open(new BlueToothDeviceModel(rival.device), "client");
        Rival.waitFor(() -> dialled.tvConnecting.getText().toString().equals("Not Connected"));
        assertEquals("Unable to connect device", Rival.snackbar(dialled));

        GameActivity game = rival.joinHost();
        // Closing the feeder ends the app's input stream, so the read loop stops and the link is
        // reported lost.
        shadowOf(rival.socket).getInputStreamFeeder().close();
        Rival.waitFor(() -> game.tvConnecting.getText().toString().equals("Not Connected"));
        assertEquals("Device connection was lost", Rival.snackbar(game));
    }
}
