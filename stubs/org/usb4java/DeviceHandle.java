// Stand-in for the reader maker's usb4java build: the handle of an opened device, told apart by identity.
package org.usb4java;

public final class DeviceHandle {
}
