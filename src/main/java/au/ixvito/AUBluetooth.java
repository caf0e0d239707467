package au.ixvito;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import au.quatetia.EMDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Handles one remote device address: discovers by name prefix, pairs using the PIN when needed,
 * opens an RFCOMM socket and reads packages on a background thread.
 */
public class AUBluetooth {
    //make data from BTDevice callbacks readable
    private static final String[] __TYPES = {"DEVICE_TYPE_UNKNOWN", "DEVICE_TYPE_CLASSIC", "DEVICE_TYPE_LE", "DEVICE_TYPE_DUAL"};
    /**
     * Indexed by bond state minus BOND_NONE, so BOND_NONE (10) maps to 0, BOND_BONDING (11) to 1
     * and BOND_BONDED (12) to 2.
     */
    private static final String[] __BOUND_STATUS = {"BOND_NONE", "BOND_BONDING", "BOND_BONDED"};

    //master component
    private final String      __address;
    private final String      __pin;
    /**
     * Valid for a single discovery and reset when ACTION_DISCOVERY_FINISHED arrives.
     */
    private       String      __discoverPrefix;
    private       boolean     __stopOnMatch;
    private       Context     mContext;
    /**
     * Collects devices across the ACTION_FOUND broadcasts of one discovery. It is cleared after
     * the listener receives its copy.
     */
    private final List<BluetoothDevice> __devices = new ArrayList<>();

    private AUIBluetoothDiscover   __discoverListener;
    private AUIBluetoothConnection __cnnListener;

    private BluetoothSocket   mBSocket;
    private OutputStream      mmOutputStream;
    private InputStream       mmInputStream;

    /**
     * _Close sets this to end the read loop. The loop checks it once per pass.
     */
    private volatile boolean  stopWorker;
    /**
     * Lets _Close unregister __statusDevReceiver only when it was registered.
     */
    private boolean           isRegisterStatusDev = false;

    /**
     * BroadcastReceiver for discovering devices
     */
    private final BroadcastReceiver __discoverReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            EMDebug._W(this.getClass().getName(), action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                // With a null prefix every device is kept and discovery never stops early. With a
                // prefix, unnamed devices are skipped.
                if(__discoverPrefix == null) {
                    EMDebug._W(this.getClass().getName(), "deviceName:" + deviceName + ". Device MAC:" + deviceHardwareAddress);
                    // add the discovered device to the list
                    __devices.add(device);
                }else{
                    //adding only know devices
                    if(deviceName != null && deviceName.startsWith(__discoverPrefix)) {
                        EMDebug._W(this.getClass().getName(), "deviceName:" + deviceName + ". Device MAC:" + deviceHardwareAddress);

                        //add devices to list
                        __devices.add(device);

                        //cancel discover if stopOnMatch is "true"
                        if(__stopOnMatch) {
                            EMDebug._W(this.getClass().getName(), "Device found, stopping discorey");

                            // cancelDiscovery makes the adapter broadcast
                            // ACTION_DISCOVERY_FINISHED, which delivers the list.
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            mBluetoothAdapter.cancelDiscovery();
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                //unregister broadcast reciver
                context.unregisterReceiver(__discoverReceiver);

                //give back to listener the total of devices founded
                List<BluetoothDevice> devices = new ArrayList<>(__devices);
                // The listener gets a copy, so clearing __devices below does not empty its list.
                __discoverListener._OnFinish(devices);

                //clear all params from another discover
                __discoverListener = null;
                // Cleared so a stale prefix or stop flag does not carry into the next _Discover.
                __discoverPrefix = null;
                __stopOnMatch = false;
                __devices.clear();
            }
        }
    };

    /**
     * address must be a valid MAC string for getRemoteDevice. pin is used only when the device
     * asks to pair.
     */
    public AUBluetooth(String address, String pin){
        __address = address;
        __pin = pin;
    }

    /**
     * The read thread closes the streams and socket itself on its next pass.
     */
    public void _Close(){
        this.stopWorker = true;

        if (isRegisterStatusDev) {
            mContext.unregisterReceiver(__statusDevReceiver);
        }

        isRegisterStatusDev = false;
    }

    /**
     * Función para Descubrir
     */
    @SuppressLint("MissingPermission")
    public void _Discover(Context context, String targetDeviceName, boolean stopOnFound, AUIBluetoothDiscover discoverListener) {
        //init listener for discover response
        __discoverListener = discoverListener;

        //known prefix name filter to show devices
        __discoverPrefix = targetDeviceName;

        //cancel discovery if found just one device
        __stopOnMatch = stopOnFound;

        //BroadcastReceiver for found devices
        context.registerReceiver(__discoverReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        //BroadcastReceiver when discovery has finished
        context.registerReceiver(__discoverReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        //create instance of Bluetooth Adapter default
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //start request to discovery
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Function for Connect to device and open socket
     */
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean _Connect(Context mContext, AUIBluetoothConnection connectionCallback) {
        // Kept so _Close can unregister the disconnect receiver later.
        this.mContext = mContext;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice   mBDevice = bluetoothAdapter.getRemoteDevice(__address);

        //current device not found in the adapter
        if( mBDevice == null ) return false;

        //if already bonded
        if(mBDevice.getBondState() == BluetoothDevice.BOND_BONDED){
            // Already bonded: connects synchronously. On success it watches for disconnects and
            // calls _OnConnected before returning true.
            if (Connect(mBDevice)){
                this.__cnnListener = connectionCallback;
                isRegisterStatusDev = true;

                mContext.registerReceiver(__statusDevReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                connectionCallback._OnConnected();
                return true;
            }else{
                return false;
            }
        }else{
            // Not bonded: the return value only says whether pairing started. The connection and
            // _OnConnected come later from __bondReceiver.
            this.__cnnListener = connectionCallback;
            //BroadcastReceiver get bound actions (BOND_BONDED, BOND_BONDING, BOND_NONE)
            mContext.registerReceiver(__bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

            //BroadCastReceiver get pairing response
            mContext.registerReceiver(__bondReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

            isRegisterStatusDev = true;
            mContext.registerReceiver(__statusDevReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            //PAIR with the device
            return mBDevice.createBond();
        }
    }

    /**
     * Acts only on broadcasts about this object's device. Unregisters itself once the device is
     * bonded or its pairing fails, and connects the socket off the main thread after BOND_BONDED.
     */
    private final BroadcastReceiver __bondReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onReceive(Context context, Intent intent) {
            //get action
            String action = intent.getAction();

            //BOND DATA
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice boundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int boundState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                EMDebug._W(this.getClass().getName(), action+" (" + __BOUND_STATUS[boundState - BluetoothDevice.BOND_NONE]+ ")");
                // Pairing of this device has ended, bonded or failed.
                if (boundState != BluetoothDevice.BOND_BONDING && boundDevice.getAddress().equals(__address)) {
                    context.unregisterReceiver(__bondReceiver);
                    if (boundState == BluetoothDevice.BOND_BONDED) {
                        EMDebug._W(this.getClass().getName(), "Connecting stream to device");

                        // socket.connect() blocks, so it must not run on the main thread.
                        new Thread(() -> {
                            if(Connect(boundDevice)){
                                __cnnListener._OnConnected();
                            }
                        }).start();
                    }
                }
            }
            //PAIR DATA
            else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice boundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Answers this device's pairing request with the PIN bytes in the platform default
                // charset.
                if (boundDevice.getAddress().equals(__address)) boundDevice.setPin(__pin.getBytes());
            }
        }
    };

    /**
     * socket.connect() blocks until it connects or fails. Any failure returns false, and the
     * fields may be partly set.
     */
    @SuppressLint("MissingPermission")
    private boolean Connect(BluetoothDevice mBDevice){
        final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        try {
            this.mBSocket = mBDevice.createRfcommSocketToServiceRecord(uuid);
            this.mBSocket.connect();
            this.mmOutputStream = mBSocket.getOutputStream();
            this.mmInputStream = mBSocket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            // A socket made before the failure is closed again.
            try {
                if (this.mBSocket != null) this.mBSocket.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * On an ACL disconnect of this object's device it tells the listener to stop, drops the
     * listener and unregisters itself.
     */
    private final BroadcastReceiver __statusDevReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) && device.getAddress().equals(__address)){
                //kill other connection
                __cnnListener.OnStopListen();
                __cnnListener = null;
                //kill receiver for status
                context.unregisterReceiver(__statusDevReceiver);
                //indicate no listener
                isRegisterStatusDev = false;
            }
        }
    };

    /**
     * Listen for data from prepare stream socket for incomming packages
     */
    public boolean _Listen(final byte pkgDelimiter, final AUIStreamData streamDataListener){
        // Returns false when the socket is not connected. Returns true once the read thread has
        // started.
        if(!this.mBSocket.isConnected()) return false;
        this.stopWorker = false;

        final List<byte[]> pkgChunks = new ArrayList<>();

        // Polls available() instead of blocking in read, so each pass can notice stopWorker.
        Thread _pkgListener = new Thread(){
            public void run(){
                while(!stopWorker){
                    //get incomming data (could contain more than one package)
                    int bytesAvailable;
                    try {
                        bytesAvailable = mmInputStream.available();
                        if(bytesAvailable < 1){
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    byte[] bufferRead = new byte[bytesAvailable];
                    try {
                        // Only the bytes read count, which may be fewer than available reported.
                        bytesAvailable = mmInputStream.read(bufferRead);
                        bufferRead = Arrays.copyOf(bufferRead, bytesAvailable);
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }

                    //packages list
                    List<byte[]> packages = null;

                    // Delimiter 0 means no framing, so each read is passed on as one package.
                    if(pkgDelimiter != 0x0) { // split packages by the delimiter

                        //get boundaries for each package
                        int boundPkgIndex = -1;
                        // Every delimiter in a read ends a package, and the bytes after the last
                        // one wait for the next read. Example with '\n': reads "ab" then
                        // "c\nde\nf" give the packages ["ab", "c\n"] and ["de\n"] and leave "f"
                        // pending.
                        for(int ix=0;ix<bytesAvailable;ix++){
                            if(bufferRead[ix] == pkgDelimiter) { //-> new package found
                                byte[] chunk1 = new byte[ix - boundPkgIndex];
                                System.arraycopy(bufferRead, boundPkgIndex + 1, chunk1, 0, chunk1.length);
                                pkgChunks.add(chunk1);
                                // A package is all its chunks in arrival order, with the delimiter
                                // byte kept at the end of the last chunk.
                                streamDataListener.OnNewData(new ArrayList<>(pkgChunks));
                                pkgChunks.clear();
                                boundPkgIndex = ix;
                            }
                        }

                        //handle the bytes after the last package (may not need divide packages)
                        if(boundPkgIndex + 1 < bufferRead.length){
                            byte[] chunk2 = new byte[bufferRead.length-boundPkgIndex-1];
                            System.arraycopy(bufferRead, boundPkgIndex+1, chunk2, 0, chunk2.length);
                            pkgChunks.add(chunk2);
                        }

                    }else{// there's no boundaries nor pkgDelimiter char defined
                        packages = new ArrayList<>();
                        packages.add(bufferRead);
                    }

                    //send to listener each package
                    if(packages != null) streamDataListener.OnNewData(packages);
                }

                EMDebug._W(this.getClass().getName(), "Closing stream connection");

                // Runs once the loop ends. If one close throws, the rest are skipped.
                try {
                    mmInputStream.close();
                    mmOutputStream.close();
                    mBSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        _pkgListener.start();

        return true;
    }

    /**
     * Appends "\n" as a terminator and encodes in the default charset. Returns false on any write
     * failure.
     */
    public boolean _Send(String data){
        data += "\n";
        try {
            //escribimos el dato recibido
            this.mmOutputStream.write(data.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
