/*
 * Converts a location to a map point and decides whether a new location fix should replace the
 * current best one, judging first by age, then by accuracy and provider.
 */
package com.eltevik.save.util;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class LocationUtil
{
    /**
     * Two minutes in milliseconds (120000), the age gap beyond which time alone decides.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    
    private LocationUtil() {}
    
    public static GeoPoint locationToGeoPoint(Location location) {
    	// GeoPoint takes microdegrees, so 47.123456 becomes 47123456; the cast truncates toward
    	// zero.
    	return new GeoPoint( (int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
    }
    public static boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        boolean isBetter = false;
        
        if (currentBestLocation == null)
        {
            // A new location is always better than no location
            isBetter = true;
        }
        else 
        {
            // Positive when the new fix is later; a fix 90000 ms newer is within two minutes, so
            // accuracy decides.
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;
            
            if (isSignificantlyNewer)
            {
                isBetter = true;
            }
            else if (isSignificantlyOlder)
            {
                isBetter = false;
            }
            else 
            {
                // Accuracy is a radius in meters, so a positive difference means the new fix is
                // worse; the cast drops fractions, so 20.8 against 20.0 counts as equal.
                int accuracyDelta = (int)( location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // A newer fix up to 200 m worse can still win, but only from the same provider:
                // 150 m worse wins, 250 m worse does not.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
                
                if (isMoreAccurate)
                {
                    isBetter = true;
                }
                else if (isNewer && !isLessAccurate)
                {
                    isBetter = true;
                }
                else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                {
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    private static boolean isSameProvider(String provider1, String provider2)
    {
        // Two null providers count as the same.
        return (provider1 == null) ? (provider2 == null) : provider1.equals(provider2);
    }

    
}
