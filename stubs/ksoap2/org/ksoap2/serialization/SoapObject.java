/*
 * Stand-in for ksoap2's SoapObject, which no package registry here serves: one XML element in its
 * namespace whose child elements are named properties.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

	final String namespace;

	final String name;

	/**
	 * In insertion order: a child element each. In a reply a leaf is a SoapPrimitive, any other child
	 * a SoapObject.
	 */
	final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}

	/** Throws when no property has that name. */
	public Object getProperty(String name) {
		if (!properties.containsKey(name)) {
			throw new RuntimeException("No property " + name + " in " + this.name);
		}
		return properties.get(name);
	}
}
