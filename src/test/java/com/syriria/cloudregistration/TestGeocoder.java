/*
 * Robolectric shadow of Geocoder whose getFromLocation returns one Address with the asked
 * coordinates and the static country, or an empty list while country is null; maxResults is
 * ignored.
 */
package com.syriria.cloudregistration;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder for the tests (robolectric.properties): answers the country that a test
 * sets for any place.
 */
@Implements(Geocoder.class)
public class TestGeocoder {

    public static String country = null;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        if (country != null) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setCountryName(country);
            addresses.add(address);
        }
        return addresses;
    }

    @Resetter
    public static void reset() {
        country = null;
    }
}
