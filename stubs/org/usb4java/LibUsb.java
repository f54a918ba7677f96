// Stand-in for the reader maker's usb4java build and its native library, with one simulated ID-card
// reader behind it: no USB is used. Whoever plays the reader sets samId and card (null: no card).
// What is sent to the reader comes back on its IN endpoint.
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public final class LibUsb {
    public static final int SUCCESS = 0;
    public static final int ERROR_NO_DEVICE = -4;
    public static final int ERROR_NOT_FOUND = -5;
    public static final int ERROR_BUSY = -6;
    public static final int ERROR_TIMEOUT = -7;

    public static byte[] samId = {};
    public static byte[] card = null;
    private static DeviceHandle claimed = null;
    private static byte[] waiting = {};

    private LibUsb() {
    }

    /**
     * Unlike usb4java, which sets up a libusb session here, this stub ignores the context and just
     * returns SUCCESS.
     */
    public static int init(Context context) {
        return SUCCESS;
    }

    public static int openFileDescriptor(Context context, int fd, DeviceHandle handle) {
        return SUCCESS;
    }

    public static int setAutoDetachKernelDriver(DeviceHandle handle, boolean enable) {
        return SUCCESS;
    }

    /**
     * Ignores iface, so one handle holding any claim blocks every other handle, whereas libusb
     * tracks claims per interface.
     */
    public static int claimInterface(DeviceHandle handle, int iface) {
        if (claimed != null && claimed != handle)
            return ERROR_BUSY;
        claimed = handle;
        waiting = new byte[0];
        return SUCCESS;
    }

    public static int releaseInterface(DeviceHandle handle, int iface) {
        if (claimed != handle)
            return ERROR_NOT_FOUND;
        claimed = null;
        return SUCCESS;
    }

    public static void close(DeviceHandle handle) {
        if (claimed == handle)
            claimed = null;
    }

    /**
     * Unlike a real transfer, nothing reaches USB: bytes written to an OUT endpoint are queued and
     * handed back on any IN endpoint. The timeout is ignored, and an empty queue gives
     * ERROR_TIMEOUT at once.
     */
    public static int bulkTransfer(DeviceHandle handle, byte endpoint, ByteBuffer data, IntBuffer transferred, long timeout) {
        transferred.put(0, 0);
        if (claimed != handle)
            return ERROR_NO_DEVICE;
        if ((endpoint & 0x80) == 0) {
            int count = data.remaining();
            waiting = Arrays.copyOf(waiting, waiting.length + count);
            data.duplicate().get(waiting, waiting.length - count, count);
            transferred.put(0, count);
            return SUCCESS;
        }
        if (waiting.length == 0)
            return ERROR_TIMEOUT;
        int count = reply(data, waiting);
        waiting = Arrays.copyOfRange(waiting, count, waiting.length);
        transferred.put(0, count);
        return SUCCESS;
    }

    public static int findIDCard(DeviceHandle handle, byte epOut, byte epIn, int wTimeout, int rTimeout) {
        if (claimed != handle)
            return ERROR_NO_DEVICE;
        return card == null ? ERROR_NOT_FOUND : SUCCESS;
    }

    public static int selectIDCard(DeviceHandle handle, byte epOut, byte epIn, int wTimeout, int rTimeout) {
        return findIDCard(handle, epOut, epIn, wTimeout, rTimeout);
    }

    public static int readIDCard(DeviceHandle handle, byte epOut, byte epIn, ByteBuffer data, int wTimeout, int rTimeout) {
        int result = findIDCard(handle, epOut, epIn, wTimeout, rTimeout);
        return result != SUCCESS ? result : reply(data, card);
    }

    public static int getSAMID(DeviceHandle handle, byte epOut, byte epIn, ByteBuffer data, int wTimeout, int rTimeout) {
        return claimed != handle ? ERROR_NO_DEVICE : reply(data, samId);
    }

    public static int sendIdInfo(DeviceHandle handle, byte epOut, ByteBuffer data, int length, int wTimeout) {
        IntBuffer transferred = IntBuffer.allocate(1);
        int result = bulkTransfer(handle, epOut, data.duplicate().limit(data.position() + length), transferred, wTimeout);
        return result != SUCCESS ? result : transferred.get(0);
    }

    // Writes what the reader answers from the buffer's position on, as the native library does
    // through the buffer's address, leaving the position where it was.
    private static int reply(ByteBuffer data, byte[] answer) {
        int count = Math.min(answer.length, data.remaining());
        data.duplicate().put(answer, 0, count);
        return count;
    }
}
