// Stand-in for the app's C++ side, which receives MainActivityJavaNatives' callbacks through JNI in the real app.
// A Robolectric shadow: it records each callback as "name: value" for tests to read, and logs it.
package org.quaralix.java;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = MainActivityJavaNatives.class, isInAndroidSdk = false)
public class ShadowMainActivityJavaNatives
{
    public static final List<String> calls = new ArrayList<>();

    private static void record(String name, String value)
    {
        calls.add(name + ": " + value);
        Log.i("NativeSide", name + ": " + value);
    }

    @Implementation protected static void sendBarcodeResult(String barcode) { record("sendBarcodeResult", barcode); }
    @Implementation protected static void sendLogMessage(String message) { record("sendLogMessage", message); }
    @Implementation protected static void sendServiceVersionResult(String version) { record("sendServiceVersionResult", version); }
    @Implementation protected static void sendSdCardPath(String path) { record("sendSdCardPath", path); }
    @Implementation protected static void sendPrinterInitResult(String result) { record("sendPrinterInitResult", result); }
    @Implementation protected static void sendPrinterVersion(String version) { record("sendPrinterVersion", version); }
    @Implementation protected static void sendCheckSdkServiceInstalledResult(String result) { record("sendCheckSdkServiceInstalledResult", result); }

    // Robolectric runs a @Resetter only through its annotation processor, which is not published for 4.18.1:
    // the tests call reset() before each test.
    @Resetter
    public static void reset()
    {
        calls.clear();
    }
}
