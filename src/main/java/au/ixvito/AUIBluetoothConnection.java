/*
 * Callbacks from AUBluetooth: _OnConnected after its socket connects, OnStopListen on disconnect.
 */
package au.ixvito;

public interface AUIBluetoothConnection{
    void _OnConnected();
    void OnStopListen();
}
