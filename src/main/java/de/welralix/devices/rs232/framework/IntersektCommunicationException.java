/*
 * Checked exception for serial port failures, with an optional message.
 */
package de.welralix.devices.rs232.framework;

public class IntersektCommunicationException extends Exception {

	public IntersektCommunicationException() {
		super();
	}

	public IntersektCommunicationException(String message) {
		super(message);
	}

}
