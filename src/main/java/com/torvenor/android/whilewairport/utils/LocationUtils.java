package com.torvenor.android.whilewairport.utils;

import android.location.Location;

public class LocationUtils {

      /** Determines whether one location reading is better than the current location fix
       * @param location  The new location that you want to evaluate
       * @param currentBestLocation  The current location fix, to which you want to compare the new one
       * @return <code>true</code> if <code>location</code> is declared to be the best fix
       */
      public static boolean isBetterLocation(Location location, Location currentBestLocation) {
    
              // The new location must not be null; only the current fix may be.
              if (currentBestLocation == null)
                      // A new location is always better than no location
                      return true;
    
              // Check whether the new location fix is newer or older
              long timeDelta = location.getTime() - currentBestLocation.getTime();
              // OLD is 10,000 ms. A fix more than ten seconds newer wins outright, and one more
              // than ten seconds older loses, without comparing accuracy.
              boolean isSignificantlyNewer = timeDelta > OLD;
              boolean isSignificantlyOlder = timeDelta < -OLD;
              boolean isNewer = timeDelta > 0;
    
              // If it's been more than ten seconds since the current location, use the new location
              // because the user has likely moved
              if (isSignificantlyNewer)
                      return true;
              else if (isSignificantlyOlder)
                      return false;
    
              // Check whether the new location fix is more or less accurate
              int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
              // Accuracy is a radius, so a larger value is worse. The int cast truncates toward
              // zero, so a delta of 0.7 counts as 0: neither more nor less accurate.
              boolean isLessAccurate = accuracyDelta > 0;
              boolean isMoreAccurate = accuracyDelta < 0;
              // 200 is in the unit of getAccuracy, which the platform gives in meters.
              boolean isSignificantlyLessAccurate = accuracyDelta > 200;
    
              // Check if the old and new location are from the same provider
              boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
    
              // Determine location quality using a combination of timeliness and accuracy
              if (isMoreAccurate)
                      return true;
              else if (isNewer && !isLessAccurate)
                      return true;
              else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                      return true;
    
              // Also reached when the two times are equal, or the new one is up to ten seconds
              // older, and it is not more accurate.
              return false;
      }
    
      /** Checks whether two providers are the same 
       * @param provider1 The first provider that is evaluated for equality
       * @param provider2 The second provider that is evaluated for equality
       * @return  <code>true</code> if the provider1 is equal to provider2 
       */
      public static boolean isSameProvider(String provider1, String provider2) {
              // Two null providers count as the same.
              if (provider1 == null)
                      return provider2 == null;
              else
                      return provider1.equals(provider2);
      }
      
      private static final int OLD = 1000 * 10;
}
