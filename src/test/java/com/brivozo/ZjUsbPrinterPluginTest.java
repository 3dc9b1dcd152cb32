/*
 * Robolectric tests of ZjUsbPrinterPlugin, run through the stub messenger against ShadowUsbPrinter
 * devices. Each test attaches the plug-in, plugs in fake devices, and sends calls on
 * "zj_usb_printer". It then checks the Answer's value or error code and the bytes the fake printer
 * kept. Calls that wait for permission or for the main looper are finished with await and
 * answerPermission from ZjUsbPrinterExample. JUnit builds a new instance per test, so the fields
 * are fresh each time. The shadow's buffer and stall flag are reset after each test by its
 * Provider, so printed() holds only the current test's bytes.
 */
package com.brivozo;

import static com.brivozo.ZjUsbPrinterExample.answerPermission;
import static com.brivozo.ZjUsbPrinterExample.await;
import static com.brivozo.ZjUsbPrinterExample.job;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.brivozo.ZjUsbPrinterExample.Answer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbprinter.ShadowUsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class ZjUsbPrinterPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final ZjUsbPrinterPlugin plugin = new ZjUsbPrinterPlugin();

    /**
     * The context is a parameter so that one test can attach with a wrapper that has no USB
     * service.
     */
    private FlutterPlugin.FlutterPluginBinding attach(Context context) {
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, messenger);
        plugin.onAttachedToEngine(binding);
        return binding;
    }

    /**
     * Returns the Answer as soon as the handler returns; a job that finishes later leaves it with
     * given false until await.
     */
    private Answer send(String method, Object arguments) {
        Answer answer = new Answer();
        messenger.send("zj_usb_printer", new MethodCall(method, arguments), answer);
        return answer;
    }

    private Answer print(UsbDevice device, byte[] data) {
        return send("printBytes", job(device.getVendorId(), device.getProductId(), data));
    }

    @Test
    public void attachSetsHandlerAndReceiverAndDetachRemovesBoth() {
        FlutterPlugin.FlutterPluginBinding binding = attach(app);
        // A List comes back even though no device is plugged in yet, which shows that attach set
        // the handler.
        assertTrue(send("getDeviceList", null).value instanceof List);
        // Exactly one receiver is expected after attach: the plug-in's permission receiver.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());

        plugin.onDetachedFromEngine(binding);
        // Once the handler is removed, the stub messenger itself answers notImplemented.
        assertEquals("notImplemented", send("getDeviceList", null).error);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void getDeviceListReportsEachDevice() {
        attach(app);
        // The ids are written in hex, but the list reports them as decimal ints: 0x0416 is 1046,
        // 0x5011 is 20497, 0x046d is 1133 and 0xc077 is 49271.
        ShadowUsbPrinter.attach("/dev/bus/usb/001/002", 0x0416, 0x5011, UsbConstants.USB_CLASS_PRINTER, 0x01, false);
        ShadowUsbPrinter.attach("/dev/bus/usb/001/003", 0x046d, 0xc077, UsbConstants.USB_CLASS_HID, 0x81, true);

        // A Set is used because the order of the list is not part of the check; isPrinter is
        // expected true only for the printer-class device.
        Set<String> devices = new HashSet<>();
        for (Object device : (List<?>) send("getDeviceList", null).value) {
            Map<?, ?> entry = (Map<?, ?>) device;
            devices.add(entry.get("name") + " " + entry.get("vendorId") + ":" + entry.get("productId")
                    + " " + entry.get("isPrinter"));
        }
        assertEquals(Set.of("/dev/bus/usb/001/002 1046:20497 true", "/dev/bus/usb/001/003 1133:49271 false"),
                devices);
    }

    @Test
    public void printWithPermissionSendsEveryChunkInOrder() throws InterruptedException {
        attach(app);
        // permitted is true, so no broadcast is needed and await alone finishes the job.
        UsbDevice printer = ShadowUsbPrinter.attach("printer", 1, 2, UsbConstants.USB_CLASS_PRINTER, 0x01, true);
        byte[] data = new byte[5000];
        // The values repeat every 251 bytes, so a run of bytes that is skipped, repeated or moved
        // breaks the comparison; for example, data[4999] is 4999 % 251 = 230.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251);

        Answer answer = await(print(printer, data));
        assertEquals(Boolean.TRUE, answer.value);
        assertArrayEquals(data, ShadowUsbPrinter.printed());
    }

    @Test
    public void printWithoutPermissionWaitsForTheBroadcast() throws InterruptedException {
        attach(app);
        UsbDevice printer = ShadowUsbPrinter.attach("printer", 1, 2, UsbConstants.USB_CLASS_PRINTER, 0x01, false);

        Answer first = print(printer, new byte[] {1, 2, 3});
        // Running all posted work still leaves the first job unanswered, because it waits for the
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.given);
        // A second job sent while the first is waiting is answered "busy" at once, without any
        // await.
        assertEquals("busy", print(printer, new byte[] {4}).error);

        answerPermission(app, true);
        assertEquals(Boolean.TRUE, await(first).value);
        assertArrayEquals(new byte[] {1, 2, 3}, ShadowUsbPrinter.printed());

        // This job too waits for a broadcast, even though the earlier one granted permission; the
        // denial answers it.
        Answer denied = print(printer, new byte[] {5});
        answerPermission(app, false);
        assertEquals("permission_denied", await(denied).error);
        // The denied job wrote nothing, so the buffer still holds only the first job's bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, ShadowUsbPrinter.printed());
    }

    @Test
    public void noBulkOutOrNoBytesTakenAnswersPrintFailed() throws InterruptedException {
        attach(app);
        // Endpoint 0x81 is IN, so this device has no bulk OUT endpoint to print through.
        UsbDevice reader = ShadowUsbPrinter.attach("reader", 1, 2, UsbConstants.USB_CLASS_PRINTER, 0x81, true);
        UsbDevice printer = ShadowUsbPrinter.attach("printer", 3, 4, UsbConstants.USB_CLASS_PRINTER, 0x01, true);

        assertEquals("print_failed", await(print(reader, new byte[] {1})).error);
        // From here on, every bulkTransfer takes 0 bytes, and the test expects such a transfer to
        // fail the job.
        ShadowUsbPrinter.stall();
        assertEquals("print_failed", await(print(printer, new byte[] {1})).error);
        // An empty buffer shows that neither failing job wrote anything.
        assertEquals(0, ShadowUsbPrinter.printed().length);
    }

    @Test
    public void checkedMistakesAreAnswered() {
        attach(app);
        ShadowUsbPrinter.attach("printer", 1, 2, UsbConstants.USB_CLASS_PRINTER, 0x01, true);

        // Checked before any device lookup or permission, so the error comes back synchronously.
        assertEquals("bad_arguments", send("printBytes", job(1, 2, null)).error);
        assertEquals("printer_not_found", send("printBytes", job(1, 3, new byte[] {1})).error);
        // The handler is set, so this notImplemented comes from the plug-in itself, not from the
        // stub messenger.
        assertEquals("notImplemented", send("cutPaper", null).error);
    }

    @Test
    public void withoutUsbServiceListIsEmptyAndPrintAnswersNoUsb() {
        // Every system service, UsbManager included, is null through this wrapper.
        attach(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        });

        // Without USB the list is empty instead of an error.
        assertEquals(List.of(), send("getDeviceList", null).value);
        Answer answer = send("printBytes", job(1, 2, new byte[] {1}));
        assertEquals("no_usb", answer.error);
    }
}
