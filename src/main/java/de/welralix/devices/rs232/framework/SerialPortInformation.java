/*
 * Mutable pair of a port identifier and a device type code; the detector creates it with NODEVICE
 * and reads the type that a probe returns.
 */
package de.welralix.devices.rs232.framework;

import gnu.io.CommPortIdentifier;

/**
 * Holds a serial port and the type of device detected on it.
 */
public class SerialPortInformation {
	
	/**
	 * Type codes; checkForDevice treats only LINN_MULTIROOM as a found device.
	 */
	public final static int NODEVICE = -1;
	public final static int LINN_MULTIROOM = 1;
	public final static int LINN_RS232 = 2;

	CommPortIdentifier port;
	int type = NODEVICE;

	public SerialPortInformation(CommPortIdentifier port, int type) {
		this.port = port;
		this.type = type;
	}

	public CommPortIdentifier getPort() {
		return port;
	}

	public void setPort(CommPortIdentifier port) {
		this.port = port;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
