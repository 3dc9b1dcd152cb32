/*
 * Lets Dart list attached USB devices and push a raw byte job to one chosen by vendor and product
 * id. Calls arrive in onMethodCall; printBytes finds the device, then either starts a transfer at
 * once when permission is already held, or parks device, data and result in the awaiting fields
 * and asks the system, resuming from the broadcast receiver. Transfers run on one worker thread,
 * so jobs execute one after another, and every result is answered back on the main looper. The
 * receiver and permissionIntent are built in onAttachedToEngine, so printing depends on attachment
 * having happened first.
 */
package com.brivozo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends raw bytes to a USB-connected printer.
 *
 * Uses only android.hardware.usb: printing works by writing bytes straight to
 * the printer's bulk OUT endpoint.
 *
 * Communication with Dart is a MethodChannel named "zj_usb_printer" with two methods:
 *
 *   - getDeviceList()                         -> List<Map> of attached USB devices
 *       (each: vendorId:int, productId:int, name:String, isPrinter:bool)
 *   - printBytes({vendorId:int, productId:int, data: Uint8List}) -> true | error
 */
public class ZjUsbPrinterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Must match the channel name used on the Dart side, or no calls arrive.
     */
    private static final String CHANNEL = "zj_usb_printer";
    /**
     * Custom action shared by permissionIntent and the receiver's filter; onReceive ignores any
     * other action.
     */
    private static final String ACTION_USB_PERMISSION = "com.brivozo.USB_PERMISSION";
    // Send the job in chunks so large jobs don't need one giant bulkTransfer.
    private static final int CHUNK_BYTES = 2048;
    /**
     * Applies to each bulkTransfer call, so a large job may take several timeouts' worth in total.
     */
    private static final int TRANSFER_TIMEOUT_MS = 5000;

    private Context context;
    private UsbManager usbManager;
    private MethodChannel channel;
    /**
     * Single thread, so two print jobs never write to USB at the same time; queued jobs wait their
     * turn.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Used to hand results back to the main thread after the worker finishes.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created once when attached; stays null before that.
     */
    private PendingIntent permissionIntent;
    private BroadcastReceiver permissionReceiver;
    // Held while the system asks the user for USB permission for one print.
    private UsbDevice awaitingDevice;
    private byte[] awaitingData;
    /**
     * Non-null means a permission request is pending; printBytes uses it as the busy flag.
     */
    private MethodChannel.Result awaitingResult;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Application context is kept because the receiver must stay registered for the plugin's
        // whole attachment.
        context = binding.getApplicationContext();
        // Can be null on hardware without USB host support; every USB path checks this first.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        registerPermissionReceiver();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        if (permissionReceiver != null) {
            try {
                context.unregisterReceiver(permissionReceiver);
            } catch (Exception ignored) {
                // already unregistered
            }
            permissionReceiver = null;
        }
        // Stops accepting new jobs; a transfer already running is allowed to finish.
        worker.shutdown();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("getDeviceList".equals(call.method)) {
            result.success(deviceList());
        } else if ("printBytes".equals(call.method)) {
            // Missing keys come back as null, which the check below turns into a single
            // bad_arguments error.
            Integer vendorId = call.argument("vendorId");
            Integer productId = call.argument("productId");
            byte[] data = call.argument("data");
            if (vendorId == null || productId == null || data == null) {
                result.error("bad_arguments", "vendorId, productId and data are required.", null);
                return;
            }
            printBytes(vendorId, productId, data, result);
        } else {
            result.notImplemented();
        }
    }

    // --- Device discovery -------------------------------------------------

    private List<Map<String, Object>> deviceList() {
        List<Map<String, Object>> devices = new ArrayList<>();
        // Returns an empty list rather than an error, so Dart sees "no devices".
        if (usbManager == null) return devices;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("vendorId", device.getVendorId());
            entry.put("productId", device.getProductId());
            // getDeviceName gives the system's path-like device name, not a product string.
            entry.put("name", device.getDeviceName());
            entry.put("isPrinter", isPrinterClass(device));
            devices.add(entry);
        }
        return devices;
    }

    /**
     * A device is a likely printer if any of its interfaces is the printer class
     * (0x07).
     */
    private boolean isPrinterClass(UsbDevice device) {
        // Only interface classes are checked, so a printer that reports a vendor-specific class
        // shows isPrinter false.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }

    private UsbDevice findDevice(int vendorId, int productId) {
        if (usbManager == null) return null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // First match wins; with two identical printers attached, which one is used depends on
            // map order.
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    // --- Printing ----------------------------------------------------------

    private void printBytes(int vendorId, int productId, byte[] data, MethodChannel.Result result) {
        if (usbManager == null) {
            result.error("no_usb", "This device has no USB support.", null);
            return;
        }
        UsbDevice device = findDevice(vendorId, productId);
        if (device == null) {
            result.error("printer_not_found", "The printer is not connected.", null);
            return;
        }

        // With permission already granted the system dialog is skipped entirely.
        if (usbManager.hasPermission(device)) {
            transferAsync(device, data, result);
            return;
        }

        // Only one request can be pending, even for a different device; the second caller gets
        // busy instead of overwriting the stored result.
        if (awaitingResult != null) {
            result.error("busy", "Still waiting for USB permission from a previous attempt.", null);
            return;
        }
        awaitingDevice = device;
        awaitingData = data;
        awaitingResult = result;
        // Returns immediately; the user's answer arrives as an ACTION_USB_PERMISSION broadcast.
        usbManager.requestPermission(device, permissionIntent);
        // Completion is delivered later from the permission broadcast receiver.
    }

    private void registerPermissionReceiver() {
        // On Android 12 and up the flag must be explicit, and mutable lets the system add the
        // granted extra to the intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Setting the package makes the broadcast go only to this app.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        permissionIntent = PendingIntent.getBroadcast(context, 0, intent, flags);

        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                // Fields are copied and cleared before anything else, so a new request can start
                // even if this one ends in an error.
                UsbDevice device = awaitingDevice;
                byte[] data = awaitingData;
                MethodChannel.Result result = awaitingResult;
                awaitingDevice = null;
                awaitingData = null;
                awaitingResult = null;
                // A broadcast with no pending request, for example a duplicate, is dropped.
                if (result == null) return;

                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // The device stored at request time is used, not one read from the intent.
                if (granted && device != null && data != null) {
                    transferAsync(device, data, result);
                } else {
                    result.error("permission_denied", "Permission to use the printer was not granted.", null);
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission intent is this app's own package-scoped broadcast,
            // so the receiver does not need to be exported.
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older releases have no export flag argument.
            context.registerReceiver(permissionReceiver, filter);
        }
    }

    /** Bulk-writes the job on a background thread, then resolves the result on the main thread. */
    private void transferAsync(UsbDevice device, byte[] data, MethodChannel.Result result) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Blocking USB I/O stays on the worker thread; only the outcome crosses back.
                final String failure = transfer(device, data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null from transfer means success; any string becomes the print_failed
                        // message.
                        if (failure == null) {
                            result.success(true);
                        } else {
                            result.error("print_failed", failure, null);
                        }
                    }
                });
            }
        });
    }

    /** @return null on success, or a human-readable failure reason. */
    private String transfer(UsbDevice device, byte[] data) {
        // Find an interface with a bulk OUT endpoint.
        UsbInterface iface = null;
        UsbEndpoint outEndpoint = null;
        // The outer condition stops scanning once an endpoint is found; the first interface with a
        // bulk OUT endpoint is chosen, whatever its class.
        for (int i = 0; i < device.getInterfaceCount() && outEndpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    iface = candidate;
                    outEndpoint = endpoint;
                    break;
                }
            }
        }
        if (iface == null) {
            return "This USB device does not look like a printer.";
        }

        // Returns null when the device cannot be opened, for example if it was unplugged after
        // findDevice.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            return "Could not open the printer.";
        }
        try {
            // Passing true asks Android to detach any kernel driver holding the interface.
            if (!connection.claimInterface(iface, true)) {
                return "The printer is busy — another app may be using it.";
            }
            // Holds the bytes accepted in the last chunk, which the loop header adds to offset.
            int length;
            // For 5000 bytes fully accepted the chunks are 2048, 2048 and 904; if only 1000 of the
            // first 2048 are taken, the next chunk starts at offset 1000 with up to 2048 bytes.
            for (int offset = 0; offset < data.length; offset += length) {
                length = Math.min(CHUNK_BYTES, data.length - offset);
                int sent = connection.bulkTransfer(outEndpoint, data, offset, length, TRANSFER_TIMEOUT_MS);
                // Zero or a negative count ends the job; bytes already sent are not undone, so the
                // printer may have a partial job.
                if (sent <= 0) {
                    return "The printer stopped accepting data.";
                }
                // Advance only by what the printer actually accepted.
                length = sent;
            }
            // Empty data skips the loop and reports success without sending anything.
            return null;
        } finally {
            try {
                // Runs on every exit after opening, including when claiming failed.
                connection.releaseInterface(iface);
            } catch (Exception ignored) {
                // safe to ignore on release
            }
            // Closing frees the connection so the next job or another app can open the device.
            connection.close();
        }
    }
}
