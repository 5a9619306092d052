/*
 * Declares the native methods through which the Java side passes single string results, such as
 * barcodes, log lines, versions and paths, to native code.
 */
package org.quaralix.java;

class MainActivityJavaNatives
{
    public static native void sendBarcodeResult(String barcode);
    public static native void sendLogMessage(String message);
    public static native void sendServiceVersionResult(String version);
    public static native void sendSdCardPath(String path);
    public static native void sendPrinterInitResult(String result);
    public static native void sendPrinterVersion(String version);
    public static native void sendCheckSdkServiceInstalledResult(String result);

}
