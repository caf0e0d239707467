package au.ixvito;

import android.text.TextUtils;

import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public abstract class EMPositionSenderThread extends Thread {
    private final long _1D = 86400000;
    //Default upload rate, each 2 seconds
    private static int __DESIRED_UPLOAD_RATE = 2;
    private static int __UPLOAD_RATE = __DESIRED_UPLOAD_RATE;
    private static final SimpleDateFormat __FMT = new SimpleDateFormat("yyyyMMddHHmmss");

    static {
        __FMT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public abstract String _GetIMEI();
    public abstract String _GetUploadURL();

    /** Database table fields */
    private static final String _TABLE_NAME = EMPositionCollector.class.getSimpleName();
    private final static HashMap<String, String> __TABLE_FIELDS;
    static {
        __TABLE_FIELDS = new HashMap<>();
        __TABLE_FIELDS.put("i_id", "INTEGER PRIMARY KEY");

        __TABLE_FIELDS.put("f_gps_accuracy","FLOAT");
        __TABLE_FIELDS.put("i_gps_date","INTEGER");

        __TABLE_FIELDS.put("d_latitude","TEXT");
        __TABLE_FIELDS.put("d_longitude","TEXT");
        __TABLE_FIELDS.put("d_altitude","DOUBLE");
        __TABLE_FIELDS.put("i_speed","INTEGER");
        __TABLE_FIELDS.put("i_bearing","INTEGER");
        __TABLE_FIELDS.put("i_battery","INTEGER");

        __TABLE_FIELDS.put("dt_send_time","TEXT DEFAULT NULL");
        __TABLE_FIELDS.put("b_sent","BOOLEAN DEFAULT 0");
    }

    /**
     * Whether this thread should stop.
     */
    private volatile boolean __shouldStop;

    public EMPositionSenderThread() {
        super("EMPositionSenderThread");
        __shouldStop = false;
    }

    /**
     * Saves the position to the local database.
     *
     * @param gpsData the position to save
     */
    public void _SaveGPSInfo(HashMap<String, String> gpsData){
        //Create the table
        EMLocalRequest._CreateTable(EMPositionSenderThread._TABLE_NAME, EMPositionSenderThread.__TABLE_FIELDS);
        EMDebug._W(EMPositionCollector.class.getName(),gpsData.toString());

        //Save the data
        List<HashMap<String, String>> values = new ArrayList<>();
        values.add(gpsData);

        //Save the values parameters
        EMLocalRequest._Save(_TABLE_NAME, values, __TABLE_FIELDS.keySet().toArray(new String[__TABLE_FIELDS.keySet().size()]));
    }

    /**
     * Get the last position from database
     *
     * @return the last position
     */
    public static List<HashMap<String, String>> _ObtainPosition(){
        String fields = "i_gps_date, d_altitude, d_latitude, d_longitude";
        return  EMLocalRequest._Load(_TABLE_NAME, fields, new String[]{}, "ORDER BY i_gps_date DESC LIMIT 1");
    }

    /**
     * Get the positions from database after the given instant
     *
     * @param instant the timestamp to get values after
     * @return the positions, newest first
     */
    public static List<HashMap<String, String>> _ObtainPosition(Long instant){

        if(instant==null){
            return _ObtainPosition();
        }

        String fields = "i_gps_date, d_altitude, d_latitude, d_longitude";
        return  EMLocalRequest._Load(_TABLE_NAME, fields, new String[]{}, "WHERE i_gps_date > "+instant+" ORDER BY i_gps_date DESC");
    }

    @Override
    public void interrupt(){
        // The flag is set first, so the woken thread sees it and leaves its loop.
        __shouldStop = true;
        super.interrupt();
    }

    @Override
    public void run() {
        EMDebug._W(getClass().getName(), "Starting EMPositionSenderThread process");

        while(!__shouldStop){
            String imei = _GetIMEI();
            String serverUrl = _GetUploadURL();
            if(serverUrl!=null && imei!=null){
                //Send the pending position values
                SendPositionData(serverUrl, imei);
            } else {
                EMDebug._W(getClass().getName(), "Send info not found. IMEI:"+imei+" URL: "+serverUrl);
            }

            try {
                long sleepValue = __UPLOAD_RATE;
                sleep(sleepValue*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        EMDebug._W(getClass().getName(), "Stopping EMPositionSenderThread process");
    }


    /**
     * Gets the last unsent information from the GPS data table
     * and sends an HTTP request to the server
     *
     * @param url server url to send the information to
     * @param IMEI the phone's IMEI ID
     */
    private void SendPositionData(String url, String IMEI){
        //Load the unsent values
        List<HashMap<String, String>> values = EMLocalRequest._Load(_TABLE_NAME,"*", new String[]{}, "WHERE b_sent =0 ORDER BY i_id ASC LIMIT 10");

        if(values!=null){
            //Create array to send
            List<String> sendData = new ArrayList<>(values.size());
            String dateNow = __FMT.format(new Date());

            List<String> ids = new ArrayList<>();

            for(HashMap<String, String> v:values){
                ids.add(v.get("i_id"));
                String gpsString = GetGpsString(v, dateNow, IMEI);
                sendData.add(gpsString);
            }

            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("Tramas", sendData.toArray(new String[values.size()]));

            EMNetJsonRequest<String, HashMap<String, Object>> jreq = new EMNetJsonRequest<>(url, false);
            final Object result = jreq._DoInBackground((response, tag, error)-> {
                String responseResult=null;

                if (response != null) {
                    responseResult= (String) response.values().iterator().next();
                }

                if(responseResult!=null && responseResult.equals("1")) {
                    __UPLOAD_RATE = __DESIRED_UPLOAD_RATE;

                    String pks = TextUtils.join("' OR i_id = '", ids);
                    String updateQuery = String.format("UPDATE %s SET b_sent= '1', dt_send_time = '%s' WHERE i_id ='%s'",
                            _TABLE_NAME, dateNow, pks);

                    EMLocalRequest._Perform(updateQuery);
                }

                return responseResult;
            })._Build(parameters);


            EMDebug._W(getClass().getName(), "SendPositionData result:"+result);

            if (result==null || !result.equals("1")){
                if(__UPLOAD_RATE<3600) {
                    //Back off the upload rate, up to one hour
                    __UPLOAD_RATE += 2;
                }
            }
        }
    }

    private String GetGpsString(HashMap<String, String> gpsData, String sendTime, String IMEI) {
        String timestampMillis = gpsData.get("i_gps_date");
        String dateGPS = __FMT.format(new Date(Long.parseLong(timestampMillis)));

        return String.format("+RESP:%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "GTERI",//static
                "208504",//static
                IMEI,
                "ANDROID",//static
                "00000002",//static
                "",//CName
                "10",//static
                "1",//static
                "1",//static
                gpsData.get("i_speed"),//speed
                gpsData.get("i_bearing"),//course
                gpsData.get("d_altitude"),//altura
                gpsData.get("d_longitude"),//longitud
                gpsData.get("d_latitude"),//latitud
                dateGPS,//fechaGPS
                "",//hdop
                "",//sari
                "",//satellitesSeen
                "",//satellitesUsed
                "",//glonass_used
                "0",//beidou
                "0",//galileo
                "",//reserved
                "",//mcco
                gpsData.get("i_battery"),//voltage
                "000000",//fuel
                "0",//inout
                "0",//temperature
                sendTime,//fechaSistema
                gpsData.get("i_id"));
    }
}
