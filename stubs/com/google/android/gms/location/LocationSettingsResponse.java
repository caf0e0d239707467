// Stand-in for Google Play services' LocationSettingsResponse: the settings are met.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
