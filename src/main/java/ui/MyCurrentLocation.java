/*
 * Shows the device's current position as a map marker, refreshed once a minute. onCreate loads the
 * layout and asks the map fragment for its map asynchronously, and onMapReady answers by storing
 * the map and starting a background polling thread. That thread reads the position from
 * EMPositionSenderThread and posts each update through a Handler, so the marker and camera change
 * on the thread that created the Handler. onDestroy interrupts the thread to end the polling.
 */
package ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.LinearLayout;

import au.alrevo.EMViewController;
import au.ixvito.EMPositionSenderThread;

import com.elevenminds.protech.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

public class MyCurrentLocation extends EMViewController implements OnMapReadyCallback {

	Handler __h;
	Thread __poller;
	private LinearLayout __mapContainer;
	Marker marker;
	GoogleMap __mapView = null;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Establish the layout of the screen designed for this class
		setContentView(R.layout.ac_current_location);
		
		__mapContainer = (LinearLayout)findViewById(R.id.currentLocation_mapContainer);
		
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.alerts_map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		
		__mapView = googleMap;

        // The Handler binds to the looper of the thread calling onMapReady, which the Maps API
        // runs on the main thread, so posted updates reach the map there.
        __h = new Handler();

		// Poll the current position once a minute and show it on the map, until onDestroy
		__poller = new Thread("LocalPosition"){
			public void run(){
				while(!isInterrupted()) {

					final List<HashMap<String, String>> eventList = EMPositionSenderThread._ObtainPosition();

					if (eventList != null) {
						// Only the first entry is used, and its d_latitude and d_longitude strings
						// are parsed into the marker position.
						final HashMap<String, String> postItem = eventList.get(0);
						final LatLngBounds.Builder builder = new LatLngBounds.Builder();
						// Add current position
						final LatLng latLng = new LatLng(Double.parseDouble(postItem.get("d_latitude")),
								Double.parseDouble(postItem.get("d_longitude")));
						builder.include(latLng);
						// The map and marker are changed inside the posted task rather than on the
						// polling thread.
						__h.post(() -> {
							_PrintI(String.format("Refreshing to position:%s", postItem.get("i_id")));
							// The marker is created on the first refresh and moved afterwards, so
							// repeated polls keep a single "Me" marker.
							if (marker == null) {
								marker = __mapView.addMarker(new MarkerOptions().title("Me").position(latLng));
							} else {
								marker.setPosition(latLng);
							}
							// The bounds hold a single point, so the camera centres on it; the
							// explicit 500 by 500 pixel size with 50 pixel padding lets the update
							// be built without waiting for map layout.
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 500, 500, 50);
							googleMap.moveCamera(cameraUpdate);
						});
					}
                    try {
						// 60000 ms is one minute. An interrupt ends the polling.
						sleep(60000);
					} catch (InterruptedException e) {
						// Returning ends run when the interrupt arrives during the sleep; an
						// interrupt that arrives at another time is caught by the loop's
						// isInterrupted check.
						return;
					}


				}
			}};
		__poller.start();

	}

	@Override
	protected void onDestroy() {
		// The null check is needed because the poller only exists once onMapReady has run.
		if (__poller != null) __poller.interrupt();
		super.onDestroy();
	}

}
