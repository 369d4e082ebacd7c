/*
 * Shows the main layout, then hands itself and the launching intent's extras, which are null when
 * the intent carries none, to a new SPGProvision that runs the flow.
 */
package com.samsung.spg;

import android.app.Activity;
import android.os.Bundle;

/**
 * Entry point started by the calling app; the outcome comes back through setResult.
 */
public class SPGProvisionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		new SPGProvision().start(this, getIntent().getExtras());
	}
}
