package com.welvotro.webservice;

import static org.junit.Assert.assertEquals;

import com.welvotro.AppTest;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

public class WebServiceTest extends AppTest {

    // A service thread and the UI thread call the web service at once: each gets the answer to its own call
    @Test
    public void concurrentCallsEachGetTheirOwnAnswer() throws Exception {
        startedActivity(startApp("Central University"));
        // An array so the lambda can count; the count is read only after join, which makes the
        // other thread's writes visible.
        final int[] systemsAnswers = {0};
        Thread other = new Thread(() -> {
            for (int i = 0; i < 20; i++) {
                SoapObject so = WebService.InvokeMethod("getSmartTraxxSystems");
                if (so.getProperty(0).toString().startsWith("Central University|"))
                    systemsAnswers[0]++;
            }
        });
        other.start();
        for (int i = 0; i < 20; i++)
            assertEquals(2, WebService.InvokeMethod("getAnnouncements").getPropertyCount());
        other.join();
        assertEquals(20, systemsAnswers[0]);
    }
}
