// Stands in for a USB printer (a device): a Robolectric shadow of UsbDeviceConnection that keeps
// every byte written to it (none after stall()), and attach(), which plugs a device with one bulk
// endpoint into Robolectric's UsbManager. Its Provider has Robolectric run the @Resetter after each test.
package usbprinter;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter extends ShadowUsbDeviceConnection {
    /**
     * Static, so writes through every connection to every device land in one shared buffer, where
     * real printers each take only their own bytes.
     */
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static volatile boolean stalled;

    /** Keeps the bytes and takes them all, or takes none and answers 0 while stalled. */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // The endpoint and timeout are ignored and the whole length is always taken; a real
        // UsbDeviceConnection writes to that endpoint and answers a negative count when the
        // transfer fails or times out.
        if (stalled) return 0;
        synchronized (received) {
            received.write(buffer, offset, length);
        }
        return length;
    }

    /** All that has been written so far. */
    public static byte[] printed() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** From now on the printer takes no bytes, until the reset. */
    public static void stall() {
        stalled = true;
    }

    @Resetter
    public static void reset() {
        stalled = false;
        synchronized (received) {
            received.reset();
        }
    }

    /**
     * Plugs in a device with one interface of interfaceClass and one bulk endpoint at
     * endpointAddress (0x01 is OUT, 0x81 is IN); permitted tells whether the app holds permission.
     */
    public static UsbDevice attach(String name, int vendorId, int productId, int interfaceClass,
            int endpointAddress, boolean permitted) {
        // Every fake device has one configuration with one interface and one 64-byte bulk
        // endpoint, whereas real printers may have several of each.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product",
                "1.0", new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Named in META-INF/services: Robolectric resets the state of the shadows it is given this way. */
    public static final class Provider implements ShadowProvider {
        @Override
        public void reset(ClassTracker classTracker) {
            ShadowUsbPrinter.reset();
        }

        @Override
        public String[] getProvidedPackageNames() {
            return new String[0];
        }

        @Override
        public Collection<Map.Entry<String, String>> getShadows() {
            return List.of();
        }
    }
}
