/*
 * Hosts the matrimony signup form fragment and passes gender clicks, submit, picked dates and
 * times, and chosen photos on to it. The fragment found by id mat_signup is cast to
 * MatSignupFragment. Its dob and tob fields seed the date and time dialogs, and the callbacks
 * write the picked values back into those fields while also filling the visible text boxes. Photos
 * come from the camera, once the runtime CAMERA permission is granted, or from the gallery. They
 * return through onActivityResult and are handed to photoAdded. onProfileCreated moves on to
 * partner preferences and closes this screen.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Dialogs.DatePickerFragment;
import air.animatorapp.android.Dialogs.TimePickerFragment;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class MatSignupActivity extends FragmentActivity implements
		DatePickerFragment.DatePickerFragmentListener,
		TimePickerFragment.TimePickerFragmentListener {

	// Request codes
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 245;
	/**
	 * onActivityResult uses these two codes to tell a camera capture (2) from a gallery pick (3).
	 * They are separate from the permission request code 245, which only reaches
	 * onRequestPermissionsResult.
	 */
	private final int REQUEST_CAMERA = 2;
	private final int SELECT_FILE = 3;

	private static final String TAG = "MatSignupActivity";
	DatePickerFragment datePicker;
	TimePickerFragment timePicker;

	/**
	 * Cached form fragment. Every handler casts it to MatSignupFragment, so the fragment under
	 * mat_signup must be of that type or the cast throws.
	 */
	Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_signup);

		fragment = getSupportFragmentManager().findFragmentById(
				R.id.mat_signup);
	}

	/**
	 * Looks the fragment up again only while the cached value is null, for example when onCreate's
	 * lookup found nothing. Each handler calls this before the cast.
	 */
	private void checkFragment() {
		if (fragment == null) {
			fragment = getSupportFragmentManager().findFragmentById(
					R.id.mat_signup);
		}
	}

	/**
	 * Sends "M" to the form. The female handler below sends "F" the same way.
	 */
	public void onClick_RB_Male(View v) {
		checkFragment();
		((MatSignupFragment) fragment).genderSelected("M");
	}

	public void onClick_RB_Female(View v) {
		checkFragment();
		((MatSignupFragment) fragment).genderSelected("F");
	}

	public void onClickSubmit(View v) {
		checkFragment();
		((MatSignupFragment) fragment).submitForm();
	}

	/**
	 * Passes the stored mat id and show_next=true to partner preferences. finish() takes signup
	 * off the back stack, so Back does not return to the completed form.
	 */
	public void onProfileCreated() {
		Intent i = new Intent(this, MatPartnerPreferencesActivity.class);
		i.putExtra("matid", Utils.getMatId(this));
		i.putExtra("show_next", true);
		startActivity(i);
		finish();
	}

	/**
	 * The dialog opens on the form's current dob values and is shown through the framework
	 * fragment manager, not the support manager that holds the form.
	 */
	public void showDatePicker() {
		checkFragment();
		MatSignupFragment sf = ((MatSignupFragment) fragment);
		datePicker = DatePickerFragment.createInstance(sf.dobYear, sf.dobMonth,
				sf.dobDay);
		datePicker.show(getFragmentManager(), "datePicker");
	}

	public void showTimePicker() {
		checkFragment();
		MatSignupFragment sf = ((MatSignupFragment) fragment);
		timePicker = TimePickerFragment.createInstance(sf.tobHour, sf.tobMinute);
		timePicker.show(getFragmentManager(), "timePicker");
	}

	final EditText getEditDOB() {
		return (EditText) findViewById(R.id.editDOB);
	}

	final EditText getEditTOB() {
		return (EditText) findViewById(R.id.editTOB);
	}

	@Override
	public void onDatePicked(DialogFragment dialog, DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
		dialog.dismiss();
		// Age is only the current year minus the picked year, so it does not check whether the
		// birthday has passed yet this year.
		int curyear = Calendar.getInstance().get(Calendar.YEAR);
		EditText editDOB = getEditDOB();
		// monthOfYear is zero-based: a picked month index of 7 is shown as 8.
		editDOB.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year
				+ " (" + (curyear - year) + " years)");

		checkFragment();
		MatSignupFragment sf = ((MatSignupFragment) fragment);
		sf.dobDay = dayOfMonth;
		// The month is stored zero-based as the picker gives it, so the next showDatePicker
		// reopens on the same month.
		sf.dobMonth = monthOfYear;
		sf.dobYear = year;
	}

	@Override
	public void onTimePicked(DialogFragment dialog, TimePicker view,
			int hourOfDay, int minute) {
		dialog.dismiss();
		EditText editTOB = getEditTOB();
		// Minutes are not zero-padded, so hour 9 and minute 5 show as "9:5".
		editTOB.setText(hourOfDay + ":" + minute);

		checkFragment();
		MatSignupFragment sf = ((MatSignupFragment) fragment);
		sf.tobHour = hourOfDay;
		sf.tobMinute = minute;
	}

	public void onClickAddPhoto(final View v) {
		selectImage();
	}

	private void selectImage() {
		final CharSequence[] items = { "Take Photo", "Choose from Library",
				"Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Photo!");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The choice is made by comparing label text, so these strings must stay identical
				// to the entries in items.
				if (items[item].equals("Take Photo")) {
					takeSnapWrapper();
				} else if (items[item].equals("Choose from Library")) {
					// Gallery pick of external images, wrapped in a chooser. The result returns
					// under SELECT_FILE.
					Intent intent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, "Select File"),
							SELECT_FILE);
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * If the permission is already granted, the camera starts at once. Otherwise a request is
	 * made, directly or after the rationale dialog's OK, and the capture resumes only in
	 * onRequestPermissionsResult.
	 */
	private void takeSnapWrapper() {
		int hasCameraPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA);
		if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "CAMERA permission is NOT granted");
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.CAMERA)) {
				Utils.showMessageOKCancel(this,
						"You need to allow access to camera to take snapshot!",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ActivityCompat.requestPermissions(
										MatSignupActivity.this,
										new String[] { Manifest.permission.CAMERA },
										REQUEST_CODE_ASK_PERMISSIONS);
							}
						});
				return;
			}

			Log.e(TAG, "Requesting CAMERA permission...");
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.CAMERA },
					REQUEST_CODE_ASK_PERMISSIONS);
			return;
		} else {
			takeSnap();
		}
	}

	private void takeSnap() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// grantResults can be empty when the request is interrupted, so the length is checked
		// before reading index 0.
		case REQUEST_CODE_ASK_PERMISSIONS:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takeSnap();
			} else {
				Toast.makeText(this, "CAMERA access permission denied!",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, and the form keeps its previous photo.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_FILE) {
				Uri selectedImageUri = data.getData();
				try {
					Bitmap bitmap = Utils.getCorrectlyOrientedImage(this,
							selectedImageUri, 512);
					// A null bitmap only shows a toast. The caught I/O exceptions below only print
					// a trace, so nothing reaches the form in either case.
					if (bitmap == null) {
						Toast.makeText(this, "Error loading image!",
								Toast.LENGTH_SHORT).show();
					} else {
						checkFragment();
						((MatSignupFragment) fragment).photoAdded(bitmap);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (requestCode == REQUEST_CAMERA) {
				// With no output URI supplied, the capture intent returns a small thumbnail under
				// the "data" extra, and that thumbnail is what the form receives.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

				checkFragment();
				((MatSignupFragment) fragment).photoAdded(bitmap);
			}
		}
	}
}
