/*
 * Receives a copy of the devices AUBluetooth found once discovery finishes.
 */
package au.ixvito;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface AUIBluetoothDiscover {
    void _OnFinish(List<BluetoothDevice> devices);
}
