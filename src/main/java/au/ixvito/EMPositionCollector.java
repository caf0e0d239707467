package au.ixvito;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;

import com.elevenminds.android_utilities.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.HashMap;

public class EMPositionCollector extends EMPositionTracker {

    private String __savedIMEI;
    private String __uploadUrl;

    public static LocationRequest _GetLocationRequest(Context context){
        int UPDATE_INTERVAL = context.getResources().getInteger(R.integer.em_gps_position_rate);
        int FASTEST_INTERVAL = context.getResources().getInteger(R.integer.em_gps_position_rate_max);

        // Create the location request to start receiving updates
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL*1000);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL*1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return mLocationRequest;
    }

    @Override
    protected LocationRequest GetLocationRequest() {
        return EMPositionCollector._GetLocationRequest(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EMLocalRequest._Setup(getApplicationContext());
        __uploadUrl = getResources().getString(R.string.em_gps_url);
    }

    @Override
    public void _OnStatusChanged(byte status, Exception error){
        EMLocalRequest._Setup(getApplicationContext());
        __positionSender.start();
    }

    //Periodically sends the stored positions to the server
    private final EMPositionSenderThread __positionSender = new EMPositionSenderThread() {
        @Override
        public String _GetIMEI() {
            if(__savedIMEI==null) {
                __savedIMEI = EMGeneralInfo._FindIMEI(EMPositionCollector.this);
            }
            return __savedIMEI;
        }

        @Override
        public String _GetUploadURL() {
            return __uploadUrl;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        __positionSender.interrupt();
    }

    @Override
    protected void OnLocationUpdate(Location loc) {

    }

    @Override
    protected void OnLocationUpdate(LocationResult result) {
        Location loc = result.getLastLocation();

        // Read the battery state from the sticky broadcast
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

        int level = -1;
        int scale = -1;

        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        float bat = (float) level / (float) scale;
        bat*=100;

        HashMap<String, String> gpsInfo = new HashMap<>();
        gpsInfo.put("f_gps_accuracy", String.format("%s", loc.getAccuracy()));
        gpsInfo.put("i_gps_date", String.format("%s", loc.getTime()));

        gpsInfo.put("d_latitude", String.format("%s", loc.getLatitude()));
        gpsInfo.put("d_longitude", String.format("%s", loc.getLongitude()));
        gpsInfo.put("d_altitude", String.format("%s", loc.getAltitude()));
        gpsInfo.put("i_speed", String.format("%s", loc.getSpeed()));
        gpsInfo.put("i_bearing", String.format("%s", loc.getBearing()));
        gpsInfo.put("i_battery", String.format("%s", bat));
        __positionSender._SaveGPSInfo(gpsInfo);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
