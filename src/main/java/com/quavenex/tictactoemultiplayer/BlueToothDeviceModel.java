package com.quavenex.tictactoemultiplayer;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class BlueToothDeviceModel implements Serializable {

    public transient  static BluetoothDevice device = null;

    public BlueToothDeviceModel(BluetoothDevice device){
        // The field is static, so this replaces the one device shared by every instance.
        this.device = device;
    }

    public BlueToothDeviceModel(){}

    public BluetoothDevice getDevice() {
        return device;
    }
}
