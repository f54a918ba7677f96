/*
 * Tests LibUsbAndroid under Robolectric against the simulated reader in the stubbed LibUsb, with
 * no real USB involved. setUp builds a fake device with one interface and three endpoints,
 * registers it with the shadow UsbManager, and resets LibUsb's static samId and card. The stub's
 * claimed handle is also static, and setUp does not reset it, so tearDown must close the reader
 * after every test. A second UsbManager counts connection closes, which lets a test see when a
 * refused open or a repeated close closes a connection.
 */
package org.usb4java;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibUsbAndroidTest {
    private final UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    private UsbDevice device;
    private LibUsbAndroid reader;
    /**
     * Counts close calls on connections handed out by counting, across all LibUsbAndroid instances
     * that use it.
     */
    private int closed;
    /**
     * Each openDevice call returns a fresh connection whose close only increments closed.
     */
    private final UsbManager counting = new UsbManager(RuntimeEnvironment.getApplication(), null) {
        @Override
        public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
            return new UsbDeviceConnection(usbDevice) {
                @Override
                public void close() {
                    closed++;
                }
            };
        }
    };

    @Before
    public void setUp() {
        UsbInterface intf = new UsbInterface(0, 0, "reader", 255, 0, 0);
        // Bit 0x80 marks IN endpoints, so 0x83 is interrupt in, 0x81 is bulk in and 0x02 is bulk
        // out.
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, "config", 0x80, 50);
        conf.setInterfaces(new Parcelable[] {intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0400, 0xc35a, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[] {conf}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Passing true registers the device with permission already granted, so opening through
        // usbManager can succeed.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // Clears the simulated reader's id and removes any card, so no test sees a value set by
        // another.
        LibUsb.samId = new byte[0];
        LibUsb.card = null;
        reader = new LibUsbAndroid();
    }

    @After
    public void tearDown() {
        reader.close();
    }

    private static ByteBuffer direct(byte... bytes) {
        // flip sets the position to 0 and the limit to the byte count, so the whole buffer is
        // ready to be sent.
        return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
    }

    /**
     * Reads from the buffer's current position, which the stub's reply leaves at 0, so the answer
     * is read from its start.
     */
    private static byte[] bytes(ByteBuffer buffer, int count) {
        byte[] got = new byte[count];
        buffer.get(got);
        return got;
    }

    @Test
    public void openHoldsTheReaderUntilClosed() {
        assertTrue(reader.open(counting, device));
        LibUsbAndroid second = new LibUsbAndroid();
        // The first reader still holds the device, so this open is refused, and the refused
        // connection is the first one closed.
        assertFalse(second.open(counting, device));
        assertEquals(1, closed);
        reader.close();
        // The second close must not close anything again: closed goes from 1 to 2, not 3.
        reader.close();
        assertEquals(2, closed);
        assertTrue(second.open(counting, device));
        second.close();
        assertEquals(3, closed);
    }

    @Test
    public void writtenBytesComeBackOnRead() {
        assertTrue(reader.open(usbManager, device));
        ByteBuffer in = ByteBuffer.allocateDirect(64);
        // Nothing has been written yet, so the stub reports ERROR_TIMEOUT, and read is expected to
        // turn that into 0.
        assertEquals(0, reader.read(in, 200));
        assertEquals(3, reader.write(direct((byte) 1, (byte) 2, (byte) 3), 200));
        // The stub queues the three written bytes and returns them on the IN endpoint.
        assertEquals(3, reader.read(in, 200));
        assertArrayEquals(new byte[] {1, 2, 3}, bytes(in, 3));
    }

    @Test
    public void readsTheCardOnTheReader() {
        assertTrue(reader.open(usbManager, device));
        // With card null the stub answers ERROR_NOT_FOUND, which findIDCard is expected to pass
        // through unchanged.
        assertEquals(LibUsb.ERROR_NOT_FOUND, reader.findIDCard(200, 200));
        LibUsb.card = new byte[] {7, 8, 9};
        assertEquals(0, reader.findIDCard(200, 200));
        assertEquals(0, reader.selectIDCard(200, 200));
        ByteBuffer data = ByteBuffer.allocateDirect(2048);
        assertEquals(3, reader.readIDCard(data, 200, 200));
        assertArrayEquals(LibUsb.card, bytes(data, 3));
    }

    @Test
    public void getSAMIDAnswersTheReadersIdOnceOpen() {
        LibUsb.samId = new byte[] {5, 0, 1, 2};
        // Before open the reader has no handle, so no id is returned.
        assertNull(reader.getSAMID());
        assertTrue(reader.open(usbManager, device));
        assertArrayEquals(LibUsb.samId, reader.getSAMID());
    }

    @Test
    public void sendIdInfoSendsTheGivenLength() {
        assertTrue(reader.open(usbManager, device));
        // Only the first 2 of the 3 bytes are sent, so the echoed read holds {4, 5}.
        assertEquals(2, reader.sendIdInfo(direct((byte) 4, (byte) 5, (byte) 6), 2, 200));
        ByteBuffer in = ByteBuffer.allocateDirect(64);
        assertEquals(2, reader.read(in, 200));
        assertArrayEquals(new byte[] {4, 5}, bytes(in, 2));
    }
}
