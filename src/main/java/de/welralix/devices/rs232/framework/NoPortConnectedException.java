/*
 * Checked exception signalling that no port answered as the wanted device.
 */
package de.welralix.devices.rs232.framework;

public class NoPortConnectedException extends Exception  {

}
