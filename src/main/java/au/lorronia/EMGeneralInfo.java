/*
 * Supplies device identity and route lookups. _FindIMEI resolves a device identifier through a
 * fixed fallback chain and keeps the answer in a static field, so the first non-null value found
 * is returned for the rest of the process. The two route methods build the same parameter map,
 * with origin and destination as latitude/longitude pairs, and send it through EMNetJsonRequest.
 * One delivers the result asynchronously to a handler and the other returns it directly; both
 * accept only a JSON array reply as routes.
 */
package au.lorronia;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import au.quatetia.EMDebug;

import com.elevenminds.android_utilities.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;

public class EMGeneralInfo {
	
	private static final String __IMEI_LABEL = "__IMEI_LABEL";
	
	/**
	 * In-memory cache; it stays null after a failed lookup, so the next call tries the whole chain
	 * again.
	 */
	private static String __IMEI = null;
	
	public static String _FindIMEI(final Context CTX) {
		if (__IMEI != null) {
			return __IMEI;
		}
		
		// A value persisted by an earlier run wins over both the debug resource and the telephony
		// service.
		__IMEI = PreferenceManager.getDefaultSharedPreferences(CTX).getString(__IMEI_LABEL, null);
		
		if (__IMEI != null) {
			return __IMEI;
		}
		
		// A non-empty debug string replaces the real identifier but is cached only in memory; this
		// branch never writes it to preferences.
		final String DEBUG_IMEI = CTX.getResources().getString(R.string.em_imei_debug);
		if (DEBUG_IMEI.length() > 0) {
			EMDebug._E(EMGeneralInfo.class.getName(), "Using debug IMEI:" + DEBUG_IMEI);
			__IMEI = DEBUG_IMEI;
		} else {
			
			if (ActivityCompat.checkSelfPermission(CTX, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(CTX);
				
				final TelephonyManager TM = (TelephonyManager) CTX.getSystemService(Context.TELEPHONY_SERVICE);
				
				if (TM == null) {
					EMDebug._A(EMGeneralInfo.class.getName(), "No TelephonyManager found");
					return null;
				}
				
				// From Android O, getImei is tried first and getMeid covers devices that report no
				// IMEI; older releases use getDeviceId.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					__IMEI = TM.getImei();
					if (__IMEI == null) {
						__IMEI = TM.getMeid();
					}
				} else {
					__IMEI = TM.getDeviceId();
				}
				
				if (__IMEI != null) {
					SP.edit().putString(__IMEI_LABEL, __IMEI).apply();
				}
				
			} else {
				EMDebug._E(EMGeneralInfo.class.getName(), "Permission denied for deviceID");
			}
		}
		
		return __IMEI;
	}
	
	public static void _FindRoutes(final String url, final LatLng source, final LatLng dest, final HashMap<String, Object> extraParams, final EMDataRequest.EMIRequestResultHandler handler) {
		final HashMap<String, Object> params = new HashMap<>();
		if (extraParams != null && extraParams.size() > 0) {
			params.putAll(extraParams);
		}
		
		// These are put after extraParams, so they override same-named extras; each is sent as a
		// two-element array, e.g. [-33.87, 151.21].
		params.put("origen", new double[] { source.latitude, source.longitude });
		params.put("destino", new double[] { dest.latitude, dest.longitude });
		
		new EMNetJsonRequest<List<HashMap<String, Object>>, Object>(url, params, null, true, handler) {
			@Override
			protected List<HashMap<String, Object>> ExtraBackgroundProcess(final Object json, final Object identifier, final boolean newData) {
				// EMJsonParser yields a List for a top-level array and a HashMap for a non-empty
				// object; only the list counts as routes, while an object reply is logged as a
				// server error and gives null.
				List<HashMap<String, Object>> routes = json != null && json instanceof List ? (List<HashMap<String, Object>>) json : null;
				if (json != null && json instanceof HashMap) {
					EMDebug._A(getClass().getName(), "Server error:" + json);
				}
				
				return routes;
			}
		}.execute();
	}
	
	public static List<HashMap<String, Object>> _FindRoutesSync(final String url, final LatLng source, final LatLng dest, final HashMap<String, Object> extraParams) {
		final HashMap<String, Object> params = new HashMap<>();
		if (extraParams != null && extraParams.size() > 0) {
			params.putAll(extraParams);
		}
		
		params.put("origen", new double[] { source.latitude, source.longitude });
		params.put("destino", new double[] { dest.latitude, dest.longitude });
		
		// Same request without a handler, run through _GetData rather than execute, so its value
		// is returned straight to the caller.
		return new EMNetJsonRequest<List<HashMap<String, Object>>, Object>(url, params, null, true, null) {
			@Override
			protected List<HashMap<String, Object>> ExtraBackgroundProcess(final Object json, final Object identifier, final boolean newData) {
				List<HashMap<String, Object>> routes = json != null && json instanceof List ? (List<HashMap<String, Object>>) json : null;
				if (json != null && json instanceof HashMap) {
					EMDebug._A(getClass().getName(), "Server error:" + json);
				}
				
				return routes;
			}
		}._GetData();
	}
}
