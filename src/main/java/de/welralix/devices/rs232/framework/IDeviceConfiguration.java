/*
 * Describes a device's serial settings and makes the configuration itself a Callable probe, so an
 * executor can run it against a port and get back SerialPortInformation.
 */
package de.welralix.devices.rs232.framework;

import gnu.io.CommPortIdentifier;

import java.util.concurrent.Callable;

public interface IDeviceConfiguration extends Callable<SerialPortInformation> {

	public int getConnectionTyp();

	public void setConnectionTyp(int connectionTyp);

	public int getSpeed();

	public void setSpeed(int speed);

	public int getDataBits();

	public void setDataBits(int dataBits);

	public int getParity();

	public void setParity(int parity);

	public int getStopBits();

	public void setStopBits(int stopBits);

	public String getFlowControl();

	public void setFlowControl(String flowControl);

	public void setPortId(CommPortIdentifier portId);

	/**
	 * Narrows Callable.call so callers handle no checked exception; setSerialPortInformation
	 * supplies the port to probe before it runs.
	 */
	SerialPortInformation call();

	void setSerialPortInformation(SerialPortInformation information);
}
