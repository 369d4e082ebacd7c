/*
 * Tests SPVReqRec.generateReqMessage on its own. Each case starts from a fresh record and changes
 * one or two fields, so a null result shows which rule refused the request. The positive case
 * parses the generated XML with a namespace-aware DOM parser and checks the root, the fields left
 * at their defaults, and each service's attributes.
 */
package com.samsung.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class SPVReqRecTest {

	@Test
	public void missingMandatoryFieldOrChannelZeroGivesNoRequest() {
		SPVReqRec channelZero = new SPVReqRec();
		// A channel of 0 gives no request.
		channelZero.mChannelID = 0;
		assertNull(channelZero.generateReqMessage());

		SPVReqRec noVendor = new SPVReqRec();
		noVendor.mVendorID = null;
		assertNull(noVendor.generateReqMessage());
	}

	@Test
	public void idWithoutItsActionOrServiceGivesNoRequest() {
		SPVReqRec serviceWithoutAction = new SPVReqRec();
		// A service id alone, with no service action, is refused.
		serviceWithoutAction.mServiceID = "VMM25GB";
		assertNull(serviceWithoutAction.generateReqMessage());

		SPVReqRec contentWithoutService = new SPVReqRec();
		// A content id with its action still needs a service id.
		contentWithoutService.mContentID = "content";
		contentWithoutService.mContentID_action = "add";
		assertNull(contentWithoutService.generateReqMessage());
	}

	@Test
	public void severalServicesAreEachWrittenWithActionAndChannel() throws Exception {
		SPVReqRec req = new SPVReqRec();
		req.mMdn = "5550100001";
		req.mAppToken = "token";
		req.mServices = new ArrayList<SPVReqRec.Service>();
		// The constructor takes the id, then the channel, then the action, as the attribute checks
		// below show.
		req.mServices.add(new SPVReqRec.Service("VMM25GB", 202, "delete"));
		req.mServices.add(new SPVReqRec.Service("VMM50GB", 203, "add"));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, DOM fills in neither the namespace URI nor the local name
		// checked below.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(req.generateReqMessage().getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();

		assertEquals("https://www.carrier.example/namespaces/spv", root.getNamespaceURI());
		assertEquals("SPVReqRec", root.getLocalName());
		assertEquals("x", root.getAttribute("ReqType"));
		// getElementsByTagName matches the qualified name, so these children must be written
		// without a prefix.
		assertEquals(req.mReqEventID, root.getElementsByTagName("req_event_id").item(0).getTextContent());
		// Five digits with a non-zero first digit, in the range 10000 to 99999.
		assertTrue(req.mReqEventID.matches("[1-9][0-9]{4}"));
		// vendor_id is never set here, so this is the record's own value.
		assertEquals("300004", root.getElementsByTagName("vendor_id").item(0).getTextContent());
		assertEquals("5550100001", root.getElementsByTagName("mdn").item(0).getTextContent());
		assertEquals("token", root.getElementsByTagName("app_token").item(0).getTextContent());
		// The channel goes on each service, not in a channel_id element of its own.
		assertEquals(0, root.getElementsByTagName("channel_id").getLength());

		// Service elements appear in list order, the delete before the add.
		Element delete = (Element) root.getElementsByTagName("service_id").item(0);
		Element add = (Element) root.getElementsByTagName("service_id").item(1);
		assertEquals("VMM25GB delete 202", delete.getTextContent() + " " + delete.getAttribute("action") + " "
				+ delete.getAttribute("channel_id"));
		assertEquals("VMM50GB add 203", add.getTextContent() + " " + add.getAttribute("action") + " "
				+ add.getAttribute("channel_id"));
	}
}
