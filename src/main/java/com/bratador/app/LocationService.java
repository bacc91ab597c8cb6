package com.bratador.app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;

import com.bratador.exceptions.NoAvailableLocationProviderException;

import java.io.IOException;
import java.util.List;

/**
 * Where the device is and what places are called, through the platform's location manager and
 * geocoder.
 */
public class LocationService {
    private final LocationManager mLocationManager;
    private final String mProvider;

    public LocationService(Context context) throws NoAvailableLocationProviderException {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            mProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            mProvider = LocationManager.GPS_PROVIDER;
        } else {
            throw new NoAvailableLocationProviderException();
        }
    }

    public Location getLastKnownLocation() {
        return mLocationManager.getLastKnownLocation(mProvider);
    }

    /**
     * The first place the geocoder finds for a name or post code, or null.
     */
    public Address getLocation(FragmentActivity activity, String location) throws IOException {
        List<Address> addresses = new Geocoder(activity).getFromLocationName(location, 1);
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    }

    public String getLocationName(Address address) {
        String name = address.getLocality();
        return name != null ? name : address.getPostalCode();
    }

    /**
     * The name of the place at the coordinates, or null when the geocoder knows none.
     */
    public String getLocationName(FragmentActivity activity, double latitude, double longitude) throws IOException {
        List<Address> addresses = new Geocoder(activity).getFromLocation(latitude, longitude, 1);
        return addresses == null || addresses.isEmpty() ? null : getLocationName(addresses.get(0));
    }
}
