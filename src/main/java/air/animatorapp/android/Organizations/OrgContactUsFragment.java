package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.R;

/**
 * "Contact Us" tab: shows the organisation's contact_info text, read only. Officials edit it from
 * the Settings tab (Dialogs.MyOrgContactInfoFragment).
 */
public class OrgContactUsFragment extends OrgAboutUsFragment {

	@Override
	int getLayoutId() {
		return R.layout.fragment_org_tab_contact_us;
	}

	@Override
	int getTextViewId() {
		return R.id.textContactInfo;
	}

	@Override
	String getShownText(JOrgItem orgItem) {
		return orgItem.contact_info;
	}
}
