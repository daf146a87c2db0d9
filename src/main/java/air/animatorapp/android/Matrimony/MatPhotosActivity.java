package air.animatorapp.android.Matrimony;

import air.animatorapp.android.R;
import air.animatorapp.android.util.Utils;
import air.animatorapp.android.VanshApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists photos chosen from the gallery and uploads each one, with matid, to URL_upload_image.
 * Every row starts its own upload the first time the list shows it.
 */
public class MatPhotosActivity extends ListActivity {

	private static final String TAG = "MatPhotosActivity";
	private static final String URL_upload_image = "https://uploads.example/heads/upload_matrimony_images.php";
	
	private String matid;
	/**
	 * Request codes for startActivityForResult. onActivityResult adds the camera's shot and the gallery's picks.
	 */
	private final int REQUEST_CAMERA = 2;
	private final int SELECT_FILE = 3;	
	
	int photoCount = 0;
    PicsAdapter mAdapter;	// List Adapter
    ViewGroup container;	// Container View
    /**
     * While true, onStart shows the source dialog again. Any choice in the dialog sets it false, so
     * coming back from the camera or the gallery (onStart runs before their result) does not reopen it.
     */
    private boolean firstInvoke = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get MATID String from calling activity
        if( savedInstanceState == null ) {
        	this.matid = this.getIntent().getStringExtra("matid");
        }
        // OR, Get it from saved instance state
        else {
        	this.matid = savedInstanceState.getString("matid");
        }
        
        // Set View
        setContentView(R.layout.activity_mat_photos);
        
        // Display HomeAsUp App bar
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Setup adapter
        mAdapter = new PicsAdapter();
        setListAdapter(mAdapter);
        
        // Hide container view for now
        container = (ViewGroup)findViewById(R.id.container);
        // The container stays hidden until a choice is made in the dialog.
        container.setVisibility(View.GONE);
        firstInvoke = true;
    }    
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Show selection dialog
    	selectImage();
    }

	/**
     * Event handler for action bar icon, 'back icon'
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                result = true;
                break;
            default:
            	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-empty matid is saved. Otherwise the key is absent and the restore reads null.
		if( this.matid != null && !this.matid.isEmpty() ) {
			outState.putString("matid", this.matid);
		}		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Keeps a matid already set in onCreate and fills it only when still null or empty.
		if( this.matid == null || this.matid.isEmpty() ) {
			this.matid = savedInstanceState.getString("matid");
		}
	}



	/**
     * Event handler for "Add More Photos" button click
     * @param v
     */
    public void onClickAddMorePics( View v ) {
    	// Show selection dialog
    	firstInvoke = true;
    	// Re-arms the dialog, so it shows now and on later onStart calls until a choice in it clears
    	// firstInvoke.
    	selectImage();
    }
    
    /**
     * Event handler for "Done" button click
     * @param v
     */
    public void onClickBtnDone( View v ) {
    	// The album refetches only on RESULT_OK; Back and Home leave it as it was.
    	setResult(RESULT_OK);
    	this.onBackPressed();
    }
	
	private void selectImage() {
		
		if( firstInvoke ) {
			
	        final CharSequence[] items = {"Take Photo", "Choose from Gallery", "Cancel"};
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Upload Photos!");
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick( DialogInterface dialog, int item ) {
	            	firstInvoke = false;
	            	container.setVisibility(View.VISIBLE);
	                // Choices are matched by their label text, so the labels and these comparisons
	                // must change together.
	                if( items[item].equals("Take Photo") ) 
	                {
	                	takeSnapWrapper();
	                }
	                else if( items[item].equals("Choose from Gallery") ) {
	                	Intent intent = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
	                	// Lets the picker return several images through ClipData. A single one may come
	                	// in getData() instead, and onActivityResult reads both.
	                	intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
	                	intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	                	intent.setType("image/*");
	                    startActivityForResult( Intent.createChooser( intent, "Select Photos" ), SELECT_FILE);
	                }
	                else if( items[item].equals("Cancel") ) {
	                	firstInvoke = false;
	                	container.setVisibility(View.VISIBLE);
	                	dialog.dismiss();
	                }
	            }
	        });
	        builder.create().show();	        
		}
	}
	
	/**
	 * Ties the camera request to its case in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 245;
	
	private void takeSnapWrapper() {
		
		int permissionResult = ContextCompat.checkSelfPermission( MatPhotosActivity.this, Manifest.permission.CAMERA );
		if( permissionResult != PackageManager.PERMISSION_GRANTED ) {
			
			Log.e( TAG, "CAMERA permission is NOT granted" );
			
			// On the rationale path, permission is requested only after the user presses OK.
			if( ActivityCompat.shouldShowRequestPermissionRationale( MatPhotosActivity.this, Manifest.permission.CAMERA ) ) {
				
				Utils.showMessageOKCancel( MatPhotosActivity.this, "You need to allow access to camera to take snapshot!",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										ActivityCompat.requestPermissions( MatPhotosActivity.this, new String[] { Manifest.permission.CAMERA },
												REQUEST_CODE_ASK_PERMISSIONS );
									}
								} );
				
			} else {
				Log.e( TAG, "Requesting CAMERA permission..." );
				
				ActivityCompat.requestPermissions( MatPhotosActivity.this, new String[] { Manifest.permission.CAMERA },
						REQUEST_CODE_ASK_PERMISSIONS );
			
			}
			
		} else {
			takeSnap();
		}
	}
	
	private void takeSnap() {
		Intent intent = new Intent( android.provider.MediaStore.ACTION_IMAGE_CAPTURE );
		startActivityForResult( intent, REQUEST_CAMERA );
	}
	
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
		
		switch( requestCode ) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				// An empty grantResults, as from an interrupted request, counts as a denial.
				if( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {						
					takeSnap();
				} else {
					Toast.makeText( MatPhotosActivity.this, "CAMERA access permission denied!", Toast.LENGTH_SHORT ).show();
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}
	
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        try {
        	// Any gallery return, including a cancelled one, clears firstInvoke and shows the
        	// container.
        	if( requestCode == SELECT_FILE )
        	{
        		firstInvoke = false;
            	container.setVisibility(View.VISIBLE);
        	}
        	if( requestCode == SELECT_FILE && resultCode == Activity.RESULT_OK && null != data ) {
        		// When an Image is picked
        		
        		List<String> pickedFileNames = new ArrayList<String>();
        		
                // A single pick comes in getData() without ClipData: it is wrapped, so the loop below adds it too.
                if(data.getClipData() == null && data.getData() != null) {
                	data.setClipData(ClipData.newRawUri("photo", data.getData()));
                }
                if(data.getClipData() != null) {
                	ClipData mClipData = data.getClipData();
                    ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
                    for( int i = 0; i < mClipData.getItemCount(); i++ ){
                        ClipData.Item item = mClipData.getItemAt(i);
                        Uri uri = item.getUri();
                        mArrayUri.add(uri);
                        // Get the cursor
                        ContentResolver cr 		  = getContentResolver();
                		// A failing query or read jumps to the catch below, which shows a toast.
                		// Rows added earlier in the loop stay in the adapter, but the list is not
                		// notified.
                		Cursor cursor 			  = cr.query( uri, null, null, null, null );
                		int    nameIndex		  = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                		int    sizeIndex 		  = cursor.getColumnIndex(OpenableColumns.SIZE);
                		cursor.moveToFirst();
                		String fileName 	 	  = cursor.getString(nameIndex);
                		long   fileSize		  	  = cursor.getLong(sizeIndex);
                		
                		// Add UploadItem to the 'ListView' Adapter
                		mAdapter.addItem( new UploadItem(uri, fileName, fileSize) );
                        
                		Log.d( TAG, "MULTIPLE (file): " + fileName );
                		
                		pickedFileNames.add(fileName);
                		
                		cursor.close();
                    }
                    
                    Log.d( TAG, "MULTIPLE selected images: " + mArrayUri.size() );
                    
                    // Update the view
                    if( mArrayUri.size() > 0 ) {
                    	// Notifies once, after all picked rows have been added.
                    	mAdapter.notifyDataSetChanged();
                    }
                    
                } else {
                	Log.d( TAG, "NO IMAGES PICKED!" );
                	
                }
        	}
        	else if( requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && null != data ) {
        		// The camera returns a thumbnail in "data": it is kept as a JPEG in the cache dir and uploaded like a pick.
        		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        		File file = new File( getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg" );
        		FileOutputStream out = new FileOutputStream( file );
        		bitmap.compress( Bitmap.CompressFormat.JPEG, 100, out );
        		out.close();
        		mAdapter.addItem( new UploadItem( Uri.fromFile(file), file.getName(), file.length() ) );
        		mAdapter.notifyDataSetChanged();
        	}
        } 
        catch(Exception e) {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
        }
 
        super.onActivityResult( requestCode, resultCode, data );
    }
    
    /**
     * Custom Adapter Class
     *     for the Photo Upload ListView
     */
    private class PicsAdapter extends BaseAdapter {
    	
    	int[] listbgs = {R.drawable.list_background1, R.drawable.list_background2};
    	
    	// Data source - uri & filename of the files to upload
        List<UploadItem> data = new ArrayList<UploadItem>();
        
        public PicsAdapter() {
        	
        }
        
        public PicsAdapter addItem( UploadItem item ) {
        	data.add(item);
        	return this;
        }
        
        @Override
        public int getCount() {
            return (data != null) ? data.size() : 0; 
        }

        @Override
        public Object getItem( int position ) {
            return (data != null) ? data.get(position) : null;
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public View getView( final int position, View v, ViewGroup parent ) {
            View V = v;            
        	ViewHolder holder = null;
        	
            if (V == null) {
                LayoutInflater inflater = LayoutInflater.from(MatPhotosActivity.this);
                V = inflater.inflate(R.layout.item_list_photo_upload, parent, false);
                
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) V.findViewById(R.id.imagePhoto);
                holder.progressBar = (ProgressBar) V.findViewById(R.id.progressUpload);
                holder.tvFilename = (TextView) V.findViewById(R.id.textFileName);
                holder.tvFilesize = (TextView) V.findViewById(R.id.textFileSize);
                holder.btnCancelUpload = (Button) V.findViewById(R.id.btnCancelUpload);
                
                V.setTag(holder);
            }
            else {
            	holder = (ViewHolder) V.getTag();
            }
            
            final UploadItem item = (UploadItem) getItem(position);
            
            // Fill out the view data
            holder.tvFilename.setText( item.filename );
            holder.tvFilesize.setText( item.getSizeString() );
            holder.loadThumbnail( item.uri );
            holder.setBtnCancelClickHandler( position );
            
            // Start uploading the file
        	if( item.isDone ) {
        		// Upload is completed
        		holder.progressBar.setVisibility(View.GONE);
        		holder.btnCancelUpload.setVisibility(View.INVISIBLE);
        	}
        	else if( item.isUploading ) {
        		// Upload in progress
        		holder.progressBar.setVisibility(View.VISIBLE);
        		holder.btnCancelUpload.setVisibility(View.VISIBLE);
        	}
        	else {
        		// Upload did not start, start one
        		holder.progressBar.setVisibility(View.VISIBLE);
        		holder.btnCancelUpload.setVisibility(View.VISIBLE);
        		
        		// Upload the file
        		item.uploadTask = new UploadAsyncTask(holder, position);
        		item.uploadTask.execute( item.uri, item.filename );
        	}
    		
            // Set Alternate BG Drawable
            int bgindex = position % listbgs.length;
            V.setBackgroundResource(listbgs[bgindex]);

            return V;
        }
    }
    
    /**
     * Row state: neither flag means not started, isUploading means running, and isDone means
     * finished or cancelled.
     */
    private class UploadItem {
    	public Uri     uri;
    	public String  filename;
    	public long    filesize;  // in Bytes
    	public boolean isUploading;
    	public boolean isDone;
    	public UploadAsyncTask uploadTask;
    	
    	/**
    	 * The third argument receives OpenableColumns.SIZE and is stored as filesize, which
    	 * getSizeString reads as bytes.
    	 */
    	public UploadItem( Uri uri, String fileName, long sizeInBytes ) {
    		this.uri = uri;
    		this.filename = fileName;
    		this.filesize = sizeInBytes;
    		this.isUploading = false;
    		this.isDone = false;
    	}
    	
    	public String getSizeString() {
    		// Integer division truncates, e.g. 5000 bytes shows "4 KB" and anything below 1024
    		// shows "0 KB".
    		return String.valueOf(this.filesize / 1024) + " KB";
    	}
    }

    private class ViewHolder {	
    	public ImageView thumbnail;
    	public ProgressBar progressBar;
    	public TextView tvFilename;
    	public TextView tvFilesize;
    	public Button    btnCancelUpload;
    	
    	
    	public void loadThumbnail( Uri uri ) {
    		
    		// Setup thumbnail image loader
    		ImageLoader imageLoader = ImageLoader.getInstance();
    		// Thumbnails are decoded for a 100 x 100 target.
    		ImageSize   targetSize  = new ImageSize(100, 100);
    		
    		imageLoader.displayImage( uri.toString(), this.thumbnail, targetSize );
    	}
    	
    	public void setBtnCancelClickHandler( int position ) {
    		
    		if( btnCancelUpload != null ) {
    			btnCancelUpload.setOnClickListener( cancelHandler );
    			// The row position travels in the button tag, and cancelHandler reads it back.
    			btnCancelUpload.setTag( Integer.valueOf(position) );
    		}
    	}
    	
    	// Method to cancel the upload process
		final void cancelUpload( int position ) {
    		
    		UploadItem item = (UploadItem) mAdapter.getItem(position);
    		// cancel(true) may also interrupt the worker thread. It is skipped when no task exists
    		// or the task is already cancelled.
    		if( item != null && item.uploadTask != null && !item.uploadTask.isCancelled() ) {
    			item.uploadTask.cancel(true);
    		}
    	}
    	
    	// Event handler for Cancel button for the CURRENT View row
    	private View.OnClickListener cancelHandler = new View.OnClickListener() {
    		public void onClick(View v) {
    			cancelUpload( ((Integer)v.getTag()).intValue() );
    		}
    	};
    }
 
    /**
     * Async Post Task
     * 		doInBackground:  Upload the photo to the web service using HTTP POST
     * 		onPreExecute:    Show the progress bar and cancel button
     * 		onPostExecute(): Hide the progress bar and mark the upload as done
     */
    private class UploadAsyncTask extends AsyncTask<Object, Void, String> {
    	
    	int position;
    	
    	public UploadAsyncTask( ViewHolder viewHolder, int pos ) {
    		this.holder = viewHolder;
    		this.position = pos;
    	}
    	
    	ViewHolder holder = null;
    	
    	private UploadItem getItem() {
    		return (UploadItem) mAdapter.getItem(this.position);
    	}
    	
    	private void onUploadStarted() {
    		
    		UploadItem item = getItem();
    		if( item != null ) {
    			item.isUploading = true;
    			item.isDone = false;
    		}
    	}
    	
    	private void onUploadFinished() {
    		
    		UploadItem item = getItem();
    		if( item != null ) {
    			item.isUploading = false;
    			item.isDone = true;
    		}
    	}
    	
    	/**
    	 * Marks the item done, like a finished upload, so getView never restarts a cancelled row.
    	 */
    	private void onUploadCanceled() {
    		
    		UploadItem item = getItem();
    		if( item != null ) {
    			item.isUploading = false;
    			item.isDone = true;
    		}  
    	}

    	/**
		 * doInBackground Method
		 */
		@Override
        protected String doInBackground( Object... params ) {
        	// The argument order must match execute(item.uri, item.filename).
        	Uri    uri      = (Uri) params[0];
        	String filename = (String) params[1];
        	
        	// Method to upload the image to web server
        	String result = uploadImage( this, uri, filename );
        	Log.d( TAG, "uploadImage():result: " + result );
        	return result;
        }
		
        /**
         * onPreExecute Method
         */
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	
        	holder.progressBar.setVisibility(View.VISIBLE);
        	holder.btnCancelUpload.setVisibility(View.VISIBLE);
        	
        	onUploadStarted();
        }
 
        /**
         * onPostExecute Method 
         */
        @Override
        protected void onPostExecute( String result ) {
        	holder.progressBar.setVisibility(View.GONE);
        	holder.btnCancelUpload.setVisibility(View.INVISIBLE);
        	
        	// AsyncTask calls this only for uploads that were not cancelled. Cancelled ones go to
        	// onCancelled.
        	onUploadFinished();
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	
        	holder.progressBar.setVisibility(View.GONE);
        	holder.btnCancelUpload.setVisibility(View.INVISIBLE);
        	
        	onUploadCanceled();
        }
    }

	/*
	 * Note: 'photoUri' is the Uri of the image picked from the Photo Gallery.
	 * It is decoded into a Bitmap, compressed to JPEG and sent as a Base64 string.
	 */
	final String uploadImage( UploadAsyncTask task, Uri photoUri, String imagename ) {

		String response = "", lineEnd = "\r\n", twoHyphens = "--";
		// Each part is preceded by "--*****" and CRLF. This string must match the boundary in the
		// Content-Type header.
		String boundary = "*****"; // Line Breaker
		try {

			URL url = new URL(VanshApp.getInstance().rewriteUrl(URL_upload_image));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();						
			connection.setDoInput( true );			
			connection.setDoOutput( true );
			connection.setUseCaches( false );			
			// Sends the body in 1024-byte chunks, so its total length need not be known before
			// writing.
			connection.setChunkedStreamingMode( 1024 );			
			connection.setRequestMethod( "POST" );			
			connection.setRequestProperty( "Connection", "Keep-Alive" );
			connection.setRequestProperty( "ENCTYPE", "multipart/form-data" );
			connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );

			DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );

			// Opening boundary
			outputStream.writeBytes( twoHyphens + boundary + lineEnd );

			// Check cancellation
			if( task.isCancelled() ) {
				outputStream.close();
				outputStream = null;
				connection.disconnect();
			}
			
			// Contents of the matid
			{
				Log.d( TAG, "matid=" + this.matid );
				
				outputStream.writeBytes( "Content-Disposition: form-data; name=\"matid\""+lineEnd);
				outputStream.writeBytes( "Content-Type: text/plain;charset=UTF-8"+lineEnd );
				// Declares the char count. writeBytes writes one byte (the low eight bits) per
				// char, so for a matid of "M12" it declares 3 and writes 3 bytes.
				outputStream.writeBytes( "Content-Length: "+this.matid.length()+lineEnd );
				outputStream.writeBytes( lineEnd );
				outputStream.writeBytes( this.matid + lineEnd );
				outputStream.writeBytes( twoHyphens + boundary + lineEnd );
			}
			
			// Check cancellation
			if( task.isCancelled() ) {
				outputStream.close();
				outputStream = null;
				connection.disconnect();
			}
			
			// Contents of the imageName
			{
				Log.d( TAG, "imagename=" + imagename );
				
				outputStream.writeBytes( "Content-Disposition: form-data; name=\"imagename\""+lineEnd);
				outputStream.writeBytes( "Content-Type: text/plain;charset=UTF-8"+lineEnd );
				outputStream.writeBytes( "Content-Length: "+imagename.getBytes("UTF-8").length+lineEnd );
				outputStream.writeBytes( lineEnd );
				outputStream.write( ( imagename + lineEnd ).getBytes("UTF-8") );
				outputStream.writeBytes( twoHyphens + boundary + lineEnd );
			}
			
			// Check cancellation
			if( task.isCancelled() ) {
				outputStream.close();
				outputStream = null;
				connection.disconnect();
			}
			
			// Open input stream from the photo Uri
			InputStream is = getContentResolver().openInputStream( photoUri );
			Bitmap bitmap = null;
			bitmap = BitmapFactory.decodeStream( is );
			is.close();

			// Has the image been decoded
			if( bitmap != null ) {
				
				// Check cancellation
				if( task.isCancelled() ) {
					outputStream.close();
					outputStream = null;
					connection.disconnect();
				}				
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress( Bitmap.CompressFormat.JPEG, 100, stream );
				
				byte[] bitmapdata = stream.toByteArray();

				// Base64.DEFAULT inserts line breaks, and the Content-Length below counts them.
				// For example, 3000 JPEG bytes become 4000 Base64 chars plus the breaks.
				String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
				
				// Check cancellation
				if( task.isCancelled() ) {
					outputStream.close();
					outputStream = null;
					connection.disconnect();
				}
				
				// Add the photo
				outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\""+lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8"+lineEnd);
				outputStream.writeBytes("Content-Length: "+base64_image_string.length()+lineEnd );
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(base64_image_string + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd );
			}

			// Responses from the server (code and message)
			int serverResponseCode = connection.getResponseCode();
			String serverResponseMessage = connection.getResponseMessage();			
			response = ( serverResponseCode == 200 ) ? "success" : "error";
			
			Log.d( TAG, "SERVER RESPONSE MSG: " + serverResponseMessage );
			
			// Check cancellation
			outputStream.flush();			
			if( task.isCancelled() ) {
				outputStream.close();
				outputStream = null;
				connection.disconnect();
			}

			String responseString = "";
			InputStream jis = connection.getInputStream();
			{
				/*
				 * Watch dog time! If there is an infinite blocking operation happening, this will break the loop!
				 */
				Calendar cal 	  = Calendar.getInstance();
				// 30000 ms, i.e. 30 seconds, is the limit set for reading the response body.
				long     timeLimit = 30000; // 30 seconds
				long     start_time = cal.getTime().getTime();
				StringBuffer b = new StringBuffer();
				int ch;
				while( (ch = jis.read()) != -1) {
					cal.getTime().getTime();
					if( ( cal.getTime().getTime() - start_time ) > timeLimit ) {
						break; // Watch dog protects against a very long or endless response
					}
					b.append((char) ch);
					
					// Check cancellation
					if( task.isCancelled() ) {
						outputStream.close();
						outputStream = null;
						connection.disconnect();
					}
				}
				responseString = b.toString();
				Log.d( TAG, "responseString: " + responseString );
			}

			outputStream.close();
		}
		catch( Exception e ) {
			response = "error";
			e.printStackTrace();
		}

		return response;
	}
    
}
