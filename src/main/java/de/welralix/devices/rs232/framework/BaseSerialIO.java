package de.welralix.devices.rs232.framework;

import de.welralix.devices.rs232.service.RS232Configuration;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for a serial connection that writes commands and reads replies on the same port streams. It
 * also receives port events and ownership requests.
 */
public abstract class BaseSerialIO implements SerialPortEventListener,
		CommPortOwnershipListener {

	/** Logger . */
	Log log = LogFactory.getLog(getClass());

	protected OutputStream os;

	protected InputStream is;

	protected CommPortIdentifier portId;

	protected SerialPort sPort;

	protected boolean open = false;

	/**
	 * Writes the text, then reads the reply until read() returns -1; the receive timeout set in
	 * openConnection ends the loop. Each '\r' in the reply becomes '\n'. Returns "" when the port
	 * is not open or a read fails. A failed write is only logged, and the read still runs.
	 */
	protected String sendData(String data) {

		if (isOpen()) {
			log.info("Port is open, sending data to port: " + data);
			try {
				// getBytes() encodes with the platform default charset.
				os.write(data.getBytes());
				os.flush();
				os.flush();
			} catch (IOException ex) {
				log.error("Unable to write to port", ex);
			} catch (NoClassDefFoundError ex) {
				log.error("Unable to write to port, setting port open to false",
						ex);
				// Closes the port, so later calls take the not-open branch and return "" without
				// touching the streams.
				closeConnection();
			} catch (NullPointerException ex) {
				log.error("It seems that the port : "
						+ portId.getName()
						+ " is not open when trying to send data : " + data);
			}

			int newData = 0;
			StringBuffer inputBuffer = new StringBuffer();

			while (newData != -1) {
				try {

					newData = is.read();
					if (newData != -1) {
						if ('\r' == (char) newData) {
							inputBuffer.append('\n');
						} else {
							inputBuffer.append((char) newData);
						}
					} else {
						break;
					}
				} catch (IOException ex) {
					log.error(ex);
					return "";
				} catch (NullPointerException e1) {
					log.warn("unable to retrieve data, com port may not be opened propper");
					return "";
				}
			}

			log.info("response for : " + data + " is "
					+ new String(inputBuffer));
			return inputBuffer.toString();
		} else {
			log.info("Port is not open, returning empty String");
			return "";
		}
	}

	/**
	 * True only after every step of openConnection succeeded. It is cleared by closeConnection or
	 * by a NoClassDefFoundError on write.
	 */
	public boolean isOpen() {
		return open;
	}

	public CommPortIdentifier getPortId() {
		return portId;
	}

	public void setPortId(final CommPortIdentifier portId) {
		this.portId = portId;
	}

	/**
	 * Set the serial port parameters
	 * 
	 * @throws IntersektCommunicationException
	 *             if one of the parameters is not supported
	 */
	public void setConnectionParameters(final SerialPortConfiguration serialPortConfiguration)
			throws IntersektCommunicationException {
		try {

			// All settings come from the configuration; flow control "NONE" turns it off, any
			// other value gives RTS/CTS on input.
			sPort.setSerialPortParams(serialPortConfiguration.getSpeed(),
					serialPortConfiguration.getDataBits(),
					serialPortConfiguration.getStopBits(),
					serialPortConfiguration.getParity());
		} catch (UnsupportedCommOperationException e) {
			throw new IntersektCommunicationException(
					"Unsupported parameter");
		}

		try {
			sPort.setFlowControlMode("NONE".equals(serialPortConfiguration.getFlowControl())
					? SerialPort.FLOWCONTROL_NONE : SerialPort.FLOWCONTROL_RTSCTS_IN);
		} catch (UnsupportedCommOperationException e) {
			throw new IntersektCommunicationException(
					"Unsupported flow control");
		}
	}

	/**
	 * Steps run in order: open, parameters, streams, event listener, timeout, ownership listener.
	 * Any step after the open that fails closes the port before throwing, so the port is released
	 * and open stays false.
	 */
	public void openConnection() throws IntersektCommunicationException {
		// Open the port represented by the CommPortIdentifier object. Give
		// the open call a relatively long timeout of 30 seconds to allow
		// a different application to reliquish the port if the user
		// wants to.

		// Check that the port represented by this port identifier is
		// currently unowned. If so, claim ownership by associating the
		// specified application (name) with it.
		try {
			// portId must already be set. Waits up to 30000 ms for another owner to release the
			// port; "SerialIO" is the owner name others see.
			sPort = (SerialPort) portId.open("SerialIO", 30000);
		} catch (PortInUseException e) {
			throw new IntersektCommunicationException(e.getMessage());
		}

		// Set the parameters of a connection. If the operating systsem does
		// not support a parameter, close the port before throwing an exception.
		try {

			this
					.setConnectionParameters(new RS232Configuration());
		} catch (IntersektCommunicationException e) {
			sPort.close();
			throw e;

		}

		// Open the input and output streams for the connection. If they
		// won't open, close the port before throwing an exception.
		try {
			os = sPort.getOutputStream();
			is = sPort.getInputStream();
		} catch (IOException e) {
			sPort.close();
			throw new IntersektCommunicationException(
					"Error opening i/o streams");

		}

		// Add this object as an event listener for the serial port.
		try {
			sPort.addEventListener(this);
		} catch (TooManyListenersException e) {
			sPort.close();
			throw new IntersektCommunicationException(
					"too many listeners added");
		}

		// Set receive timeout to allow breaking out of polling loop during
		// input handling.
		try {
			// 30 ms. If the driver does not support a timeout, the failure is ignored and reads
			// run without one.
			sPort.enableReceiveTimeout(30);
		} catch (UnsupportedCommOperationException e) {

		}

		// Register for port ownership event notifications.
		portId.addPortOwnershipListener(this);
		// Set last so isOpen() stays false if any earlier step threw.
		open = true;
	}

	/**
	 * Does nothing unless open. Failures closing the streams are logged, and the port is still
	 * closed and the ownership listener removed.
	 */
	public void closeConnection() {
		// Close the streams and the serial port connection.
		log.info("closing connection");
		if (!open) {
			return;
		}
		if (sPort != null) {
			try {
				os.close();
				is.close();
			} catch (IOException e) {
				log.error(e);
			} catch (NullPointerException e) {
				log.error(e);
			}
			sPort.close();
			portId.removePortOwnershipListener(this);
		}

		open = false;
	}

	/**
	 * Data read here is only logged and is not returned to any caller.
	 */
	public void serialEvent(SerialPortEvent e) {
		// Create a StringBuffer and int to receive input data.
		StringBuffer inputBuffer = new StringBuffer();
		int newData = 0;

		// Determine type of event.
		switch (e.getEventType()) {

		// Read data until -1 is returned. If \r is received substitute
		// \n for correct newline handling.
		case SerialPortEvent.DATA_AVAILABLE:
			while (newData != -1) {
				try {
					newData = is.read();
					if (newData != -1) {
						if ('\r' == (char) newData) {
							inputBuffer.append('\n');
						} else {
							inputBuffer.append((char) newData);
						}
					} else {
						break;
					}
				} catch (IOException ex) {
					log.error(ex);
					return;
				}
			}

			log.debug("response: " + new String(inputBuffer));
			break;

		// If break event log BREAK RECEIVED message.
		case SerialPortEvent.BI:
			log.debug("\n--- BREAK RECEIVED ---\n");
		}

	}

	/**
	 * Handle an ownership event on the port.
	 * 
	 * @param type
	 *            the type of the ownership event
	 */
	public void ownershipChange(int type) {
		// Only logs; the port is not given up when another application asks for it.
		if (type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) {
			log.info("Ownership requested");
		}
	}

}
