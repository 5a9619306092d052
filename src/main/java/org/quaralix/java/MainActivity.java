/*
 * Connects a Qt activity to Android services. Native code calls the static methods, which work
 * through the one instance stored by the constructor, and results return through the native send
 * methods. On creation the activity registers a broadcast receiver for three scanner-service
 * actions and forwards each action's string extra to native code; onDestroy unregisters it. A scan
 * can also be launched as an activity for result, and while it runs a countdown timer repeats an
 * on-screen prompt until the result cancels it. Package-manager checks decide whether the scanner
 * activity is launched and report whether the external service is installed.
 */
package org.quaralix.java;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    /**
     * Set by the constructor and dereferenced by every static entry point, so none of them may be
     * called before the activity is constructed.
     */
    private static MainActivity m_instance;
    /**
     * Request code given to startActivityForResult and matched in onActivityResult to pick out
     * scan results from other results.
     */
    private final int SCAN_REQUEST  = 292;
    private BroadcastReceiver serviceIntentReceiver;
    private Integer maxCheckImageIndex = 0;
    /**
     * Holds the text of the most recent showToast call.
     */
    public String toastMessage = "";

    /**
     * Runs for at most 300000 ms with a tick every 2000 ms, so the prompt can show about 150 times
     * if no scan result comes back; onActivityResult cancels it early.
     */
    private CountDownTimer barcodeCountDownTimer = new CountDownTimer(300000, 2000) {
        public void onTick(long millisUntilFinished) {
             // Posts the toast to the UI thread so it is built and shown there whatever thread the
             // tick runs on.
             m_instance.runOnUiThread(new Runnable() {
                 public void run() {
                     String s = "РАЗМЕСТИТЕ ШТРИХКОД В РАМКЕ";
                     Toast toast = Toast.makeText(m_instance, s, Toast.LENGTH_SHORT);
                     // Places the toast at the bottom centre, raised 33 pixels from the bottom
                     // edge.
                     toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 33);
                     toast.show();
                 }
             });

        }

         public void onFinish() {
         }
    };

    public MainActivity()
    {
        m_instance = this;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        IntentFilter theFilter = new IntentFilter();
        // The filter must list every action the receiver handles, because an action missing here
        // never reaches onReceive.
        theFilter.addAction("com.telpo.tps550.api.demo.BARCODE_SCAN_RESULT");
        theFilter.addAction("com.telpo.tps550.api.demo.SAVE_LOG_STRING");
        theFilter.addAction("com.telpo.tps550.api.demo.VERSION_RESULT");

        // Закинем получатель широкавещательных сообщений
        serviceIntentReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String intentName = intent.getAction();

                // Each branch forwards only when its expected extra is present; unknown actions
                // and missing extras are dropped without notice.
                if (intentName.equals("com.telpo.tps550.api.demo.BARCODE_SCAN_RESULT"))
                {
                    if(intent.hasExtra("barcode"))
                    {
                        String barcode = intent.getStringExtra("barcode");
                        MainActivityJavaNatives.sendBarcodeResult(barcode);
                    }
                }
                else
                    if (intentName.equals("com.telpo.tps550.api.demo.SAVE_LOG_STRING"))
                    {
                        if(intent.hasExtra("log"))
                        {
                            String logMessage = intent.getStringExtra("log");
                            MainActivityJavaNatives.sendLogMessage(logMessage);
                        }
                    }
                    else
                        if (intentName.equals("com.telpo.tps550.api.demo.VERSION_RESULT"))
                        {
                            if(intent.hasExtra("version"))
                            {
                                String version = intent.getStringExtra("version");
                                MainActivityJavaNatives.sendServiceVersionResult(version);
                            }
                        }
            }
        };

        // Возбудим задачу по регистрации получателей широковещательных сообщений
        registerReceiver(serviceIntentReceiver, theFilter);
    }

    /**
     * Can be called from any thread: it stores the text, then posts a long toast to the UI thread.
     */
    static public void showToast(String txt)
    {
        m_instance.toastMessage = txt;
        m_instance.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(m_instance, txt, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Launches the capture activity only when its package has at least one activity. The prompt
     * timer starts only if the launch call returns normally; an ActivityNotFoundException is
     * swallowed, and no result is sent.
     */
    static public void startBarcodeScanner()
    {
        if(m_instance.checkPackage("com.telpo.tps550.api")) {
            Intent intent= new Intent();
            intent.setClassName("com.telpo.tps550.api", "com.telpo.tps550.api.barcode.Capture");
            try {
                m_instance.startActivityForResult(intent, m_instance.SCAN_REQUEST);
                m_instance.barcodeCountDownTimer.start();
            } catch(ActivityNotFoundException e) {

            }
        }
    }

    /**
     * Any scan result cancels the prompt timer. The qrCode extra is forwarded only when resultCode
     * is 0 and data is non-null, and it is null if the extra is absent.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == m_instance.SCAN_REQUEST) {
            m_instance.barcodeCountDownTimer.cancel();
            if(resultCode==0) {
                if (data != null) {

                    String qrcode=data.getStringExtra("qrCode");
                    Log.d("Qt","onActivityResult BARCODE_: " + qrcode);
                    MainActivityJavaNatives.sendBarcodeResult(qrcode);

                }
            }
        }
     }

    /**
     * Sends one broadcast that carries a single string extra, e.g. action A with key "log" and
     * data "x" gives an Intent for A with extra log=x.
     */
    static public void sendApiServerBroadcast(String intent_name, String bundle_key, String bundle_data)
    {
        m_instance.sendBroadcast(new Intent(intent_name).putExtra(bundle_key, bundle_data));
    }

    /**
     * Unregisters before calling super.onDestroy so the receiver from onCreate does not outlive
     * the activity.
     */
    @Override public void onDestroy()
    {
        unregisterReceiver(serviceIntentReceiver);
        super.onDestroy();
    }

    /**
     * Returns nothing; the external storage root path goes to native code through the callback
     * instead.
     */
    static public void getSdCardPath(String s)
    {
        String sdpath = Environment.getExternalStorageDirectory().toString();
        MainActivityJavaNatives.sendSdCardPath(sdpath);
    }

    /**
     * True when queryIntentActivities finds at least one activity in the package, so an installed
     * package with no activities counts as absent.
     */
    private boolean checkPackage(String packageName){
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent().setPackage(packageName);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (resolveInfoList != null && resolveInfoList.size()>=1){
            return true;
        }
        return false;
    }

    /**
     * When the package has no launch intent, logs a marker through native code and returns.
     * FLAG_ACTIVITY_NEW_TASK starts the other app in a task of its own.
     */
    private void startNewExternalServiceActivity()
    {
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.zcs.ttlicn_apiservice");
        if(null==intent)
        {
            MainActivityJavaNatives.sendLogMessage("NO_INTENT_FOR_START_SERVICE");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    static  public void startExternalService(String dummy)
    {
        m_instance.startNewExternalServiceActivity();
    }

    /**
     * Reports the string "1" when the service package has an activity and "0" otherwise.
     */
    static  public void checkSdkServiceInstalled(String dummy)
    {
        String res="0";
        if(m_instance.checkPackage("com.zcs.ttlicn_apiservice"))
            res = "1";
        MainActivityJavaNatives.sendCheckSdkServiceInstalledResult(res);
    }

}
