package de.welralix.devices.rs232.framework;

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
 * Holds the line settings (defaults: 9600 baud, 7 data bits, odd parity, 1 stop bit, flow control
 * "NONE") and the open connection. Subclasses implement call() to probe a port.
 */
public abstract class SerialPortConfiguration implements
		IDeviceConfiguration, SerialPortEventListener,
		CommPortOwnershipListener {

	protected int connectionTyp;

	protected int speed = 9600;
	protected int dataBits = 7;
	protected int parity = SerialPort.PARITY_ODD;
	protected int stopBits = 1;
	protected String flowControl = "NONE";

	/** Logger . */
	protected Log log = LogFactory.getLog(getClass());

	protected OutputStream os;

	protected InputStream is;

	protected CommPortIdentifier portId;

	protected SerialPort sPort;

	protected boolean open;

	protected SerialPortInformation information;

	public abstract SerialPortInformation call();

	/**
	 * Sets only information; portId stays null until setPortId or setSerialPortInformation is
	 * called.
	 */
	public SerialPortConfiguration(SerialPortInformation information) {
		super();
		this.information = information;
	}

	public void setSerialPortInformation(SerialPortInformation information) {
		this.information = information;
		// Keeps portId equal to the port in information. openConnection opens information's port
		// but logs and registers the ownership listener through portId, so both must be set.
		setPortId(information.getPort());
	}

	public SerialPortConfiguration() {
	}

	public CommPortIdentifier getPortId() {
		return portId;
	}

	public void setPortId(final CommPortIdentifier portId) {
		this.portId = portId;
	}

	public int getConnectionTyp() {
		return connectionTyp;
	}

	public void setConnectionTyp(int connectionTyp) {
		this.connectionTyp = connectionTyp;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public String getFlowControl() {
		return flowControl;
	}

	public void setFlowControl(String flowControl) {
		this.flowControl = flowControl;
	}

	/**
	 * Same order as BaseSerialIO, with shorter timeouts, and it ends by initializing the device. A
	 * failure after the open closes the port before the exception propagates.
	 */
	public void openConnection() throws IntersektCommunicationException {
		// Open the port represented by the CommPortIdentifier object. Give
		// the open call a timeout of 3 seconds to allow
		// a different application to reliquish the port if the user
		// wants to.

		// Check that the port represented by this port identifier is
		// currently unowned. If so, claim ownership by associating the
		// specified application (name) with it.
		try {
			// portId must be non-null here, or a NullPointerException escapes before the port is
			// opened.
			log.debug("begin opening Serial Port on " + this.portId.getName());
			// Waits up to 3000 ms for another owner to release the port.
			sPort = (SerialPort) information.getPort().open("Java",
					3000);
			log.debug("Serial Port is open: " + sPort.getName());
		} catch (PortInUseException e) {
			log.error("port is in use,", e);

			throw new IntersektCommunicationException(e.getMessage());
		}

		// Closes the port itself if the parameters are rejected.
		populateConnectionParameters();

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
			// 3 ms, so each read loop in sendData ends once the line has been quiet that long. If
			// this is unsupported, the failure is ignored.
			sPort.enableReceiveTimeout(3);
		} catch (UnsupportedCommOperationException e) {

		}

		// Register for port ownership event notifications.
		portId.addPortOwnershipListener(this);
		// Runs before open is set, so the device already receives "\r\n" and then "[remote]\r\n"
		// while isOpen() is false.
		initializeDevice();
		open = true;
	}

	/**
	 * Sends a bare line end, then "[remote]". Each reply is read and only logged.
	 */
	public void initializeDevice() {

		log.info("initialize device with [remote]");
		this.sendData("\r\n");
		this.sendData("[remote]\r\n");
	}

	protected void populateConnectionParameters()
			throws IntersektCommunicationException {
		try {
			// Passes itself, so speed, data bits and stop bits come from this object's fields.
			setConnectionParameters(this);
		} catch (IntersektCommunicationException e) {
			sPort.close();
			throw e;

		}
	}

	/**
	 * Set the serial port parameters
	 * 
	 * @throws IntersektCommunicationException
	 *             if one of the parameters is not supported
	 */
	public void setConnectionParameters(
			final SerialPortConfiguration intersektConfiguration)
			throws IntersektCommunicationException {

		sPort.getBaudRate();
		sPort.getDataBits();
		sPort.getStopBits();
		sPort.getParity();
		sPort.getFlowControlMode();
		try {
			log.debug("setting connection paramters");
			// Flow control "NONE" turns it off; any other value gives RTS/CTS on input.
			sPort
					.setSerialPortParams(
							intersektConfiguration.getSpeed(),
							intersektConfiguration.getDataBits(),
							intersektConfiguration.getStopBits(), intersektConfiguration.getParity());
		} catch (UnsupportedCommOperationException e) {
			throw new IntersektCommunicationException(
					"Unsupported parameter");
		}

		try {
			sPort.setFlowControlMode("NONE".equals(intersektConfiguration.getFlowControl())
					? SerialPort.FLOWCONTROL_NONE : SerialPort.FLOWCONTROL_RTSCTS_IN);
		} catch (UnsupportedCommOperationException e) {
			throw new IntersektCommunicationException(
					"Unsupported flow control");
		}
	}

	/**
	 * Does nothing unless open. Failures closing the streams are logged, and the port is still
	 * closed.
	 */
	public void closeConnection() {
		// Close the streams and the serial port connection.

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
	 * Does not check open. Writes, then reads until -1, mapping '\r' to '\n'. Returns "" on a read
	 * failure or null stream. sPort must be non-null, because the first log line uses it outside
	 * any try.
	 */
	protected String sendData(String data) {

		log.debug("sending data to port: " + sPort.getName() + " " + data);
		try {
			os.write(data.getBytes());
			os.flush();
		} catch (IOException ex) {
			log.error("Unable to write to port", ex);
		} catch (NullPointerException ex) {
			log.error("It seems that the port : " + portId.getName()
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
				log
						.warn("unable to retrieve data, com port may not be opened propper");
				return "";
			}
		}

		log.debug("Intersekt response: '" + new String(inputBuffer));
		return inputBuffer.toString();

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

			log.debug("Intersekt response from callback: "
					+ new String(inputBuffer));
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
		// Only logs; the port is kept when another application asks for it.
		if (type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) {
			log.info("OwnerShip requested");
		}
	}

}
