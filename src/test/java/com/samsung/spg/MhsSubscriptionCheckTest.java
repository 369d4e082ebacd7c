/*
 * Checks the AM entitlement step that an MHS start runs before any plan page. A subscriber who
 * already holds a hotspot plan finishes at once with RESULT_OK. An unknown number, a different SIM
 * serial, a missing phone number or a stopped carrier each leave an alert instead.
 */
package com.samsung.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AM entitlement check that an MHS start runs first. */
@RunWith(RobolectricTestRunner.class)
public class MhsSubscriptionCheckTest extends ProvisionTestBase {

	@Test
	public void subscriberWithHotspotIsEntitled() throws Exception {
		carrier.addSubscriber(MDN, ICCID, "MHS10GB");
		// is_usb_mode is a Boolean, so start() stores it with putBoolean; the test then expects it
		// echoed in the result.
		start("SERVICE", "MHS", "ACTION", "ADD", "is_usb_mode", true);
		// The progress message is read straight after start, before any awaiting lets the worker's
		// reply arrive.
		assertEquals("Checking subscription status…", message(dialog()).toString());

		awaitResult();
		assertEquals(Activity.RESULT_OK, resultCode());
		assertEquals(SPGProvision.ACTION_SPG_PROVISIONING, result().getAction());
		assertEquals(SPGProvision.SUCCESS, result().getIntExtra("STATUS_CODE", 99));
		assertEquals(SPGProvision.SERVICE_MHS, result().getIntExtra("SERVICE_ID", 99));
		assertTrue(result().getBooleanExtra("is_usb_mode", false));
	}

	@Test
	public void unknownNumberAndForeignSimShowTheirErrorsAndOkReportsFailure() throws Exception {
		start();
		await(() -> showing("Mobile number not found."));
		ok();
		assertEquals(Activity.RESULT_CANCELED, resultCode());
		assertEquals(SPGProvision.FAILURE, result().getIntExtra("STATUS_CODE", 99));

		// The carrier's SIM serial now differs from the one set on the phone, and the second start
		// replaces the activity field.
		carrier.addSubscriber(MDN, "89014103211118999999", "MHS10GB");
		start();
		await(() -> showing("Authentication error."));
	}

	@Test
	public void phoneWithoutNumberIsRefusedBeforeAnyCall() throws Exception {
		// With the server stopped, any request would end in the connection message, so this alert
		// proves the number is checked before calling out.
		carrier.stop();
		setPhone(null, ICCID);
		start();
		await(() -> showing("Invalid MDN or ICCID."));
	}

	@Test
	public void unreachableServerShowsConnectionMessage() throws Exception {
		carrier.stop();
		start();
		await(() -> showing("Could not connect to AM Server"));
	}

	@Test
	public void backDuringCheckReportsDeclined() throws Exception {
		carrier.addSubscriber(MDN, ICCID, "MHS10GB");
		start();
		// Backing out of the progress dialog reports DECLINED rather than FAILURE.
		dialog().onBackPressed();
		awaitResult();
		assertEquals(Activity.RESULT_CANCELED, resultCode());
		assertEquals(SPGProvision.DECLINED, result().getIntExtra("STATUS_CODE", 99));
	}
}
