/*
 * Lets the user type feedback and send it through the web service. On success it thanks the user
 * and closes. Otherwise it shows an error toast and keeps the text for another try.
 */
package com.welvotro.smarttraxx;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.welvotro.webservice.WebService;

import org.ksoap2.serialization.SoapObject;

public class Feedback extends AppCompatActivity {

    EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        feedbackText = (EditText) findViewById(R.id.feedbackText);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        String text = feedbackText.getText().toString().trim();
        // Whitespace-only input counts as empty and is rejected before any service call.
        if (text.isEmpty()) {
            Toast.makeText(this, "Please enter your feedback", Toast.LENGTH_SHORT).show();
            return;
        }

        // The text reaches the service through this global rather than as an InvokeMethod
        // argument, so it is set before the call.
        GlobalVariables.mobileFeedback = text;
        boolean sent = false;
        try {
            SoapObject so = WebService.InvokeMethod("sendFeedback");
            // Counts as sent only when the first property reads exactly "true"; a null result or
            // an exception leaves it false.
            sent = so != null && so.getProperty(0).toString().equals("true");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (sent) {
            Toast.makeText(this, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "Unable to send feedback. Please try again", Toast.LENGTH_SHORT).show();
        }
    }
}
