package au.ixvito;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import au.quatetia.EMDebug;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class AUWebStream extends Service implements AUIStreamData, AUIBluetoothConnection {
    public static final String _WSS_ADDRESS = AUWebStream.class.getName()+"._WSS_ADDRESS";
    public static final String _DEVICE_ADDRESS = AUWebStream.class.getName()+"._DEVICE_ADDRESS";
    public static final String _DEVICE_PIN = AUWebStream.class.getName()+"._DEVICE_PIN";
    public static final String _COMAND = "COMAND";
    public static final String _CLOSE_WS_CONNECTION = "CLOSE_WS_CONNECTION";
    public static final String _SUCCESS_WS_CONNECTION = "SUCCESS_WS_CONNECTION";
    public static final String _ERROR_WS_CONNECTION = "ERROR_WS_CONNECTION";
    public static final String _CLOSE_BT_CONNECTION = "CLOSE_BT_CONNECTION";
    public static final String _CONNECT = "CONNECT";
    public static final String _EXIT = "EXIT";

    private AUBluetooth __btT;
    private WebSocket __ws;
    private String wssAddress = null;

    public AUWebStream() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EMDebug._E(getClass().getName(), "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String deviceAddress = null;
        String devicePIN = null;
        if(intent!=null){
            wssAddress = intent.getStringExtra(_WSS_ADDRESS);
            deviceAddress = intent.getStringExtra(_DEVICE_ADDRESS);
            devicePIN = intent.getStringExtra(_DEVICE_PIN);
        }

        if(wssAddress !=null) {
            if(__ws!=null) __ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Service stop");
            StartWSClient(wssAddress);
        }

        if(deviceAddress!=null){
            ConnectToDevice(deviceAddress, devicePIN);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EMDebug._W(getClass().getName(),"onDestroy");
        if(__ws!=null) __ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Service stop");
        CloseBTConnection();
        broadcastUpdate(_CLOSE_BT_CONNECTION);
    }

    private void CloseBTConnection(){
        if(__btT!=null){
            __btT._Close();
        }
    }

    private boolean ConnectToDevice(String devAddress, String pin){
        CloseBTConnection();

        __btT = new AUBluetooth(devAddress, pin);
        return __btT._Connect(this, this);
    }

    /**
     * Creacion del cliente WSS
     */
    private void StartWSClient(String URL){
        Request request = new Request.Builder().url(URL).build();
        EchoWebSocketListener wsl = new EchoWebSocketListener();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true);

        OkHttpClient client = builder.build();
        __ws = client.newWebSocket(request, wsl);
        client.dispatcher().executorService().shutdown();
    }


    //************** AUIStreamData ***********
    @Override
    public void OnNewData(List<byte[]> frame) {
        String mensaje = "";

        try {
            //Convertimos los datos
            for(byte[] b:frame){
                String line = new String(b, "US-ASCII");
                mensaje += line;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        EMDebug._W(getClass().getName(),mensaje);
        SendMessageToSocket(mensaje);
    }

    @Override
    public void OnStopListen() {
        EMDebug._E(getClass().getName(), "Stop Listen . . .");
        SendMessageToSocket("Conexión perdida!");
        broadcastUpdate(_CLOSE_BT_CONNECTION);
    }

    //************* AUIBluetoothConnection ***********
    @Override
    public void _OnConnected() {
        if(!__btT._Listen((byte) 10,this)){
            SendMessageToSocket("APP: ERROR AL CONECTAR");
        }
    }

    //************ Escribe el mensaje al socket ***********
    private void SendMessageToSocket(String mensaje){
        HashMap map = new HashMap();
        map.put("mensaje", mensaje);
        map.put("usuario","");
        map.put("grupo","");

        JSONObject obj = new JSONObject(map);
        String data = obj.toString();
        if(__ws!=null) __ws.send(data);
    }

    private void ChangeConnectionWSS(String newConnection){
        String fullURLString = wssAddress;

        int pos = fullURLString.lastIndexOf("/")+1;
        fullURLString = wssAddress.substring(0, pos);

        String currentConnection = wssAddress.substring(pos, wssAddress.length());

        if(!newConnection.equals(currentConnection)){
            __ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Service stop");
            wssAddress = fullURLString+newConnection;
            StartWSClient(wssAddress);
        }
    }

    private void broadcastUpdate(String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    private void broadcastUpdate(String action, String[] arg) {
        final Intent intent = new Intent(action);
        intent.putExtra(arg[0], arg[1]);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        //no permitimos vincular el servicio con otros componentes
        return null;
    }

    private final class EchoWebSocketListener extends WebSocketListener {
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            EMDebug._W(getClass().getName(),"Connected");
            broadcastUpdate(_SUCCESS_WS_CONNECTION);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            EMDebug._W(getClass().getName(), text);

            if(text.equals(_EXIT)) {
                CloseBTConnection();
                if (__btT!=null){
                    broadcastUpdate(_EXIT);
                }
            } else if (text.startsWith(_CONNECT+" ") && text.length()>8){
                //Formato "CONNECT direccion-pin"
                    String infoConnection = text.split(_CONNECT+" ")[1];
                    String[] infoConnectionArray = infoConnection.split("-");

                    if(infoConnectionArray.length<2){
                        SendMessageToSocket("APP: INFORMACION DE CONEXIÓN INCOMPLETA");
                        return;
                    }

                    String devAddress = infoConnectionArray[0];

                    if(devAddress.split(":").length==6){
                        //La conexion es valida para connectar sin buscar
                        if(ConnectToDevice(devAddress, infoConnectionArray[1])) {
                            ChangeConnectionWSS(devAddress);

                            broadcastUpdate(_CONNECT, new String[]{"device", devAddress});
                        } else {
                            EMDebug._W(getClass().getName(), "Error al conectarse con el dispositivo:"+infoConnectionArray[0]);
                            broadcastUpdate(_CONNECT, new String[]{"error", "Error al conectar con: "+infoConnectionArray[0]});
                        }
                    } else {
                        CloseBTConnection();

                        final String btName = devAddress;
                        __btT = new AUBluetooth(null, null);

                        __btT._Discover(AUWebStream.this,btName, true, deviceList -> {
                            if(deviceList.size()<1){
                                EMDebug._W(getClass().getName(), "No se encontro "+btName);
                                broadcastUpdate(_CONNECT, new String[]{"error", "Dispositivo: "+btName+", no disponible"});
                            } else {
                                BluetoothDevice device = deviceList.get(0);
                                if(ConnectToDevice(device.getAddress(), infoConnectionArray[1])) {
                                    //Cambiar el socket de recepcion
                                    ChangeConnectionWSS(btName);

                                    broadcastUpdate(_CONNECT, new String[]{"device", btName});
                                } else {
                                    EMDebug._W(getClass().getName(), "Error al conectarse con el dispositivo:"+ btName);
                                    broadcastUpdate(_CONNECT, new String[]{"error", "Error al conectar con: "+btName});
                                }
                            }
                        });
                    }
            } else if(text.startsWith("AT+")){
                if(__btT==null){
                    return;
                }
                boolean result = __btT._Send(text);

                if (!result) {
                    SendMessageToSocket("APP: ERROR AL ENVIAR");
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            EMDebug._E(getClass().getName(), "Desconnected:"+ reason+". Code:"+code);
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            broadcastUpdate(_CLOSE_WS_CONNECTION);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            EMDebug._E("OnFailure", " . . . F A I L U R E  . . . ");
            broadcastUpdate(_ERROR_WS_CONNECTION);
            t.printStackTrace();
        }
    }
}
