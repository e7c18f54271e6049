/*
 * Plays the other phone in Robolectric tests. ListeningAdapter keeps the server socket that the
 * app's listener opens, so joinHost() can connect a device to it, while hostClient() lets the app
 * dial that device. After that the rival talks through the shadow socket's streams. send() feeds
 * the app's input and waits until GameActivity has handled it, received() drains what the app
 * wrote, and tap() clicks a cell on the app's own board.
 */
package com.quavenex.tictactoemultiplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * The other phone, played by a test over the shadow Bluetooth socket's pipes.
 */
class Rival {

    /** Remembers the server socket that the app listens on, so that the rival can join it. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Static, so each new listen replaces it; joinHost() reads it right after opening the
         * game.
         */
        static BluetoothServerSocket serverSocket;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // The default shadow does the work; only its result is kept.
            return serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    final BluetoothDevice device;
    GameActivity activity;
    /**
     * The app's end of the link: its shadow's input feeder is what the app reads, and its output
     * sink holds what the app wrote.
     */
    BluetoothSocket socket;

    Rival() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Every Rival uses this address and the name "Rival", which the connected text shows.
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Rival");
    }

    /**
     * Builds the game from the same extras as MainActivity's intent and takes it through the full
     * create, start and resume setup.
     */
    static GameActivity open(BlueToothDeviceModel device, String status) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("Status", status);
        if (device != null) {
            i.putExtra("Device", device);
        }
        return Robolectric.buildActivity(GameActivity.class, i).setup().get();
    }

    /** A host game that this rival has joined. */
    GameActivity joinHost() {
        activity = open(null, "host");
        // Makes the app's pending accept() return a link from this device; the wait ends when the
        // connecting overlay hides.
        socket = shadowOf(ListeningAdapter.serverSocket).deviceConnected(device);
        waitFor(() -> activity.rlConnecting.getVisibility() == View.INVISIBLE);
        return activity;
    }

    /** A client game that has dialled this rival. */
    GameActivity hostClient() throws IOException {
        activity = open(new BlueToothDeviceModel(device), "client");
        // Keeps the device's socket, through whose streams the rival then talks to the client
        // game.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        waitFor(() -> activity.rlConnecting.getVisibility() == View.INVISIBLE);
        return activity;
    }

    /** Sends a message to the app and waits until it has been handled. */
    void send(String message) throws IOException {
        // Counted before writing, so the wait is for this message and not for an earlier one.
        int handled = activity.gameProgress.size();
        shadowOf(socket).getInputStreamFeeder().write(message.getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        waitFor(() -> activity.gameProgress.size() > handled);
    }

    /** Everything the app has sent since the last call. */
    String received() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() covers everything buffered, so one read empties the sink and the next call
        // returns only newer bytes, or "" if there are none.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    /** Plays the cells in turn, this side first when it is the app's turn. */
    void play(int... cells) throws IOException {
        // The app moves first unless its status starts with "me"; play(1, 4) on the app's turn
        // taps 1 and then sends "4".
        boolean mine = !activity.status.startsWith("me");
        for (int cell : cells) {
            if (mine) {
                tap(cell);
            } else {
                send(String.valueOf(cell));
            }
            mine = !mine;
        }
    }

    void tap(int cell) {
        cell(cell).performClick();
        // Runs what the click posted to the main looper before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    ImageButton cell(int cell) {
        // Cells are the views ib1 to ib9, looked up by resource name.
        return activity.findViewById(activity.getResources()
                .getIdentifier("ib" + cell, "id", activity.getPackageName()));
    }

    int drawn(int cell) {
        // The resource id the drawable was made from, to compare with R.drawable values.
        return shadowOf(cell(cell).getDrawable()).getCreatedFromResId();
    }

    static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(SweetAlertDialog dialog) {
        return text(dialog, cn.pedant.SweetAlert.R.id.title_text);
    }

    static String text(SweetAlertDialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }

    static void click(SweetAlertDialog dialog, int button) {
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the snackbar that shows once the one before it, if any, has made way. */
    static String snackbar(Activity activity) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 10 ms of looper time and 10 ms of real sleep, about five seconds,
        // so the Bluetooth threads get real time to run while their posted messages are handled;
        // the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
