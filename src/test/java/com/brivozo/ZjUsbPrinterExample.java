/*
 * Drives ZjUsbPrinterPlugin through the stub messenger the way the engine and the system would,
 * and prints each answer. It attaches the plug-in and plugs in two fake devices. It then asks for
 * the device list and sends a print job for the device that lacks permission. Next it plays the
 * system's grant broadcast and pumps the main looper until the job is answered. Last it shows the
 * bytes the fake printer took. The job, answerPermission, await and Answer helpers are static so
 * that ZjUsbPrinterPluginTest can import them.
 */
package com.brivozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbprinter.ShadowUsbPrinter;

/**
 * The start: does the engine's part (attach, the Dart side's calls, detach) and the system's part
 * (the USB permission answer), and prints what the plug-in answers.
 * Run with: mvn -q test -Dtest=ZjUsbPrinterExample -Dtext="..."
 */
@RunWith(RobolectricTestRunner.class)
public class ZjUsbPrinterExample {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The stub messenger hands each call straight to the channel's handler on this thread, so
        // an answer that is not posted for later is set before send returns.
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        ZjUsbPrinterPlugin plugin = new ZjUsbPrinterPlugin();
        plugin.onAttachedToEngine(binding);

        // Endpoint 0x01 is an OUT endpoint and permitted is false, so this print job has to wait
        // for the permission broadcast below.
        UsbDevice printer = ShadowUsbPrinter.attach("/dev/bus/usb/001/002", 0x0416, 0x5011,
                UsbConstants.USB_CLASS_PRINTER, 0x01, false);
        // A HID device with only an IN endpoint, but with permission; nothing here prints to it,
        // so it only shows up in the device list.
        ShadowUsbPrinter.attach("/dev/bus/usb/001/003", 0x046d, 0xc077, UsbConstants.USB_CLASS_HID, 0x81, true);

        Answer devices = new Answer();
        messenger.send("zj_usb_printer", new MethodCall("getDeviceList", null), devices);
        System.out.println("getDeviceList: " + devices);

        String text = System.getProperty("text", "Hello, printer!\n");
        Answer printed = new Answer();
        messenger.send("zj_usb_printer", new MethodCall("printBytes",
                job(printer.getVendorId(), printer.getProductId(), text.getBytes(StandardCharsets.UTF_8))), printed);
        // Without permission the job is still unanswered here, so printing printed at this point
        // would give "(no answer)".
        System.out.println("printBytes: waiting for USB permission");
        // The broadcast is sent after the job, so the plug-in is already waiting for it.
        answerPermission(app, true);
        // await pumps the paused main looper; without it a posted answer would never be delivered.
        System.out.println("printBytes: " + await(printed));
        System.out.println("printer received: " + new String(ShadowUsbPrinter.printed(), StandardCharsets.UTF_8));

        // Detaching clears the channel's handler and unregisters the receiver, as
        // ZjUsbPrinterPluginTest checks.
        plugin.onDetachedFromEngine(binding);
    }

    /**
     * Builds the printBytes arguments; the ints are boxed to Integer, and data may be null, which
     * the tests expect to be answered with bad_arguments.
     */
    static Map<String, Object> job(int vendorId, int productId, byte[] data) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("vendorId", vendorId);
        arguments.put("productId", productId);
        arguments.put("data", data);
        return arguments;
    }

    /** The system's answer to requestPermission, which does nothing under Robolectric. */
    static void answerPermission(Context context, boolean granted) {
        // setPackage makes the broadcast explicit to this app, and the action has to match the one
        // the plug-in's receiver listens for, or the waiting job stays unanswered.
        context.sendBroadcast(new Intent("com.brivozo.USB_PERMISSION")
                .setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /** Runs the paused main looper, where results are posted, until the answer comes. */
    static Answer await(Answer answer) throws InterruptedException {
        // At most 500 rounds of idle plus a 10 ms sleep, so roughly 5 s before giving up; the
        // Answer is returned even when no answer came, with given still false.
        for (int i = 0; i < 500 && !answer.given; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep happens only while there is no answer, so an answer posted before the
            // first idle returns at once.
            if (!answer.given) Thread.sleep(10);
        }
        return answer;
    }

    /** What the Dart side gets back for one call. */
    static final class Answer implements MethodChannel.Result {
        /**
         * Set by all three callbacks, so await and the tests can tell "no answer yet" apart from a
         * null result.
         */
        boolean given;
        Object value;
        String error;

        @Override
        public void success(Object result) {
            given = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // errorDetails is dropped; value holds the message, so success values and error
            // messages share one field.
            given = true;
            error = errorCode;
            value = errorMessage;
        }

        @Override
        public void notImplemented() {
            given = true;
            error = "notImplemented";
        }

        @Override
        public String toString() {
            if (!given) return "(no answer)";
            // For example, success(true) gives "true", error("busy", null, …) gives "busy", and
            // notImplemented gives "notImplemented", because value stays null there.
            return error == null ? String.valueOf(value) : error + (value == null ? "" : ": " + value);
        }
    }
}
