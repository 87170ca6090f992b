/*
 * Checks and requests runtime location permission for one Activity, held from construction. The
 * check is true only when fine and coarse location are both granted, and the request asks for both
 * together whenever either is missing.
 */
package com.welvotro;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class MarshmallowPermissions {
    Activity activity;

    public MarshmallowPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForLocation() {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int result1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (result != PackageManager.PERMISSION_GRANTED ||
                result1 != PackageManager.PERMISSION_GRANTED){
            return false;
        } else {
            return true;
        }
    }

    public void requestPermissionForLocation(int result) {
        int state1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int state2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (state1!= PackageManager.PERMISSION_GRANTED ||
                state2 != PackageManager.PERMISSION_GRANTED){

            // The int argument only serves as the request code. The outcome is not returned here;
            // it arrives later in the activity's permission-result callback, carrying that same
            // code.
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    result);
        }
    }
}
