package org.quaralix.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ACTION_BARCODE = "com.telpo.tps550.api.demo.BARCODE_SCAN_RESULT";

    @Before
    public void clearCallbacks() {
        ShadowMainActivityJavaNatives.reset();
    }

    @Test
    public void startsReceivesServiceBroadcastsAndUnregistersOnDestroy() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("org.ru.ahandynew", activity.getPackageName());

        activity.sendBroadcast(new Intent(ACTION_BARCODE).putExtra("barcode", "4601234567893"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[sendBarcodeResult: 4601234567893]", ShadowMainActivityJavaNatives.calls.toString());

        controller.destroy();
        activity.sendBroadcast(new Intent(ACTION_BARCODE).putExtra("barcode", "0000000000000"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowMainActivityJavaNatives.calls.size());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
