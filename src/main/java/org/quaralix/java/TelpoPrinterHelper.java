/*
 * Drives a USB thermal printer through static state shared by all methods. initPrinter creates and
 * configures one printer object, printBitMap and doPrint print decoded images with it,
 * getPrinterStatus queries it and stopPrinter releases it. While that object is null, print
 * requests are dropped and the status is 0x10, so initPrinter must run first. Each printed image
 * is also saved as a numbered PNG, and the counter resets on init and stop. createQrCode stands
 * apart: it packs a ZXing barcode into a 1-bit byte array with an 8-byte size header.
 */
package org.quaralix.java;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.NoPaperException;
import com.telpo.tps550.api.printer.OverHeatException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class TelpoPrinterHelper {

    /**
     * Null means not initialised. initPrinter sets it, and its catch block or stopPrinter sets it
     * back to null.
     */
    private static UsbThermalPrinter mUsbThermalPrinter = null;
    private static String printVersion = "";
    /**
     * Gray level applied during init and again before every print.
     */
    private static int printGray = 7;
    /**
     * Numbers the saved bitmaps; reset by initPrinter and stopPrinter.
     */
    private static int counter = 0;

    /**
     * Appends one timestamped line to log_java.txt in external storage, opening the file in append
     * mode on each call. Any failure is ignored, so logging never interrupts the caller.
     */
    private static void addLogString(String txt){

        try {
            String timestamp = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            String rootPath = Environment.getExternalStorageDirectory().toString();
            File file = new File(rootPath + "/log_java.txt");

            FileOutputStream fOut = new FileOutputStream(file, true);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fOut));
            bw.write(timestamp + ": " + txt);
            bw.newLine();
            bw.close();
            fOut.close();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Writes bmp as a PNG file, e.g. cnt 3 and suffix "40" give print_3_40.png. Failures are
     * ignored.
     */
    private static void saveBitmap(Bitmap bmp, int cnt, String nameSuffix)
    {
        try {
            String rootPath = Environment.getExternalStorageDirectory().toString();
            FileOutputStream fOut = new FileOutputStream(new File(rootPath + "/print_" + cnt + "_" + nameSuffix + ".png"));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Returns width as 4 bytes, then height as 4 bytes, then the rows as packed bits. On any
     * encoding error it returns 8 zero bytes, which reads as a 0x0 image.
     */
    public static byte[] createQrCode(String str, int targetWidth, int targetHeight, int targetType) {

        byte[] ba = null;
        // targetType is an ordinal into BarcodeFormat, so its meaning follows that enum's order.
        // An out-of-range value throws here, before the try block, and reaches the caller.
        BarcodeFormat type = BarcodeFormat.values()[targetType];
        int bmpWidth = targetWidth;
        int bmpHeight = targetHeight;

        try {

            MultiFormatWriter writer = new MultiFormatWriter();

            BitMatrix matrix = writer.encode(str, type, bmpWidth, bmpHeight);
            // The matrix can differ from the requested size, so its real dimensions are used for
            // packing and for the header.
            bmpWidth = matrix.getWidth();
            bmpHeight = matrix.getHeight();

            Log.v("GH_TOZED_TAGET_SIZE", String.format("%dx%d", bmpWidth, bmpHeight));

            // Bytes per row, rounded up: width 100 gives 13 bytes, and the last 4 bits of each row
            // stay zero.
            int lineByteSize = bmpWidth % 8 == 0 ? (bmpWidth / 8) : (bmpWidth / 8 + 1);

            ba = new byte[lineByteSize * bmpHeight + 8]; // первые 8 - два инта = размеры
            Arrays.fill(ba, (byte)0);
            for (int y = 0; y < bmpHeight; y++) {
                for (int lx = 0; lx < bmpWidth; lx++) {
                    if (matrix.get(lx, y)) {
                        // Packs pixels MSB-first after the 8-byte header, e.g. pixel lx=10 sets
                        // mask 0x80>>2 = 0x20 in byte 8 + y*lineByteSize + 1.
                        ba[y * lineByteSize + 8 + lx / 8] |= 0x80 >> (lx % 8);
                    }
                }
            }

            // ByteBuffer is big-endian by default, so width 300 is written as bytes 00 00 01 2C.
            byte[] wbytes = ByteBuffer.allocate(4).putInt(bmpWidth).array();
            byte[] hbytes = ByteBuffer.allocate(4).putInt(bmpHeight).array();

            ba[0]=wbytes[0];
            ba[1]=wbytes[1];
            ba[2]=wbytes[2];
            ba[3]=wbytes[3];

            ba[4]=hbytes[0];
            ba[5]=hbytes[1];
            ba[6]=hbytes[2];
            ba[7]=hbytes[3];

        } catch (Exception e) {
            ba = new byte[8];
            Arrays.fill(ba, (byte)0);
            Log.v("GH_TOZED", "I_CANT"+e.toString());
        }
        return ba;
    }


    /**
     * Acts only when no printer exists, and a repeated call just logs. The counter resets either
     * way.
     */
    public static void initPrinter(Context ctx) {
        counter = 0;

        if(mUsbThermalPrinter == null) {

            addLogString("ITNI_REQUESTED");

            try {
                mUsbThermalPrinter = new UsbThermalPrinter(ctx);
                addLogString("ITNI object created");
                // Setup runs as start, reset, gray, alignment, then version, with a log line after
                // each step so the log shows how far setup got.
                mUsbThermalPrinter.start(0);

                addLogString("ITNI start complete");

                mUsbThermalPrinter.reset();
                addLogString("ITNI reset complete");

                mUsbThermalPrinter.setGray(printGray);
                mUsbThermalPrinter.setAlgin(1);
                addLogString("ITNI params set");

                printVersion = mUsbThermalPrinter.getVersion();
                addLogString("ITNI version received");

            } catch (TelpoException e) {
                e.printStackTrace();
                addLogString("INIT_ERROR: " + e.toString());
                mUsbThermalPrinter.stop();
                mUsbThermalPrinter = null;
                printVersion = "";
            } finally {
                // Runs after success or a TelpoException, and reports the version unless it is
                // null; after an error it reports an empty string.
                addLogString("INIT_FINNALY: " + printVersion);
                if (printVersion != null) {
                    MainActivityJavaNatives.sendPrinterInitResult(printVersion);
                }
            }
        }
        else
            addLogString("ITNI_REQUESTED_IGNORED");
    }

    /**
     * Returns the version cached at init without querying the printer, and also sends it to native
     * code; the argument plays no part.
     */
    public static String getPrinterVersion(String str) {
        addLogString("PRINTER_VERSION_REQUESTED");
        MainActivityJavaNatives.sendPrinterVersion(printVersion);

        return printVersion;
    };

    /**
     * Returns the checkStatus value on success, 0x1 for NoPaperException, 0x2 for
     * OverHeatException, 0x11 for any other exception and 0x10 when not initialised.
     */
    public static int getPrinterStatus()
    {
        addLogString("PRINTER_STATUS_REQUESTED");

        int prStatus = 0;
        if(mUsbThermalPrinter==null)
            return 0x10;

        try
        {
            prStatus=  mUsbThermalPrinter.checkStatus();
        }
        catch(NoPaperException e)
        {
            addLogString("EXCEPTION_11: " + e.toString());
            prStatus = 0x1;
        }
        catch(OverHeatException e)
        {
            addLogString("EXCEPTION_12: " + e.toString());
            prStatus = 0x2;
        }
        catch(Exception e)
        {
            addLogString("EXCEPTION_13: " + e.toString());
            prStatus = 0x11;
        }

        return prStatus;
    }

    /**
     * Stops and releases the printer, then sleeps 500 ms on the calling thread before returning;
     * when no printer exists it only logs and resets the counter.
     */
    public static void stopPrinter() {
        addLogString("STOP_PRINTER_REQUESTED");
        counter = 0;
        if(mUsbThermalPrinter!=null) {
            mUsbThermalPrinter.stop();
            mUsbThermalPrinter = null;
            try{
                    Thread.sleep(500);
            }
            catch(Exception e)
            {}
        }
    }

    /**
     * Logs the walk size, then prints only if the printer is initialised; otherwise it logs a
     * cancel marker.
     */
    public static void printBitMap(Context ctx, byte[] bitmapArray, int walkSize) {

        addLogString("PRINT_REQUESTED: " + String.format("%d",walkSize));

        if (mUsbThermalPrinter != null) {
            doPrint(bitmapArray, walkSize);
        }
        else
            addLogString("PRINT_CANCEL_BY: NULL");
    }

    public static void doPrint(byte[] bitmapArray, int walkSize){

        if(mUsbThermalPrinter!=null)
        {
            try
            {
                // Decodes an encoded image with BitmapFactory, saves a numbered copy and then
                // prints it. Any exception is logged and not rethrown.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);

                saveBitmap(bitmap, counter, String.format("%d",walkSize));
                counter++;

                mUsbThermalPrinter.setGray(printGray);
                // The second printLogo argument is true only when walkSize <= 0; a positive
                // walkSize instead walks the paper by that amount after printing.
                mUsbThermalPrinter.printLogo(bitmap, walkSize <= 0);

                if (walkSize > 0)
                   mUsbThermalPrinter.walkPaper(walkSize);

           }
           catch(Exception e)
           {
               addLogString("PRINT_EXCEPTION_2: " + e.toString());
           }
        }
    }
}
