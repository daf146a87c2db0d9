/*
 * Gathers static helpers used across the app: Strict Mode setup and API-level checks, a device
 * identifier built from hashes, checks for installed messaging apps, music-stream volume control
 * with a one-slot backup, profile values kept in the private "profile" preferences file,
 * connectivity and storage checks, bitmap scaling and rotation, and saving and loading one
 * organisation item as JSON in orgitem.dat. Several helpers reach system services and the package
 * manager through VanshApp.getInstance() rather than a passed Context. The volume helpers share
 * one static backup field, so fullVolume and restoreVolume work as a pair called in that order.
 * The orgitem.dat helpers all locate the file through getFilesDir(context), so they agree on its
 * directory only while the storage state stays the same.
 */
package air.animatorapp.android.util;

import air.animatorapp.android.ContactsListActivity;
import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.VanshApp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Utilities class that provides useful functions that can be generic and used at multiple locations
 *
 */
public class Utils {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "Utils";
    
    /**
     * Private so the class is used only through its static members.
     */
    private Utils() { }
	
	// Enable Strict Mode logging; on Honeycomb and later also limit ContactsListActivity to a single instance
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void enableStrictMode() {
        // On devices older than Gingerbread the method does nothing; both policies only log the
        // violations they detect and never crash the app.
        if (hasGingerbread()) {
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
                new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog();
            StrictMode.VmPolicy.Builder vmPolicyBuilder =
                new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog();

            if (hasHoneycomb()) {
                // Flashing the screen adds a visible signal to the thread-policy log on Honeycomb
                // and later.
                threadPolicyBuilder.penaltyFlashScreen();
                vmPolicyBuilder
                    .setClassInstanceLimit(ContactsListActivity.class, 1);
            }
            // The Honeycomb penalties have to be added before these build calls, because a policy
            // only takes effect once it is built and installed.
            StrictMode.setThreadPolicy(threadPolicyBuilder.build());
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }
    }

	/**
	 * Each has* check compares the running SDK level with a release constant, so it returns true
	 * on that release and on every later one.
	 */
	public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
    
    @SuppressLint("NewApi")
	public static String getUniquePsuedoID() {
    	// Identical build properties and serial always hash to the same UUID string, so the result
    	// is stable across calls on one device; when both sources give nothing usable, the literal
    	// "ERROR" is returned.
    	Log.d(TAG, "getUniquePsuedoID ()");
    	
        // The ID is built from device build information and the serial number;
        // if that fails, getUniqueDeviceID() is used instead.
    	String CPU_ABI = "CPU_ABI";
    	int sdkVersion = Build.VERSION.SDK_INT;
    	String uniqueId = null;
    	try {
	    	// On Lollipop and later with an empty SUPPORTED_ABIS array, CPU_ABI keeps its
	    	// placeholder text, and the length of that text feeds the digit string.
	    	if( sdkVersion >= Build.VERSION_CODES.LOLLIPOP ) {
	    		// Below API is available only starting from API level 21
	    		if( Build.SUPPORTED_ABIS.length > 0 ) {
	    			CPU_ABI = Build.SUPPORTED_ABIS[0];
	    		}
	    	}
	    	else {
	    		CPU_ABI = Build.CPU_ABI;
	    	}
	    	
	        // The string is the fixed prefix followed by seven single digits, each the length of a
	        // build field modulo 10; for example a BRAND of length 7 adds 7 and a MODEL of length
	        // 12 adds 2. Different devices can therefore share this string.
	        String m_szDevIDShort = "35" +(Build.BOARD.length()%10)+ (Build.BRAND.length()%10) +
	                CPU_ABI.length()%10 + (Build.DEVICE.length()%10) +
	                (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10);
	
	        String serial = "serial";
	        try
	        {
	        	// Going through reflection means a missing field, an access failure or a null
	        	// value, which throws on toString, all land in the catch below and keep the
	        	// "serial" default.
	        	serial = android.os.Build.class.getField("SERIAL").get(null).toString();
	        }catch (Exception exception){
	        // Keep the default value when SERIAL is not available
	        }
	        
	        // Finally, combine the values we have found by using the UUID class to create a unique identifier
        	uniqueId = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
        catch (Exception e) {
        	// Any failure while reading build fields, such as a null field making length() throw,
        	// switches to the telephony-based identifier.
        	uniqueId = getUniqueDeviceID();
        }
        // A null, blank or literal "null" value counts as unusable. The same test runs a second
        // time below in case the fallback also gave nothing usable.
        if(uniqueId == null || uniqueId.isEmpty() || uniqueId.trim().length() < 1 || uniqueId.trim().equalsIgnoreCase("null")) {
        	uniqueId = getUniqueDeviceID();
        }
        if(uniqueId == null || uniqueId.isEmpty() || uniqueId.trim().length() < 1 || uniqueId.trim().equalsIgnoreCase("null")) {
        	uniqueId = "ERROR";
        }
        Log.d(TAG, uniqueId);
        
        return uniqueId;
    }

    public static String getUniqueDeviceID() {

        // Combines the Android ID with the telephony device ID and SIM serial. Prefixing each with
        // "" turns a null return into the text "null", so hashCode is never called on a null
        // reference.
        TelephonyManager tm = (TelephonyManager) VanshApp.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + Settings.Secure.getString(VanshApp.getInstance().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The high 64 bits are the Android ID hash. The low 64 bits put the device-ID hash in the
        // upper half, OR-ed with the SIM-serial hash. The serial hash is sign-extended to long, so
        // a negative one sets all upper bits: a serial hash of -1 gives 0xFFFFFFFFFFFFFFFF
        // whatever the device hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }
    
    public static boolean whatsappInstalled() {
        PackageManager pm = VanshApp.getInstance().getPackageManager(); 
        boolean app_installed = false;
        // Presence is detected by asking the package manager for the package's info; only
        // NameNotFoundException is taken to mean the app is absent.
        try { 
               pm.getPackageInfo(Utils.getWhatsAppPackageName(), PackageManager.GET_ACTIVITIES);
               app_installed = true; 
        }
        catch (PackageManager.NameNotFoundException e) { 
               app_installed = false; 
        } 
        return app_installed;
    }
 
    /**
     * The install checks look up the package names returned here and by the two methods below, so
     * changing a name changes what those checks report.
     */
    public static String getWhatsAppPackageName() {
		  return "com.whatsapp";
	}
    
    public static boolean hasFBAppInstalled() {
    	boolean hasApp = false;
        String PACKAGE_NAME = getFBAppPackageName();
        PackageManager packageManager = VanshApp.getInstance().getPackageManager();
        try {
            // Flags are 0 here because only the package's existence matters; the Messenger check
            // below uses the same lookup.
            packageManager.getPackageInfo(PACKAGE_NAME, 0);
            hasApp = true;
        } catch (PackageManager.NameNotFoundException e) {
        	hasApp = false;
        }
        return hasApp;
    }
    
    public static boolean hasFBMessengerInstalled() {
    	boolean hasApp = false;
        String PACKAGE_NAME = getFBMessengerPackageName();
        PackageManager packageManager = VanshApp.getInstance().getPackageManager();
        try {
            packageManager.getPackageInfo(PACKAGE_NAME, 0);
            hasApp = true;
        } catch (PackageManager.NameNotFoundException e) {
        	hasApp = false;
        }
        return hasApp;
    }
    
    public static String getFBAppPackageName() {
    	return "com.facebook.katana";
    }
    
    public static String getFBMessengerPackageName() {
    	return "com.facebook.orca";
    }
    
    public static String getMimeType(String url) 
    {
        String type = null;
        // The extension is whatever follows the last dot: "song.mp3" gives "mp3" and "a.tar.gz"
        // gives "gz". For an extension the platform map does not know, the lookup returns null.
        String[] tokens = url.split("\\.");
        String extension =  tokens[tokens.length-1];
        
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
    
    public static int getCurrentVolume() {
        int currentRingingVolume = 0;
        try {
        	AudioManager audman = (AudioManager)VanshApp.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    		// Returns the music stream's volume index, which runs from 0 to getStreamMaxVolume,
    		// not a fraction. A failure is logged and reported as 0, the same value as a muted
    		// stream.
    		currentRingingVolume = audman.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        catch(Exception e) {
        	e.printStackTrace();
        	Log.e(TAG, "Error while retrieving current volume: " + e.getMessage());
        }
		return currentRingingVolume;
	}
    
    public static boolean setVolume(double vol) {
    	// vol is a fraction of the maximum volume: 1.0 - 100%, 0.5 - 50%, 0.3 - 30%
    	boolean success = true;
        try {
        	AudioManager audman = (AudioManager)VanshApp.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    		int maxVolume = audman.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    		// The product is truncated toward zero: vol 0.5 with a maximum of 15 gives index 7.
    		// This method does no range check of its own on vol.
    		int index = (int)(vol * maxVolume);
    		// Flags 0 means no volume panel or sound accompanies the change.
    		audman.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0); 
        }
        catch(Exception e) {
        	e.printStackTrace();
        	Log.e(TAG, "Error while setting volume: " + e.getMessage());
        	// true means only that no exception was thrown while setting the index.
        	success = false;
        }
        return success;
	}
    
    
    /**
     * One-slot backup of the music stream index, shared by pushVolume and popVolume. A second push
     * overwrites the first, so nested full/restore pairs bring back only the latest saved level.
     * It starts at 0, so a pop before any push sets the stream to 0.
     */
    private static int volbak = 0;
    
    public static void pushVolume() {
    	volbak = getCurrentVolume();
    }
    
    public static void popVolume() {
    	// restore volume to backup value; volbak is a stream volume index, not a fraction
    	try {
    		AudioManager audman = (AudioManager)VanshApp.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    		audman.setStreamVolume(AudioManager.STREAM_MUSIC, volbak, 0);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Error while setting volume: " + e.getMessage());
    	}
    }
    
    public static void fullVolume() {
    	// set volume to 100%
    	pushVolume();
    	// The level is saved before it is raised, so restoreVolume later writes back the level
    	// that was in effect before this call.
    	setVolume(1.0);
    }
    
    public static void restoreVolume() {
    	// set volume to restored value
    	popVolume();
    }
    
    /**
     * Keys into the private "profile" preferences file. Renaming one makes the values already
     * stored under the old key unreachable.
     */
    public static final String KEY_MEMBER_ID    = "key_member_id";
    public static final String KEY_MAT_ID  = "key_mat_id";
    public static final String KEY_GLOBAL_ID    = "key_global_id";
    public static final String KEY_OTP_VERIFIED = "key_otp_verified";
    public static final String KEY_LOGIN_PERSISTED = "key_login_persisted";
    public static final String KEY_REFERRALS_DONE = "key_referrals_done";
	
	public static String getMemberId(Context context) {
  	    // All profile values share the "profile" preferences file.
  	    SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // An id that has never been set reads as the empty string.
        return prefs.getString(KEY_MEMBER_ID, "");
    }
	
	public static String getGlobalId(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
	    return prefs.getString(KEY_GLOBAL_ID, "");
	}
	
	public static void setMemberId(Context context, String member_id) {
	    SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    // Each setter in this group writes only its own key and leaves the other profile keys
	    // untouched.
	    editor.putString(KEY_MEMBER_ID, member_id);
	    editor.apply();
	    editor.commit();
    }

    public static String getMatId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        return prefs.getString(KEY_MAT_ID, "");
    }

    public static void setMatId(Context context, String matId) {
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_MAT_ID, matId);
        editor.apply();
        editor.commit();
    }
	
	public static void setGlobalId(Context context, String global_id) {
	    SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(KEY_GLOBAL_ID, global_id);
	    editor.apply();
	    editor.commit();
	}
	
	public static void setOTPVerified(Context context, boolean flag) {
	    SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(KEY_OTP_VERIFIED, flag);
	    editor.apply();
	    editor.commit();
	}
	
	public static boolean getOTPVerified(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
	    // Boolean profile flags read as false until they are first set.
	    return prefs.getBoolean(KEY_OTP_VERIFIED, false);
	}
	
    public static boolean getReferralsDone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_REFERRALS_DONE, false);
    }
    
    public static void setReferralsDone(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_REFERRALS_DONE, flag);
        editor.apply();
        editor.commit();
    }
	
	public static String getInstallReferrer(Context context) {
        // Reads a key that is not among the constants above and that no method in this class
        // writes; "N/A" is returned while it is unset.
        return context.getSharedPreferences("profile",Context.MODE_PRIVATE).getString("REFERRER", "N/A");
    }
	
	public static boolean isLoginPersisted(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_LOGIN_PERSISTED, false);
	}
	
	public static void setLoginPersisted(Context context, boolean persisted) {
		SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(KEY_LOGIN_PERSISTED, persisted);
	    editor.apply();
	    editor.commit();
	}
	
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, and having no active network
        // gives false. Reachability of any server is not tested.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
	
	// UTILITY FUNCTION TO READ A TEXT INPUT STREAM AS UTF8 AND RETURN THE STRING VALUE
	// NOT THE BEST TO BE USED FOR LOADING CONTENTS FROM VERY LARGE FILES
	static public String loadTextFile(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte		bytes[] = new byte[4096];
        int			len;
        // The loop ends on the first read that returns 0 or -1. The stream is left open for the
        // caller to close.
        while((len = inputStream.read(bytes)) > 0) {
        	byteStream.write(bytes, 0, len);
        }
        // All bytes are buffered before decoding, so a multi-byte character split across two reads
        // still decodes whole; "UTF8" is an alias Java accepts for UTF-8.
        String encoding = "UTF8";
        return new String(byteStream.toByteArray(), encoding);
	}
	
	static public final void dumpParams(String actionURL, Map<String, String> params) {
		Log.d(TAG, "URL: " + actionURL);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Each parameter is logged as key=value at debug level, values included, in the map's
			// own iteration order.
			Log.d(TAG, String.format("%s=%s", entry.getKey(), entry.getValue()));
		}
	}
	
	// REDEFINE IMAGE DIMENSIONS TO SHRINK THEM DOWN WHILE MAINTAINING ASPECT RATIO
	public static Bitmap rescaleBitmapForDimension(Bitmap inputBitmap, float maxHeight, float maxWidth) {
		Bitmap scaledBitmap = null;
		try {
		    float actualHeight = inputBitmap.getHeight();
		    float actualWidth = inputBitmap.getWidth();
		   
		    // Scaling happens only when a side exceeds its limit, and the result then fits inside
		    // maxWidth by maxHeight with one side equal to its limit. Otherwise the input instance
		    // itself is returned, so the caller then holds the very same bitmap.
		    if(actualHeight > maxHeight || actualWidth > maxWidth) {
		        // find an appropriate scaling factor to keep aspect ratio of original image
		        float imgRatio = actualWidth / actualHeight;
		        float maxRatio = maxWidth/maxHeight;
		        
		        if(imgRatio != maxRatio) {
			        // A relatively tall image takes this branch: 1000x2000 (width x height) with
			        // 800x800 limits gives imgRatio 0.5, which is below 1, so the scale is
			        // 800/2000 = 0.4 and the output is 400x800.
			        if (imgRatio < maxRatio) {
			            imgRatio = maxHeight / actualHeight;
			            actualWidth = imgRatio * actualWidth;
			            actualHeight = maxHeight;
			        } else {
			            // A relatively wide image, such as 2000x1000 into 800x800, scales by
			            // 800/2000 = 0.4 to 800x400.
			            imgRatio = maxWidth / actualWidth;
			            actualHeight = imgRatio * actualHeight;
			            actualWidth = maxWidth;
			        }
		        } else {
			        // The same aspect ratio as the limits: the limits themselves.
			        actualHeight = maxHeight;
			        actualWidth = maxWidth;
		        }
		        // The casts truncate fractions, so a computed width of 399.9 becomes 399.
		        scaledBitmap = Bitmap.createScaledBitmap(inputBitmap, (int) actualWidth, (int) actualHeight, true);
		    }
		    else {
		    	// Rescaling of bitmap drawable avoided as there is no point losing image quality
		    	scaledBitmap = inputBitmap;
		    }
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error while rescaling image: " + e.getMessage());
			// Callers get null on any failure, including a null input bitmap, whose getHeight call
			// throws inside the try.
			scaledBitmap = null;
		}
		return scaledBitmap;
	}
	
	// FUNCTION TO SEE WHETHER AN IMAGE FILE HAS ANY SET ORIENTATION OR NOT
	public static int getOrientation(Context context, Uri photoUri) {
		  Cursor cursor = context.getContentResolver().query(photoUri,
		      new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

		  // Anything but exactly one row, such as zero rows for an unknown URI, is reported as -1.
		  if (cursor.getCount() != 1) {
		    cursor.close();
		    return -1;
		  }

		  cursor.moveToFirst();
		  // getCorrectlyOrientedImage passes this value to Matrix.postRotate, which reads it as
		  // degrees.
		  int orientation = cursor.getInt(0);
		  cursor.close();
		  return orientation;
	}
	
	// FUNCTION TO GET CORRECTLY ORIENTED IMAGE FILE FROM SOMETHING DUMPED IN THE GALLERY
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri, int maxDimension) throws IOException {
	  // The stream is opened twice. This first pass reads only the image bounds through
	  // inJustDecodeBounds, without allocating pixels, and the real decode below needs a fresh
	  // stream because this one has been consumed and closed.
	  InputStream is = context.getContentResolver().openInputStream(photoUri);
	  BitmapFactory.Options dbo = new BitmapFactory.Options();
	  dbo.inJustDecodeBounds = true;
	  BitmapFactory.decodeStream(is, null, dbo);
	  is.close();

	  int rotatedWidth, rotatedHeight;
	  int orientation = getOrientation(context, photoUri);

	  if (orientation == 6 || orientation == 8) {
		rotatedWidth = dbo.outHeight;
		rotatedHeight = dbo.outWidth;
	  } else {
	    rotatedWidth = dbo.outWidth;
	    rotatedHeight = dbo.outHeight;
	  }

	  Bitmap srcBitmap;
	  is = context.getContentResolver().openInputStream(photoUri);
	  int MAX_IMAGE_DIMENSION = maxDimension;
	  if (rotatedWidth > MAX_IMAGE_DIMENSION || rotatedHeight > MAX_IMAGE_DIMENSION) {
	    float widthRatio = ((float) rotatedWidth) / ((float) MAX_IMAGE_DIMENSION);
	    float heightRatio = ((float) rotatedHeight) / ((float) MAX_IMAGE_DIMENSION);
	    float maxRatio = Math.max(widthRatio, heightRatio);

	    // Create the bitmap from file
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // The sample size is the largest ratio truncated: a 4000x3000 image with maxDimension 1000
	    // gives ratios 4 and 3, sample size 4, and a decode of about 1000x750. A largest ratio of
	    // 1.9 truncates to 1, so the decoded image can stay larger than maxDimension.
	    options.inSampleSize = (int) maxRatio;
	    srcBitmap = BitmapFactory.decodeStream(is, null, options);
	  } else {
	    srcBitmap = BitmapFactory.decodeStream(is);
	  }
	  is.close();

	  /*
	   * if the orientation is not 0 (or -1, which means we don't know), we
	   * have to do a rotation.
	   */
	  if (orientation > 0) {
	    Matrix matrix = new Matrix();
	    // createBitmap returns a new bitmap holding the rotated pixels, so after a 90 or 270
	    // degree turn its width and height are exchanged.
	    matrix.postRotate(orientation);

	    srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
	        srcBitmap.getHeight(), matrix, true);
	  }
	  
	  return srcBitmap;
	}
	
	public static boolean isExternalStorageWritable() {
		// CHECK IF EXTERNAL STORAGE IS AVAILABLE OR NOT
	    String state = Environment.getExternalStorageState();
	    // Only the fully mounted state counts; storage mounted read-only returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	public static File getFilesDir(Context context) {
		File filesDir = null;
		if(isExternalStorageWritable()) {
			// When external storage is mounted, the app-specific external directory is preferred.
			// A change in mount state changes which directory is returned, so files saved under
			// one are not found under the other.
			filesDir = context.getExternalFilesDir(null);
		}
		else {
			filesDir = context.getFilesDir();
		}
		return filesDir;
	}
	
	public static File getFilesDir() {
		File filesDir = null;
		if(isExternalStorageWritable()) {
			// Makes the same choice as the Context version, through the application instance.
			filesDir = VanshApp.getInstance().getExternalFilesDir(null);
		}
		else {
			filesDir = VanshApp.getInstance().getFilesDir();
		}
		return filesDir;
	}
	
	public static boolean isLoggedIn(Context context) {
		boolean loggedin = Utils.isLoginPersisted(context);
		if( !loggedin ) {
			// SEE IF THE USER HAS PREVIOUS LOGIN KEY STORED AND NOT UPDATED WITH NEW PERSIST LOGIN KEY BECAUSE THEY MAY BE AN OLD USER
			String user_id = Utils.getMemberId(context);
			// Only a non-blank, all-digit member id upgrades the account to persisted login:
			// "1024" qualifies, while "" or "abc12" do not.
			if(user_id != null && !TextUtils.isEmpty(user_id) && user_id.trim().length() > 0 && TextUtils.isDigitsOnly(user_id)) {
				// FOUND OLD LOGIN KEY, SO UPDATE THIS LOGIN KEY SO THAT USER DOESN'T HAVE TO LOGIN AGAIN
				Log.d(TAG, "OLD member found! NO BOTHERING... setting autologin=true");
				// The flag is written through the application context, which opens the same
				// "profile" file, so later calls return early from the persisted check.
				Utils.setLoginPersisted(VanshApp.getInstance().getApplicationContext(), true);
				loggedin = true;
			}
		}
		return loggedin;
	}
	
	public static boolean isAutoJoinedDataExists(Context context) {
		boolean exists = false;
		File f = Utils.getFilesDir(context);
		String filepath = f.getAbsolutePath() + java.io.File.separator + "orgitem.dat";
		File file = new File(filepath);
		// Only existence is checked, so an empty or unparsable file still counts as saved data.
		if( file != null && file.exists() ) {
			exists = true;
		}
		return exists;
	}
	
	public static JOrgItem getAutoJoinedOrgItem(Context context) {
		JOrgItem orgItem = null;
		// Read the saved file
		File f = Utils.getFilesDir(context);
		String filepath = f.getAbsolutePath() + java.io.File.separator + "orgitem.dat";
		File file = new File(filepath);
		
		String json = "";
		try {
			final InputStream fis = new FileInputStream(file);
			// loadTextFile reads the stream through to its end before the JSON is parsed.
			json = Utils.loadTextFile(fis);
		}
		catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException while reading file: " + filepath);
			e.printStackTrace();
		}
		catch (IOException e) {
		  	Log.e(TAG, "IOException while read file: " + filepath);
		  	e.printStackTrace();
		}
		
		// A missing or unreadable file leaves json empty, so null is returned without a parse. A
		// parse failure also ends in null.
		if(!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				// The file is written by saveAutoJoinData through Gson, so a round trip works only
				// if the field names Gson emits for JOrgItem are the ones parseObject reads.
				orgItem = JOrgItem.parseObject(obj);
			}
			catch(JSONException je) {
				je.printStackTrace();
				Log.e(TAG, "JSONException while parsing json in getAutoJoinedOrgItem() from file AutoJoinedMyOrgFunction.java");
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception while parsing json in getAutoJoinedOrgItem() from file AutoJoinedMyOrgFunction.java");
			}
		}
		return orgItem;
	}
	
	public static boolean saveAutoJoinData(Context context, JOrgItem orgItem) {
		boolean saved = true;
		
		Gson gson = new Gson();
		// Gson turns a null item into the text "null". JSONObject rejects that text on load, so a
		// saved null reads back as null.
		String json = gson.toJson(orgItem);

		// First, save data for use later
		File f = Utils.getFilesDir(context);
		String filename = f.getAbsolutePath() + java.io.File.separator + "orgitem.dat";
		File file = new File(filename);
		
		FileWriter fw = null;
		try {
			// FileWriter truncates any existing orgitem.dat, so each save replaces the previous
			// item. It writes in the platform default charset, which on Android is UTF-8 and
			// matches loadTextFile.
			fw = new FileWriter(file);
			fw.write(json);
			fw.flush();
			fw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		finally {
			// close runs again in finally so the writer is released even when write or flush
			// throws; closing an already closed writer has no effect.
			if (fw != null) {
				try {
					fw.close();
				}
				catch(IOException e) {
					// ignore
				}
			}
		}
		return saved;
	}
	
	public static void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener) {
        // OK runs okListener, while Cancel has no listener and only dismisses the dialog. The
        // context has to be one that can host a dialog window, such as an Activity.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
	
	public static String[] convert(List<String> from) {
		    // Copies into a new list and then into an array sized exactly to it. Null elements are
		    // copied as null, and a null list throws on iteration.
		    ArrayList<String> list = new ArrayList<String>();
		    for (String string : from) {
		      list.add(string);
		    }
		    return list.toArray(new String[list.size()]);
		  }
	
}
