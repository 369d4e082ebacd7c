/*
 * Stand-in for ksoap2's SoapPrimitive, which no package registry here serves: the text of a reply
 * element that holds no child elements, as ksoap2 gives it for a property with no declared type.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

	final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
