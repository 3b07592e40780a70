/*
 * Runs the detector, the RS232 probe and a caller's connection against the ports named in the
 * gnu.io.rxtx.SerialPorts property, and checks ports, line settings, replies and log messages. A
 * handler put on the de.welralix logger before each test copies every message into logged, one per
 * line, and the tests assert on that text. All tests share one connection field, which release
 * closes and then detaches the handler, so neither an open port nor a handler carries over into
 * the next test.
 */
package de.welralix.devices.rs232.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.welralix.devices.rs232.service.RS232Configuration;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the jobs on the stand-in ports of stubs/serial-line: ttyS-silent is listed first,
 * ttyS-device, which sends back what it gets, second.
 */
public class SerialLineTest {

	/** A caller's connection class: it only makes sendData callable. */
	static class Connection extends BaseSerialIO {
		String send(String data) {
			return sendData(data);
		}
	}

	Logger logger = Logger.getLogger("de.welralix");

	/**
	 * One message per line, so a check such as "response: ping\n" matches only where that message
	 * ends.
	 */
	StringBuffer logged = new StringBuffer();

	Handler handler = new Handler() {
		public void publish(LogRecord record) {
			logged.append(record.getMessage()).append('\n');
		}

		public void flush() {
		}

		public void close() {
		}
	};

	Connection connection = new Connection();

	@Before
	public void captureLog() {
		// Level ALL lets messages of any level through to the handler.
		logger.setLevel(Level.ALL);
		logger.addHandler(handler);
	}

	@After
	public void release() {
		// Runs even where a test has already closed the connection itself, as
		// sendDataReturnsReplyUntilClosed does.
		connection.closeConnection();
		logger.removeHandler(handler);
	}

	static String port(String name) {
		// The property holds paths separated by colons; "/dev/ttyS-device" ends with
		// "/ttyS-device" and matches. An unset property gives one empty entry, which matches
		// nothing.
		for (String port : System.getProperty("gnu.io.rxtx.SerialPorts", "").split(":")) {
			if (port.endsWith("/" + name)) {
				return port;
			}
		}
		fail("run under stubs/serial-line");
		// Never reached, since fail throws.
		return null;
	}

	/** True once no thread of an executor's pool is left, after up to 2 s. */
	static boolean poolThreadsEnd() throws InterruptedException {
		// 100 rounds of 20 ms give the 2 s limit.
		for (int i = 0; i < 100; i++) {
			boolean alive = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Threads of the default executor factory are named "pool-N-thread-M".
				alive |= thread.getName().startsWith("pool-");
			}
			if (!alive) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	void openDevice() throws Exception {
		connection.setPortId(CommPortIdentifier.getPortIdentifier(port("ttyS-device")));
		connection.openConnection();
	}

	@Test
	public void mainListsBothPorts() {
		SerialPortDetector.main(new String[0]);
		assertTrue(logged.toString(), logged.indexOf("found port: " + port("ttyS-silent")) >= 0);
		assertTrue(logged.toString(), logged.indexOf("found port: " + port("ttyS-device")) >= 0);
	}

	@Test
	public void checkForDeviceSkipsSilentPort() throws Exception {
		CommPortIdentifier found = new SerialPortDetector().checkForDevice(new RS232Configuration());
		assertEquals(port("ttyS-device"), found.getName());
		assertTrue(logged.toString(), logged.indexOf("no device detected on " + port("ttyS-silent")) >= 0);
		// The probes run on executor threads, which must not outlive the search.
		assertTrue("the probe threads are left", poolThreadsEnd());
	}

	@Test
	public void probeOpensWithConfiguredSettings() throws Exception {
		RS232Configuration config = new RS232Configuration();
		config.setSerialPortInformation(new SerialPortInformation(
				CommPortIdentifier.getPortIdentifier(port("ttyS-device")), SerialPortInformation.NODEVICE));
		config.openConnection();
		try {
			assertEquals(SerialPort.PARITY_ODD, config.sPort.getParity());
			assertEquals(SerialPort.FLOWCONTROL_NONE, config.sPort.getFlowControlMode());
		} finally {
			config.closeConnection();
		}
	}

	@Test
	public void busyDevicePortIsKeptAndGivesNoDevice() throws Exception {
		// The connection holds the device port open, so no probe can open it.
		openDevice();
		try {
			new SerialPortDetector().checkForDevice(new RS232Configuration());
			fail("a busy port answered");
		} catch (NoPortConnectedException e) {
		}
		RS232Configuration config = new RS232Configuration();
		config.setSerialPortInformation(new SerialPortInformation(connection.getPortId(), SerialPortInformation.NODEVICE));
		// call catches the failed open and returns the type it was given.
		assertEquals(SerialPortInformation.NODEVICE, config.call().getType());
		assertTrue(logged.toString(), logged.indexOf("Ownership requested") >= 0);
		assertTrue(connection.isOpen());
	}

	@Test
	public void sendDataReturnsReplyUntilClosed() throws Exception {
		openDevice();
		assertTrue(connection.isOpen());
		assertEquals(SerialPort.PARITY_ODD, connection.sPort.getParity());
		assertEquals(SerialPort.FLOWCONTROL_NONE, connection.sPort.getFlowControlMode());
		// The raw reply, untrimmed.
		assertEquals("[remote]\n\n", connection.send("[remote]\r\n"));
		connection.closeConnection();
		// After closing, send returns an empty string rather than throwing.
		assertEquals("", connection.send("[remote]\r\n"));
	}

	@Test
	public void serialEventLogsData() throws Exception {
		openDevice();
		// Bytes are written straight to the stream, past sendData, so only the serial event
		// handler can log the reply; the loop waits up to 2 s.
		connection.sPort.notifyOnDataAvailable(true);
		connection.os.write("ping\r".getBytes());
		for (int i = 0; i < 100 && logged.indexOf("response: ping\n") < 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(logged.toString(), logged.indexOf("response: ping\n") >= 0);
	}
}
