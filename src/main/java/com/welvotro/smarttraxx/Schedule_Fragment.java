/*
 * Shows the customer's schedule name as a title and the schedule text returned by the
 * getBusSchedule2 service call.
 */
package com.welvotro.smarttraxx;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.welvotro.webservice.WebService;

import org.ksoap2.serialization.SoapObject;

public class Schedule_Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_frag, container, false);
        TextView title = (TextView) view.findViewById(R.id.scheduleTitle);
        TextView schedule = (TextView) view.findViewById(R.id.scheduleText);

        // A missing customer throws here and is caught together with any service error, which
        // leaves the views as inflated and is logged to Crashlytics.
        try {
            title.setText(GlobalVariables.myCustomer.getBusScheduleName());
            SoapObject so = WebService.InvokeMethod("getBusSchedule2");
            // Only the first property of the result is shown.
            if (so != null)
                schedule.setText(so.getProperty(0).toString());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return view;
    }
}
