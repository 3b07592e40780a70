package de.welralix.devices.rs232.service;

import de.welralix.devices.rs232.framework.IntersektCommunicationException;
import de.welralix.devices.rs232.framework.SerialPortConfiguration;
import de.welralix.devices.rs232.framework.SerialPortInformation;

/**
 * Line settings of a device on the RS232 line (the defaults of SerialPortConfiguration), and the
 * probe that tells whether the device answers on a port.
 */
public class RS232Configuration extends SerialPortConfiguration {

	/**
	 * Opens the port given through setSerialPortInformation, which puts the device in [remote]
	 * mode, and sends "[remote]" once more. A reply marks the port as LINN_MULTIROOM; no reply, or
	 * a port that cannot be opened, leaves the type as it came. The port is closed again.
	 */
	public SerialPortInformation call() {
		try {
			openConnection();
			if (sendData("[remote]\r\n").length() > 0) {
				information.setType(SerialPortInformation.LINN_MULTIROOM);
			}
		} catch (IntersektCommunicationException e) {
			log.error("unable to probe port " + portId.getName(), e);
		} finally {
			closeConnection();
		}
		return information;
	}
}
