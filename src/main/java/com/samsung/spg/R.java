package com.samsung.spg;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int icon=0x7f020000;
	}

	public static final class id {
		public static final int bodyText = 0x7f050003;

		public static final int buttonsLayout = 0x7f050006;

		public static final int headerText = 0x7f050002;

		public static final int license = 0x7f050004;

		public static final int license2 = 0x7f050005;

		public static final int scrollView1 = 0x7f050000;

		public static final int subTitle = 0x7f050001;
	}

	public static final class layout {
		public static final int main = 0x7f030000;

		public static final int spg_page = 0x7f030001;
	}

	public static final class string {
		public static final int already_using_plan = 0x7f04000f;

		public static final int app_name = 0x7f040001;

		public static final int authentication_error = 0x7f040005;

		public static final int checking_subscription_status = 0x7f04000b;

		public static final int error = 0x7f040010;

		public static final int fatal_error_in_system = 0x7f040004;

		public static final int feature_is_not_present = 0x7f040006;

		public static final int feature_is_present = 0x7f040002;

		public static final int hello = 0x7f040000;

		public static final int invalid_mdn_or_iccid = 0x7f040009;

		public static final int mobile_number_not_found = 0x7f040007;

		public static final int ok = 0x7f040011;

		public static final int please_select_a_pricing_plan = 0x7f04000e;

		public static final int sending_page_request = 0x7f04000c;

		public static final int sending_provisioning_request = 0x7f04000d;

		public static final int service_id_is_not_valid = 0x7f040008;

		public static final int unknown_error = 0x7f04000a;

		public static final int validation_error = 0x7f040003;
	}
}
