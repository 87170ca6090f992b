/*
 * Handles a Firebase instance-ID token refresh, and acts only when no registration ID is stored
 * yet. In that case it saves the new token, calls the deleteClientRow web method, and calls
 * continueLoad if the current activity is a Transit_Selection. Later refreshes, once
 * GlobalVariables.registrationID is set, change nothing.
 */
package com.welvotro.background;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.smarttraxx.Transit_Selection;
import com.welvotro.webservice.WebService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh()
    {
        //Get updated InstanceID token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        try
        {
            if(GlobalVariables.registrationID.equals("")) {
                GlobalVariables.registrationID = refreshedToken;
                Log.d(TAG, "Refreshed token: " + refreshedToken);

                try
                {
                    // A failure here is only reported to Crashlytics and does not stop
                    // continueLoad below.
                    WebService.InvokeMethod("deleteClientRow");
                }
                catch(Exception ex)
                {
                    Crashlytics.logException(ex);
                }

                if (GlobalVariables.currentAct instanceof Transit_Selection) {
                    ((Transit_Selection) GlobalVariables.currentAct).continueLoad();
                }
            }
        }
            catch (Exception e){
                e.printStackTrace();
            }
    }
}
