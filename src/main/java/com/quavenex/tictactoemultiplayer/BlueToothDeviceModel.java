package com.quavenex.tictactoemultiplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class BlueToothDeviceModel implements Serializable {

    public transient BluetoothDevice device = null;
    // what a parcelled intent carries, as the device itself is not Serializable
    private String address;

    public BlueToothDeviceModel(BluetoothDevice device){
        this.device = device;
        this.address = device.getAddress();
    }

    public BlueToothDeviceModel(){}

    public BluetoothDevice getDevice() {
        return device;
    }

    // the model GameActivity gets from a parcelled intent holds the chosen device again
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (address != null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
    }
}
