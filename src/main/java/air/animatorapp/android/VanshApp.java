package air.animatorapp.android;

import air.animatorapp.android.util.LruBitmapCache;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VanshApp extends Application {
	/**
	 * Log or request TAG
	 */
	private static final String	TAG	= VanshApp.class.getSimpleName();
	/**
	 * Global request queue for Volley
	 */
	private RequestQueue		mRequestQueue;

	/**
	 * A singleton instance of the application class for easy access in other
	 * places
	 */
	private static VanshApp		mInstance;

	private String mCurrentActivity = "";

	/**
	 * A singleton instance of the application class for easy access
	 */
	public static synchronized VanshApp getInstance() {
		return mInstance;
	}

	/**
	 * onCreate is called before the first screen is shown to the user. Use it
	 * to setup any data or variables you need while the app is running.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		getTotalRam ();
	}

	/** Points a backend URL at the server setting (R.string.server_url): only its scheme://host changes. */
	public String rewriteUrl(String url) {
		return url.replaceFirst("^[a-zA-Z]+://[^/]+", getString(R.string.server_url));
	}
	
	@SuppressLint("NewApi")
	 public long getTotalRam () {
	   long totRam = 0;
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		   ActivityManager actManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		    actManager.getMemoryInfo(memInfo);	    
		    totRam = memInfo.totalMem;
			 Log.d(TAG, "memInfo.totalMem: " + totRam );
	    } else {
			    DecimalFormat df = new DecimalFormat("#.##");
			    Double totalRAM = 0.00;
				try {
					RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
					String load = reader.readLine();
					Log.d(TAG, "reader.readLine (): " + load);
					// Get the Number value from the string
					Pattern p = Pattern.compile("(\\d+)");
					Matcher m = p.matcher(load);
				    String value = "";
				    while (m.find()) {
				        value = m.group(1);
				        Log.d(TAG, "value: " + value);
				    }
					reader.close();

					// value is in KB
					totRam = Long.parseLong(value);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				  totRam *= 1024;
				 Log.d(TAG, "totalRam: " + totRam);
		}
	
		return totRam;
	 }

	public void restartApp() {
		Context context = this.getApplicationContext();
		
		Intent mStartActivity = new Intent(context, MainActivity.class);
		int mPendingIntentId = 112233;
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, mPendingIntent);
		System.gc();
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/** Global Volley Request Queue */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					return VanshApp.this.rewriteUrl(originalUrl);
				}
			}));
		}

		return mRequestQueue;
	}

	/** Global Image Loader */
	private ImageLoader		mImageLoader;
	/** Global LRU Cache for most recently used Bitmaps */
	private LruBitmapCache	mBitmapCache;

	public ImageLoader getImageLoader() {
		getRequestQueue();
		if (mImageLoader == null) {
			this.mBitmapCache = new LruBitmapCache();
			this.mImageLoader = new ImageLoader(this.mRequestQueue, mBitmapCache);

		}
		return this.mImageLoader;
	}

	public LruBitmapCache getmBitmapCache() {
		return mBitmapCache;
	}

	/**
	 * Adds the specified request to the global queue, if tag is specified then
	 * it is used else Default TAG is used.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		Log.d (TAG, "addToRequestQueue (): tag: " + tag);
		req.setTag((TextUtils.isEmpty(tag)) ? TAG : tag);
		// A request that set its own policy keeps it (e.g. a message POST, which must not be sent twice); the
		// others still have Volley's default, whose timeout is DEFAULT_TIMEOUT_MS.
		if (req.getTimeoutMs() == DefaultRetryPolicy.DEFAULT_TIMEOUT_MS)
			req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
		this.getRequestQueue().add(req);
	}

	/**
	 * Adds the specified request to the global queue with the given tag,
	 * setting whether its response may be cached.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag, boolean shouldCache) {
		Log.d (TAG, "addToRequestQueue (): tag: " + tag);
		req.setShouldCache(shouldCache);
		addToRequestQueue(req, tag);
	}

	/**
	 * Cancels all pending requests by the specified TAG, it is important to
	 * specify a TAG so that the pending/ongoing requests can be cancelled.
	 */
	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public void setCurrentActivity(String name) {
		this.mCurrentActivity = name;
	}

	public String getCurrentActivity() {
		return mCurrentActivity;
	}
}
