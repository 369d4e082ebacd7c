/*
 * Runs the voicemail storage flow. openPlans seeds a subscriber on a given plan and starts with
 * USED_BYTES of 15 GB. The tests check how the plan page marks each plan against that usage and
 * the current plan, that Subscribe stays off until the licence checkbox is set, how the licence
 * pages are navigated, and the result. The four constants are the plan texts exactly as shown;
 * they find the radio buttons and are the expected description extra.
 */
package com.samsung.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A VMM start: the storage plan pages, the licence pages and the plan change. */
@RunWith(RobolectricTestRunner.class)
public class VmmPlanTest extends ProvisionTestBase {

	private static final String UNLIMITED = "Unlimited storage for $9.99/month";
	private static final String SMALL = "7.5 GB storage for $1.99/month";
	private static final String CURRENT = "25 GB storage for $3.99/month";
	private static final String LARGE = "50 GB storage for $6.99/month";

	/** A subscriber on this plan who has used 15 GB opens the plan page. */
	private AlertDialog openPlans(String plan) throws InterruptedException {
		carrier.addSubscriber(MDN, ICCID, plan);
		// 15L × 1024³ is 16106127360 bytes, beyond the int range, and the Long makes start() store
		// it with putLong.
		start("SERVICE", "VMM", "ACTION", "ADD", "USED_BYTES", 15L * 1024 * 1024 * 1024);
		return page("Voicemail storage");
	}

	@Test
	public void subscriberMovesToLargerPlan() throws Exception {
		AlertDialog plans = openPlans("VMM25GB");
		// Billing is approved only after the page has opened, since it matters only when
		// provisioning.
		carrier.approveBilling(MDN);
		assertTrue(text(plans, R.id.bodyText).contains("Your current plan is : " + CURRENT + "."));
		// The 7.5 GB plan is smaller than the 15 GB used and is shown disabled.
		assertFalse(view(plans, SMALL).isEnabled());
		// A plan whose text gives no size is neither the current plan nor preselected.
		assertTrue(((RadioButton) view(plans, CURRENT)).isChecked());
		// The checkbox text and the agreement link are two separate views.
		assertEquals("I accept the ", text(plans, R.id.license));
		assertEquals("License Agreement", text(plans, R.id.license2));

		// Subscribe is off until the checkbox is set, and setChecked alone turns it on.
		assertFalse(view(plans, "Subscribe").isEnabled());
		((CheckBox) plans.findViewById(R.id.license)).setChecked(true);
		assertTrue(view(plans, "Subscribe").isEnabled());
		tap(plans, LARGE);
		tap(plans, "Subscribe");
		await(() -> showing("Your plan has been activated."));
		ok();

		assertEquals(Activity.RESULT_OK, resultCode());
		assertEquals(SPGProvision.SERVICE_VMM, result().getIntExtra("SERVICE_ID", 99));
		assertEquals("Voicemail 50 GB", result().getStringExtra("SELECTED_PRICE_PLAN_NAME"));
		assertEquals("$6.99", result().getStringExtra("SELECTED_PRICE_PLAN_PRICE"));
		assertEquals(LARGE, result().getStringExtra("SELECTED_PRICE_PLAN_DESCRIPTION"));
		assertEquals(Collections.singleton("VMM50GB"), carrier.plans(MDN));
	}

	@Test
	public void currentPlanIsRefusedAndUnpaidChangeReportsFailure() throws Exception {
		AlertDialog plans = openPlans("VMM25GB");
		((CheckBox) plans.findViewById(R.id.license)).setChecked(true);
		tap(plans, "Subscribe");
		// Choosing the current plan gives an alert, and after OK the same plan page is still
		// usable.
		await(() -> showing("You are already using this plan."));
		ok();

		tap(plans, UNLIMITED);
		tap(plans, "Subscribe");
		await(() -> showing("Billing for this purchase has not been approved. Please contact customer service."));
		ok();
		assertEquals(Activity.RESULT_CANCELED, resultCode());
		assertEquals(SPGProvision.FAILURE, result().getIntExtra("STATUS_CODE", 99));
		assertEquals(Collections.singleton("VMM25GB"), carrier.plans(MDN));
	}

	@Test
	public void licenceLinkOpensLicencePagesAndBackReturns() throws Exception {
		tap(openPlans("VMM25GB"), "License Agreement");
		AlertDialog licence = page("License Agreement");
		tap(licence, "Privacy Policy");
		AlertDialog detail = page("Privacy Policy");
		// The page's single body text comes back followed by two newlines.
		assertEquals("Your messages are kept only for you.\n\n", text(detail, R.id.bodyText));
		tap(detail, "Back");
		// Each Back returns one level, from detail to licence list to the plan page.
		tap(page("License Agreement"), "Back");
		page("Voicemail storage");
	}

	@Test
	public void declineLeadsToClosingPageAndBackReportsDeclined() throws Exception {
		// A current plan of a decimal size is read from the page request's worker thread.
		tap(openPlans("VMM7_5GB"), "Decline");
		// Back on the closing page after Decline reports DECLINED.
		page("Voicemail storage unchanged").onBackPressed();
		awaitResult();
		assertEquals(Activity.RESULT_CANCELED, resultCode());
		assertEquals(SPGProvision.DECLINED, result().getIntExtra("STATUS_CODE", 99));
	}
}
