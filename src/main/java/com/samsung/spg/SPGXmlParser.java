/*
 * Turns the SPG server's two XML replies into records, each in one forward pass of a pull parser
 * that reacts only to start tags. For the page reply, parseHUXInfo builds a HUXInfo and creates
 * its inner objects through that enclosing instance. Across tags it keeps two pieces of state: the
 * latest page, and the list that text or button items go into. It therefore relies on the document
 * order page, then bodyText or buttons, then their items. For the provisioning reply, parseSPVResp
 * copies the text of each known child element into one field of an SPVRespRec.
 */
package com.samsung.spg;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the SPG server's replies: the HUX document of the page request and the SPVRespRec
 * document of the provisioning request. Element and attribute names are the constants of HUXInfo
 * and SPVRespRec.
 */
public class SPGXmlParser {

	/**
	 * Every list of the result is non-null, as are each page's body texts. A page's buttons stay
	 * null when it has no buttons element, so that the page is skipped.
	 */
	public static HUXInfo parseHUXInfo(InputStream stream) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the pull parser detect it from the XML declaration or the stream.
		parser.setInput(stream, null);

		HUXInfo huxInfo = new HUXInfo();
		// The three lists are created before the loop, so a reply that lacks these elements still
		// yields empty lists rather than null.
		huxInfo.mPricingPlanTypes = new ArrayList<HUXInfo.PricingPlanTypes>();
		huxInfo.mPage = new ArrayList<HUXInfo.Page>();
		huxInfo.mErrorBlocks = new ArrayList<HUXInfo.ErrorBlock>();

		HUXInfo.Page page = null;
		// The list that the text or button elements being read belong to
		List<String> texts = null;

		// After nextText the parser sits on the element's end tag, so next() simply continues past
		// it.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals(HUXInfo.HUXINFO)) {
				huxInfo.mMdn = parser.getAttributeValue(null, HUXInfo.MDN);
				huxInfo.mServiceName = parser.getAttributeValue(null, HUXInfo.SERVICENAME);
				huxInfo.mAppToken = parser.getAttributeValue(null, HUXInfo.APPTOKEN);
				huxInfo.mDeviceModel = parser.getAttributeValue(null, HUXInfo.DEVICEMODEL);
			} else if (name.equals(HUXInfo.STATUSTYPE)) {
				// A later statusType element replaces the earlier one; the same holds for
				// currentFeature below.
				huxInfo.mStatusType = huxInfo.new StatusType();
				huxInfo.mStatusType.mStatusCode = parser.getAttributeValue(null, HUXInfo.STATUSCODE);
				huxInfo.mStatusType.mStatusDescription = parser.getAttributeValue(null, HUXInfo.STATUSDESCRIPTION);
			} else if (name.equals(HUXInfo.PRICINGPLANTYPES)) {
				// Plans are appended in document order, so list indexes follow the server's order,
				// which the chosen plan index relies on.
				huxInfo.mPricingPlanTypes.add(parsePricingPlan(huxInfo, parser));
			} else if (name.equals(HUXInfo.CURRENTFEATURE)) {
				// parsePricingPlan only reads attributes and never moves the parser, so both
				// element kinds can share it.
				huxInfo.mCurrentFeature = parsePricingPlan(huxInfo, parser);
			} else if (name.equals(HUXInfo.ERRORBLOCK)) {
				HUXInfo.ErrorBlock block = huxInfo.new ErrorBlock();
				block.mErrorCode = parser.getAttributeValue(null, HUXInfo.ERRORCODE);
				block.mErrorDescription = parser.getAttributeValue(null, HUXInfo.ERRORDESCRIPTION);
				huxInfo.mErrorBlocks.add(block);
			} else if (name.equals(HUXInfo.PAGE)) {
				page = huxInfo.new Page();
				page.mTitle = parser.getAttributeValue(null, HUXInfo.TITLE);
				page.mSubTitle = parser.getAttributeValue(null, HUXInfo.SUBTITLE);
				page.mHeaderText = parser.getAttributeValue(null, HUXInfo.HEADERTEXT);
				page.mBodyText = new ArrayList<String>();
				// The page is added before its texts are read; the lists are filled later through
				// the same references.
				huxInfo.mPage.add(page);
			} else if (name.equals(HUXInfo.BODYTEXT)) {
				// This relies on a page element having come first, since page starts as null.
				texts = page.mBodyText;
			} else if (name.equals(HUXInfo.BUTTONS)) {
				// A second buttons element in the same page replaces the first list rather than
				// extending it.
				page.mButtons = new ArrayList<String>();
				texts = page.mButtons;
			} else if (name.equals(HUXInfo.TEXT) || name.equals(HUXInfo.BUTTON)) {
				// Items go to whichever list was selected last, because texts is never reset. For
				// example, bodyText holding text A, then buttons holding Subscribe and Decline,
				// gives mBodyText [A] and mButtons [Subscribe, Decline].
				texts.add(parser.nextText());
			}
		}

		return huxInfo;
	}

	private static HUXInfo.PricingPlanTypes parsePricingPlan(HUXInfo huxInfo, XmlPullParser parser) {
		HUXInfo.PricingPlanTypes plan = huxInfo.new PricingPlanTypes();
		plan.mServiceId = parser.getAttributeValue(null, HUXInfo.SERVICEID);
		plan.mChannelId = parser.getAttributeValue(null, HUXInfo.CHANNELID);
		plan.mStorageSize = parser.getAttributeValue(null, HUXInfo.STORAGESIZE);
		plan.mPricingPlanName = parser.getAttributeValue(null, HUXInfo.PRICINGPLANNAME);
		plan.mPricingPlanDescription = parser.getAttributeValue(null, HUXInfo.PRICINGPLANDESCRIPTION);
		plan.mPricingPlanPrice = parser.getAttributeValue(null, HUXInfo.PRICINGPLANPRICE);
		return plan;
	}

	/**
	 * The root's ReqType attribute gives mRespType; each child element named by a TAG_ constant
	 * gives its field.
	 */
	public static SPVRespRec parseSPVResp(InputStream stream) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, null);

		SPVRespRec spvRespRec = new SPVRespRec();

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}

			// Names must match the constants exactly. Unknown elements fall to default and are
			// ignored, and for a repeated element the last one wins.
			switch (parser.getName()) {
			case SPVRespRec.TAG_SPVRESPREC:
				// The type comes from an attribute of the root, while every other field comes from
				// child element text.
				spvRespRec.mRespType = parser.getAttributeValue(null, SPVRespRec.ATTRIBUTE_REQ_TYPE);
				break;
			case SPVRespRec.TAG_RESP_CODE:
				spvRespRec.mRespCode = parser.nextText();
				break;
			case SPVRespRec.TAG_RESP_DATE:
				spvRespRec.mRespDate = parser.nextText();
				break;
			case SPVRespRec.TAG_RESP_EVENT_ID:
				spvRespRec.mRespEventId = parser.nextText();
				break;
			case SPVRespRec.TAG_REQ_EVENT_ID:
				spvRespRec.mReqEventId = parser.nextText();
				break;
			case SPVRespRec.TAG_PREPAY_IND:
				spvRespRec.mPrePayInd = parser.nextText();
				break;
			case SPVRespRec.TAG_RESP_DESCRIPTION:
				spvRespRec.mRespDescription = parser.nextText();
				break;
			case SPVRespRec.TAG_SERVICE_ID:
				spvRespRec.mServiceId = parser.nextText();
				break;
			case SPVRespRec.TAG_MDN:
				spvRespRec.mMdn = parser.nextText();
				break;
			case SPVRespRec.TAG_MIN:
				spvRespRec.mMin = parser.nextText();
				break;
			case SPVRespRec.TAG_CONTENT_ID:
				spvRespRec.mContentId = parser.nextText();
				break;
			default:
				break;
			}
		}

		return spvRespRec;
	}
}
