package com.samsung.spg;

import android.content.Context;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

/**
 * Makes one SOAP 1.1 hasFeature call. Callers read the outcome afterwards through getStatus and
 * getErrorMessage.
 */
public class DeviceAMAPI {

	private static final String TAG = "DeviceAMAPI";

	// Namespace of the service provided by AM Server
	private final static String NAMESPACE = "https://quickaccess.carrier.example/ws/device/service";

	// URL to which request is to be posted
	private static final String PROD_URL = "https://quickaccess.carrier.example/ws/device/service";

	// Test URL
	private static final String TEST_URL = "https://tqa.carrier.example/ws/device/service";

	// Method name required for making the service call
	private static final String METHOD_NAME = "hasFeature";

	// SOAP action URL to make service call
	private static final String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;

	private int mStatus = 0;

	private String mErrorMessage = "";

	private String mMdn = null;

	private String mICCID = null;

	private String mUrl = PROD_URL;

	/**
	 * The context is not kept.
	 */
	public DeviceAMAPI(Context context) {

	}

	/**
	 * This method does the actual service call to AM Server
	 *
	 */
	public void hasFeature(String featureCode) {

		String last6ICCID = null;

		// MDN and ICCID must both be set first. Otherwise the status is -101 and no network call
		// is made.
		if (this.mICCID == null || this.mMdn == null) {
			this.mStatus = -101;

			this.mErrorMessage = "";
			return;
		}

		// Reset so that a reused instance never reports the previous call's result.
		this.mStatus = 0;

		this.mErrorMessage = "";

		// Only the last six characters are sent, e.g. a 20-character ICCID sends characters 14 to
		// 19. An ICCID shorter than six characters throws here, outside the try below.
		last6ICCID = this.mICCID.substring(mICCID.length() - 6);

		// Instantiate the SOAP object
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		// Create a tag called mobile number and assign the MDN as value
		request.addProperty("mobileNumber", mMdn);

		// Create a tag called partial ICCID to which ICCID is assigned as value
		request.addProperty("partialICCID", "6wN6Oh" + last6ICCID);

		// Create feature code tag and assign feature code as value
		request.addProperty("featureCode", featureCode);

		// Instantiate SoapSerializationEnvelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		// Assign the SOAP object to the SoapSerializationEnvelope
		soapEnvelope.setOutputSoapObject(request);

		// Instantiate the AndroidHttpTransport with the URL to which the
		// request is posted
		AndroidHttpTransport transport = new AndroidHttpTransport(this.mUrl);

		// Any failure, including a non-numeric Status or a non-SoapObject response, becomes -102
		// with a fixed message.
		try {
			// Make the call
			transport.call(SOAP_ACTION, soapEnvelope);

			SoapObject result = (SoapObject) soapEnvelope.getResponse();

			// Retrieve the status and error message returned by service
			this.mStatus = Integer.parseInt(result.getProperty("Status").toString());

			this.mErrorMessage = result.getProperty("Message").toString();

		} catch (Exception e) {
			this.mStatus = -102;

			this.mErrorMessage = "Could not connect to AM Server";

			e.printStackTrace();
		}
	}

	// Below getters and setters allows parent object to get the required
	// values
	public int getStatus() {
		return this.mStatus;
	}

	public String getErrorMessage() {
		return this.mErrorMessage;
	}

	// Below getters and setters allows parent object to set the required
	// values
	public void setMDN(String mdn) {
		this.mMdn = mdn;
	}

	public void setICCID(String iccid) {
		this.mICCID = iccid;
	}

	/**
	 * Only "TEST", in any letter case, selects the test endpoint. Null and all other values select
	 * production.
	 */
	public void setUrl(String url) {
		if (url==null){
			this.mUrl = PROD_URL;
		}else if (url.equalsIgnoreCase("TEST")) {
			this.mUrl = TEST_URL;
		}else{
			this.mUrl = PROD_URL;
		}
	}
}
