/*
 * Checks TelpoPrinterHelper against the logging UsbThermalPrinter. Each printer call appears in
 * ShadowLog under the tag "UsbThermalPrinter", and printerCalls() turns those entries into a list
 * that tests search. The helper keeps one printer across calls. After each test, stopPrinter()
 * runs and both fault hooks are cleared, so the next test starts with no printer and with a
 * printer that starts and reports status normally. Status codes seen here: 0 ready, 0x1 no paper,
 * 0x2 overheated, 0x10 no printer, 0x11 any other printer fault.
 */
package org.quaralix.java;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.NoPaperException;
import com.telpo.tps550.api.printer.OverHeatException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TelpoPrinterHelperTest {

    /**
     * The application context is enough here; the helper needs no activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void clearCallbacks() {
        ShadowMainActivityJavaNatives.reset();
    }

    @After
    public void stopPrinter() {
        TelpoPrinterHelper.stopPrinter();
        // Both faults are static fields, so a fault left set would make start or checkStatus throw
        // in later tests.
        UsbThermalPrinter.setStatusFault(null);
        UsbThermalPrinter.setStartFault(null);
    }

    /**
     * Messages in logging order; Robolectric clears ShadowLog between tests, so the list covers
     * only the current test.
     */
    private static List<String> printerCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UsbThermalPrinter"))
            calls.add(item.msg);
        return calls;
    }

    @Test
    public void createQrCodeHoldsZxingMatrixAfterBigEndianSize() throws Exception {
        String text = "https://example.org/receipt/42";
        // Expected layout: width and height as 4-byte big-endian ints, then each row packed 8
        // pixels per byte, leftmost pixel in the top bit, padded to whole bytes. A width of 101
        // gives (101 + 7) / 8 = 13 bytes per row.
        byte[] ba = TelpoPrinterHelper.createQrCode(text, 101, 101, 11);
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 101, 101);

        // ByteBuffer reads big-endian by default, which is what tests the header's byte order.
        ByteBuffer header = ByteBuffer.wrap(ba);
        assertEquals(matrix.getWidth(), header.getInt());
        assertEquals(matrix.getHeight(), header.getInt());
        int lineBytes = (matrix.getWidth() + 7) / 8;
        assertEquals(8 + lineBytes * matrix.getHeight(), ba.length);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                assertEquals(matrix.get(x, y), (ba[8 + y * lineBytes + x / 8] & (0x80 >> (x % 8))) != 0);

        // Empty text gives only the 8-byte header, with both sizes zero, rather than an exception.
        assertArrayEquals(new byte[8], TelpoPrinterHelper.createQrCode("", 101, 101, 11));
    }

    @Test
    public void initPrinterStartsThePrinterOnceAndReportsItsVersion() {
        TelpoPrinterHelper.initPrinter(ctx);
        // containsAll is used rather than equality, since the constructor also logs "created".
        // Init starts with type 0, gray 7 and alignment 1.
        assertTrue(printerCalls().containsAll(asList("start 0", "reset", "setGray 7", "setAlgin 1", "getVersion")));
        assertEquals(0, TelpoPrinterHelper.getPrinterStatus());
        assertEquals("stand-in 1.0", TelpoPrinterHelper.getPrinterVersion(""));
        // Init sends the version string as its result; getPrinterVersion returns it and sends it
        // again.
        assertEquals(asList("sendPrinterInitResult: stand-in 1.0", "sendPrinterVersion: stand-in 1.0"),
                ShadowMainActivityJavaNatives.calls);

        // A second init while a printer is held neither starts it again nor sends a callback.
        TelpoPrinterHelper.initPrinter(ctx);
        assertEquals(1, Collections.frequency(printerCalls(), "start 0"));
        assertEquals(2, ShadowMainActivityJavaNatives.calls.size());
    }

    @Test
    public void initPrinterThatFailsToStartLeavesNoPrinterAndCanBeRetried() {
        TelpoPrinterHelper.initPrinter(ctx);
        TelpoPrinterHelper.stopPrinter();
        UsbThermalPrinter.setStartFault(new TelpoException());
        TelpoPrinterHelper.initPrinter(ctx);
        // The failed start sends an empty init result. Its "stop" is the second one, after the
        // explicit stop above, so a printer that fails to start is stopped and dropped.
        assertEquals("sendPrinterInitResult: ", ShadowMainActivityJavaNatives.calls.get(1));
        assertEquals(0x10, TelpoPrinterHelper.getPrinterStatus());
        assertEquals(2, Collections.frequency(printerCalls(), "stop"));

        UsbThermalPrinter.setStartFault(null);
        // With the fault cleared, a third "start 0" follows and status is ready, so the failed
        // attempt left nothing held.
        TelpoPrinterHelper.initPrinter(ctx);
        assertEquals(3, Collections.frequency(printerCalls(), "start 0"));
        assertEquals(0, TelpoPrinterHelper.getPrinterStatus());
    }

    @Test
    public void getPrinterStatusMapsThePrintersFaults() {
        // Before init there is no printer, which reads as 0x10 rather than throwing.
        assertEquals(0x10, TelpoPrinterHelper.getPrinterStatus());
        TelpoPrinterHelper.initPrinter(ctx);
        UsbThermalPrinter.setStatusFault(new NoPaperException());
        assertEquals(0x1, TelpoPrinterHelper.getPrinterStatus());
        UsbThermalPrinter.setStatusFault(new OverHeatException());
        assertEquals(0x2, TelpoPrinterHelper.getPrinterStatus());
        UsbThermalPrinter.setStatusFault(new TelpoException());
        // A plain TelpoException, neither subclass, maps to 0x11.
        assertEquals(0x11, TelpoPrinterHelper.getPrinterStatus());
    }

    @Test
    public void printBitMapPrintsTheImageAndWalksThePaper() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 48x20 PNG; only its size shows in the printer log.
        Bitmap.createBitmap(48, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        TelpoPrinterHelper.printBitMap(ctx, png.toByteArray(), 5);
        // Without init, nothing reaches the printer.
        assertTrue(printerCalls().isEmpty());

        TelpoPrinterHelper.initPrinter(ctx);
        TelpoPrinterHelper.printBitMap(ctx, png.toByteArray(), 5);
        TelpoPrinterHelper.printBitMap(ctx, png.toByteArray(), 0);
        List<String> calls = printerCalls();
        // A positive count prints with printLogo false and then walks that many lines. A count of
        // 0 sets gray 7 and prints with printLogo true, without walking.
        assertEquals(asList("printLogo 48x20 false", "walkPaper 5", "setGray 7", "printLogo 48x20 true"),
                calls.subList(calls.indexOf("printLogo 48x20 false"), calls.size()));

        // A copy is written to external storage as print_0_5.png; decoding it checks that its size
        // is kept.
        Bitmap copy = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/print_0_5.png");
        assertEquals(48, copy.getWidth());
        assertEquals(20, copy.getHeight());
    }

    @Test
    public void stopPrinterForgetsThePrinter() {
        TelpoPrinterHelper.initPrinter(ctx);
        TelpoPrinterHelper.stopPrinter();
        assertTrue(printerCalls().contains("stop"));
        // After stop, the helper answers 0x10, as before any init.
        assertEquals(0x10, TelpoPrinterHelper.getPrinterStatus());
    }

    @Test
    public void printerCallsAreLoggedWithTimestamps() throws Exception {
        TelpoPrinterHelper.initPrinter(ctx);
        TelpoPrinterHelper.getPrinterStatus();
        // Each call is appended to log_java.txt as "HH:mm:ss.SSS: EVENT"; the first line comes
        // from init and the last from the status request.
        List<String> log = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "log_java.txt").toPath());
        assertTrue(log.get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}: ITNI_REQUESTED"));
        assertTrue(log.get(log.size() - 1).endsWith(": PRINTER_STATUS_REQUESTED"));
    }
}
