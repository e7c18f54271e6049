/*
 * Keeps one Bluetooth RFCOMM link to the other phone and reports its life to the handler given at
 * construction. start() runs an AcceptThread that waits on a server socket, and connect() runs a
 * ConnectThread that dials. Whichever socket is ready first goes through connected(), which
 * cancels the rest and starts a ConnectedThread to read and write. The thread fields and mState
 * are changed only under the service's monitor, which the worker threads also take before handing
 * over a socket. A failed dial or a lost link goes back to listening through connectionFailed(),
 * while stop() ends everything.
 */
package com.quavenex.tictactoemultiplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth RFCOMM link between the two phones. It listens for a peer, dials one, and carries
 * the game's short text messages, reporting everything to GameActivity's handler: state changes
 * (0 idle, 1 listening, 2 connecting, 3 connected), the peer's name, every read, and every write.
 */
public class BluetoothChatService {

    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "TicTacToeMultiplayer";
    /**
     * Both phones run this code, so the UUID a client dials is the one its host registered with
     * NAME when it began to listen.
     */
    private static final UUID MY_UUID = UUID.fromString("6f1c2d3e-8a4b-4c5d-9e6f-7a8b9c0d1e2f");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Each role has at most one thread; null means that role is not running.
     */
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * write() sends only in state 3, and the accept loop hands over a socket only in state 1 or 2.
     */
    private int mState = 0;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * The new state goes out as arg1 of MESSAGE_STATE_CHANGE, with -1 in arg2; it is posted under
     * the lock, so the handler sees changes in the order they were made.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops any dial or link and listens for a peer.
     */
    public synchronized void start() {
        // A listener that is already running is kept, so a second start() while listening opens no
        // second server socket.
        dropLink();
        setState(1);
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * Ends the dial and the link but leaves the listener; connected() and stop() cancel the
     * listener themselves.
     */
    private synchronized void dropLink() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Dials the device, with a secure or an insecure socket as the flag says.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Only the old dial is cancelled; the listener keeps running, so in state 2 an incoming
        // peer can still win the race in AcceptThread.
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }
        mConnectThread = new ConnectThread(device, secure);
        setState(2);
        mConnectThread.start();
    }

    /**
     * Makes the link on a dialled or accepted socket. The peer's name goes to the handler before
     * the change to connected, so that the connected state can show it.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Any earlier dial or link is closed first, so only this socket stays open.
        dropLink();
        // Listening ends once linked; start() opens a new listener when the link is lost.
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(3);
    }

    /**
     * Drops any dial, link and listening, for good.
     */
    public synchronized void stop() {
        dropLink();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(0);
    }

    /**
     * Writes on the link, if there is one.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        // The thread is picked under the lock but written to outside it, so a blocking write does
        // not hold up state changes or the worker threads that need the lock.
        synchronized (this) {
            if (mState != 3) {
                return;
            }
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * A failed dial or a lost link: tells the user and listens again. A thread that was replaced
     * on purpose reports nothing.
     */
    private synchronized void connectionFailed(Thread thread, String notice) {
        // dropLink() nulls these fields under the lock before the old thread can get here, so a
        // thread whose socket was closed on purpose no longer matches and returns without a toast.
        if (thread != mConnectThread && thread != mConnectedThread) {
            return;
        }
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, notice);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // start() also closes the failed thread's socket through dropLink() and goes back to state
        // 1.
        start();
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            try {
                // If listening fails the socket stays null, run() ends at once and the failure
                // only reaches the log.
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
        }

        public void run() {
            try {
                while (mmServerSocket != null) {
                    // accept() blocks until a peer connects; closing the server socket in cancel()
                    // makes it throw, which ends the loop through the catch.
                    BluetoothSocket socket = mmServerSocket.accept();
                    synchronized (BluetoothChatService.this) {
                        // Checked under the service lock so the state cannot change between the
                        // test and the hand-over; in state 2 an accepted peer beats the pending
                        // dial, whose own check in ConnectThread then closes its socket.
                        if (mState == 1 || mState == 2) {
                            connected(socket, socket.getRemoteDevice());
                            return;
                        }
                        // In any other state the peer is closed and the loop waits for the next
                        // one.
                        socket.close();
                    }
                }
            } catch (IOException e) {
                Log.i(TAG, "Stopped listening", e);
            }
        }

        void cancel() {
            // close() alone may leave a blocked accept() waiting
            interrupt();
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    /**
     * Dials one device once; mmSocket is volatile because cancel() may run on another thread while
     * run() is still creating it.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
        }

        public void run() {
            try {
                mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(MY_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                // connect() blocks until the link is made or fails; a cancel() from another thread
                // makes it throw.
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "Unable to connect", e);
                // The half-open socket is closed before reporting, and connectionFailed() reports
                // only if this dial is still the current one.
                cancel();
                connectionFailed(this, "Unable to connect device");
                return;
            }
            synchronized (BluetoothChatService.this) {
                // Another connect() or an accepted peer has replaced or dropped this dial, so its
                // fresh socket is closed and thrown away.
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                // Cleared before connected(), whose dropLink() would otherwise cancel this thread
                // and close the very socket being handed over.
                mConnectThread = null;
                // the dialled device, as the socket may not name its remote end
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Owns the socket of the live link: run() reads on this thread, while write() runs on the
     * caller's thread.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        public void run() {
            // One read passes on at most 1024 bytes, so a longer burst arrives as several
            // MESSAGE_READ messages.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                int bytes;
                while ((bytes = in.read(buffer)) != -1) {
                    // Each message carries an exact-length copy, so the next read cannot overwrite
                    // bytes the handler has not used yet; a read of "5" gives arg1 1 and a
                    // one-byte array.
                    mHandler.obtainMessage(Constants.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
            }
            // End of stream (-1) and a read error both end here; after stop() or a replacement the
            // field no longer points at this thread, so nothing is reported.
            connectionFailed(this, "Device connection was lost");
        }

        /**
         * The caller's own array goes to the handler as MESSAGE_WRITE only after flush() succeeds;
         * a failed write is logged and nothing else is reported.
         */
        void write(byte[] buffer) {
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write(buffer);
                out.flush();
                mHandler.obtainMessage(Constants.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connected socket failed", e);
            }
        }
    }
}
