/*
 * Drives the MHS purchase through the page dialogs against the carrier server, then checks the
 * result intent and the plans the carrier recorded. Each test seeds the carrier first, because
 * both the AM check and the purchase ask it about MDN. Whether approveBilling was called decides
 * whether provisioning succeeds.
 */
package com.samsung.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An MHS start whose AM check finds no hotspot: the plan pages and the provisioning request. */
@RunWith(RobolectricTestRunner.class)
public class MhsPurchaseTest extends ProvisionTestBase {

	/**
	 * This text is both the radio button's label and the expected SELECTED_PRICE_PLAN_DESCRIPTION,
	 * so it must match the server's plan text exactly.
	 */
	private static final String PLAN = "30 GB hotspot data for $40.00/month";

	/** Chooses the 30 GB plan and subscribes. */
	private void buyPlan() throws InterruptedException {
		start("SERVICE", "MHS", "ACTION", "ADD");
		// The page waits for the dialog's title, since dialogs appear only after the worker's
		// reply reaches the main looper.
		AlertDialog plans = page("Mobile Hotspot plans");
		assertEquals("Choose a Mobile Hotspot plan", text(plans, R.id.headerText));
		tap(plans, PLAN);
		tap(page("Mobile Hotspot purchase"), "Subscribe");
	}

	@Test
	public void subscriberBuysHotspotPlan() throws Exception {
		carrier.addSubscriber(MDN, ICCID);
		carrier.approveBilling(MDN);
		buyPlan();
		await(() -> showing("Your plan has been activated."));
		assertEquals("Success", shadowOf(dialog()).getTitle().toString());
		ok();

		assertEquals(Activity.RESULT_OK, resultCode());
		// The default 99 is none of the status codes, so a missing extra cannot pass as success.
		assertEquals(SPGProvision.SUCCESS, result().getIntExtra("STATUS_CODE", 99));
		assertEquals("$40.00", result().getStringExtra("SELECTED_PRICE_PLAN_PRICE"));
		assertEquals("Mobile Hotspot 30 GB", result().getStringExtra("SELECTED_PRICE_PLAN_NAME"));
		assertEquals(PLAN, result().getStringExtra("SELECTED_PRICE_PLAN_DESCRIPTION"));
		// Choosing the 30 GB plan leaves exactly the service id MHS30GB recorded for the number.
		assertEquals(Collections.singleton("MHS30GB"), carrier.plans(MDN));
	}

	@Test
	public void unpaidPurchaseIsRefusedAndOkReportsFailure() throws Exception {
		carrier.addSubscriber(MDN, ICCID);
		buyPlan();
		await(() -> showing("Billing for this purchase has not been approved. Please contact customer service."));
		ok();

		// Without approveBilling, the refusal alert's OK cancels the flow, no plan name is
		// returned and nothing is recorded.
		assertEquals(Activity.RESULT_CANCELED, resultCode());
		assertEquals(SPGProvision.FAILURE, result().getIntExtra("STATUS_CODE", 99));
		assertNull(result().getStringExtra("SELECTED_PRICE_PLAN_NAME"));
		assertEquals(Collections.emptySet(), carrier.plans(MDN));
	}

	@Test
	public void declineReportsDeclined() throws Exception {
		carrier.addSubscriber(MDN, ICCID);
		// With no extras at all, the flow still reaches the hotspot plan page.
		start();
		tap(page("Mobile Hotspot plans"), "Decline");
		assertEquals(Activity.RESULT_CANCELED, resultCode());
		assertEquals(SPGProvision.DECLINED, result().getIntExtra("STATUS_CODE", 99));
	}

	@Test
	public void contentStatusOtherThan200ShowsItsDescription() throws Exception {
		// VMM skips the AM check, so the content server is the first to see the unknown number.
		start("SERVICE", "VMM", "ACTION", "ADD");
		await(() -> showing("Mobile number " + MDN + " is not a subscriber."));
	}
}
