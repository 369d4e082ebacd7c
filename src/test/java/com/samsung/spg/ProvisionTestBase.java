/*
 * Before each test, starts a fresh CarrierServer and sets the emulated phone's line number and SIM
 * serial; after each test, stops the server. Tests start SPGProvisionActivity through Robolectric
 * with a built intent. They then poll with await, which idles the main looper so posts from worker
 * threads run, and find dialogs and views by their shown text. Results are read from the
 * Activity's shadow once it finishes.
 */
package com.samsung.spg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import carrier.CarrierServer;

/** Starts the carrier stand-in and the Activity as the calling app would, and reads its dialogs. */
public abstract class ProvisionTestBase {

	/**
	 * The carrier identifies a subscriber by this number and SIM serial pair, so addSubscriber
	 * calls pass both.
	 */
	static final String MDN = "5550100001";
	static final String ICCID = "89014103211118510720";

	CarrierServer carrier;
	SPGProvisionActivity activity;

	@Before
	public void startCarrier() throws Exception {
		carrier = CarrierServer.start();
		setPhone(MDN, ICCID);
	}

	@After
	public void stopCarrier() {
		carrier.stop();
	}

	/**
	 * A null number lets a test model a phone that reports no line number.
	 */
	static void setPhone(String mdn, String iccid) {
		TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(telephony).setLine1Number(mdn);
		shadowOf(telephony).setSimSerialNumber(iccid);
	}

	/** Starts the Activity with these extras (key, value pairs), or none when empty. */
	void start(Object... extras) {
		Intent intent = new Intent(SPGProvision.ACTION_SPG_PROVISIONING);
		Bundle bundle = new Bundle();
		// Extras come as key and value pairs: an odd count indexes past the end, and any value
		// that is not a Boolean or Long is cast to String. For example, "SERVICE", "MHS",
		// "is_usb_mode", true gives putString and then putBoolean.
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			if (value instanceof Boolean) {
				bundle.putBoolean((String) extras[i], (Boolean) value);
			} else if (value instanceof Long) {
				bundle.putLong((String) extras[i], (Long) value);
			} else {
				bundle.putString((String) extras[i], (String) value);
			}
		}
		// With no pairs the intent carries no extras, so the Activity receives null extras.
		if (extras.length > 0) {
			intent.putExtras(bundle);
		}
		// setup() runs the lifecycle through resume and makes the Activity visible, so the flow
		// has started when this returns.
		activity = Robolectric.buildActivity(SPGProvisionActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while the worker threads answer. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 1500 rounds of 20 ms, about 30 seconds; after that the final check fails with
		// "timed out".
		for (int i = 0; i < 1500; i++) {
			// Idling runs the tasks posted to the main thread; without it, replies handed over by
			// worker threads would never show.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static boolean showing(CharSequence text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, so a message on an older dialog still open underneath is
		// not seen.
		return dialog != null && dialog.isShowing() && text.equals(message(dialog));
	}

	static CharSequence message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage();
	}

	/** Awaits the page dialog whose title is given. */
	static AlertDialog page(String title) throws InterruptedException {
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
		return dialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The button, radio button or link with this text in the page dialog. */
	static TextView view(Dialog dialog, String text) {
		return find((ViewGroup) dialog.findViewById(R.id.scrollView1), text);
	}

	/**
	 * Depth-first in child order, returning the first match; it gives null when nothing matches,
	 * so tap on a missing text throws.
	 */
	private static TextView find(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
				return (TextView) child;
			}
			TextView found = child instanceof ViewGroup ? find((ViewGroup) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps OK on the alert that is showing. */
	static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's effects, such as finishing the Activity, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Dialog dialog, String text) {
		view(dialog, text).performClick();
	}

	void awaitResult() throws InterruptedException {
		await(activity::isFinishing);
	}

	int resultCode() {
		return shadowOf(activity).getResultCode();
	}

	Intent result() {
		return shadowOf(activity).getResultIntent();
	}
}
