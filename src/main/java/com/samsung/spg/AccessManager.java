package com.samsung.spg;

import android.content.Context;
import android.os.Message;
import android.util.Log;

/**
 * Runs one access check on its own thread. The result is delivered through the callback handler as
 * a Message: what holds the status and obj holds the message text.
 */
public class AccessManager extends Thread {

	private final static String TAG = "AccessManager";

	private int mService = 0;

	private String mFeatureCode = "NONE";

	/**
	 * The status codes set in this class are -100 for no service, -101 for a missing MDN or ICCID,
	 * and -102 for any exception in run(), which is also the starting value.
	 */
	private int mAMStatus = -102;

	private String mAMErrorMessage = "";

	private Context mContext = null;

	private SPGProvision.CallbackHandler mCallbackHandler = null;

	public AccessManager(Context context, SPGProvision.CallbackHandler callbackHandler) {
		this.mContext = context;
		this.mCallbackHandler = callbackHandler;
	}

	/**
	 * This method sets the service for which status is to be checked.
	 *
	 * @param service
	 */
	public void setService(int service) {
		// SERVICE_NAME is indexed directly, so an out-of-range service throws here before any
		// field changes.
		Log.d(TAG, "Service name: " + SPGProvision.SERVICE_NAME[service]);

		this.mService = service;

		// Set the feature code
		switch (this.mService) {

		// Only services 1 and 2 map to a feature code. Every other value keeps "NONE".
		case 1:
			this.mFeatureCode = "MHF";

			break;
		case 2:
			this.mFeatureCode = "VMM";

			break;
		default:
			this.mFeatureCode = "NONE";
		}

		Log.d(TAG, "Feature code: " + this.mFeatureCode);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {

		try {
			Log.d(TAG, "Sending AM request...");
			// If no service is selected, send "invalid service" message
			if (this.mService == 0) {
				Log.d(TAG, "Invalid service '" + SPGProvision.SERVICE_NAME[this.mService] + "' selected.");

				this.mAMStatus = -100;

				// The early return matters, because falling through would reach the final
				// sendResponse and report twice.
				sendResponse();

				return;
			}

			String mdn = Utils.getMDN(mContext);

			String iccid = Utils.getICCID(mContext);

			String urlmode = Utils.getUrlMode();

			if (mdn == null || iccid == null) {
				Log.d(TAG, "Invalid MDN or ICCID found");

				this.mAMStatus = -101;

				sendResponse();

				return;
			}

			DeviceAMAPI api = new DeviceAMAPI(mContext);

			// Set the MDN
			api.setMDN(mdn);

			// Set the ICCID
			api.setICCID(iccid);

			// Set URL mode
			api.setUrl(urlmode);

			// Make a service call
			api.hasFeature(this.mFeatureCode);

			// AM Status code
			this.mAMStatus = api.getStatus();

			// AM Error message, if any
			this.mAMErrorMessage = api.getErrorMessage();

			Log.d(TAG, "AM Status: " + this.mAMStatus);
			Log.d(TAG, "AM Message: " + this.mAMErrorMessage);
		} catch (Exception e) {

			this.mAMStatus = -102;
			this.mAMErrorMessage = e.getMessage();

			Log.e(TAG, "Exception occurred.");

			Log.d(TAG, "AM Status: " + this.mAMStatus);
			Log.d(TAG, "AM Message: " + this.mAMErrorMessage);
			Log.d(TAG, "Printing stack trace...");

			e.printStackTrace();
		}

		// Reached after both success and catch, so each such run reports exactly once.
		sendResponse();
	}

	/**
	 * Sends the AM status and error message to the callback handler.
	 */
	private void sendResponse() {
		// Without a handler the result stays only in the fields.
		if (this.mCallbackHandler != null) {
			Message message = new Message();
			message.what = this.mAMStatus;
			message.obj = this.mAMErrorMessage;

			this.mCallbackHandler.sendMessage(message);
		}
	}
}
