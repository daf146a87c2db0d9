/*
 * Shows one match's profile, passed as a Parcelable "profile" Intent extra. The profile is read
 * once in onCreate, and populateData copies its fields into the layout's views on every onResume,
 * loading the photo through the app's shared image loader. Each text field is written through
 * setFieldString, which puts the same ":   " prefix before the value.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatProfileData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class MatMatchDetailActivity extends Activity {
	private static final String TAG = MatMatchDetailActivity.class.getSimpleName();
	JMatProfileData.JMatProfile profile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_match_detail);

		// Read once; onResume fills the views from this object each time the screen comes to the
		// front.
		profile = getIntent().getParcelableExtra("profile");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateData();
	}

	final void setFieldString(int id, String text) {
		TextView tv = (TextView) findViewById(id);
		// For "Delhi" the view shows ":   Delhi"; a null value shows ":   null", since string
		// concatenation turns null into that text.
		String str = ":   " + text;
		tv.setText(str);
	}

	final void populateData() {
		NetworkImageView iv = (NetworkImageView) findViewById(R.id.imageView1);
		// Volley's NetworkImageView fetches the image from profileimage through the shared
		// ImageLoader.
		iv.setImageUrl(profile.profileimage, VanshApp.getInstance().getImageLoader());

		setFieldString(R.id.textName, profile.firstname + " " + profile.lastname);
		// Only exactly "M" gives Male; any other value, including null, which TextUtils.equals
		// accepts, shows Female.
		setFieldString(R.id.textGender, TextUtils.equals(profile.gender, "M") ? "Male" : "Female");
		// Age 27 shows as ":   27 Years".
		setFieldString(R.id.textAge, profile.age + " Years");
		setFieldString(R.id.textHeight, profile.height);
		setFieldString(R.id.textWeight, profile.weight);
		setFieldString(R.id.textMaritalStatus, profile.marital_status);
		setFieldString(R.id.textLanguage, profile.language);
		setFieldString(R.id.textBodyType, profile.body_type);
		setFieldString(R.id.textComplexion, profile.complexion);
		setFieldString(R.id.textReligion, profile.religion);
		setFieldString(R.id.textCommunity, profile.community);
		setFieldString(R.id.textSubcaste, profile.sub_caste);
		setFieldString(R.id.textGothram, profile.gotram);
		setFieldString(R.id.textStar, profile.star);
		setFieldString(R.id.textRaasi, profile.raasi);
		setFieldString(R.id.textZodiacSign, profile.zodiac_sign);
		// The boolean flag is shown as Yes or No.
		setFieldString(R.id.textDosham, profile.kuja_dosham ? "Yes" : "No");
		setFieldString(R.id.textEducation, profile.education);
		setFieldString(R.id.textProfessionType, profile.profession_type);
		setFieldString(R.id.textCompanyname, profile.companyname);
		setFieldString(R.id.textDesignation, profile.designation);
		setFieldString(R.id.textAnnualIncome, profile.annual_income);
		setFieldString(R.id.textCountry, profile.country);
		setFieldString(R.id.textState, profile.state);
		setFieldString(R.id.textCity, profile.city);
		setFieldString(R.id.textPhoneNo, profile.phonenumber);
	}
}
