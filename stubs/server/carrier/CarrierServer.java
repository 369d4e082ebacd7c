/*
 * Stand-in for the carrier's servers, which can't be had here: one HTTPS server on 127.0.0.1:443
 * (the build's hosts file points the carrier's host names at it) serving
 * - the AM entitlement check (SOAP hasFeature) on /ws/device/service,
 * - the SPG content (HUX pages) on .../SelfProvisioningContent,
 * - the SPG provisioning interface (SPVReqRec in, SPVRespRec out) on .../SelfProvInterface,
 * for the subscribers that a test registers through its own calls. Plans and pages come from
 * catalog.xml beside this class. It stands in for the carrier's billing too: a purchase is refused
 * as unpaid unless the test's own call approved billing for that subscriber.
 */
package carrier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CarrierServer {

	/** The provisioning codes; each has an errorBlock of the same code in the catalog. */
	public static final String OK = "200", UNKNOWN_PLAN = "400", BAD_TOKEN = "401", UNPAID = "402",
			UNKNOWN_MDN = "404";

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final HttpsServer server;

	private final Element catalog;

	private final Map<String, Subscriber> subscribers = new HashMap<String, Subscriber>();

	private final AtomicInteger eventIds = new AtomicInteger(50000);

	private static class Subscriber {
		String iccid;
		/** The serviceIds of the catalog plans that the subscriber holds. */
		Set<String> plans = new LinkedHashSet<String>();
		boolean billingApproved;
		String appToken;
	}

	/** Binds 127.0.0.1:443 with the key in the keystore named by javax.net.ssl.trustStore. */
	public static CarrierServer start() throws Exception {
		return new CarrierServer();
	}

	private CarrierServer() throws Exception {
		InputStream in = CarrierServer.class.getResourceAsStream("/catalog.xml");
		catalog = parse(in).getDocumentElement();
		in.close();

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream keyStoreFile = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(keyStoreFile, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/ws/device/service", handler(this::hasFeature));
		for (String path : new String[] { "/selfProvisioning/SelfProvisioningContent",
				"/newSelfProvisioningsit03/SelfProvisioningContent" }) {
			server.createContext(path, handler(this::content));
		}
		for (String path : new String[] { "/SelfProvBackEnd/SelfProvInterface",
				"/SelfProvBackEndsit03/SelfProvInterface" }) {
			server.createContext(path, handler(this::provisioning));
		}
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers a subscriber holding the given catalog plans (serviceIds). */
	public synchronized void addSubscriber(String mdn, String iccid, String... plans) {
		Subscriber subscriber = new Subscriber();
		subscriber.iccid = iccid;
		for (String plan : plans) {
			subscriber.plans.add(plan);
		}
		subscribers.put(mdn, subscriber);
	}

	/** The carrier's billing accepts this subscriber's purchases from now on. */
	public synchronized void approveBilling(String mdn) {
		subscribers.get(mdn).billingApproved = true;
	}

	/** The serviceIds of the plans that the subscriber holds now. */
	public synchronized Set<String> plans(String mdn) {
		return new HashSet<String>(subscribers.get(mdn).plans);
	}

	private interface Endpoint {
		/** Returns the reply document; a request it can't read throws. */
		String answer(HttpExchange exchange, Document request) throws Exception;
	}

	private HttpHandler handler(Endpoint endpoint) {
		return exchange -> {
			String reply;
			int code = 200;
			try {
				// The content request has no body: its headers carry it.
				byte[] body = exchange.getRequestBody().readAllBytes();
				Document request = body.length == 0 ? null : parse(new ByteArrayInputStream(body));
				synchronized (CarrierServer.this) {
					reply = endpoint.answer(exchange, request);
				}
			} catch (Exception e) {
				code = 500;
				reply = "Unreadable request: " + e;
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		};
	}

	/** AM: SOAP 1.1 hasFeature(mobileNumber, partialICCID, featureCode) → Status and Message. */
	private String hasFeature(HttpExchange exchange, Document request) throws Exception {
		Element call = (Element) request.getElementsByTagNameNS("*", "hasFeature").item(0);
		String mdn = childText(call, "mobileNumber");
		String partialIccid = childText(call, "partialICCID");
		String featureCode = childText(call, "featureCode");

		Subscriber subscriber = subscribers.get(mdn);
		int status;
		String message;
		if (subscriber == null) {
			status = -4;
			message = "Mobile number " + mdn + " not found";
		} else if (!last6(partialIccid).equals(last6(subscriber.iccid))) {
			status = -2;
			message = "ICCID does not match the mobile number";
		} else if (!featureCode.equals("MHF") && !featureCode.equals("VMM")) {
			status = 0;
			message = "Unknown feature code " + featureCode;
		} else if (holdsFeature(subscriber, featureCode)) {
			status = 1;
			message = "Feature present";
		} else {
			status = -3;
			message = "Feature absent";
		}
		StringBuilder reply = new StringBuilder("<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>");
		reply.append("<hasFeatureResponse>");
		element(reply, "Status", Integer.toString(status));
		element(reply, "Message", message);
		return reply.append("</hasFeatureResponse></soap:Body></soap:Envelope>").toString();
	}

	private static String last6(String text) {
		return text.length() < 6 ? text : text.substring(text.length() - 6);
	}

	private boolean holdsFeature(Subscriber subscriber, String featureCode) {
		for (String plan : subscriber.plans) {
			Element service = (Element) plan(plan, null).getParentNode();
			if (service.getAttribute("feature").equals(featureCode)) {
				return true;
			}
		}
		return false;
	}

	/** SPG content: the HUX document of the service named by the VZW_SERVICE header. */
	private String content(HttpExchange exchange, Document request) throws Exception {
		String mdn = exchange.getRequestHeaders().getFirst("VZW_MDN");
		String serviceName = exchange.getRequestHeaders().getFirst("VZW_SERVICE");
		Subscriber subscriber = subscribers.get(mdn);
		Element service = null;
		for (Element candidate : children(catalog, "service")) {
			if (candidate.getAttribute("name").equals(serviceName)) {
				service = candidate;
			}
		}

		Document hux = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) hux.appendChild(hux.createElement("HUXInfo"));
		Element status = (Element) root.appendChild(hux.createElement("StatusType"));
		if (subscriber == null) {
			status.setAttribute("statusCode", UNKNOWN_MDN);
			status.setAttribute("statusDescription", "Mobile number " + mdn + " is not a subscriber.");
			return write(hux);
		}
		if (service == null) {
			status.setAttribute("statusCode", UNKNOWN_PLAN);
			status.setAttribute("statusDescription", "Service " + serviceName + " is not offered.");
			return write(hux);
		}
		subscriber.appToken = UUID.randomUUID().toString();
		root.setAttribute("mdn", mdn);
		root.setAttribute("serviceName", serviceName);
		root.setAttribute("appToken", subscriber.appToken);
		root.setAttribute("deviceModel", exchange.getRequestHeaders().getFirst("DEVICE_MODEL"));
		status.setAttribute("statusCode", OK);
		status.setAttribute("statusDescription", "OK");
		for (Element plan : children(service, "PricingPlanTypes")) {
			if (subscriber.plans.contains(plan.getAttribute("serviceId"))) {
				hux.renameNode(root.appendChild(hux.importNode(plan, true)), null, "currentFeature");
			}
		}
		for (Element element : children(service, null)) {
			root.appendChild(hux.importNode(element, true));
		}
		for (Element block : children(catalog, "errorBlock")) {
			root.appendChild(hux.importNode(block, true));
		}
		return write(hux);
	}

	/** SPG provisioning: applies an SPVReqRec to the subscriber's plans and answers an SPVRespRec. */
	private String provisioning(HttpExchange exchange, Document request) throws Exception {
		Element req = request.getDocumentElement();
		String mdn = childText(req, "mdn");
		Subscriber subscriber = subscribers.get(mdn);

		// action, serviceId: the one service_id with the channel_id element, or each with its own
		List<String[]> actions = new ArrayList<String[]>();
		String code = OK;
		for (Element serviceId : children(req, "service_id")) {
			String channelId = serviceId.hasAttribute("channel_id") ? serviceId.getAttribute("channel_id")
					: childText(req, "channel_id");
			String id = serviceId.getTextContent();
			actions.add(new String[] { serviceId.getAttribute("action"), id });
			if (plan(id, channelId) == null) {
				code = UNKNOWN_PLAN;
			}
		}
		if (subscriber == null) {
			code = UNKNOWN_MDN;
		} else if (subscriber.appToken == null || !subscriber.appToken.equals(childText(req, "app_token"))) {
			code = BAD_TOKEN;
		} else if (actions.isEmpty()) {
			code = UNKNOWN_PLAN;
		} else if (code.equals(OK)) {
			for (String[] action : actions) {
				if (!action[0].equals("delete") && !subscriber.billingApproved) {
					code = UNPAID;
				}
			}
			if (code.equals(OK)) {
				for (String[] action : actions) {
					apply(subscriber, action[0], action[1]);
				}
			}
		}

		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder resp = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		resp.append("<SPVRespRec ReqType=\"").append(escape(req.getAttribute("ReqType"))).append("\">");
		element(resp, "resp_code", code);
		element(resp, "resp_date", date.format(new Date()));
		element(resp, "resp_event_id", Integer.toString(eventIds.incrementAndGet()));
		element(resp, "req_event_id", childText(req, "req_event_id"));
		element(resp, "mdn", mdn);
		for (String[] action : actions) {
			element(resp, "service_id", action[1]);
		}
		return resp.append("</SPVRespRec>").toString();
	}

	/** add and update (which replaces the plan of the same service) buy a plan; delete drops it. */
	private void apply(Subscriber subscriber, String action, String serviceId) {
		if (action.equals("update")) {
			Node service = plan(serviceId, null).getParentNode();
			subscriber.plans.removeIf(held -> plan(held, null).getParentNode() == service);
		}
		if (action.equals("delete")) {
			subscriber.plans.remove(serviceId);
		} else {
			subscriber.plans.add(serviceId);
		}
	}

	/** The catalog plan with this serviceId (and channelId, unless null), or null. */
	private Element plan(String serviceId, String channelId) {
		for (Element service : children(catalog, "service")) {
			for (Element plan : children(service, "PricingPlanTypes")) {
				if (plan.getAttribute("serviceId").equals(serviceId)
						&& (channelId == null || plan.getAttribute("channelId").equals(channelId))) {
					return plan;
				}
			}
		}
		return null;
	}

	private static void element(StringBuilder sb, String name, String text) {
		if (text != null) {
			sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The child elements with this local name, or all of them when name is null. */
	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				Element child = (Element) nodes.item(i);
				if (name == null || name.equals(child.getLocalName())) {
					result.add(child);
				}
			}
		}
		return result;
	}

	private static String childText(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0).getTextContent();
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setIgnoringComments(true);
		return factory.newDocumentBuilder().parse(in);
	}

	private static String write(Document document) throws Exception {
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
