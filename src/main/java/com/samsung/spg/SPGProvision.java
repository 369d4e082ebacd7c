/*
 * Runs a provisioning flow for one service as a chain of Android dialogs driven by handler
 * messages, and ends the host Activity with a result Intent. start reads the Bundle, picks the
 * service and action, fills the shared error-text map and queues the first message.
 * CallbackHandler.handleMessage works as a state machine keyed on msg.what: it shows progress
 * dialogs, runs SPGHTTPClient requests on worker threads that post their outcome back, and renders
 * the server's pages through showNextPage. Button handlers move mCurrentPage and post the next
 * message. Every end path calls setResult with SERVICE_ID and STATUS_CODE and finishes, so
 * mContext must be an Activity and start must run before any message is handled.
 */
package com.samsung.spg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SPGProvision
{
	private static final String TAG = "SPGProvision"; 
	/**
	 * Action set on every result Intent this class hands to setResult.
	 */
	public static final String ACTION_SPG_PROVISIONING = "android.com.sec.spg.ACTION_SPG_PROVISIONING";
	public static final String STATUS_SUCCESS			= "STATUS_SUCCESS";
	public static final String STATUS_FAILURE			= "STATUS_FAILURE";
	public static final String STATUS_DECLINED			= "STATUS_DECLINED";
	/**
	 * STATUS_CODE values carried in the result Intent. SUCCESS comes with RESULT_OK; FAILURE and
	 * DECLINED both come with RESULT_CANCELED, so callers tell them apart only by this code.
	 */
	public static final int SUCCESS						= 0;
	public static final int FAILURE						= -1;
	public static final int DECLINED					= -2;
	/**
	 * Service ids double as indexes into SERVICE_NAME. The MAX constant equals the highest id.
	 */
	public static final int SERVICE_NONE				= 0;
	public static final int SERVICE_MHS					= 1;
	public static final int SERVICE_VMM					= 2;
	public static final int SERVICE_MAX					= 2;
	/**
	 * Indexed by mService for logging, so the order must match the SERVICE_* values.
	 */
	public static final String[] SERVICE_NAME			= {"SERVICE_NONE", "SERVICE_MHS", "SERVICE_VMM"};
	public static final int ACTION_NONE					= 0;
	public static final int ACTION_ADD					= 1;
	public static final int ACTION_UPDATE				= 2;
	public static final int ACTION_DELETE				= 3;
	public static final int ACTION_MAX					= 3;	
	/**
	 * Indexed by mAction for logging, so the order must match the ACTION_* values.
	 */
	public static final String[] ACTION_NAME			= {"ACTION_NONE", "ACTION_ADD", "ACTION_UPDATE", "ACTION_DELETE"};
	/**
	 * Static, so it is shared by every instance and rebuilt on each start. Keys are handler
	 * message codes and values are the texts shown by the error dialog.
	 */
	public static HashMap<Integer, String> mMessageStatus = null;	
	/**
	 * These codes are msg.what values for CallbackHandler. They must stay distinct because one
	 * switch dispatches on all of them.
	 */
	public static final int	PROVISION_AM_STATUS_FEATURE_PRESENT = 1;
	public static final int	PROVISION_AM_STATUS_VALIDATION_ERROR = 0;
	public static final int	PROVISION_AM_STATUS_FATAL_ERROR_IN_SYSTEM = -1;
	public static final int	PROVISION_AM_STATUS_AUTHENTICATION_ERROR = -2;
	public static final int	PROVISION_AM_STATUS_FEATURE_ABSENT = -3;
	public static final int	PROVISION_AM_STATUS_MOBILE_NUMBER_NOT_FOUND = -4;
	/**
	 * Shows the indeterminate "checking subscription" dialog while AccessManager works.
	 */
	public static final int	PROVISION_AM_PROGRESS_CHECK_SUBSCRIPTION	= 100;
	public static final int	PROVISION_INVALID_SERVICE_ID	= -100;
	public static final int	PROVISION_AM_STATUS_INVALID_MDN_ICCID	= -101;
	public static final int	PROVISION_AM_STATUS_GENERIC_ERROR	= -102;
	/**
	 * Page-flow codes: 200 renders mCurrentPage, 201 shows the server's status text as an error,
	 * 300 starts the provisioning request, 301 and 302 carry its outcome, and 1000 is the delayed
	 * test-mode shortcut.
	 */
	public static final int	PROVISION_PAGE_REQUEST_SUCCESS	= 200;	
	public static final int	PROVISION_PAGE_REQUEST_FAILURE	= 201;
	public static final int	PROVISION_SEND_PROVISION_REQUEST	= 300;
	public static final int	PROVISION_PROVISION_REQUEST_FAILURE	= 301;
	public static final int	PROVISION_PROVISION_REQUEST_SUCCESS	= 302;
	public static final int	PROVISION_PROVISION_REQUEST_SKIP	= 1000;
	
	/**
	 * Cast to Activity wherever a result is set, so start must be given an Activity.
	 */
	private Context mContext = null;
	private int mService = SERVICE_NONE;
	private int mAction = ACTION_NONE;
	/**
	 * Storage already in use, from USED_BYTES. VMM plans whose size is not larger than this are
	 * disabled.
	 */
	private long mUsedBytes = 0;
	/**
	 * Default equals 25 * 1024^3. The page request replaces it with the current feature's storage
	 * size, and page 0 uses it to preselect the matching plan radio button.
	 */
	private long mSelectedPlanBytes = 26843545600L;
	/**
	 * Copied into the page-request client's isUpgrade before the request is sent.
	 */
	private boolean mIsUpgrade = false;
	/**
	 * Created when this object is constructed, so it runs on that thread's looper. Worker threads
	 * post here so every dialog is built on that thread.
	 */
	private CallbackHandler mCallbackHandler = new CallbackHandler();
	/**
	 * Written by the page-request thread and read by every page, button and result handler
	 * afterward.
	 */
	private HUXInfo mHuxInfo = null;
	/**
	 * Written by the provisioning-request thread; the failure case matches its mRespCode against
	 * the page's error blocks.
	 */
	private SPVRespRec mSPVRespRec = null;
	/**
	 * Index into mHuxInfo.mPage. For VMM the handlers treat 0 as plan choice, 1 as the exit page,
	 * 2 as the detail list and 3 onward as detail pages.
	 */
	private int mCurrentPage = 0;
	private boolean mIsUsbMode = false;
	/**
	 * Kept outside the dialog so the checkbox and the Subscribe button keep their state when page
	 * 0 is rebuilt.
	 */
	private boolean mIsLicenseAccepted = false;
	/**
	 * Set by the progress-dialog cancel listeners. Once true, handleMessage drops every later
	 * message, so a late HTTP reply cannot open new dialogs; only start clears it.
	 */
	private boolean mIsCancelled = false;
	
	/**
	 * Group 1 is the number and group 2 the unit; group 3 is the inner alternation. find() scans,
	 * so "Plan 25 GB" matches. The number needs at least two digits, such as 25 or 2.5, and the
	 * unit match ignores case.
	 */
	private static Pattern PRICE_PATTERN = Pattern.compile(
	            "([0-9]+[\\.]?[0-9]+)[ ]*"+"((GB|MB|KB|bytes|byte))", Pattern.CASE_INSENSITIVE
	        );

	/**
	 * Initialize error strings
	 */
	private void initializeErrorStrings()
	{
		// Texts come from resources through mContext, so start assigns mContext before calling
		// this. The error case of handleMessage looks up msg.what here.
		mMessageStatus = new HashMap<Integer, String>();
		mMessageStatus.put(PROVISION_AM_STATUS_FEATURE_PRESENT,				mContext.getString(R.string.feature_is_present));
		mMessageStatus.put(PROVISION_AM_STATUS_VALIDATION_ERROR,			mContext.getString(R.string.validation_error));
		mMessageStatus.put(PROVISION_AM_STATUS_FATAL_ERROR_IN_SYSTEM,		mContext.getString(R.string.fatal_error_in_system));
		mMessageStatus.put(PROVISION_AM_STATUS_AUTHENTICATION_ERROR,		mContext.getString(R.string.authentication_error));
		mMessageStatus.put(PROVISION_AM_STATUS_FEATURE_ABSENT,				mContext.getString(R.string.feature_is_not_present));
		mMessageStatus.put(PROVISION_AM_STATUS_MOBILE_NUMBER_NOT_FOUND,		mContext.getString(R.string.mobile_number_not_found));
		mMessageStatus.put(PROVISION_INVALID_SERVICE_ID,					mContext.getString(R.string.service_id_is_not_valid));
		mMessageStatus.put(PROVISION_AM_STATUS_INVALID_MDN_ICCID,			mContext.getString(R.string.invalid_mdn_or_iccid));
		mMessageStatus.put(PROVISION_AM_STATUS_GENERIC_ERROR,				mContext.getString(R.string.unknown_error));
	}
	
	/**
	 * Returns false only for a null context and true otherwise; the real outcome arrives later
	 * through the Activity result.
	 */
	public boolean start (Context context, Bundle bundle)
	{
		if (context == null)
		{
			Log.d(TAG, "Context is null. [Context="+context+"]");
			return false;
		}
		
		mContext = context;
		mIsCancelled = false;
		String sService = "MHS";
		String sAction = "ADD";
		
		if (bundle == null)
		{
			sService = "MHS";
			sAction = "ADD";
		}
		else
		{
			// SERVICE and ACTION are only taken together. If either is missing or blank, both fall
			// back, so a Bundle with SERVICE=VMM and no ACTION runs MHS with ADD.
			sService = bundle.getString("SERVICE");
			sAction = bundle.getString("ACTION");
			if ((sService == null) || (sService != null && sService.trim().equalsIgnoreCase("")) || 
					(sAction == null) || (sAction != null && sAction.trim().equalsIgnoreCase("")))
			{
				sService = "MHS";
				sAction = "ADD";
			}
		}
		
		// Any name other than VMM, compared ignoring case, maps to MHS.
		if (sService.equalsIgnoreCase("VMM"))
		{
			mService = SERVICE_VMM;
		}
		else if (sService.equalsIgnoreCase("MHS"))
		{
			mService = SERVICE_MHS;
		}
		else
		{
			mService = SERVICE_MHS;
		}

		// Unrecognised actions map to ADD.
		if (sAction.equalsIgnoreCase("ADD"))
		{
			mAction = ACTION_ADD;
		}
		else if (sAction.equalsIgnoreCase("UPDATE"))
		{
			mAction = ACTION_UPDATE;
		}
		else if (sAction.equalsIgnoreCase("DELETE"))
		{
			mAction = ACTION_DELETE;
		}
		else
		{
			mAction = ACTION_ADD;
		}

		// Without a Bundle these three fields keep whatever values an earlier start on this
		// instance left behind.
		if (bundle != null)
		{
			mIsUsbMode = bundle.getBoolean("is_usb_mode", false);
			mUsedBytes = bundle.getLong("USED_BYTES", 0);
			mIsUpgrade = bundle.getBoolean("IS_CHANGE", false);
		}
		
		// mService is 1 or 2 and mAction is 1 to 3 at this point, which keeps both name-array
		// lookups in range.
		Log.d(TAG, "Service: " + SERVICE_NAME[mService]);
		Log.d(TAG, "ACTION: " + ACTION_NAME[mAction]);
		Log.d(TAG, "is_usb_mode: "+mIsUsbMode);
		Log.d(TAG, "USED_BYTES: "+mUsedBytes);
		Log.d(TAG, "SELECTED_PLAN_BYTES: "+mSelectedPlanBytes);
		Log.d(TAG, "IS_CHANGE: "+mIsUpgrade);
		
		// Runs before any message is queued because the error case reads mMessageStatus.
		initializeErrorStrings();
		
		Log.d(TAG, "[NEW] Starting provisioning process... service="+sService);
		
		// VMM never goes through the subscription check. MHS either takes the test-mode shortcut
		// or starts AccessManager.
		if(mService == SERVICE_MHS)
		{
			// As written this check returns false, so MHS goes to AccessManager.
			if(isTetheringTestModeEnabled())
			{	// Tethering Test Mode로 동작된 경우 무조건 Provision Success 처리
				// The skip message arrives after two seconds and checks test mode again when it is
				// handled.
				mCallbackHandler.sendEmptyMessageDelayed(PROVISION_PROVISION_REQUEST_SKIP, 2000);
			}
			else
			{
		        // Queued before AccessManager starts, so the progress dialog is handled before any
		        // message AccessManager later posts to this handler.
		        mCallbackHandler.sendEmptyMessage(PROVISION_AM_PROGRESS_CHECK_SUBSCRIPTION);
		        // AccessManager gets the handler and the service id; its replies come back through
		        // handleMessage.
		        AccessManager am = new AccessManager(mContext, mCallbackHandler);
		        am.setService(mService);
		        am.start();
			}
		}
		else if(mService == SERVICE_VMM)
		{
			// VMM treats the feature as absent and goes straight to the page request.
			mCallbackHandler.sendEmptyMessage(PROVISION_AM_STATUS_FEATURE_ABSENT);
		}
		
		return true;
	}
	
	/**
	 * 테더링 테스트 모드 동작 여부
	 * @return
	 */
	private boolean isTetheringTestModeEnabled()
	{
		// Nothing changes this value, so the method returns false.
		boolean result = false;
		
		Log.d(TAG, " Tethering Mode Check!!");
		
        return result;
	}
	
	/**
	 * Callback Handler
	 */
	class CallbackHandler extends Handler
	{
		/**
		 * At most one alert and one progress dialog are tracked. Each handled message dismisses
		 * both before building the next screen.
		 */
		AlertDialog alertDialog = null;
		ProgressDialog progressDialog = null;

		@Override
		public void handleMessage(Message msg)
		{
			// After a cancel every message is ignored, including the dismissal below, so cancel
			// listeners dismiss their own dialog.
			if(!mIsCancelled)
			{
				// Dismissing first lets every case replace the screen. Handlers that post a new
				// page or request therefore need not close the current dialog themselves.
				if (alertDialog != null)
				{
					alertDialog.dismiss();
					alertDialog = null;
				}
				
				if(progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				switch(msg.what)
				{
				case PROVISION_AM_PROGRESS_CHECK_SUBSCRIPTION:
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage(mContext.getString(R.string.checking_subscription_status));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					// Setting mIsCancelled before finishing makes handleMessage ignore any reply
					// AccessManager posts afterward. The result is DECLINED with RESULT_CANCELED.
					progressDialog.setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							mIsCancelled = true;
							dialog.dismiss();
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", DECLINED);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending declined intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 1");
							((Activity)mContext).finish();
						}
					});
					// Returning true consumes the search key so the dialog does not react to it.
					// Other keys keep their default handling, and Back cancels through the
					// listener above.
					progressDialog.setOnKeyListener(new OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							switch(keyCode)
							{
							case KeyEvent.KEYCODE_SEARCH:
								return true;
							default:
								break;
							}
							return false;
						}
						
					});
					progressDialog.show();
					break;
				
				// The subscription already exists, so the flow ends with SUCCESS and RESULT_OK
				// without showing any page.
				case PROVISION_AM_STATUS_FEATURE_PRESENT:
				{
					Intent intent = new Intent();
					intent.setAction(ACTION_SPG_PROVISIONING);
					intent.putExtra("SERVICE_ID", mService);
					intent.putExtra("STATUS_CODE", SUCCESS);
					if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
					
					Log.d(TAG, "Sending success intent broadcast...");
					Log.d(TAG, "     ACTION: "+intent.getAction());
					Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
					Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

					((Activity)mContext).setResult(Activity.RESULT_OK, intent);
					Log.d(TAG, "Finish 10");
					((Activity)mContext).finish();
				}
					break;
				
				// Reached only from the button handlers after pages were shown, so mHuxInfo is
				// already filled. The client is made before the dialog so the cancel listener can
				// abort it.
				case PROVISION_SEND_PROVISION_REQUEST:
					final SPGHTTPClient httpClient = new SPGHTTPClient(mContext, mService, mCallbackHandler);
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage(mContext.getString(R.string.sending_provisioning_request));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if(httpClient != null)
							{
								// Cancelling the request and setting mIsCancelled both matter: the
								// worker thread may still post a result, and the flag makes the
								// handler drop it.
								httpClient.cancelRequest();
							}
							mIsCancelled = true;
							dialog.dismiss();
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", DECLINED);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending declined intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 5");
							((Activity)mContext).finish();
						}
						
					});
					progressDialog.setOnKeyListener(new OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							switch(keyCode)
							{
							case KeyEvent.KEYCODE_SEARCH:
								return true;
							default:
								break;
							}
							return false;
						}
					});
					progressDialog.show();
					
					// The network call runs off the handler thread. Its outcome is mapped to a
					// message: null becomes GENERIC_ERROR, a response code other than the string
					// "200" becomes failure, and "200" becomes success.
					Thread sendProvisioningRequestThread = new Thread()
					{
						@SuppressWarnings("synthetic-access")
						@Override
						public void run()
						{
							if(httpClient != null)
							{
								// Sends the page data gathered so far, including the selected plan
								// index, together with the action chosen in start.
								mSPVRespRec = httpClient.sendProvisioningRequest(mHuxInfo, mAction);
							}
							
							if(mSPVRespRec == null)
							{
								mCallbackHandler.sendEmptyMessage(PROVISION_AM_STATUS_GENERIC_ERROR);								
							}
							else
							{
								if(!mSPVRespRec.mRespCode.equals("200"))
								{
									mCallbackHandler.sendEmptyMessage(PROVISION_PROVISION_REQUEST_FAILURE);
								}
								else
								{
									mCallbackHandler.sendEmptyMessage(PROVISION_PROVISION_REQUEST_SUCCESS);
								}
							}
						}
					};
					sendProvisioningRequestThread.start();
					break;
				
				// All these codes share one error dialog; only the message text differs.
				case PROVISION_AM_STATUS_INVALID_MDN_ICCID:
				case PROVISION_AM_STATUS_MOBILE_NUMBER_NOT_FOUND:
				case PROVISION_AM_STATUS_FATAL_ERROR_IN_SYSTEM:
				case PROVISION_AM_STATUS_AUTHENTICATION_ERROR:
				case PROVISION_INVALID_SERVICE_ID:
				case PROVISION_PAGE_REQUEST_FAILURE:
				case PROVISION_AM_STATUS_VALIDATION_ERROR:
				case PROVISION_AM_STATUS_GENERIC_ERROR:
					alertDialog = new AlertDialog.Builder(mContext).create();
					alertDialog.setTitle(mContext.getString(R.string.error));
					// Posted only when mHuxInfo is non-null, so the server's own status
					// description can be shown.
					if(msg.what == PROVISION_PAGE_REQUEST_FAILURE)
					{
						alertDialog.setMessage(mHuxInfo.mStatusType.mStatusDescription);
					}
					else
					{	// Simple string error code인 경우
						// A String in msg.obj overrides the mapped text for GENERIC_ERROR. Empty
						// messages, such as those posted in this file, use the resource text from
						// mMessageStatus.
						if(msg.what == PROVISION_AM_STATUS_GENERIC_ERROR && 
								msg.obj != null && msg.obj.getClass().equals(String.class))
						{
							alertDialog.setMessage((String)msg.obj);
						}
						else
						{
							// Every code in this group except PAGE_REQUEST_FAILURE has an entry in
							// the map.
							alertDialog.setMessage(mMessageStatus.get(msg.what));
						}
					}
					
					// Cancelling reports DECLINED while the OK button reports FAILURE. Both use
					// RESULT_CANCELED, and neither sets mIsCancelled because no work is pending.
					alertDialog.setCancelable(true);
					alertDialog.setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", DECLINED);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending declined intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 2");
							((Activity)mContext).finish();
						}
					});
					alertDialog.setOnKeyListener(new OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							switch(keyCode)
							{
							case KeyEvent.KEYCODE_SEARCH:
								return true;
							default:
								break;
							}
							return false;
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog.dismiss();
							alertDialog = null;
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", FAILURE);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending failure intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 3");
							((Activity)mContext).finish();
						}
					});
					alertDialog.show();
					break;
					
				// The feature is absent, so the server's pages are fetched before anything is
				// shown. The client is made first so the cancel listener can abort it.
				case PROVISION_AM_STATUS_FEATURE_ABSENT:
					final SPGHTTPClient httpClient2 = new SPGHTTPClient(mContext, mService, mCallbackHandler);
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage(mContext.getString(R.string.sending_page_request));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if(httpClient2 != null)
							{
								httpClient2.cancelRequest();
							}
							mIsCancelled = true;
							dialog.dismiss();
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", DECLINED);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending declined intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 4");
							((Activity)mContext).finish();
						}
					});
					progressDialog.setOnKeyListener(new OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							switch(keyCode)
							{
							case KeyEvent.KEYCODE_SEARCH:
								return true;
							default:
								break;
							}
							return false;
						}
					});
					progressDialog.show();
					
					Thread sendPageRequestThread = new Thread()
					{
						@SuppressWarnings("synthetic-access")
						@Override
						public void run()
						{
							if(httpClient2 != null)
							{
								// The upgrade flag must be set before sendPageRequest runs.
								httpClient2.isUpgrade = mIsUpgrade;
								mHuxInfo = httpClient2.sendPageRequest();								
							}
							
							if(mHuxInfo == null)
							{
								mCallbackHandler.sendEmptyMessage(PROVISION_AM_STATUS_GENERIC_ERROR);
							}
							else
							{
								// Any status code other than the string "200" shows the server's
								// status description through PAGE_REQUEST_FAILURE.
								if(!mHuxInfo.mStatusType.mStatusCode.equals("200"))
								{	// 200 이외는 에러 처리
									mCallbackHandler.sendEmptyMessage(PROVISION_PAGE_REQUEST_FAILURE);
								}
								else
								{
									// A current feature with a storage size replaces the default
									// plan size. Text without a size match yields 0, so no plan
									// matches by size afterward.
									if(mHuxInfo.mCurrentFeature != null && mHuxInfo.mCurrentFeature.mStorageSize != null)
									{
										mSelectedPlanBytes = convertPriceStrToLong(mHuxInfo.mCurrentFeature.mStorageSize);
									}
									
									// Every page request starts at page 0. msg.obj carries the
									// page number, but showNextPage reads mCurrentPage.
									mCurrentPage = 0;
									Message msg = new Message();
									msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
									msg.obj = mCurrentPage;
									mCallbackHandler.sendMessage(msg);									
								}
							}
						}
					};
					sendPageRequestThread.start();
					break;
					
				case PROVISION_PAGE_REQUEST_SUCCESS:
					showNextPage();
					
					break;
					
				// If test mode is off when this arrives, nothing is sent. The dialogs were already
				// dismissed above, so the Activity stays open with no dialog.
				case PROVISION_PROVISION_REQUEST_SKIP:
					if(isTetheringTestModeEnabled())
					{
						Log.d(TAG, "Skip Provision Request for internal test");
						
						Intent intent = new Intent();
						intent.setAction(ACTION_SPG_PROVISIONING);
						intent.putExtra("SERVICE_ID", mService);
						intent.putExtra("STATUS_CODE", SUCCESS);
						if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
						
						Log.d(TAG, "Sending success intent broadcast...");
						Log.d(TAG, "     ACTION: "+intent.getAction());
						Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
						Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

						((Activity)mContext).setResult(Activity.RESULT_OK, intent);
						Log.d(TAG, "Finish 11");
						((Activity)mContext).finish();
					}
					break;
					
				// Uses the text of the first error block whose id starts with "success", ignoring
				// case. With no such block the dialog shows an empty message.
				case PROVISION_PROVISION_REQUEST_SUCCESS:
					alertDialog = new AlertDialog.Builder(mContext).create();
					alertDialog.setTitle("Success");
					String statusDescription = "";
					for(HUXInfo.ErrorBlock block : mHuxInfo.mErrorBlocks)
					{
						if(block.mErrorCode.toLowerCase().startsWith("success"))
						{
							statusDescription = block.mErrorDescription;
							break;
						}
					}
					
					alertDialog.setMessage(statusDescription);
					
					alertDialog.setCancelable(true);
					// Dismissing this dialog without pressing OK reports DECLINED, even though the
					// request returned "200".
					alertDialog.setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", DECLINED);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending declined intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 8");
							((Activity)mContext).finish();
						}
					});
					alertDialog.setOnKeyListener(new OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							switch(keyCode)
							{
							case KeyEvent.KEYCODE_SEARCH:
								return true;
							default:
								break;
							}
							return false;
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog.dismiss();
							alertDialog = null;
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", SUCCESS);
							// Plan extras are added only when a plan index was selected; the index
							// is used directly into mPricingPlanTypes.
							if(mHuxInfo.mSelectedPricingPlanIndex >= 0)
							{
								intent.putExtra("SELECTED_PRICE_PLAN_PRICE", mHuxInfo.mPricingPlanTypes.get(mHuxInfo.mSelectedPricingPlanIndex).mPricingPlanPrice);
								intent.putExtra("SELECTED_PRICE_PLAN_NAME", mHuxInfo.mPricingPlanTypes.get(mHuxInfo.mSelectedPricingPlanIndex).mPricingPlanName);
								intent.putExtra("SELECTED_PRICE_PLAN_DESCRIPTION", mHuxInfo.mPricingPlanTypes.get(mHuxInfo.mSelectedPricingPlanIndex).mPricingPlanDescription);
							}
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending success intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_OK, intent);
							Log.d(TAG, "Finish 9");
							((Activity)mContext).finish();
						}
					});
					alertDialog.show();
					break;
					
				// The text comes from the block whose id equals the response code, ignoring case.
				// For example, code "403" picks a block with id "403". Failing that, the first
				// block whose id starts with "error" is used; with neither, the message stays
				// null.
				case PROVISION_PROVISION_REQUEST_FAILURE:
					alertDialog = new AlertDialog.Builder(mContext).create();
					alertDialog.setTitle(mContext.getString(R.string.error));
					String statusString = null;
					for(HUXInfo.ErrorBlock block : mHuxInfo.mErrorBlocks)
					{
						if(block.mErrorCode.equalsIgnoreCase(mSPVRespRec.mRespCode))
						{
							statusString = block.mErrorDescription;
							break;
						}
					}
					if(statusString == null)
					{	// 지정된 응답 코드가 없는 경우 id 값이 error* 인 최초 block으로 대체
						for(HUXInfo.ErrorBlock block : mHuxInfo.mErrorBlocks)
						{
							if(block.mErrorCode.toLowerCase().startsWith("error"))
							{
								statusString = block.mErrorDescription;
								break;
							}
						}
					}
					alertDialog.setMessage(statusString);
					alertDialog.setCancelable(true);
					alertDialog.setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", DECLINED);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending declined intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 6");
							((Activity)mContext).finish();
						}
					});
					alertDialog.setOnKeyListener(new OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							switch(keyCode)
							{
							case KeyEvent.KEYCODE_SEARCH:
								return true;
							default:
								break;
							}
							return false;
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog.dismiss();
							alertDialog = null;
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", FAILURE);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending failure intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 7");
							((Activity)mContext).finish();
						}
					});
					alertDialog.show();
					break;
				}
			}
		}

		/**
		 * Show Next Page
		 */
		private void showNextPage()
		{
			Log.d(TAG, "Displaying Page "+mCurrentPage+"...");
			// Created only when page 0 has plan entries, then inserted above the buttons.
			RadioGroup rg = null;
	        // Any exception while building the page, such as a page index beyond mPage, becomes a
	        // GENERIC_ERROR dialog instead of a crash.
	        try
	        {
	        	// Stored in the field so button handlers can dismiss this page before posting the
	        	// next message.
	        	alertDialog = new AlertDialog.Builder(mContext).create();
	          	alertDialog.setTitle(mHuxInfo.mPage.get(mCurrentPage).mTitle);

	          	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          	
	          	final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.spg_page, null);
	          	final LinearLayout buttonsLayout = (LinearLayout) layout.findViewById(R.id.buttonsLayout);
	          	
	          	TextView subTitle = (TextView) layout.findViewById(R.id.subTitle);
	          	// Optional page parts are hidden when the server sends none.
	          	if(mHuxInfo.mPage.get(mCurrentPage).mSubTitle == null)
	          	{
	          		subTitle.setVisibility(View.GONE);
	          	}
	          	else
	          	{
	          		subTitle.setVisibility(View.VISIBLE);
	          		subTitle.setText(mHuxInfo.mPage.get(mCurrentPage).mSubTitle);
	          	}

	          	TextView headerText = (TextView) layout.findViewById(R.id.headerText);
	          	if(mHuxInfo.mPage.get(mCurrentPage).mHeaderText == null)
	          	{
	          		headerText.setVisibility(View.GONE);
	          	}
	          	else
	          	{
	          		headerText.setVisibility(View.VISIBLE);
	          		headerText.setText(mHuxInfo.mPage.get(mCurrentPage).mHeaderText);
	          	}

	          	TextView bodyText = (TextView) layout.findViewById(R.id.bodyText);
	          	StringBuilder sb = new StringBuilder();
	          	// Each body paragraph is followed by a blank line.
	          	for(String sBodyText : mHuxInfo.mPage.get(mCurrentPage).mBodyText)
	          	{
	          		sb.append(sBodyText);
	          		sb.append("\n\n");
	          	}
	          	// VMM page 0 adds a line about the current plan and why some plans are disabled.
	          	if(mCurrentPage == 0 && mService == SERVICE_VMM)
	          	{
	          		if(mHuxInfo.mCurrentFeature == null)
	          		{
	          			sb.append("You have currently no plan selected.");
	          		}
	          		else
	          		{
	          			sb.append("Your current plan is : "+mHuxInfo.mCurrentFeature.mPricingPlanDescription+".\n");
	          			sb.append("The options that are unavailable for you to choose are disabled.\n");
	          			sb.append("If you need to downgrade to a plan that is disabled, please free the occupied storage space.");
	          		}
	          	}
	          	bodyText.setText(sb.toString());
	          	
	          	if(mService == SERVICE_VMM && mCurrentPage == 0 )
	          	{
	          		subTitle.setText("");
	          		subTitle.setVisibility(View.GONE);
	          		
	          		String subTitleString = mHuxInfo.mPage.get(mCurrentPage).mSubTitle;
	          		String firstString = "";
	          		String lastString = "";
	          		if(subTitleString != null)
	          		{
	          			firstString = subTitleString.substring(0, subTitleString.toLowerCase().indexOf("license"));
	          			if(firstString != null)
	          			{
	          				lastString = subTitleString.substring(firstString.length());
	          			}
	          		}
	          		
	          		CheckBox license = (CheckBox) layout.findViewById(R.id.license);
	          		license.setText(firstString);
	          		license.setVisibility(View.VISIBLE);
	          		license.setChecked(mIsLicenseAccepted);
	          		// Finds Subscribe by its text among the button row's children and enables it
	          		// only while the box is checked, graying it otherwise.
	          		license.setOnCheckedChangeListener(new OnCheckedChangeListener()
	          		{

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							mIsLicenseAccepted = isChecked;
							
							int totalCount = buttonsLayout.getChildCount();
							for(int i = 0; i < totalCount; i++)
							{
								View button = buttonsLayout.getChildAt(i);
								if(button instanceof Button)
								{
									Button b = (Button) button;
									if(b.getText().toString().equalsIgnoreCase("Subscribe"))
									{
										if(isChecked)
										{
											b.setEnabled(true);
											b.setTextColor(Color.WHITE);
										}
										else
										{
											b.setEnabled(false);
											b.setTextColor(Color.GRAY);
										}
									}
								}
							}
						}
	          		});
	          		
	          		TextView license2 = (TextView) layout.findViewById(R.id.license2);
	          		license2.setText(lastString);
	          		license2.setVisibility(View.VISIBLE);
	          		// Opens page 2. The page dialog is not dismissed here because handleMessage
	          		// dismisses it first.
	          		license2.setOnClickListener(new View.OnClickListener()
	          		{

						@Override
						public void onClick(View v)
						{
							mCurrentPage = 2;
							Message msg = new Message();
							msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
							msg.obj = mCurrentPage;
							mCallbackHandler.sendMessage(msg);
						}
	          		});
	          	}
	          	  
	          	List<String> buttonList = null;
          		// When VMM page 0 sends only a few buttons such as Subscribe and Decline, the plan
          		// descriptions are listed first. They become radio buttons because they match none
          		// of the fixed button names.
          		if(mCurrentPage == 0 && mService == SERVICE_VMM && 
          				(mHuxInfo.mPage.get(mCurrentPage).mButtons.size() <= 2))	// Subscribe, Decline 값만 있는 경우가 있음
          		{
          			buttonList = new ArrayList<String>();
      	          	for(HUXInfo.PricingPlanTypes planType : mHuxInfo.mPricingPlanTypes)
      	          	{
      	          		buttonList.add(planType.mPricingPlanDescription);
      	          	}
      	          	for(String sButton : mHuxInfo.mPage.get(mCurrentPage).mButtons)
      	          	{
      	          		buttonList.add(sButton);
      	          	}
          		}
          		else
          		{
          			buttonList = mHuxInfo.mPage.get(mCurrentPage).mButtons;
          		}
	          	
	          	// A page without buttons is skipped by moving to the next page, except page 1,
	          	// which is shown without buttons.
	          	if(buttonList != null)
	          	{
		          	int i = 0;
		          	for(final String sButton : buttonList)
		          	{
		          		// On page 0 the fixed names become Buttons and every other entry becomes a
		          		// plan RadioButton. The i-th radio button is treated as plan i, so button
		          		// order must match mPricingPlanTypes.
		          		if(mCurrentPage == 0)
		          		{
		          			if(sButton.equalsIgnoreCase("Continue")  || 
		          					sButton.equalsIgnoreCase("Decline")  ||
		          					sButton.equalsIgnoreCase("Next")     ||
		          					sButton.equalsIgnoreCase("Exit")     || 
		          					sButton.equalsIgnoreCase("Subscribe"))
		          			{	// 항상(또는 mCurrentPage == 0일 때) Button으로 보여지는 것들
				          		Button button = createButton(sButton);
				          		// For VMM, Subscribe starts disabled and gray until the license
				          		// box is checked.
				          		if(mService == SERVICE_VMM && sButton.equalsIgnoreCase("Subscribe"))
				          		{
				          			button.setEnabled(mIsLicenseAccepted);
				          			if(!mIsLicenseAccepted)
				          			{
				          				button.setTextColor(Color.GRAY);
				          			}
				          		}
			          			buttonsLayout.addView(button);
		          			}
		          			else
		          			{	// PricingPlanTypes
		          		        RadioButton rb = createRadioButton(sButton);
		          		        
		          				if(rg == null)
		          				{
		          					rg = new RadioGroup(mContext);
		          				}
		          				
		          		        rg.addView(rb);
		          		        // Tagged with i before the increment, so i-1 is this button's plan
		          		        // index below and the tag is what click handlers read as the
		          		        // selection.
		          		        rb.setTag(i++);
		          		        
		          		        if(mService == SERVICE_VMM)
		          		        {
		          		        	// A plan without a storage size stays selectable; otherwise
		          		        	// its size must exceed the used bytes.
		          		        	boolean selectable = true;
		          		        	if(mHuxInfo.mPricingPlanTypes.get(i-1).mStorageSize != null)
		          		        	{
		          		        		selectable = isPlanSelectable(mHuxInfo.mPricingPlanTypes.get(i-1).mStorageSize);
		          		        	}
			          				rb.setEnabled(selectable);
		
			          				if(selectable)
			          				{
			          					// Replaces the listener set by createRadioButton, which
			          					// does nothing for VMM, so a tap only records the selected
			          					// plan index.
			          					rb.setOnClickListener(new View.OnClickListener()
			          					{
	
											@Override
											public void onClick(View v)
											{
												Object objectTag = v.getTag();
												if(objectTag != null)
												{
													mHuxInfo.mSelectedPricingPlanIndex = ((Integer)objectTag).intValue();
												}
												
												((RadioButton)v).toggle();
											}
			          					});
			          				}
			          				else
			          				{
			          					// Disabled plans get no click handling at all.
			          					rb.setOnClickListener(null);
			          				}
	
			          				if(selectable)
			          				{
				          		        // With nothing selected yet, the first selectable plan
				          		        // that is the current plan or whose size equals
				          		        // mSelectedPlanBytes is checked and recorded. With the
				          		        // default size, a "25 GB" entry is chosen. On later
				          		        // renders the stored index is checked again.
				          		        if(mHuxInfo.mSelectedPricingPlanIndex < 0 && (isCurrentlySelectedPlan(sButton) || (mSelectedPlanBytes == convertPriceStrToLong(sButton))))
				          		        {
				          		        	rb.setChecked(true);
				          		        	mHuxInfo.mSelectedPricingPlanIndex = i-1;
				          		        }
				          		        else if(mHuxInfo.mSelectedPricingPlanIndex == i-1)
				          		        {
				          		        	rb.setChecked(true);
				          		        }
			          				}
		          		        }
		          			}
		          		}
		          		else
		          		{
		          			// Buttons on other pages are tagged with their position. On VMM page 2
		          			// the tag plus 3 is the detail page to open: the third button, tag 2,
		          			// opens page 5.
		          			Button button = createButton(sButton);
		          			button.setTag(i++);
		          			buttonsLayout.addView(button);
		          		}
		          	}
	          	}
	          	else
	          	{
	          		// Advancing stops at page 1, which is then shown with only its text.
	          		if(mCurrentPage != 1)
	          		{
						mCurrentPage++;
		          		Message msg = new Message();
		          		msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
		          		msg.obj = mCurrentPage;
		          		mCallbackHandler.sendMessage(msg);	
		          		return;
	          		}
	          	}

	          	if(rg != null)
	          	{
	          		// Index 0 places the plan radio group above the action buttons.
	          		buttonsLayout.addView(rg, 0);
	          	}
	          	
	          	alertDialog.setView(layout);

				// Both branches report DECLINED on cancel; they differ only in the logged label.
				if(mCurrentPage == 1 && mService == SERVICE_VMM)
				{
		          	alertDialog.setCancelable(true);
		          	alertDialog.setOnCancelListener(new OnCancelListener()
		          	{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", DECLINED);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending declined intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 12");
							((Activity)mContext).finish();
						}
		          	});
				}
				else
				{
		          	alertDialog.setCancelable(true);
		          	alertDialog.setOnCancelListener(new OnCancelListener()
		          	{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
							
							Intent intent = new Intent();
							intent.setAction(ACTION_SPG_PROVISIONING);
							intent.putExtra("SERVICE_ID", mService);
							intent.putExtra("STATUS_CODE", DECLINED);
							if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
							
							Log.d(TAG, "Sending declined intent broadcast...");
							Log.d(TAG, "     ACTION: "+intent.getAction());
							Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
							Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

							((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
							Log.d(TAG, "Finish 13");
							((Activity)mContext).finish();
						}
		          	});
				}
				
	          	alertDialog.setOnKeyListener(new OnKeyListener()
	          	{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						switch(keyCode)
						{
						case KeyEvent.KEYCODE_SEARCH:
							return true;
						default:
							break;
						}
						return false;
					}
	          	});
	          	alertDialog.show();
	        }
	        catch (Exception e) {
	            // The current page dialog may already be stored in alertDialog. handleMessage
	            // dismisses it when the GENERIC_ERROR message arrives.
	            Log.e(TAG, "Exception occurred: " + e.getMessage());
	            e.printStackTrace();
	            if(mCallbackHandler != null) {
	                mCallbackHandler.sendEmptyMessage(PROVISION_AM_STATUS_GENERIC_ERROR);
	            }
	        }
		}
		
		/**
		 * Create button for Purchase 
		 * @param text
		 * @return
		 */
		Button createButton(final String text)
		{
			// The label text is captured so the click handler knows which action was pressed.
			// Clicks are routed by the service chosen in start.
			Button button = new Button(mContext);
			button.setText(text);
			// Full width so the buttons stack in the vertical button row.
			button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			button.setPadding(15, 15, 15, 15);
			button.setTextColor(Color.WHITE);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					switch (mService)
					{
					case SERVICE_MHS:
						buttonBehaviourMHS(v, text);
						break;
						
					case SERVICE_VMM:
						buttonBehaviourVMM(v, text);
						break;
						
					default:
						break;
					}
				}
			});
			
			return button;
		}
		
		/**
		 * Create RadioButton for Purchase Plan
		 * @param text
		 * @return
		 */
		RadioButton createRadioButton(final String text)
		{
	        // Only MHS acts on this listener. For VMM, showNextPage replaces it on selectable
	        // plans and clears it on disabled ones.
	        RadioButton rb = new RadioButton(mContext);
	        rb.setText(text);
	        rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        rb.setPadding(80, 0, 0, 0);
	        rb.setTextColor(Color.WHITE);
	        rb.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					switch (mService)
					{
					case SERVICE_MHS:
						// For MHS, tapping a plan records its tag on page 0 and then advances just
						// as a Button would.
						buttonBehaviourMHS(v, text);
						break;
						
					default:
						break;
					}
				}
	        });
	        
	        return rb;
		}
		
		/**
		 * Button click behaviour for MHS
		 * @param v
		 * @param sButton
		 */
		private void buttonBehaviourMHS(View v, String sButton)
		{
			// Any label other than Decline moves the flow forward, so the server's button names
			// matter only for Decline.
			Log.d(TAG, "Clicked on button: " + sButton);
			
	     	// Page 0 Buttons carry no tag, so only plan radio buttons change the selected index
	     	// here.
	     	if(mCurrentPage == 0)
	     	{
				Object objectTag = v.getTag();
				if(objectTag != null)
				{
					Log.d(TAG, "Setting SelectedPricingPlanIndex: " + objectTag);
					mHuxInfo.mSelectedPricingPlanIndex = ((Integer)objectTag).intValue();
				}     		
	     	}
	     	
			// Decline ends the flow at once with DECLINED and RESULT_CANCELED.
			if(sButton.equalsIgnoreCase("Decline"))
			{
        		alertDialog.dismiss();
                alertDialog = null;
    			
    			Intent intent = new Intent();
    			intent.setAction(SPGProvision.ACTION_SPG_PROVISIONING);
    			intent.putExtra("SERVICE_ID", mService);
    			intent.putExtra("STATUS_CODE", DECLINED);
    			if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
    			
    			Log.d(TAG, "Sending declined intent broadcast...");
				Log.d(TAG, "     ACTION: "+intent.getAction());
				Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
				Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

    			((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
    			Log.d(TAG, "Finish 14");
    			((Activity)mContext).finish();
			}
			else
			{
        		alertDialog.dismiss();
                alertDialog = null;
                
	     		// With three pages, pages 0 and 1 move to the next page, and a press on page 2
	     		// resets to 0 and sends the provisioning request.
	     		if(mCurrentPage < mHuxInfo.mPage.size()-1)
	     		{
	     			mCurrentPage++;
	        		Message msg = new Message();
	        		msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
	        		msg.obj = mCurrentPage;
	        		mCallbackHandler.sendMessage(msg);
	        		return;
	     		}
	     		else if(mCurrentPage == mHuxInfo.mPage.size()-1)
	     		{
        			mCurrentPage = 0;
        			
        			Message msg = new Message();
    				msg.what = PROVISION_SEND_PROVISION_REQUEST;
    				msg.obj = mCurrentPage;
    				mCallbackHandler.sendMessage(msg);
    				return;
	     		}
			}
		}
		
		/**
		 * Button click behaviour for VMM
		 * @param v
		 * @param sButton
		 */
		private void buttonBehaviourVMM(View v, String sButton)
		{
			// Next and Subscribe on page 0 need a plan that is selected and differs from the
			// current one before the request is sent.
			if(mCurrentPage == 0)
			{
				if(sButton.equalsIgnoreCase("Next") || sButton.equalsIgnoreCase("Subscribe"))
				{
					if(mHuxInfo.mSelectedPricingPlanIndex < 0)
					{
						// This local dialog shadows the field, so the page dialog stays open
						// underneath. OK only closes the error, while cancelling it ends the flow
						// as DECLINED.
						final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
						alertDialog.setTitle(mContext.getString(R.string.error));
						alertDialog.setMessage(mContext.getString(R.string.please_select_a_pricing_plan));
						alertDialog.setCancelable(true);
						alertDialog.setOnCancelListener(new OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								dialog.dismiss();
								
								Intent intent = new Intent();
								intent.setAction(SPGProvision.ACTION_SPG_PROVISIONING);
				    			intent.putExtra("SERVICE_ID", mService);
				    			intent.putExtra("STATUS_CODE", DECLINED);
								if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
				    			
				    			Log.d(TAG, "Sending declined intent broadcast...");
								Log.d(TAG, "     ACTION: "+intent.getAction());
								Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
								Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

				    			((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
				    			Log.d(TAG, "Finish 15");
				    			((Activity)mContext).finish();
							}
						});
						alertDialog.setOnKeyListener(new OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								switch(keyCode)
								{
								case KeyEvent.KEYCODE_SEARCH:
									return true;
								default:
									break;
								}
								return false;
							}
						});
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								alertDialog.dismiss();
							}
						});
						alertDialog.show();
						
						return;
					}
					
					/* The new plan cannot be the plan the user is currently subscribed to;
					 * if it is, notify the user.
					 */
					if(isCurrentlySelectedPlan(mHuxInfo.mPricingPlanTypes.get(mHuxInfo.mSelectedPricingPlanIndex).mPricingPlanDescription))
					{
						final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
						alertDialog.setTitle(mContext.getString(R.string.error));
						alertDialog.setMessage(mContext.getText(R.string.already_using_plan));
						alertDialog.setCancelable(true);
						alertDialog.setOnCancelListener(new OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								dialog.dismiss();
								
								Intent intent = new Intent();
								intent.setAction(SPGProvision.ACTION_SPG_PROVISIONING);
				    			intent.putExtra("SERVICE_ID", mService);
				    			intent.putExtra("STATUS_CODE", DECLINED);
								if(mIsUsbMode) { intent.putExtra("is_usb_mode", true); }
				    			
				    			Log.d(TAG, "Sending declined intent broadcast...");
								Log.d(TAG, "     ACTION: "+intent.getAction());
								Log.d(TAG, " SERVICE_ID: "+intent.getIntExtra("SERVICE_ID", -1));
								Log.d(TAG, "STATUS_CODE: "+intent.getIntExtra("STATUS_CODE", -1));

				    			((Activity)mContext).setResult(Activity.RESULT_CANCELED, intent);
				    			Log.d(TAG, "Finish 16");
				    			((Activity)mContext).finish();
							}
						});
						alertDialog.setOnKeyListener(new OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								switch(keyCode)
								{
								case KeyEvent.KEYCODE_SEARCH:
									return true;
								default:
									break;
								}
								return false;
							}
						});
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								alertDialog.dismiss();
							}
						});
						alertDialog.show();
						return;
					}
					
					mCurrentPage = 0;
					
					if(mHuxInfo.mSelectedPricingPlanIndex < 0)
					{
						mHuxInfo.mSelectedPricingPlanIndex = 0;
					}
					
					// handleMessage dismisses the page dialog before showing the request progress.
					Message msg = new Message();
					msg.what = PROVISION_SEND_PROVISION_REQUEST;
					msg.obj = mCurrentPage;
					mCallbackHandler.sendMessage(msg);
					return;
				}
				
				// Page 0 Buttons have no tag, so a tap changes nothing here. Control then falls to
				// the checks below, which send Exit to page 1 and move any other page-0 button,
				// Decline included, to page 1 as well.
				if(!sButton.equalsIgnoreCase("Exit"))
				{
					Object objectTag = v.getTag();
					if(objectTag != null)
					{
						mHuxInfo.mSelectedPricingPlanIndex = ((Integer)objectTag).intValue();
					}
				}
			}
			else if(mCurrentPage == 2)
			{
				// Page 2 is the detail list: Continue sends the request, Back returns to page 0,
				// and any other button opens a detail page.
				if(sButton.equalsIgnoreCase("Continue"))
				{
					mCurrentPage = 0;

					if(mHuxInfo.mSelectedPricingPlanIndex < 0)
					{
						mHuxInfo.mSelectedPricingPlanIndex = 0;
					}
					
					Message msg = new Message();
					msg.what = PROVISION_SEND_PROVISION_REQUEST;
					msg.obj = mCurrentPage;
					mCallbackHandler.sendMessage(msg);
					return;
				}
				else if(sButton.equalsIgnoreCase("Back"))
				{
					mCurrentPage = 0;

					Message msg = new Message();
					msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
					msg.obj = mCurrentPage;
					mCallbackHandler.sendMessage(msg);
					return;
				}
				else
				{
					Object objectTag = v.getTag();

					// A button without a tag is matched by label against the header text of pages
					// 3 onward; without a match the page stays 2.
					if(null == objectTag)
					{
						for(int i = 3; i < mHuxInfo.mPage.size(); i++)
						{
							if(sButton.equalsIgnoreCase(mHuxInfo.mPage.get(i).mHeaderText))
							{
								mCurrentPage = i;
								break;
							}
						}
					}
					else
					{
						// Detail pages start at index 3, so tag 0 opens page 3.
						mCurrentPage = ((Integer)objectTag).intValue();
						mCurrentPage += 3;
					}
					
					alertDialog.dismiss();
	                alertDialog = null;
					Message msg = new Message();
					msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
					msg.obj = mCurrentPage;
					mCallbackHandler.sendMessage(msg);
					return;
				}
			}
			
			// Exit shows page 1, the page left without buttons; handleMessage dismisses the
			// current dialog.
			if(sButton.equalsIgnoreCase("Exit"))
			{
				mCurrentPage = 1;
				Message msg = new Message();
				msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
				msg.obj = mCurrentPage;
				mCallbackHandler.sendMessage(msg);
			}
			else if(mCurrentPage > 2 && !sButton.equalsIgnoreCase("Next"))
			{	// From Detail page
        		alertDialog.dismiss();
                alertDialog = null;
				mCurrentPage = 2;
				Message msg = new Message();
				msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
				msg.obj = mCurrentPage;
				mCallbackHandler.sendMessage(msg);
			}
			else
			{	// From Choose pricing plan page
				// Next moves one page forward. On the last page it wraps to the first detail page:
				// with six pages, Next on page 5 shows page 3.
				if(mCurrentPage < mHuxInfo.mPage.size()-1)
				{
	        		alertDialog.dismiss();
	                alertDialog = null;
					mCurrentPage++;
					Message msg = new Message();
					msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
					msg.obj = mCurrentPage;
					mCallbackHandler.sendMessage(msg);
				}
				else if(mCurrentPage == mHuxInfo.mPage.size()-1)
				{
	        		alertDialog.dismiss();
	                alertDialog = null;
					mCurrentPage = 3;
					Message msg = new Message();
					msg.what = PROVISION_PAGE_REQUEST_SUCCESS;
					msg.obj = mCurrentPage;
					mCallbackHandler.sendMessage(msg);
				}
			}
			
		}
		
		/**
		 * Verify if plan selectable:
		 * the plan's storage size must be greater than the used bytes.
		 * @param price
		 * @return true / false
		 */
		private boolean isPlanSelectable(CharSequence price)
		{
			// Stays true when the text has no size the pattern can match.
			boolean result = true;
			
			Matcher m = PRICE_PATTERN.matcher(price.toString());
			if(m.find())
			{
				Long bytes = Long.valueOf(-1);
				// groupCount is 3, so pg holds the whole match, the number and the unit; group 3
				// is not copied.
				int gc = m.groupCount();
				String pg[] = null;
				if (gc > 0) {
					pg = new String[gc];
					for (int j=0;j<gc;j++) {
						pg[j] = m.group(j);
					}
				}
				// Binary multiples are used: "30 GB" is 32212254720 bytes.
				if(pg[2].equalsIgnoreCase("GB")) {
					bytes = (long) (Double.parseDouble(pg[1]) * 1024 * 1024 * 1024);
				}
				else if(pg[2].equalsIgnoreCase("MB")) {
					bytes = (long) (Double.parseDouble(pg[1]) * 1024 * 1024);
				}
				else if(pg[2].equalsIgnoreCase("KB")) {
					bytes = (long) (Double.parseDouble(pg[1]) * 1024);
				}
				else if(pg[2].contains("byte")) {
					bytes = (long) Double.parseDouble(pg[1]);
				}
				
				// Comparing the Long with mUsedBytes unboxes it. With 30 GB used, a "25 GB" plan
				// gives 26843545600, which is not greater, so the plan is disabled.
				if(bytes > mUsedBytes)
				{
					result = true;
				}
				else
				{
					result = false;
				}				
			}
			
			return result;
		}
		
		/**
		 * Verify if the new feature has the same size as the user has currently subscribed to
		 * @param price
		 * @return
		 */
		private boolean isCurrentlySelectedPlan(CharSequence price)
		{
			// Plans are compared by size, not by name. "25 GB" is the current plan if the current
			// feature's description also parses to 26843545600 bytes. With no size in the text, no
			// current feature or no description the result is false.
			if(price == null)
			{
				return false;
			}
			
			// Also false when the text has no size the pattern can match.
			boolean result = false;
			
			Matcher m = PRICE_PATTERN.matcher(price.toString());
			if(m.find())
			{
				Long bytes = Long.valueOf(-1);
				int gc = m.groupCount();
				String pg[] = null;
				if (gc > 0) {
					pg = new String[gc];
					for (int j=0;j<gc;j++) {
						pg[j] = m.group(j);
					}
				}
				if(pg[2].equalsIgnoreCase("GB")) {
					bytes = (long) (Double.parseDouble(pg[1]) * 1024 * 1024 * 1024);
				}
				else if(pg[2].equalsIgnoreCase("MB")) {
					bytes = (long) (Double.parseDouble(pg[1]) * 1024 * 1024);
				}
				else if(pg[2].equalsIgnoreCase("KB")) {
					bytes = (long) (Double.parseDouble(pg[1]) * 1024);
				}
				else if(pg[2].contains("byte")) {
					bytes = (long) Double.parseDouble(pg[1]);
				}
				
				if(mHuxInfo.mCurrentFeature != null)
				{
					if(mHuxInfo.mCurrentFeature.mPricingPlanDescription != null)
					{
						// A current description without a size converts to 0, so it matches only a
						// price that also parses to 0 bytes.
						if(bytes == convertPriceStrToLong(mHuxInfo.mCurrentFeature.mPricingPlanDescription))
						{
							result = true;
						}
						else
						{
							result = false;
						}
					}
					else
					{
						result = false;
					}
				}
				else
				{
					result = false;
				}
			}
			
			return result;
		}
		
		/**
		 * Storage size를 long type value로 변환한다.
		 * @param price
		 * @return
		 */
		private long convertPriceStrToLong(CharSequence price)
		{
			// Returns 0 when no size matches. "500 MB" gives 500 * 1024^2 = 524288000.
			long result = 0;
			Matcher m = PRICE_PATTERN.matcher(price.toString());
			if(m.find())
			{
				Long bytes = Long.valueOf(-1);
				int gc = m.groupCount();
				String pg[] = null;
				if (gc > 0) {
					pg = new String[gc];
					for (int j=0;j<gc;j++) {
						pg[j] = m.group(j);
					}
				}
				if(pg[2].equalsIgnoreCase("GB")) {
					// The number may have a decimal point: 25 GB gives 25 * 1024^3 = 26843545600 and
					// 2.5 GB gives 2684354560.
					bytes = (long) (Double.parseDouble(pg[1]) * 1024 * 1024 * 1024);
				}
				else if(pg[2].equalsIgnoreCase("MB")) {
					bytes = (long) (Double.parseDouble(pg[1]) * 1024 * 1024);
				}
				else if(pg[2].equalsIgnoreCase("KB")) {
					bytes = (long) (Double.parseDouble(pg[1]) * 1024);
				}
				else if(pg[2].contains("byte")) {
					bytes = (long) Double.parseDouble(pg[1]);
				}

				// Stays -1 if the matched unit fits none of the branches above.
				result = bytes.longValue();
			}
			
			return result;
		}
	}
}
