/*
 * Lists the serial ports the gnu.io library reports and probes them one at a time with a device
 * configuration run on an executor thread. checkForDevice hands each port to the configuration as
 * a SerialPortInformation marked NODEVICE and waits up to five seconds for the call result. It
 * returns the first port whose result is LINN_MULTIROOM, or throws NoPortConnectedException once
 * the list is used up. main only logs the ports it finds.
 */
package de.welralix.devices.rs232.framework;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Nice class to detect if something is attached to the serial port
 */
public class SerialPortDetector {
	static Log log = LogFactory.getLog(SerialPortDetector.class);

	public static void main(String[] args) {
		SerialPortDetector tester = new SerialPortDetector();
		log.info(tester.findSerialPorts());
	}

	/**
	 * Keeps only PORT_SERIAL identifiers; if the native library cannot be linked, the error is
	 * logged and whatever was collected before it is returned.
	 */
	private List<CommPortIdentifier> findSerialPorts() {
		Enumeration portList;
		CommPortIdentifier portId;
		List<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
		try {
			portList = CommPortIdentifier.getPortIdentifiers();

			while (portList.hasMoreElements()) {
				portId = (CommPortIdentifier) portList.nextElement();
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					log.info("found port: " + portId.getName());
					ports.add(portId);
				}
			}
		} catch (java.lang.UnsatisfiedLinkError e) {
			log.error("missing library in the path", e);
		}
		return ports;
	}

	/**
	 * The same config object is reused for every port, and ports are tried in the order the
	 * library enumerates them.
	 */
	public CommPortIdentifier checkForDevice(IDeviceConfiguration config) throws NoPortConnectedException {
		
		ExecutorService executor= Executors.newCachedThreadPool();
		
		List<CommPortIdentifier> ports = findSerialPorts();
		for (CommPortIdentifier port : ports) {
			
			log.info("start testing port " + port.getName() + " for " + config.getClass().getSimpleName());
			// NODEVICE until the probe reports otherwise.
			config.setSerialPortInformation(new SerialPortInformation(port, SerialPortInformation.NODEVICE));
			Future<SerialPortInformation> result = executor.submit(config);
			SerialPortInformation serialPortInformation;
			try {

				// A result of any other type, such as LINN_RS232 or NODEVICE, moves on to the next
				// port, as does a timeout or a probe that threw.
				serialPortInformation = result.get(5, TimeUnit.SECONDS);
				if(serialPortInformation.getType() == SerialPortInformation.LINN_MULTIROOM) {
					log.info("found connected port for: " + port.getName() + " " + config.getClass().getSimpleName());
					executor.shutdown();
					return port;
				}

			} catch (TimeoutException e) {
				log.error(e);
				// Asks the executor to interrupt the probe that overran its five seconds before
				// the next port is tried.
				result.cancel(true);
			} catch (InterruptedException e) {
				log.error(e);
			} catch (ExecutionException e) {
				log.error(e);
			}
			
			
			log.info("no device detected on " + port.getName());
		}
		
		// Reached when no port gave LINN_MULTIROOM, including when no serial ports were found at
		// all.
		executor.shutdown();
		throw new NoPortConnectedException();
		
	}
}
