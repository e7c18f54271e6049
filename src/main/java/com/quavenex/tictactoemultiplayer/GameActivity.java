/*
 * Runs one two-player tic-tac-toe game between two devices over a Bluetooth link. A cell tap sends
 * a digit through BluetoothChatService, and the service reports each write and each read back to
 * mHandler. The handler labels every message "me~" or "rival~", appends it to gameProgress and
 * copies it into status, then decodeMessage draws the mark (zero for this player, cross for the
 * rival), updates the scores, resets the board or leaves. status is the turn lock: a tap sends
 * only while status does not start with "me". Each mark runs checkBoard, which on a line sends a
 * score message and opens a replay dialog, and otherwise falls through to checkDraw.
 */
package com.quavenex.tictactoemultiplayer;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

/**
 * Both devices run this activity. Each one draws its own moves as zero and the other side's as
 * cross, so on each device tvFirstScore shows the local player's score and tvSecondScore the
 * opponent's.
 */
public class GameActivity extends AppCompatActivity {

    private static final String TAG = "GameActivity";
    /**
     * Loaded once in onCreate. slide_down hides the connecting overlay, and the other two are
     * played on a cell each time mark changes its image.
     */
    Animation slide_down, shrink_to_middle, grow_from_middle;
    String deviceName, deviceAddress;
    TextView tvStatus, tvFirstScore, tvSecondScore, tvConnecting;
    RelativeLayout rlConnecting, rlGame;
    AVLoadingIndicatorView avi;
    Button btnQuit;
    SweetAlertDialog pDialog;
    ImageButton ib1, ib2, ib3, ib4, ib5, ib6, ib7, ib8, ib9;
    /**
     * Holds the newest gameProgress entry. Any value starting with "me" blocks the cell buttons,
     * so after this player's own move, score or "again" the player waits until a "rival~" entry
     * replaces it.
     */
    String status = ""; //me~1 ,rival~5 ,me~quit ,rival~again, me~scoreme|5 , rival~scorerival|5
    BlueToothDeviceModel device;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothChatService mChatService = null;
    /**
     * Every labelled message in arrival order. It is cleared on each new connection, and only its
     * last entry is ever read, to set status.
     */
    ArrayList<String> gameProgress = new ArrayList<>();
    /**
     * Built as a field on the main thread and handed to the service in onCreate, so the service's
     * callbacks run here on the main looper, where the views can be changed directly.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    // arg1 is the service's connection state, read with the numbers noted on each
                    // case: 3 connected, 2 connecting, 1 listening, 0 idle.
                    switch (msg.arg1) {
                        case 3: // connected
                            Log.i(TAG, "Connected to " + deviceName);
                            tvConnecting.setText("Connected to " + deviceName);
                            // On connect the overlay slides away and is hidden, and the loading
                            // indicator stops. Clearing gameProgress drops any messages left from
                            // an earlier connection.
                            rlConnecting.startAnimation(slide_down);
                            rlConnecting.setVisibility(View.INVISIBLE);
                            avi.smoothToHide();
                            gameProgress.clear();
                            break;
                        case 2: // connecting
                            Log.i(TAG, "Connecting");
                            tvConnecting.setText("Connecting..");
                            break;
                        case 1: // listening
                        case 0: // idle
                            Log.i(TAG, "Not Connected");
                            tvConnecting.setText("Not Connected");
                            break;
                        default:
                            break;
                    }
                    break;
                // Bytes this device has just written. A mark for this player's own tap is drawn
                // only here, after the write succeeds, not in the click listener.
                case Constants.MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    //byte[] to string
                    String writeMessage = new String(writeBuf);
                    String temp = "Error";
                    // A single character is taken as a move. "quit" and "again" must match
                    // exactly, ignoring case. Any text containing "score" keeps its full form,
                    // e.g. "scoreme|2" becomes "me~scoreme|2". Anything else is labelled "Error".
                    if (writeMessage.length() == 1) {
                        temp = "me~" + writeMessage;
                    } else if (writeMessage.equalsIgnoreCase("quit")) {
                        temp = "me~quit";
                    } else if (writeMessage.equalsIgnoreCase("again")) {
                        temp = "me~again";
                    } else if (writeMessage.contains("score")) {
                        temp = "me~" + writeMessage;
                    }
                    gameProgress.add(temp);
                    // The entry just added, so status always equals temp here.
                    status = gameProgress.get(gameProgress.size() - 1);

                    decodeMessage(temp);
                    break;
                case Constants.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    String tempRival = "Error";
                    Log.i("GAME", "GET " + readMessage);

                    // Same rules as for writes, with the "rival~" prefix. For example a read of
                    // "7" becomes "rival~7", which puts a cross on cell 7 and gives this player
                    // the turn.
                    if (readMessage.length() == 1) {
                        tempRival = "rival~" + readMessage;
                    } else if (readMessage.equalsIgnoreCase("quit")) {
                        tempRival = "rival~quit";
                    } else if (readMessage.equalsIgnoreCase("again")) {
                        tempRival = "rival~again";
                    } else if (readMessage.contains("score")) {
                        tempRival = "rival~" + readMessage;
                    }

                    gameProgress.add(tempRival);
                    status = gameProgress.get(gameProgress.size() - 1);
                    decodeMessage(tempRival);

                    break;
                case Constants.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    deviceName = msg.getData().getString(Constants.DEVICE_NAME);
                    Snackbar.make(rlGame, "Connected to " + deviceName, Snackbar.LENGTH_SHORT).show();
                    break;
                case Constants.MESSAGE_TOAST:
                    // The service uses this message to show its own short notices, such as
                    // connection failures it reports as text.
                    Snackbar.make(rlGame, msg.getData().getString(Constants.TOAST), Snackbar.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        rlGame = findViewById(R.id.rlGame);
        Intent i = getIntent();
        // The device extra may be absent. Then nothing is dialled and this side only waits for an
        // incoming connection through start().
        device = (BlueToothDeviceModel) i.getSerializableExtra("Device");
        if (device != null) {
            deviceName = device.getDevice().getName();
            deviceAddress = device.getDevice().getAddress();
            Log.i(TAG, deviceName);
        }

        tvStatus = findViewById(R.id.tvStatus);
        tvFirstScore = findViewById(R.id.tvFirstScore);
        tvSecondScore = findViewById(R.id.tvSecondScore);
        tvConnecting = findViewById(R.id.tvConnecting);

        rlConnecting = findViewById(R.id.rlConnecting);

        ib1 = findViewById(R.id.ib1);
        ib2 = findViewById(R.id.ib2);
        ib3 = findViewById(R.id.ib3);
        ib4 = findViewById(R.id.ib4);
        ib5 = findViewById(R.id.ib5);
        ib6 = findViewById(R.id.ib6);
        ib7 = findViewById(R.id.ib7);
        ib8 = findViewById(R.id.ib8);
        ib9 = findViewById(R.id.ib9);

        btnQuit = findViewById(R.id.btnQuit);

        avi = findViewById(R.id.avi);

        slide_down = AnimationUtils.loadAnimation(GameActivity.this, R.anim.slide_down);
        shrink_to_middle = AnimationUtils.loadAnimation(GameActivity.this, R.anim.shrink_to_middle);
        grow_from_middle = AnimationUtils.loadAnimation(GameActivity.this, R.anim.grow_from_middle);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The service is given mHandler, so every state change, write and read it reports comes
        // back through handleMessage.
        mChatService = new BluetoothChatService(GameActivity.this, mHandler);
        // start listening when the service is idle
        if (mChatService.getState() == 0) {
            mChatService.start();
        }
        if (device != null) {
            // With a device chosen, this side dials out to it, while the other device accepts on
            // its listening service.
            mChatService.connect(device.getDevice(), true);
        }

        // The "client" side starts with status "me~0", which blocks its taps until the rival's
        // first move arrives. Any other Status value is stored as it is and, unless it starts with
        // "me", lets this side move first.
        if (i.getStringExtra("Status").equalsIgnoreCase("client")) {
            status = "me~0";
            tvStatus.setText("It's your opponent's turn!");
        } else {
            status = i.getStringExtra("Status");
            tvStatus.setText("It's your turn!");
        }

        // Confirming only sends "quit". The activity closes when that write comes back as
        // "me~quit" in decodeMessage. If the link is down, sendMessage shows a notice and the game
        // stays open.
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(GameActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Are You Sure!")
                        .setContentText("Do you want to leave the game!")
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sendMessage("quit");
                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        })
                        .show();
            }
        });

        // Each cell button only sends its digit, from "1" to "9". The mark itself is drawn when
        // the write is echoed through MESSAGE_WRITE, so both devices draw every move through the
        // same decodeMessage path.
        ib1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!status.startsWith("me")) {
                    sendMessage("1");
                } else {
                    Snackbar.make(rlGame, "It's not Your turn", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        ib2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!status.startsWith("me")) {
                    sendMessage("2");
                } else {
                    Snackbar.make(rlGame, "It's not Your turn", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        ib3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!status.startsWith("me")) {
                    sendMessage("3");
                } else {
                    Snackbar.make(rlGame, "It's not Your turn", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        ib4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!status.startsWith("me")) {
                    sendMessage("4");
                } else {
                    Snackbar.make(rlGame, "It's not Your turn", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        ib5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!status.startsWith("me")) {
                    sendMessage("5");
                } else {
                    Snackbar.make(rlGame, "It's not Your turn", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        ib6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!status.startsWith("me")) {
                    sendMessage("6");
                } else {
                    Snackbar.make(rlGame, "It's not Your turn", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        ib7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!status.startsWith("me")) {
                    sendMessage("7");
                } else {
                    Snackbar.make(rlGame, "It's not Your turn", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        ib8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!status.startsWith("me")) {
                    sendMessage("8");
                } else {
                    Snackbar.make(rlGame, "It's not Your turn", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        ib9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!status.startsWith("me")) {
                    sendMessage("9");
                } else {
                    Snackbar.make(rlGame, "It's not Your turn", Snackbar.LENGTH_SHORT).show();
                }
            }
        });


    }


    /**
     * Checks the three rows (1-2-3, 4-5-6, 7-8-9), the three columns (1-4-7, 2-5-8, 3-6-9) and the
     * two diagonals (1-5-9, 3-5-7). A line counts only if its three cells hold the same image and
     * that image is not the empty placeholder. When several lines match, the last one checked
     * decides csWin.
     */
    public void checkBoard() {
        Log.i("GAME", "TRIGGERED");
        boolean win = false;
        Drawable.ConstantState csWin = null;
        Drawable.ConstantState cs1 = ib1.getDrawable().getConstantState();
        Drawable.ConstantState cs2 = ib2.getDrawable().getConstantState();
        Drawable.ConstantState cs3 = ib3.getDrawable().getConstantState();
        Drawable.ConstantState cs4 = ib4.getDrawable().getConstantState();
        Drawable.ConstantState cs5 = ib5.getDrawable().getConstantState();
        Drawable.ConstantState cs6 = ib6.getDrawable().getConstantState();
        Drawable.ConstantState cs7 = ib7.getDrawable().getConstantState();
        Drawable.ConstantState cs8 = ib8.getDrawable().getConstantState();
        Drawable.ConstantState cs9 = ib9.getDrawable().getConstantState();
        // Compares Drawable.ConstantState objects, so two cells match when their images came from
        // the same drawable resource.
        if (cs1.equals(cs2) && cs2.equals(cs3) && !cs1.equals(getResources().getDrawable(R.drawable.default_placeholder).getConstantState())) {
            win = true;
            csWin = cs1;
            Log.i("GAME", "TRIGGERED INSIDE 1");
        }
        if (cs4.equals(cs5) && cs5.equals(cs6) && !cs4.equals(getResources().getDrawable(R.drawable.default_placeholder).getConstantState())) {
            win = true;
            csWin = cs4;
            Log.i("GAME", "TRIGGERED INSIDE 2");
        }
        if (cs7.equals(cs8) && cs8.equals(cs9) && !cs7.equals(getResources().getDrawable(R.drawable.default_placeholder).getConstantState())) {
            win = true;
            csWin = cs7;
            Log.i("GAME", "TRIGGERED INSIDE 3");

        }
        if (cs1.equals(cs4) && cs4.equals(cs7) && !cs1.equals(getResources().getDrawable(R.drawable.default_placeholder).getConstantState())) {
            win = true;
            csWin = cs1;
            Log.i("GAME", "TRIGGERED INSIDE 4");

        }
        if (cs2.equals(cs5) && cs5.equals(cs8) && !cs2.equals(getResources().getDrawable(R.drawable.default_placeholder).getConstantState())) {
            win = true;
            csWin = cs2;
            Log.i("GAME", "TRIGGERED INSIDE 5");

        }
        if (cs3.equals(cs6) && cs6.equals(cs9) && !cs3.equals(getResources().getDrawable(R.drawable.default_placeholder).getConstantState())) {
            win = true;
            csWin = cs3;
            Log.i("GAME", "TRIGGERED INSIDE 6");

        }
        if (cs1.equals(cs5) && cs5.equals(cs9) && !cs1.equals(getResources().getDrawable(R.drawable.default_placeholder).getConstantState())) {
            win = true;
            csWin = cs1;
            Log.i("GAME", "TRIGGERED INSIDE 7");

        }
        if (cs3.equals(cs5) && cs5.equals(cs7) && !cs3.equals(getResources().getDrawable(R.drawable.default_placeholder).getConstantState())) {
            win = true;
            csWin = cs3;
            Log.i("GAME", "TRIGGERED INSIDE 8");

        }
        if (win) {
            Log.i("GAME", "TRIGGERED INSIDE WIN");

            // A cross line means the rival won on this device, so this side sends "scorerival|N"
            // with N one above tvSecondScore. For example, a shown "2" sends "scorerival|3". The
            // winner's device sends "scoreme" for the same line, and both messages raise the
            // winner's counter on both devices.
            if (csWin != null && csWin.equals(getResources().getDrawable(R.drawable.cross).getConstantState())) {

                sendMessage("scorerival|" + (Integer.parseInt(tvSecondScore.getText().toString()) + 1));

                // Kept in pDialog so that decodeMessage can dismiss it when either side's "again"
                // arrives.
                pDialog = new SweetAlertDialog(GameActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Opponent Wins")
                        .setContentText("Do you want to Play More!")
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                // Sends "again". The board is reset on both devices only when the
                                // echo and the rival's copy reach decodeMessage.
                                sendMessage("again");

                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                // Sends "quit" first so the rival is told, then closes this dialog
                                // and the activity.
                                sendMessage("quit");

                                sDialog.cancel();
                                finish();
                            }
                        });
                pDialog.show();
            } else if (csWin != null && csWin.equals(getResources().getDrawable(R.drawable.zero).getConstantState())) {
                // A zero line means this player won, so "scoreme|N" is sent with N one above
                // tvFirstScore, e.g. "0" becomes "scoreme|1".
                sendMessage("scoreme|" + (Integer.parseInt(tvFirstScore.getText().toString()) + 1));

                pDialog = new SweetAlertDialog(GameActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("You Win")
                        .setContentText("Do you want to Play More!")
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                sendMessage("again");

                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                sendMessage("quit");

                                sDialog.cancel();
                                finish();
                            }
                        });
                pDialog.show();
            }

        } else {
            // With no line found, the board is tested for a full board instead.
            checkDraw();
        }
    }

    /**
     * A draw is a board with no placeholder left and no line. It runs after a mark in which
     * checkBoard found no line.
     */
    public void checkDraw() {
        Drawable.ConstantState cs1 = ib1.getDrawable().getConstantState();
        Drawable.ConstantState cs2 = ib2.getDrawable().getConstantState();
        Drawable.ConstantState cs3 = ib3.getDrawable().getConstantState();
        Drawable.ConstantState cs4 = ib4.getDrawable().getConstantState();
        Drawable.ConstantState cs5 = ib5.getDrawable().getConstantState();
        Drawable.ConstantState cs6 = ib6.getDrawable().getConstantState();
        Drawable.ConstantState cs7 = ib7.getDrawable().getConstantState();
        Drawable.ConstantState cs8 = ib8.getDrawable().getConstantState();
        Drawable.ConstantState cs9 = ib9.getDrawable().getConstantState();
        // The empty-cell image that resetBoard puts back on every cell.
        Drawable.ConstantState csBlank = getResources().getDrawable(R.drawable.default_placeholder).getConstantState();
        if (!cs1.equals(csBlank) && !cs2.equals(csBlank) && !cs3.equals(csBlank)
                && !cs4.equals(csBlank) && !cs5.equals(csBlank) && !cs6.equals(csBlank) && !cs7.equals(csBlank)
                && !cs8.equals(csBlank) && !cs9.equals(csBlank)) {
            // Same replay and quit choices as after a win, but no score message is sent.
            pDialog = new SweetAlertDialog(GameActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Match Draw!")
                    .setContentText("Do you want to Play More!")
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sendMessage("again");

                        }
                    })
                    .setCancelText("No")
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sendMessage("quit");
                            sDialog.cancel();
                            finish();
                        }
                    });
            pDialog.show();

        }
    }


    /**
     * Only writes the bytes. All drawing and state changes wait for the service's MESSAGE_WRITE
     * callback.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != 3) {
            Snackbar.make(rlGame, "Not Connected", Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {

            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            mChatService.write(send);
        } else {
            Snackbar.make(rlGame, "Empty Message!", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts on one labelled message. The prefix tells whose action it was, and the text after it
     * chooses replay, quit, score or move, in that order.
     */
    public void decodeMessage(String msg) {
        Log.i("GAME", "Status : " + status);
        if (msg.startsWith("me")) {
            // The player who sends "again" moves second: their status becomes "me~again", which
            // blocks taps, and the text shows the opponent's turn.
            if (msg.contains("again")) {
                //Call dialog cancel and reset the board
                if (pDialog != null) {
                    if (pDialog.isShowing())
                        pDialog.dismissWithAnimation();
                }
                // Re-enables all cells, since mark disabled each marked cell.
                setClickable(true);
                resetBoard();
                tvStatus.setText("It's your opponent's turn!");

            } else if (msg.contains("quit")) {
                // The "quit" echo closes the activity only after the quit was written, so the
                // rival has been told.
                finish();
            } else if (msg.contains("score")) {
                // Index 8 is just past "me~score", so the text up to "|" is the owner name. For
                // example, "me~scoreme|3" gives "me" and sets tvFirstScore to "3", while
                // "me~scorerival|3" sets tvSecondScore.
                if (msg.substring(8, msg.indexOf("|")).equalsIgnoreCase("me")) {
                    tvFirstScore.setText(msg.substring(msg.indexOf("|") + 1, msg.length()));
                } else {
                    tvSecondScore.setText(msg.substring(msg.indexOf("|") + 1, msg.length()));
                }

            } else {
                // The text after "~" is the cell number, e.g. "me~5" marks cell 5 with a zero.
                int pos = Integer.parseInt(msg.substring(msg.indexOf("~") + 1, msg.length()));
                mark(pos, R.drawable.zero);
                tvStatus.setText("It's your opponent's turn!");
            }
        }

        else if (msg.startsWith("rival")) {
            // When the rival asks for a replay, this side gets "rival~again" and moves first in
            // the new round.
            if (msg.contains("again")) {
                //Call dialog cancel and reset the board
                if (pDialog != null) {
                    if (pDialog.isShowing())
                        pDialog.dismissWithAnimation();
                }
                setClickable(true);
                resetBoard();
                tvStatus.setText("It's your turn!");
            } else if (msg.contains("quit")) {
                //rival quit message
                new SweetAlertDialog(GameActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Message!")
                        .setContentText("Your Opponent left the Game!")
                        .setConfirmText("OK")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Only the OK button closes the activity. Nothing is sent back,
                                // since the rival is the one leaving.
                                finish();
                            }
                        })
                        .show();
            } else if (msg.contains("score")) {
                // "rival~score" is 11 characters long. A "|" missing (index -1) or found before
                // index 11 leaves no owner name, and the part after "|" must parse as an integer,
                // so either case is logged and skipped.
                int sep = msg.indexOf("|");
                if (sep < 11 || !isNumber(msg.substring(sep + 1, msg.length()))) {
                    Log.w(TAG, "Ignoring malformed score message: " + msg);
                    return;
                }
                // "rival" here means the other device scored its own opponent, which is this
                // player, so it goes to tvFirstScore. For example, "rival~scorerival|2" sets
                // tvFirstScore to "2", and "rival~scoreme|2" sets tvSecondScore.
                if (msg.substring(11, msg.indexOf("|")).equalsIgnoreCase("rival")) {
                    tvFirstScore.setText(msg.substring(msg.indexOf("|") + 1, msg.length()));
                } else {
                    tvSecondScore.setText(msg.substring(msg.indexOf("|") + 1, msg.length()));
                }

            } else {
                String move = msg.substring(msg.indexOf("~") + 1, msg.length());
                // Non-numeric move text is logged and skipped, so Integer.parseInt below cannot
                // throw for a rival message.
                if (!isNumber(move)) {
                    Log.w(TAG, "Ignoring malformed move message: " + msg);
                    return;
                }
                int pos = Integer.parseInt(move);
                // The rival's moves are always drawn as crosses on this device.
                mark(pos, R.drawable.cross);
                tvStatus.setText("It's your turn!");
            }
        }
    }

    /**
     * True exactly when Integer.parseInt accepts the text, which includes signed values such as
     * "-3". Such a value reaches mark, which then only runs checkDraw.
     */
    private static boolean isNumber(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * pos 1 to 9 picks ib1 to ib9, which checkBoard groups into lines. The draw argument chooses
     * the image: zero for this player, cross for the rival. Any other pos draws nothing and only
     * runs checkDraw.
     */
    public void mark(int pos, int draw) {

        if (pos == 1) {
            // Plays the shrink animation, swaps the image, then plays the grow animation.
            ib1.startAnimation(shrink_to_middle);
            ib1.setImageResource(draw);
            ib1.startAnimation(grow_from_middle);
            // Only the marked cell is disabled, so it cannot be tapped again. All cells are
            // enabled again only through setClickable(true) on a replay.
            ib1.setClickable(false);
            checkBoard();

        } else if (pos == 2) {
            ib2.startAnimation(shrink_to_middle);
            ib2.setImageResource(draw);
            ib2.startAnimation(grow_from_middle);
            ib2.setClickable(false);
            checkBoard();

        } else if (pos == 3) {
            ib3.startAnimation(shrink_to_middle);
            ib3.setImageResource(draw);
            ib3.startAnimation(grow_from_middle);
            ib3.setClickable(false);
            checkBoard();
        } else if (pos == 4) {
            ib4.startAnimation(shrink_to_middle);
            ib4.setImageResource(draw);
            ib4.startAnimation(grow_from_middle);
            ib4.setClickable(false);
            checkBoard();
        } else if (pos == 5) {
            ib5.startAnimation(shrink_to_middle);
            ib5.setImageResource(draw);
            ib5.startAnimation(grow_from_middle);
            ib5.setClickable(false);
            checkBoard();
        } else if (pos == 6) {
            ib6.startAnimation(shrink_to_middle);
            ib6.setImageResource(draw);
            ib6.startAnimation(grow_from_middle);
            ib6.setClickable(false);
            checkBoard();
        } else if (pos == 7) {
            ib7.startAnimation(shrink_to_middle);
            ib7.setImageResource(draw);
            ib7.startAnimation(grow_from_middle);
            ib7.setClickable(false);
            checkBoard();
        } else if (pos == 8) {
            ib8.startAnimation(shrink_to_middle);
            ib8.setImageResource(draw);
            ib8.startAnimation(grow_from_middle);
            ib8.setClickable(false);
            checkBoard();
        } else if (pos == 9) {
            ib9.startAnimation(shrink_to_middle);
            ib9.setImageResource(draw);
            ib9.startAnimation(grow_from_middle);
            ib9.setClickable(false);
            checkBoard();
        } else {
            // An out-of-range cell number changes no cell, so only the full-board test runs.
            checkDraw();
        }
    }

    /**
     * Sets every cell's clickable flag at once. decodeMessage calls it with true when a new round
     * starts.
     */
    public void setClickable(Boolean b) {
        ib1.setClickable(b);
        ib2.setClickable(b);
        ib3.setClickable(b);
        ib4.setClickable(b);
        ib5.setClickable(b);
        ib6.setClickable(b);
        ib7.setClickable(b);
        ib8.setClickable(b);
        ib9.setClickable(b);
    }

    /**
     * Must use default_placeholder, because checkBoard and checkDraw treat exactly that image as
     * an empty cell. Any other image would be taken as a mark.
     */
    public void resetBoard() {
        ib1.setImageResource(R.drawable.default_placeholder);
        ib2.setImageResource(R.drawable.default_placeholder);
        ib3.setImageResource(R.drawable.default_placeholder);
        ib4.setImageResource(R.drawable.default_placeholder);
        ib5.setImageResource(R.drawable.default_placeholder);
        ib6.setImageResource(R.drawable.default_placeholder);
        ib7.setImageResource(R.drawable.default_placeholder);
        ib8.setImageResource(R.drawable.default_placeholder);
        ib9.setImageResource(R.drawable.default_placeholder);

    }


    @Override
    public void onBackPressed() {
        // ask before leaving; on confirm the dialog tells the rival and finishes the activity
        new SweetAlertDialog(GameActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are You Sure!")
                .setContentText("Do you want to leave the game!")
                .setConfirmText("Yes")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Unlike the quit button, this closes the activity right away, even when
                        // sendMessage could not write because the link was down.
                        sendMessage("quit");
                        finish();
                    }
                })
                .setCancelText("No")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                })
                .show();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service when the activity is destroyed, so the link it held is shut down.
        mChatService.stop();
    }
}
