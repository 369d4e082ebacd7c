/*
 * Stand-in for ksoap2's SoapEnvelope, which no package registry here serves: only the member that
 * DeviceAMAPI uses. SoapSerializationEnvelope does the writing and reading.
 */
package org.ksoap2;

public class SoapEnvelope {

	/** SOAP 1.1. */
	public static final int VER11 = 110;

	/** The SOAP 1.1 envelope namespace. */
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
