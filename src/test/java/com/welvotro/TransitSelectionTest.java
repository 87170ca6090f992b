package com.welvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.welvotro.smarttraxx.DoubleDrawerActivity;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.smarttraxx.Transit_Selection;

import org.junit.Test;

public class TransitSelectionTest extends AppTest {

    @Test
    public void pickingASystemLoadsItAndOpensTheMainScreen() throws Exception {
        Transit_Selection selection = startApp("Central University");
        Intent next = startedActivity(selection);

        assertEquals(DoubleDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Central University", pref("system"));
        assertEquals("centralu", pref("busBuzz"));
        assertEquals(101, GlobalVariables.myCustomer.getCustomerID());
        assertEquals(3, GlobalVariables.routeDict.size());
        assertEquals("Student Union", GlobalVariables.busStopLookup.get(500L));
        assertFalse(GlobalVariables.routeSegmentList.isEmpty());
        assertNotNull(GlobalVariables.drawRoutes.get("11"));
    }
}
