package com.dratara.listener;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

// Ecouteur des mises a jour GPS : tant qu'il est enregistre, le GPS reste actif et
// LocationManager.getLastKnownLocation() donne la derniere position, lue par ScheduledTask.
public class LancerLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
