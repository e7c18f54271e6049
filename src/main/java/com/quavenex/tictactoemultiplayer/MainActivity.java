/*
 * Lists the phone's bonded Bluetooth devices by name and opens GameActivity with a Status extra:
 * "host" with no device, or "client" with the tapped device wrapped in a BlueToothDeviceModel as
 * the Device extra.
 */
package com.quavenex.tictactoemultiplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The app's start: hosts a game, or joins the game of a paired phone picked from the list.
 */
public class MainActivity extends AppCompatActivity {

    Button btnHost;
    ListView lvDevices;
    /**
     * Filled in the same order as the names, so a row's position is also its index here.
     */
    ArrayList<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnHost = findViewById(R.id.btnHost);
        lvDevices = findViewById(R.id.lvDevices);

        ArrayList<String> names = new ArrayList<>();
        // The bonded devices are read once, in onCreate; a phone paired later shows only when the
        // activity is created again.
        devices.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        for (BluetoothDevice d : devices) {
            names.add(d.getName());
        }
        lvDevices.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, names));

        btnHost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the host only listens for the rival and moves first
                startGame(null, "host");
            }
        });

        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the client dials the host and waits for its first move
                startGame(new BlueToothDeviceModel(devices.get(position)), "client");
            }
        });
    }

    /**
     * device is null for a host, and then the intent carries no Device extra at all.
     */
    private void startGame(BlueToothDeviceModel device, String status) {
        Intent i = new Intent(MainActivity.this, GameActivity.class);
        if (device != null) {
            i.putExtra("Device", device);
        }
        i.putExtra("Status", status);
        startActivity(i);
    }
}
