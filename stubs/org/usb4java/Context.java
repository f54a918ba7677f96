// Stand-in for the reader maker's usb4java build: a libusb session, which the stand-in LibUsb does not need.
package org.usb4java;

public final class Context {
}
