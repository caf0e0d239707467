/*
 * Base activity for the app's screens. onCreate checks marker interfaces to flag a launcher, set
 * up local request storage and choose the Firebase role. onStart then checks Firebase and uploads
 * the token for activities that implement EMIFirebase but not EMIImeiFirebase. The class also
 * provides keyboard, toast, logging, connectivity and navigation helpers, and a ShouldGoBack hook
 * that both the back key and menu item selection consult.
 */
package au.alrevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;
import au.galdavo.EMIFirebase;
import au.galdavo.EMTokenManager;

import com.elevenminds.android_utilities.R;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class EMViewController extends Activity {
	/**
	 * onCreate sets at most one of these two; CheckFirebaseToken reads whichever one is non-null.
	 */
	private EMIFirebase __firebase;
	private EMIImeiFirebase __imeiFirebase;

	protected boolean __isLauncher;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this instanceof EMILauncherController) {
			__isLauncher = true;
		}
		// An EMIImeiFirebase implementer is stored only in __imeiFirebase, so onStart does not run
		// the Firebase check for it.
		if (this instanceof EMIImeiFirebase) {
			__imeiFirebase = (EMIImeiFirebase) this;
		} else if (this instanceof EMIFirebase) {
			__firebase = (EMIFirebase) this;
		}
		if (__isLauncher) {
			EMLocalRequest._Setup(getApplicationContext());
		}
		// Uses reflection to set ViewConfiguration's permanent-menu-key flag to false; any
		// failure, such as the field being absent, is printed and ignored.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (__firebase != null) {
			CheckFirebaseStatus();
		}
	}

	/**
	 * The token step runs when FCM is already ready or when _RequestEnableFCM returns true;
	 * otherwise the user sees only a toast.
	 */
	protected final void CheckFirebaseStatus() {
		if (EMTokenManager._IsFCMReady(this) || EMTokenManager._RequestEnableFCM(this)) {
			CheckFirebaseToken();
		} else {
			_ShowToastMessage("Notificaciones no disponibles");
		}
	}

	/**
	 * Requires one of the two Firebase roles to be set. A null parameter map stops the upload.
	 * When the em_imei_name resource is non-empty, the device IMEI is added under that key, and
	 * the upload is skipped if no IMEI is found; with an empty name the parameters are uploaded
	 * unchanged.
	 */
	private void CheckFirebaseToken() {
		HashMap<String, Object> params = (__firebase != null ? __firebase : __imeiFirebase)._GetTokenParams();
		if (params == null) {
			return;
		}
		String imeiKeyName = getResources().getString(R.string.em_imei_name);
		String imeiKeyValue = null;
		if (imeiKeyName.length() > 0) {
			imeiKeyValue = EMGeneralInfo._FindIMEI(this);
			if (imeiKeyValue == null) {
				return;
			}
		}
		if (imeiKeyName.length() > 0) {
			params.put(imeiKeyName, imeiKeyValue);
		}
		EMTokenManager._UploadToken(this, params, null);
	}

	public boolean _IsInternetConnectionAvailable(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks Wi-Fi first, then mobile; other network types, or a radio the device lacks, count
		// as offline.
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(netInfo == null || !netInfo.isConnected()){
			netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			return netInfo != null && netInfo.isConnected();
		}
		return true;
	}

	/**
	 * Does nothing when no view has focus.
	 */
	protected void HideSoftKeyboard() {
		if (getCurrentFocus()!= null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Focus is requested first so the input method has a target view.
	 */
	protected void ShowSoftKeyboard(final View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		view.requestFocus();
		imm.showSoftInput(view, 0);
	}

	public void _ShowToastMessage(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * These log helpers tag each message with the runtime class name, so subclasses log under
	 * their own name.
	 */
	public void _PrintA(String message) {
		EMDebug._A(getClass().getName(), message);
	}

	public void _PrintW(String message) {
		EMDebug._W(getClass().getName(), message);
	}

	public void _PrintE(String message) {
		EMDebug._E(getClass().getName(), message);
	}

	public void _PrintI(String message) {
		EMDebug._I(getClass().getName(), message);
	}

	public void _PresentViewController(final Class<? extends EMViewController> viewControllerClass) {
		Intent intent = new Intent(getApplicationContext(), viewControllerClass);
		startActivity(intent);
	}

	/**
	 * Each extra value must be a HashMap or a String: maps are added as HashMap<String, String>,
	 * and anything else is cast to String, throwing ClassCastException if it is neither. An empty
	 * map starts the activity with no extras.
	 */
	@SuppressWarnings("unchecked")
	public void _PresentViewController(final Class<? extends EMViewController> viewControllerClass, HashMap<String, Object> extraParams) {
		Intent intent = new Intent(getApplicationContext(), viewControllerClass);
		for (String key : extraParams.keySet()) {
			Object object = extraParams.get(key);
			if (object instanceof HashMap) {
				intent.putExtra(key, (HashMap<String, String>) object);
			} else {
				intent.putExtra(key, (Serializable) (String) object);
			}
		}
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// WillRototate receives the orientation from the current resources before super handles
		// the change.
		int newOrientation = getResources().getConfiguration().orientation;
		WillRototate(newOrientation);
		super.onConfigurationChanged(newConfig);
	}

	protected void WillRototate(int newOrientation) { }

	/**
	 * With the default ShouldGoBack this returns false, leaving the item unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return !ShouldGoBack();
	}

	@Override
	public void onBackPressed() {
		if (ShouldGoBack()) {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true by default; an override that returns false blocks the back key and makes menu
	 * selections report as handled.
	 */
	protected boolean ShouldGoBack() {
		return true;
	}
}
