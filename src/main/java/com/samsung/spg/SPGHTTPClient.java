package com.samsung.spg;

import android.content.Context;
import android.net.Proxy;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * HTTP client for requests to the SPG content and provisioning servers.
 */
public class SPGHTTPClient {

	// TAG string to identify the messages send to LogCat
	private static final String TAG = "SPGHTTPClient";

	// App token sent with the page request
	private static final String DEFAULT_APP_TOKEN = "APP_TOKEN_PLACEHOLDER";

	// Production URLs
	private static final String PROD_CONTENT_URL = "https://spg.carrier.example/selfProvisioning/SelfProvisioningContent";

	private static final String PROD_PROVISIONING_URL = "https://spg.carrier.example/SelfProvBackEnd/SelfProvInterface";

	// Test URLs
	private static final String TEST_CONTENT_URL = "https://spg-qa.carrier.example/newSelfProvisioningsit03/SelfProvisioningContent";

	private static final String TEST_PROVISIONING_URL = "https://spg-qa.carrier.example/SelfProvBackEndsit03/SelfProvInterface";

	// private Context from where SPGHTTPClient was instantiated.
	private Context mContext = null;

	// Service being supported
	private int mService = 0;

	// Call back handler to send the response
	private SPGProvision.CallbackHandler mCallbackHandler = null;

	// Connection timeout in milliseconds
	public static final int SPG_CONN_TIME_OUT = 60000;

	// Read timeout in milliseconds
	public static final int SPG_READ_TIME_OUT = 60000;

	// Content URL
	String mContentUrl = PROD_CONTENT_URL;

	// Provisioning URL
	String mProvisionUrl = PROD_PROVISIONING_URL;

	// Request posted to SPG
	private HttpPost mRequest = null;

	// Proxy Related
	HttpHost mTarget = null;

	/**
	 * Only ever set to true, by createRequest, and it stays true for the rest of this client's
	 * life.
	 */
	boolean mIsProxySet = false;

	HttpClient mClient = null;

	/**
	 * Set before sendPageRequest to add the IS_UPGRADE header.
	 */
	public boolean isUpgrade = false;

	/**
	 * Default constructor. Instantiates objects and object variables.
	 *
	 * @param context
	 * @param service
	 * @param callBackHandler
	 */
	public SPGHTTPClient(Context context, int service, SPGProvision.CallbackHandler callBackHandler) {

		this.mContext = context;
		this.mService = service;
		this.mCallbackHandler = callBackHandler;

		// Compared case-sensitively and without a null check, so getUrlMode must return non-null
		// here. DeviceAMAPI accepts null and any letter case.
		if (Utils.getUrlMode().equals("TEST")) {
			this.mContentUrl = TEST_CONTENT_URL;
			this.mProvisionUrl = TEST_PROVISIONING_URL;
		} else {
			this.mContentUrl = Utils.getContentURL();
			this.mProvisionUrl = Utils.getProvisioningURL();
		}
	}

	/**
	 * This method sends the request to SPG server.
	 *
	 * @return
	 */
	public HUXInfo sendPageRequest() {

		// Null is returned for every failure: request setup, no response, a non-200 status, or a
		// parse exception.
		HUXInfo huxInfo = null;

		if (!this.createRequest(this.mContentUrl)) {
			Log.d(TAG, "Error creating request...");

			// Error creating request, return NULL

			return huxInfo;
		}

		// The request is created after createRequest, so createRequest never sees this request.
		this.mRequest = new HttpPost(this.mContentUrl);

		// The MDN.
		this.mRequest.addHeader("VZW_MDN", Utils.getMDN(this.mContext));

		// Name of the service such as MHS and VVM
		switch (mService) {
		// Service 1 sends "MHS", while AccessManager uses "MHF". Services other than 1 and 2 send
		// no service header.
		case 1:
			this.mRequest.addHeader("VZW_SERVICE", "MHS");
			break;
		case 2:
			this.mRequest.addHeader("VZW_SERVICE", "VMM");
			break;
		default:
			break;
		}

		this.mRequest.addHeader("DEVICE_MODEL", "ANDROID_4G");

		// SPG assigns an app token, which is used in subsequent messages.
		this.mRequest.addHeader("APP_TOKEN", DEFAULT_APP_TOKEN);

		if (this.isUpgrade) {
			this.mRequest.addHeader("IS_UPGRADE", "Y");
		}

		this.mRequest.addHeader("content-type", "application/x-www-form-urlencoded");
		this.mRequest.addHeader("user-agent", "text/xml");
		this.mRequest.addHeader("accept", "text/xml");
		this.mRequest.addHeader("Connection", "keep-alive");

		// Send request to SPG
		HttpResponse response = this.sendRequest();

		if (response == null) {
			Log.d(TAG, "Response object is null");

			return huxInfo;
		}

		// Get the status code from the response
		int httpResponseCode = response.getStatusLine().getStatusCode();

		if (httpResponseCode != HttpStatus.SC_OK) {
			Log.d(TAG, "Status Code: " + httpResponseCode);
			return huxInfo;
		}

		try {
			HttpEntity entity = response.getEntity();

			InputStream stream = entity.getContent();

			// Parse response
			huxInfo = SPGXmlParser.parseHUXInfo(stream);

			// Abort the request
			cancelRequest();
		} catch (IOException ioe) {
			Log.d(TAG, "Exception occurred (IOException): " + ioe.getMessage());
		} catch (Exception e) {
			Log.d(TAG, "Exception occurred (Exception): " + e.getMessage());
		}

		return huxInfo;

	}

	/**
	 * This method sends the request to SPG server.
	 *
	 * @param huxInfo
	 * @param request
	 *
	 * @return
	 */
	public SPVRespRec sendProvisioningRequest(HUXInfo huxInfo, int request) {

		SPVRespRec spvResp = null;

		if (!this.createRequest(this.mProvisionUrl)) {
			Log.d(TAG, "Error creating request...");

			// Error creating request, return NULL

			return spvResp;
		}

		this.mRequest = new HttpPost(this.mProvisionUrl);

		// Create Request message
		SPVReqRec spvReq = new SPVReqRec();

		String channelID = null;
		String serviceID = null;

		if (spvReq != null) {

			// The selected index must be valid. The default -1 makes get throw, and nothing here
			// catches it.
			channelID = huxInfo.mPricingPlanTypes.get(huxInfo.mSelectedPricingPlanIndex).mChannelId;

			serviceID = huxInfo.mPricingPlanTypes.get(huxInfo.mSelectedPricingPlanIndex).mServiceId;

			spvReq.mMdn = Utils.getMDN(this.mContext);

			// Service 1 sends a single service. request chooses the action: 1 add, 2 update, 3
			// delete. Any other value leaves the action unset.
			if (this.mService == 1) {

				if (channelID != null) {

					spvReq.mChannelID = Integer.parseInt(channelID);
				}

				spvReq.mServiceID = serviceID;

				switch (request) {
				case 1:
					spvReq.mServiceID_action = "add";

					break;
				case 2:
					spvReq.mServiceID_action = "update";

					break;
				case 3:
					spvReq.mServiceID_action = "delete";

					break;
				}
			} else if (this.mService == 2) {

				// Service 2 sends a delete of the current feature first, if there is one, then an
				// add of the selected plan. channelID must be a decimal string, since null throws.
				spvReq.mServices = new ArrayList<SPVReqRec.Service>();

				if (huxInfo.mCurrentFeature != null) {

					SPVReqRec.Service delService = new SPVReqRec.Service(huxInfo.mCurrentFeature.mServiceId,
							Integer.parseInt(huxInfo.mCurrentFeature.mChannelId, 10),
							"delete");

					spvReq.mServices.add(delService);
				}

				SPVReqRec.Service addService = new SPVReqRec.Service(serviceID,
						Integer.parseInt(channelID, 10), "add");

				spvReq.mServices.add(addService);
			}

			spvReq.mAppToken = huxInfo.mAppToken;

		}

		// Create a string from xml contents
		String sRequestMessageString = spvReq.generateReqMessage();

		StringEntity reqEntity = null;
		try {

			// The body is encoded as UTF-8 to match the XML generated above.
			reqEntity = new StringEntity(sRequestMessageString, HTTP.UTF_8);

			this.mRequest.addHeader("Content-Type", "text/xml");
			this.mRequest.setEntity(reqEntity);
		} catch (UnsupportedEncodingException e) {
			return spvResp;
		}catch (Exception e){
			return spvResp;
		}

		// Send request to SPG
		HttpResponse response = this.sendRequest();

		if (response == null) {
			Log.d(TAG, "Response object is null");

			return spvResp;
		}

		// Get the status code from the response
		int httpResponseCode = response.getStatusLine().getStatusCode();

		if (httpResponseCode != HttpStatus.SC_OK) {
			Log.d(TAG, "Status Code: " + httpResponseCode);
			return spvResp;
		}

		try {
			// Get the response

			HttpEntity entity = response.getEntity();

			// read the stream

			InputStream stream = entity.getContent();

			// Parse response
			spvResp = SPGXmlParser.parseSPVResp(stream);

			// Abort the request
			cancelRequest();
		} catch (IOException ioe) {
			Log.d(TAG, "Exception occurred (IOException): " + ioe.getMessage());
		} catch (Exception e) {
			Log.d(TAG, "Exception occurred (Exception): " + e.getMessage());
		}

		return spvResp;

	}

	/**
	 * Placeholder for printing the request headers; does nothing.
	 *
	 * @param request
	 *            - Request object
	 */
	void printHeaders(HttpPost request) {
	}

	/**
	 * This method does the basic initialization such as setting the timeout and
	 * the proxy.
	 *
	 * @return whether request object is successfully created
	 */
	private boolean createRequest(String url) {

		// Get proxy details
		String host = Proxy.getHost(mContext);
		// The device proxy settings are used. A null host or a port of -1 means no proxy.
		int port = Proxy.getPort(mContext);

		// If there are proxy details, set proxy.
		if (host != null && -1 != port) {
			this.mIsProxySet = true;
		}

		try {

			// SET URL SCHEMES
			// Registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// HTTP Protocol Parameters
			HttpParams http_params = new BasicHttpParams();
			// Both limits are 60 s, so a stalled server can hold this thread for a minute on
			// connect and for another minute on each read.
			HttpConnectionParams.setConnectionTimeout(http_params, SPG_CONN_TIME_OUT);
			HttpConnectionParams.setSoTimeout(http_params, SPG_READ_TIME_OUT);

			ClientConnectionManager manager = new ThreadSafeClientConnManager(http_params, schemeRegistry);

			// Create client
			this.mClient = new DefaultHttpClient(manager, http_params);

			// *************HANDLE PROXY**********************************
			if (this.mIsProxySet) {
				ConnRouteParams.setDefaultProxy(http_params, new HttpHost(host, port));

			} // END SET PROXY

			URI hostUrl = null;
			try {
				hostUrl = new URI(url);

				// Through a proxy, https URLs get an explicit target on port 443. Otherwise the
				// URI port is used, which is -1 when the URL names none.
				if (this.mIsProxySet && url.startsWith("https://")) {
					this.mTarget = new HttpHost(hostUrl.getHost(), 443, "https");
				} else {
					this.mTarget = new HttpHost(hostUrl.getHost(), hostUrl.getPort(), "http");
				}
			} catch (URISyntaxException use) {
				Log.e(TAG, "Exception occurred (URISyntaxException): " + use.getMessage());
				return false;
			} catch (Exception e) {
				Log.e(TAG, "Exception occurred (Exception): " + e.getMessage());
				return false;
			}

		} catch (RuntimeException re) {
			Log.e(TAG, "Exception occurred (RuntimeException): " + re.getMessage());
			return false;
		} catch (Exception e) {
			Log.e(TAG, "Exception occurred (Exception): " + e.getMessage());
			return false;
		}

		return true;

	}

	/**
	 * This method cancels the request earlier made to SPG server.
	 */
	public void cancelRequest() {

		// The abort runs later on its own thread and reads mRequest at that moment. A request
		// assigned in between is the one aborted.
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (SPGHTTPClient.this.mRequest != null) {
					Log.d(TAG, "Aborting request");

					SPGHTTPClient.this.mRequest.abort();
				}

			}
		}).start();

	}

	/**
	 * This method sends out request to SPG.
	 *
	 * @return
	 */
	private HttpResponse sendRequest() {
		HttpResponse response = null;

		try {

			if (this.mRequest != null) {
				if (this.mRequest.getEntity() != null) {

					InputStream inputStream = this.mRequest.getEntity().getContent();

					BufferedInputStream buff = null;

					if (inputStream != null) {
						buff = new BufferedInputStream(inputStream);
					}
				}
			}

			// With a proxy the explicit target host is passed. Otherwise the client routes by the
			// request URI alone.
			if (this.mIsProxySet) {

				response = this.mClient.execute(this.mTarget, this.mRequest);
			} else {

				response = this.mClient.execute(this.mRequest);
			}
		} catch (ClientProtocolException cpe) {
			Log.e(TAG, "Exception occurred (ClientProtocolException): " + cpe.getMessage());

			// Aborting frees the connection. The null response is how every caller detects
			// failure.
			this.mRequest.abort();
			response = null;
		} catch (IOException ioe) {
			Log.e(TAG, "Exception occurred (IOException): " + ioe.getMessage());

			this.mRequest.abort();
			response = null;
		} catch (RuntimeException re) {
			Log.e(TAG, "Exception occurred (IOException): " + re.getMessage());

			this.mRequest.abort();
			response = null;
		}

		return response;

	}

	/**
	 * Prints the given stream to the log and resets it to its start.
	 *
	 * @param in
	 */
	private static void printStream(BufferedInputStream in) {
		try {
			Log.w(TAG, "================== Stream Size is     ---------- " + in.available());

			byte[] realData = new byte[2048];
			int realLen = -1;

			StringBuilder responseAsString = new StringBuilder();

			// The mark lets reset rewind the stream. If more than 10 MB is read, reset throws
			// IOException, which is caught below.
			in.mark(10 * (1024 * 1024));

			// Reads at most 2000 bytes per pass into the 2048-byte buffer. Each chunk is decoded
			// on its own with the platform default charset.
			while ((realLen = in.read(realData, 0, 2000)) >= 0) {
				byte[] tempbuff = new byte[realLen];

				System.arraycopy(realData, 0, tempbuff, 0, realLen);

				String temp = new String(tempbuff);

				responseAsString.append(temp);

				Log.d(TAG, temp);
			}
			in.reset();
		} catch (java.lang.IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
