/*
 * Bridges an Android USB device to usb4java's libusb binding. The constructor creates a libusb
 * context and an empty handle. open then records the bulk endpoint addresses of interface 0, opens
 * the device through UsbManager, passes its file descriptor to libusb and claims interface 0.
 * After that, the transfer and card methods share that handle and the first bulk IN and OUT
 * addresses. hasOpen makes repeated open calls return early, and close releases the device only
 * while it is set.
 */
package org.usb4java;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class LibUsbAndroid {

    private final String TAG = "LibUsbAndroid";
    private Context context = null;
    private DeviceHandle handle = null;
    private UsbDeviceConnection connection = null;
    /**
     * Eight fixed slots per direction, zero until open fills them in endpoint order; the default
     * read, write and card methods use only slot 0.
     */
    private byte ep_bulk_in [] = {0, 0, 0, 0, 0, 0, 0, 0};
    private byte ep_bulk_out [] = {0, 0, 0, 0, 0, 0, 0, 0};
    private int ep_bulk_in_count = 0;
    private int ep_bulk_out_count = 0;
    /**
     * Set only after the interface is claimed, so a false value means no connection or handle is
     * held open by this object.
     */
    public AtomicBoolean hasOpen = new AtomicBoolean(false);

    public LibUsbAndroid()
    {
        int result = 0;
        context = new Context();
        // An init failure is only logged, so the object is still built with this context.
        result = LibUsb.init(context);
        if (result != LibUsb.SUCCESS)
        {
            Log.d(TAG, "Unable to initialize libusb.");
        }

        // An empty handle that openFileDescriptor fills during open.
        handle = new DeviceHandle();
    }

    public boolean open(UsbManager usbManager, UsbDevice device)
    {
        int result = 0;

        // While already open, a call with any device returns true and keeps the current
        // connection.
        if (hasOpen.get()) {
            return true;
        }

        UsbConfiguration conf = device.getConfiguration(0);
        UsbInterface intf = conf.getInterface(0);

        int count = intf.getEndpointCount();
        int index_in = 0;
        int index_out = 0;
        UsbEndpoint ep;

        // Collect the bulk IN and OUT endpoint addresses of the first interface
        for (int i = 0; i < count; i++)
        {
            ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    ep_bulk_in[index_in++] = (byte)ep.getAddress();
                else if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
                    ep_bulk_out[index_out++] = (byte)ep.getAddress();
            }
        }

        ep_bulk_in_count = index_in;
        ep_bulk_out_count = index_out;

        // Android grants device access through UsbManager; libusb then works on this connection's
        // descriptor instead of opening the device itself.
        connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.d(TAG, "Unable to open USB device" + " (VID=" + device.getVendorId() + ",PID=" + device.getProductId() + ")");
            return false;
        }
        int fileDescriptor = connection.getFileDescriptor();

        //增加open返回码判断，如果失败，返回false
        result = LibUsb.openFileDescriptor(context, fileDescriptor, handle);
        if (result != LibUsb.SUCCESS) {
            Log.d(TAG, "Unable to open USB device" + " (VID=" + device.getVendorId() + ",PID=" + device.getProductId() + ")");
            // The Android connection is closed here because no libusb handle was opened yet.
            connection.close();
            return false;
        }

        // If is android platform, must add below 1 line
        LibUsb.setAutoDetachKernelDriver(handle, true);

        result = LibUsb.claimInterface(handle, 0);

        //增加claim interface 失败的判断
        if (result != LibUsb.SUCCESS)
        {
            Log.d(TAG, "claim interface failed" + " (VID=" + device.getVendorId() + ",PID=" + device.getProductId() + ")");
            LibUsb.close(handle);
            connection.close();
            // The closed handle is replaced so that a later open starts from an empty handle.
            handle = new DeviceHandle();
            return false;
        }

        hasOpen.set(true);

        return true;
    }

    public void close()
    {
        // Nothing is released unless open fully succeeded; the handle and flag below are reset in
        // every case.
        if (handle != null && hasOpen.get())
        {
            int result = LibUsb.releaseInterface(handle, 0);
            if (result != LibUsb.SUCCESS)
            {
                Log.d(TAG, "Unable to release interface");
            }

            LibUsb.close(handle);
            connection.close();

        }

        handle = new DeviceHandle();
        hasOpen.set(false);
    }

    public int bulkTransfer(byte ep, ByteBuffer buffer, int timeout)
    {
        int transferBytes = 0;

        // One-slot buffer that the native call writes the transferred byte count into.
        IntBuffer transfered = IntBuffer.allocate(1);

        int result = LibUsb.bulkTransfer(handle, ep, buffer, transfered, timeout);
        transferBytes = transfered.get();

        if (result != LibUsb.SUCCESS) {
            Log.d(TAG, "transfer failed," + transferBytes + " bytes sent");
        }

        // Bit 0x80 of the endpoint address marks direction, so 0x81 is logged as a read and 0x02
        // as a write.
        if ((ep & UsbConstants.USB_DIR_IN) != 0)
        {
            Log.d(TAG, "read: ok," + transferBytes + " bytes sent");
        }
        else{
            Log.d(TAG, "write: ok," + transferBytes + " bytes sent");
        }

        // The byte count is returned whatever the result code was; a failure shows only in the
        // log.
        return transferBytes;
    }

    public int write(byte ep, ByteBuffer buffer, int timeout)
    {
        return bulkTransfer(ep, buffer, timeout);
    }

    public int write(ByteBuffer buffer, int timeout)
    {
        // Uses the first bulk OUT address found by open.
        return write(ep_bulk_out[0], buffer, timeout);
    }

    public int read(byte ep, ByteBuffer buffer, int timeout)
    {
        return bulkTransfer(ep, buffer, timeout);
    }

    public int read(ByteBuffer buffer, int timeout)
    {
        // Uses the first bulk IN address found by open.
        return read(ep_bulk_in[0], buffer, timeout);
    }

    public int findIDCard(int w_timeout, int r_timeout)
    {
        return LibUsb.findIDCard(handle, ep_bulk_out[0], ep_bulk_in[0], w_timeout, r_timeout);
    }

    public int selectIDCard(int w_timeout, int r_timeout)
    {
        return LibUsb.selectIDCard(handle, ep_bulk_out[0], ep_bulk_in[0], w_timeout, r_timeout);
    }

    public int readIDCard(ByteBuffer data, int w_timeout, int r_timeout)
    {
        return LibUsb.readIDCard(handle, ep_bulk_out[0], ep_bulk_in[0], data, w_timeout, r_timeout);
    }

    public byte[] getSAMID()
    {
        byte sam_id[];
        int result = 0;

        // A direct buffer of 256 bytes; the native call gets 200 as both its write and read
        // timeout.
        ByteBuffer data = ByteBuffer.allocateDirect(256);

        result = LibUsb.getSAMID(handle, ep_bulk_out[0], ep_bulk_in[0], data, 200, 200);

        // A positive result is taken as the number of bytes written; for example, 4 copies
        // data[0..3] into a new array, while zero or a negative code gives null.
        if(result > 0)
        {
            sam_id = new byte[result];
            // Rewinding sets the position to 0, so the copy starts at the buffer's first byte
            // whatever position the native call left.
            data.rewind();
            data.get(sam_id, 0, result);
            return sam_id;
        }
        else
            return null;
    }

    public int sendIdInfo(ByteBuffer data, int data_length, int w_timeout)
    {
        // Only the OUT endpoint and a write timeout are passed, so no reply is read here.
        return LibUsb.sendIdInfo(handle, ep_bulk_out[0], data, data_length, w_timeout);
    }

}
