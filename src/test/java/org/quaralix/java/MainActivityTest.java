/*
 * Drives MainActivity under Robolectric and checks each bridge it offers to the native side:
 * broadcasts from an external service become callbacks, and static helpers show toasts, start
 * activities and send broadcasts. Every callback lands in ShadowMainActivityJavaNatives.calls.
 * launch() clears that list and then builds a fresh activity, so each test reads only its own
 * calls. The static helpers are observed through the activity built in launch(). install() makes a
 * package resolvable, so a test can see a helper act both without and with its target.
 */
package org.quaralix.java;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Action whose barcode is read from the "barcode" extra; serviceBroadcastsHandTheirExtrasOn
     * shows that a "code" extra is not picked up.
     */
    private static final String ACTION_BARCODE = "com.telpo.tps550.api.demo.BARCODE_SCAN_RESULT";
    /**
     * Package that startExternalService and checkSdkServiceInstalled look for; install() registers
     * SERVICE_PACKAGE + ".MainActivity" under it.
     */
    private static final String SERVICE_PACKAGE = "com.zcs.ttlicn_apiservice";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Cleared before setup() rather than after, so callbacks sent while the activity is
        // created stay visible to the test.
        ShadowMainActivityJavaNatives.reset();
        // setup() takes the activity through create, start, resume and visible, so its receivers
        // are live before a test sends broadcasts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Registers the component with an ACTION_MAIN/CATEGORY_LAUNCHER filter in the shadow package
     * manager, so intent resolution for that package finds an entry activity.
     * addActivityIfNotPresent keeps a repeated call from adding the component twice.
     */
    private void install(String packageName, String activityName) throws Exception {
        ComponentName component = new ComponentName(packageName, activityName);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, launcher);
    }

    @Test
    public void startsReceivesServiceBroadcastsAndUnregistersOnDestroy() {
        // The activity reports the test build's application id, which differs from the Java
        // package.
        assertEquals("org.ru.ahandynew", activity.getPackageName());

        activity.sendBroadcast(new Intent(ACTION_BARCODE).putExtra("barcode", "4601234567893"));
        // sendBroadcast only queues delivery; idling the main looper runs onReceive before the
        // assertion.
        ShadowLooper.idleMainLooper();
        assertEquals("[sendBarcodeResult: 4601234567893]", ShadowMainActivityJavaNatives.calls.toString());

        // After destroy, the second broadcast must not reach the activity: calls keeps only the
        // first entry, and the application has no receivers left.
        controller.destroy();
        activity.sendBroadcast(new Intent(ACTION_BARCODE).putExtra("barcode", "0000000000000"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowMainActivityJavaNatives.calls.size());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void serviceBroadcastsHandTheirExtrasOn() {
        // Three broadcasts give two callbacks, in send order. The barcode intent carries "code"
        // instead of "barcode", so it yields no sendBarcodeResult.
        activity.sendBroadcast(new Intent("com.telpo.tps550.api.demo.SAVE_LOG_STRING").putExtra("log", "service started"));
        activity.sendBroadcast(new Intent("com.telpo.tps550.api.demo.VERSION_RESULT").putExtra("version", "2.1"));
        activity.sendBroadcast(new Intent(ACTION_BARCODE).putExtra("code", "4601234567893"));
        ShadowLooper.idleMainLooper();
        assertEquals(asList("sendLogMessage: service started", "sendServiceVersionResult: 2.1"),
                ShadowMainActivityJavaNatives.calls);
    }

    @Test
    public void showToastShowsALongToast() {
        // Called with no context of its own; the looper is idled in case the toast is posted to
        // the main thread.
        MainActivity.showToast("ОПЛАТА ПРОШЛА");
        ShadowLooper.idleMainLooper();
        assertEquals("ОПЛАТА ПРОШЛА", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void startBarcodeScannerStartsCaptureAndHandsOnItsResult() throws Exception {
        MainActivity.startBarcodeScanner();
        // With no capture activity installed, nothing is started for result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        install("com.telpo.tps550.api", "com.telpo.tps550.api.barcode.Capture");
        MainActivity.startBarcodeScanner();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.telpo.tps550.api.barcode.Capture", started.intent.getComponent().getClassName());
        // 292 is also the request code passed to onActivityResult below.
        assertEquals(292, started.requestCode);

        // Two seconds on the main looper let a delayed hint toast appear after capture starts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("РАЗМЕСТИТЕ ШТРИХКОД В РАМКЕ", ShadowToast.getTextOfLatestToast());

        // Even with resultCode 0 (RESULT_CANCELED), the "qrCode" extra is handed on as the
        // barcode. No further hint toast appears during the next ten seconds.
        activity.onActivityResult(292, 0, new Intent().putExtra("qrCode", "t=20261212T0930&s=150.00"));
        int hints = ShadowToast.shownToastCount();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(hints, ShadowToast.shownToastCount());
        assertEquals(asList("sendBarcodeResult: t=20261212T0930&s=150.00"), ShadowMainActivityJavaNatives.calls);
    }

    @Test
    public void sendApiServerBroadcastIsReceivedWithItsExtra() {
        final List<String> received = new ArrayList<>();
        // Registered on the activity so the helper's broadcast can be seen with its extra under
        // the given key.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("request"));
            }
        }, new IntentFilter("com.zcs.ttlicn_apiservice.API_REQUEST"));

        MainActivity.sendApiServerBroadcast("com.zcs.ttlicn_apiservice.API_REQUEST", "request", "{\"sum\":150}");
        ShadowLooper.idleMainLooper();
        assertEquals(asList("{\"sum\":150}"), received);
    }

    @Test
    public void getSdCardPathSendsTheExternalStoragePath() {
        // The argument is ignored in effect; the reply is the external storage directory as a
        // string.
        MainActivity.getSdCardPath("");
        assertEquals(asList("sendSdCardPath: " + Environment.getExternalStorageDirectory()),
                ShadowMainActivityJavaNatives.calls);
    }

    @Test
    public void startExternalServiceStartsTheServiceInANewTask() throws Exception {
        // Without the package there is nothing to start, and this is reported as a log message
        // rather than thrown.
        MainActivity.startExternalService("");
        assertEquals(asList("sendLogMessage: NO_INTENT_FOR_START_SERVICE"), ShadowMainActivityJavaNatives.calls);

        install(SERVICE_PACKAGE, SERVICE_PACKAGE + ".MainActivity");
        MainActivity.startExternalService("");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SERVICE_PACKAGE + ".MainActivity", started.getComponent().getClassName());
        // Tested as a bit, since other flags may be set too.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void checkSdkServiceInstalledAnswersWhetherTheServiceIsThere() throws Exception {
        MainActivity.checkSdkServiceInstalled("");
        install(SERVICE_PACKAGE, SERVICE_PACKAGE + ".MainActivity");
        MainActivity.checkSdkServiceInstalled("");
        // One result per call, "0" before install and "1" after.
        assertEquals(asList("sendCheckSdkServiceInstalledResult: 0", "sendCheckSdkServiceInstalledResult: 1"),
                ShadowMainActivityJavaNatives.calls);
    }
}
