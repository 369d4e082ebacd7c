/*
 * Holds one HUX record as public fields, with string constants naming its sections and attributes.
 * Inner classes carry the repeating parts: pricing plans, error blocks, pages and status. Every
 * field starts as null, or -1 for the selected index, so readers must check for unfilled values.
 */
package com.samsung.spg;

import java.util.List;

public class HUXInfo {

	// HUXType
	public static final String HUXINFO = "HUXInfo";
	public static final String PRICINGPLANTYPES = "PricingPlanTypes";
	public static final String ERRORBLOCK = "errorBlock";
	public static final String STATUSTYPE = "StatusType";
	public static final String PAGE = "Page";
	public static final String CURRENTFEATURE = "currentFeature";

	// Pricing Plan Types Attributes
	public static final String SERVICEID = "serviceId";
	public static final String CHANNELID = "channelId";
	public static final String STORAGESIZE = "storageSize";
	public static final String PRICINGPLANNAME = "pricingPlanName";
	public static final String PRICINGPLANDESCRIPTION = "pricingPlanDescription";
	public static final String PRICINGPLANPRICE = "pricingPlanPrice";

	// Error Block Attributes
	public static final String ERRORCODE = "errorCode";
	public static final String ERRORDESCRIPTION = "errorDescription";

	// Page Attributes
	public static final String TITLE = "title";
	public static final String SUBTITLE = "subTitle";
	public static final String HEADERTEXT = "headerText";
	public static final String BODYTEXT = "bodyText";
	public static final String TEXT = "text";
	public static final String BUTTONS = "buttons";
	public static final String BUTTON = "button";

	// Status Type Attributes
	public static final String STATUSCODE = "statusCode";
	public static final String STATUSDESCRIPTION = "statusDescription";

	// Call Binding Attributes
	public static final String MDN = "mdn";
	public static final String SERVICENAME = "serviceName";
	public static final String APPTOKEN = "appToken";
	public static final String DEVICEMODEL = "deviceModel";
	public static final String HUXTYPE = "HUXType";
	public static final String ERROR = "error";


	/**
	 * Index into mPricingPlanTypes of the chosen plan; -1 means none chosen and is out of range
	 * for get(), so it must be set before the list is indexed.
	 */
	public int mSelectedPricingPlanIndex = -1;

	public String mMdn = null;

	public String mServiceName = null;

	public String mAppToken = null;

	public String mDeviceModel = null;

	public StatusType mStatusType = null;

	public List<PricingPlanTypes> mPricingPlanTypes = null;

	public List<Page> mPage = null;

	public List<ErrorBlock> mErrorBlocks = null;

	/**
	 * Reuses the pricing plan shape, so the plan currently in use carries the same service and
	 * channel ids as the offered plans.
	 */
	public PricingPlanTypes mCurrentFeature = null;

	/**
	 * Non-static inner class, so an instance needs an enclosing HUXInfo and is made with
	 * huxInfo.new PricingPlanTypes().
	 */
	public class PricingPlanTypes {

		public String mServiceId = null;

		/**
		 * Kept as text; callers that need a number parse it with Integer.parseInt, which throws on
		 * null or non-numeric values.
		 */
		public String mChannelId = null;

		public String mStorageSize = null;

		public String mPricingPlanName = null;

		public String mPricingPlanDescription = null;

		public String mPricingPlanPrice = null;

	}

	public class ErrorBlock {

		public String mErrorCode = null;

		public String mErrorDescription = null;

	}

	public class Page {

		public String mTitle = null;

		public String mSubTitle = null;

		public String mHeaderText = null;

		/**
		 * Lists because one page may hold several body paragraphs and buttons; both stay null
		 * until filled.
		 */
		public List<String> mBodyText = null;

		public List<String> mButtons = null;
	}

	public class StatusType {

		public String mStatusCode = null;

		public String mStatusDescription = null;

	}

}
