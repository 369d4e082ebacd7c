/*
 * Stand-in for ksoap2's SoapSerializationEnvelope, which no package registry here serves: writes
 * the outgoing SoapObject as a SOAP 1.1 envelope and reads the reply's body element back into one.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private SoapObject bodyOut;

	private Object bodyIn;

	private String fault;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		this.bodyOut = soapObject;
	}

	/** The reply's body element as a SoapObject; a SOAP Fault throws. */
	public Object getResponse() throws IOException {
		if (fault != null) {
			throw new IOException("SOAP Fault: " + fault);
		}
		// This returns the body element itself, unlike ksoap2, whose getResponse gives that
		// element's single property; a fault here throws a plain IOException, where ksoap2 throws
		// a SoapFault.
		return bodyIn;
	}

	/** The request document, UTF-8 encoded. */
	public byte[] toXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		sb.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
		for (Map.Entry<String, Object> property : bodyOut.properties.entrySet()) {
			sb.append('<').append(property.getKey()).append('>');
			sb.append(escape(String.valueOf(property.getValue())));
			sb.append("</").append(property.getKey()).append('>');
		}
		sb.append("</n0:").append(bodyOut.name).append("></soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Reads a reply envelope: its body's first element becomes the response, or the fault. */
	public void parse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
			body = (Element) envelope.getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (Exception e) {
			throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
		}
		Element response = body == null ? null : firstElement(body);
		if (response == null) {
			throw new IOException("SOAP reply has no body");
		}
		if ("Fault".equals(response.getLocalName()) && ENV.equals(response.getNamespaceURI())) {
			Node faultString = response.getElementsByTagName("faultstring").item(0);
			fault = faultString == null ? "" : faultString.getTextContent();
		} else {
			bodyIn = toSoapObject(response);
		}
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element child = (Element) n;
				object.addProperty(child.getLocalName(),
						firstElement(child) == null
								? new SoapPrimitive(child.getTextContent())
								: toSoapObject(child));
			}
		}
		return object;
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
