/*
 * Calls SPGHTTPClient directly, without the Activity, against the carrier server seeded per test,
 * then checks the parsed HUXInfo and SPVRespRec field by field. The provisioning tests first fetch
 * the page reply and set mSelectedPricingPlanIndex, because the request is built from the plan
 * chosen there. The last test reads the carrier's plans to see which action each request carried.
 */
package com.samsung.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page and provisioning requests against the carrier stand-in, and how their replies parse. */
@RunWith(RobolectricTestRunner.class)
public class SPGHTTPClientTest extends ProvisionTestBase {

	private static SPGHTTPClient client(int service) {
		return new SPGHTTPClient(RuntimeEnvironment.getApplication(), service, null);
	}

	@Test
	public void pageReplyParsesIntoHuxInfo() {
		carrier.addSubscriber(MDN, ICCID, "VMM25GB");
		HUXInfo hux = client(SPGProvision.SERVICE_VMM).sendPageRequest();

		assertEquals("200", hux.mStatusType.mStatusCode);
		assertEquals(MDN, hux.mMdn);
		assertEquals("VMM", hux.mServiceName);
		assertEquals("ANDROID_4G", hux.mDeviceModel);
		assertNotNull(hux.mAppToken);
		// Four plans come back, and index 3 is the 50 GB one because the list keeps the server's
		// order.
		assertEquals(4, hux.mPricingPlanTypes.size());
		HUXInfo.PricingPlanTypes plan = hux.mPricingPlanTypes.get(3);
		assertEquals(Arrays.asList("VMM50GB", "203", "50 GB", "Voicemail 50 GB", "$6.99"), Arrays.asList(plan.mServiceId,
				plan.mChannelId, plan.mStorageSize, plan.mPricingPlanName, plan.mPricingPlanPrice));
		assertEquals("VMM25GB", hux.mCurrentFeature.mServiceId);
		// No plan is chosen until a caller sets the index, so a parsed reply starts at -1.
		assertEquals(-1, hux.mSelectedPricingPlanIndex);

		assertEquals(5, hux.mPage.size());
		HUXInfo.Page page = hux.mPage.get(0);
		assertEquals("I accept the License Agreement", page.mSubTitle);
		// The first page has no headerText attribute, which leaves the field null rather than
		// empty.
		assertNull(page.mHeaderText);
		assertEquals(Collections.singletonList("Keep your messages with more storage."), page.mBodyText);
		assertEquals(Arrays.asList("Subscribe", "Decline"), page.mButtons);
		// The second page has no buttons element, so its mButtons stays null.
		assertNull(hux.mPage.get(1).mButtons);
		assertEquals("Privacy Policy", hux.mPage.get(4).mHeaderText);

		assertEquals("success", hux.mErrorBlocks.get(0).mErrorCode);
		assertEquals("Your plan has been activated.", hux.mErrorBlocks.get(0).mErrorDescription);
	}

	@Test
	public void provisioningReplyParsesIntoSPVRespRec() {
		carrier.addSubscriber(MDN, ICCID);
		carrier.approveBilling(MDN);
		HUXInfo hux = client(SPGProvision.SERVICE_MHS).sendPageRequest();
		// Index 0 is the MHS10GB plan, as the response's service id confirms below.
		hux.mSelectedPricingPlanIndex = 0;
		SPVRespRec resp = client(SPGProvision.SERVICE_MHS).sendProvisioningRequest(hux, SPGProvision.ACTION_ADD);

		// mRespType is the ReqType attribute of the reply's root.
		assertEquals("x", resp.mRespType);
		assertEquals("200", resp.mRespCode);
		assertEquals(MDN, resp.mMdn);
		assertEquals("MHS10GB", resp.mServiceId);
		assertTrue(resp.mReqEventId.matches("[0-9]{5}"));
		assertNotNull(resp.mRespEventId);
		assertTrue(resp.mRespDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"));
	}

	@Test
	public void requestNumberChoosesUpdateOrDelete() {
		carrier.addSubscriber(MDN, ICCID, "MHS10GB");
		carrier.approveBilling(MDN);
		HUXInfo hux = client(SPGProvision.SERVICE_MHS).sendPageRequest();
		// Index 1 is MHS30GB, so UPDATE replaces the MHS10GB plan with it; DELETE with the same
		// HUXInfo then removes it.
		hux.mSelectedPricingPlanIndex = 1;
		client(SPGProvision.SERVICE_MHS).sendProvisioningRequest(hux, SPGProvision.ACTION_UPDATE);
		assertEquals(Collections.singleton("MHS30GB"), carrier.plans(MDN));

		client(SPGProvision.SERVICE_MHS).sendProvisioningRequest(hux, SPGProvision.ACTION_DELETE);
		assertEquals(Collections.emptySet(), carrier.plans(MDN));
	}
}
