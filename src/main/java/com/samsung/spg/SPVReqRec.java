/*
 * Builds the outgoing self-provisioning request as an XML string. Callers fill the public fields
 * and then call generateReqMessage. That method stamps a fresh event id and date, checks the
 * required fields, and serializes an SPVReqRec root element. Optional child elements are written
 * only when their fields are set. The result is null when a required field is missing or
 * serialization throws.
 */
package com.samsung.spg;

import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlSerializer;

public class SPVReqRec {
	/**
	 * Written as the root's ReqType attribute; if it is null, generateReqMessage logs an error and
	 * returns null.
	 */
	public String mReqType 		=	"x";	//	SPVReqRec	ReqType
	/**
	 * Overwritten on every generateReqMessage call, so any value a caller sets here is replaced
	 * before sending.
	 */
	public String mReqEventID;			//	req_event_id
	/**
	 * Likewise replaced on every call with the value from DATE_GENERATOR.
	 */
	public String mEventDate	 	=	"Date"; 	//	event_date
	public boolean mPrepayInd		=	false;
	public String mVendorID		=	SPVREQREC_VENDORID;	//	vendor_id
	public String mMdn;									//	mdn
	public String mMin;									//	min
	
	public String mServiceID		=	null;	//	service_id
	public String mServiceID_action	=	null;	//	action
	/**
	 * Zero fails the mandatory check and blocks the whole message, while any negative value simply
	 * leaves channel_id out.
	 */
	public int mChannelID		=	-1;		//  channel_id, omitted when negative
	public String mAppToken		=	null; 	//	app_token
	public String mContentID 		=	null; 	//	content_id
	public String mContentID_action =	null;	//	action
	public boolean mContentID_default	=	false;	//	default
	public String mContentID_serviceID =null;	//	service_id
	/**
	 * Read only when mServiceID is null; each entry becomes its own service_id element.
	 */
	public List<Service> mServices	 = null;

	private static final String SPVREQREC_VENDORID				=	"300004";
	private static final String SPVREQREC_ATTRIBUTE_XMLNS_PREFIX		=	"https://www.carrier.example/namespaces/spv";
	private static final String SPVREQREC_ATTRIBUTE_XMLNSXSI_PREFIX	=	"https://www.w3.org/2001/XMLSchema-instance";
	private static final String SPVREQREC_ATTRIBUTE_XSISCHEMALOCATION_PREFIX = "https://www.carrier.example/namespaces/spv SelfProvisioningVendor1.3.xsd";
	private static final DateGenerator DATE_GENERATOR = new DateGenerator();
	private static final String TAG ="lteprovision";
	
	//multiple service_id entries
	public static class Service {
		public String 	mServiceID;
		public int  	mChannelID;
		public String 	mAction;
		Service(){
			mServiceID	=	null;
			mChannelID	=	-1;
			mAction		=	null;
		}
		Service(String mServiceID,int mChannelID,String mAction){
			this.mServiceID	=	mServiceID;
			this.mChannelID	=	mChannelID;
			this.mAction	=	mAction;
		}
	}
	
	/**
	 * Returns the serialized request, or null when a required field is missing or the serializer
	 * throws; each call produces a new event id and date.
	 */
	public String generateReqMessage(){
		String reqMessage = null;
		
        // Request Structure:
        // xmlns:xsi="https://www.w3.org/2001/XMLSchema-instance"
        // xsi:schemaLocation="https://www.carrier.example/namespaces/spv	SelfProvisioningVendor1.3.xsd"
        // SPVReqRec Tag: ReqType attribute
        //

        //construct the request message
        XmlSerializer s = Xml.newSerializer();
        ByteArrayOutputStream xmldata = new ByteArrayOutputStream(1024);
        
        // Seeded from uptime, so the seed changes between calls; nextInt(89990) yields 0 to 89989,
        // so ids run from 10000 to 99989 and always fill five digits (0 gives "10000").
        Random rand_id = new Random(SystemClock.uptimeMillis());
        mReqEventID = String.format("%05d",
        		               10000 + rand_id.nextInt(89990));
        
        mEventDate = DATE_GENERATOR.getCurrentDate();
		//Check fields which are mandatory
		if(mReqType==null||mReqEventID==null||mEventDate==null||mVendorID==null||mChannelID==0){
			Log.e(TAG,"Requested Element is missing. Cannot generate Request Message.");
		}else{
			try {
				s.setOutput(xmldata, "UTF-8");
				s.startDocument("UTF-8", true);
				s.startTag(SPVREQREC_ATTRIBUTE_XMLNS_PREFIX, "SPVReqRec");
				//Start Attributes
				s.attribute(null, "xmlns:xsi", SPVREQREC_ATTRIBUTE_XMLNSXSI_PREFIX);
				s.attribute(null, "xsi:schemaLocation", SPVREQREC_ATTRIBUTE_XSISCHEMALOCATION_PREFIX);
				s.attribute(null, "ReqType", mReqType);
				//Start our spv request XML structure
				s.startTag(null, "req_event_id").text(mReqEventID).endTag(null, "req_event_id");
				s.startTag(null, "event_date").text(mEventDate).endTag(null, "event_date");
				
				if(mChannelID >=0){
					String sStr = Integer.toString(mChannelID);
					s.startTag(null, "channel_id").text(sStr).endTag(null,"channel_id");
				}
				s.startTag(null,"vendor_id").text(mVendorID).endTag(null,"vendor_id");
				if(mMdn != null){
					s.startTag(null,"mdn").text(mMdn).endTag(null,"mdn");
				}
				if(mMin != null){
					s.startTag(null,"min").text(mMin).endTag(null,"min");
				}
				//if add service_ID
				if(mServiceID != null ){
					s.startTag(null,"service_id");
					s.attribute(null,"action",mServiceID_action);
					s.text(mServiceID);
					s.endTag(null,"service_id");
				}else if(mServices!=null){//more than one service_id
					 for(Service service : mServices){
						 	s.startTag(null,"service_id");
						 	s.attribute(null, "action", service.mAction);
						 	s.attribute(null, "channel_id", Integer.toString(service.mChannelID,10));
						 	s.text(service.mServiceID);
						 	s.endTag(null,"service_id");
					 }
				 }
				if(mAppToken != null){
					s.startTag(null,"app_token").text(mAppToken).endTag(null,"app_token");
				}
			
				// content_id always carries action, a default flag written as "true" or "false",
				// and the owning service_id from mContentID_serviceID.
				if(mContentID != null){
					s.startTag(null,"content_id");
					s.attribute(null, "action",mContentID_action);
					if(mContentID_default){
						s.attribute(null, "default", "true");
					}
					else{
						s.attribute(null, "default", "false");
					}
					s.attribute(null, "service_id", mContentID_serviceID);	
					
					s.text(mContentID);
					s.endTag(null,"content_id");
				}
				
				// The root is closed with the same namespace it was opened with so the tags stay
				// balanced; endDocument flushes output before the buffer is read.
				s.endTag(SPVREQREC_ATTRIBUTE_XMLNS_PREFIX, "SPVReqRec");
				s.endDocument();
				reqMessage = xmldata.toString();
			} catch (Exception e) {
				// Any serializer failure discards the partial output rather than returning
				// truncated XML.
				reqMessage = null;
				Log.e(TAG, "IllegalArgumentException:  "+e);
				
			}
			
		}
		
	return reqMessage;	
	}

}
