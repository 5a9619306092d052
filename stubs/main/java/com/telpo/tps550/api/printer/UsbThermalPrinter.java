// Stand-in for the Telpo SDK's USB thermal printer, a device; no registry serves it.
// It has only the members that TelpoPrinterHelper calls and logs each call with its values under the tag "UsbThermalPrinter".
// checkStatus() answers 0 unless a test has set a fault with setStatusFault(); start() throws the fault set with setStartFault().
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.telpo.tps550.api.TelpoException;

public class UsbThermalPrinter
{
    private static final String TAG = "UsbThermalPrinter";
    private static TelpoException statusFault = null;
    private static TelpoException startFault = null;

    public static void setStatusFault(TelpoException fault)
    {
        statusFault = fault;
    }

    public static void setStartFault(TelpoException fault)
    {
        startFault = fault;
    }

    public UsbThermalPrinter(Context context)
    {
        Log.i(TAG, "created");
    }

    public void start(int type) throws TelpoException
    {
        Log.i(TAG, "start " + type);
        if (startFault != null)
            throw startFault;
    }

    public void reset() throws TelpoException
    {
        Log.i(TAG, "reset");
    }

    public void setGray(int gray) throws TelpoException
    {
        Log.i(TAG, "setGray " + gray);
    }

    public void setAlgin(int align) throws TelpoException
    {
        Log.i(TAG, "setAlgin " + align);
    }

    public String getVersion() throws TelpoException
    {
        Log.i(TAG, "getVersion");
        return "stand-in 1.0";
    }

    public int checkStatus() throws TelpoException
    {
        Log.i(TAG, "checkStatus " + statusFault);
        if (statusFault != null)
            throw statusFault;
        return 0;
    }

    public void printLogo(Bitmap bitmap, boolean isBuffer) throws TelpoException
    {
        Log.i(TAG, "printLogo " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + isBuffer);
    }

    public void walkPaper(int line) throws TelpoException
    {
        Log.i(TAG, "walkPaper " + line);
    }

    public void stop()
    {
        Log.i(TAG, "stop");
    }
}
