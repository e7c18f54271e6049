/*
 * Sets two bonded devices on the shadow adapter and checks MainActivity: both names are listed, a
 * tapped row starts GameActivity as client with the matching device, and the host button starts it
 * as host without one. It also checks that the device model survives the parcelling an intent goes
 * through between activities.
 */
package com.quavenex.tictactoemultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsPairedPhonesAndStartsTheGameAsClientOrHost() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice alice = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice bob = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(alice).setName("Alice");
        shadowOf(bob).setName("Bob");
        // Bonded devices come as a set with no fixed order, so the listed names are compared as a
        // set and not by position.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(alice, bob)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(new HashSet<>(Arrays.asList("Alice", "Bob")), new HashSet<>(Arrays.asList(
                main.lvDevices.getItemAtPosition(0), main.lvDevices.getItemAtPosition(1))));
        assertEquals(2, main.lvDevices.getCount());

        // Row 1 must start a client game whose device has the name shown in row 1, which checks
        // that list rows and the devices list line up.
        shadowOf(main.lvDevices).performItemClick(1);
        Intent client = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), client.getComponent().getClassName());
        assertEquals("client", client.getStringExtra("Status"));
        BlueToothDeviceModel chosen = (BlueToothDeviceModel) client.getSerializableExtra("Device");
        assertEquals(main.lvDevices.getItemAtPosition(1), chosen.getDevice().getName());

        // A second pick must leave the model already sent unchanged, and the new one must keep its
        // address after parcelling.
        shadowOf(main.lvDevices).performItemClick(0);
        BlueToothDeviceModel other = (BlueToothDeviceModel) shadowOf(main).getNextStartedActivity().getSerializableExtra("Device");
        assertEquals(main.lvDevices.getItemAtPosition(1), chosen.getDevice().getName());
        assertEquals(other.getDevice().getAddress(), parcelled(other).getDevice().getAddress());

        // The host path carries only Status.
        main.btnHost.performClick();
        Intent host = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), host.getComponent().getClassName());
        assertEquals("host", host.getStringExtra("Status"));
        assertFalse(host.hasExtra("Device"));
    }

    /** The model as GameActivity gets it on a phone, where the intent is parcelled on its way. */
    private static BlueToothDeviceModel parcelled(BlueToothDeviceModel device) {
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("Device", device).writeToParcel(parcel, 0);
        // Reading starts at the current position, so the parcel is rewound to 0 after writing.
        parcel.setDataPosition(0);
        return (BlueToothDeviceModel) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("Device");
    }
}
