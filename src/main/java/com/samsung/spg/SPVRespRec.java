/*
 * Plain holder for SPVRespRec response values, all kept as strings, with constants naming the
 * response's root element, its child elements and the ReqType attribute.
 */
package com.samsung.spg;

public class SPVRespRec {
	
	public String mRespType;
	public String mRespCode;
	public String mRespDate;
	public String mRespEventId;
	public String mReqEventId;
	public String mPrePayInd;
	
	public String mRespDescription;
	public String mServiceId;
	public String mMin;
	public String mMdn;
	public String mContentId;
	
	/**
	 * Root element name; the other TAG_ constants name its children, one per field except
	 * mRespType.
	 */
	public static final String TAG_SPVRESPREC = "SPVRespRec";
	public static final String TAG_RESP_CODE = "resp_code";
	public static final String TAG_RESP_DATE = "resp_date";
	public static final String TAG_RESP_EVENT_ID = "resp_event_id";
	public static final String TAG_REQ_EVENT_ID = "req_event_id";
	public static final String TAG_PREPAY_IND = "prepay_ind";
	public static final String TAG_RESP_DESCRIPTION = "resp_description";
	public static final String TAG_SERVICE_ID = "service_id";
	public static final String TAG_MDN = "mdn";
	public static final String TAG_MIN = "min";
	public static final String TAG_CONTENT_ID = "content_id";
	
	/**
	 * Same attribute name that the request builder writes on its root element.
	 */
	public static final String ATTRIBUTE_REQ_TYPE = "ReqType";
}
