import de.welralix.devices.rs232.framework.BaseSerialIO;
import de.welralix.devices.rs232.framework.NoPortConnectedException;
import de.welralix.devices.rs232.framework.SerialPortDetector;
import de.welralix.devices.rs232.service.RS232Configuration;

import gnu.io.CommPortIdentifier;

/**
 * Example of the library: finds the port that the device is on, sends it each command given on
 * the command line and prints each reply.
 */
public class DeviceExample {

	/** The caller's own connection class: it only makes sendData callable. */
	static class Connection extends BaseSerialIO {
		String send(String data) {
			return sendData(data);
		}
	}

	public static void main(String[] args) throws Exception {
		CommPortIdentifier port = null;
		try {
			port = new SerialPortDetector().checkForDevice(new RS232Configuration());
		} catch (NoPortConnectedException e) {
			System.out.println("no device found");
			System.exit(1);
		}
		System.out.println("device on " + port.getName());

		Connection connection = new Connection();
		connection.setPortId(port);
		connection.openConnection();
		for (String command : args) {
			System.out.println(command + " -> " + connection.send(command + "\r\n").trim());
		}
		connection.closeConnection();
		System.out.println("after close -> \"" + connection.send("[remote]\r\n") + "\"");
	}
}
