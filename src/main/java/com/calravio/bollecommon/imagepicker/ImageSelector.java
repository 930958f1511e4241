/*
 * Lets the user browse photo albums ("buckets") and pick images, then sends a single pick on to an
 * edit, preview or panorama screen (or back as an activity result), or gathers a multi-selection
 * into SharedData.imagesToPrint for a collage or a print run. onCreate builds the collection and
 * starts BucketListLoader, which loads the album list and cover thumbnails in the background;
 * tapping an album calls showImageGrid, which starts a BucketImageLoader that keeps thumbnails
 * loaded near the visible grid range and recycles the rest through the imageCache ring. For
 * printing, startMultiPrint encodes the first image with printImage and hands the handler to
 * Connection, whose messages drive each following image until the run ends. The adapters, loaders,
 * collection and cache are static fields shared between the activity and its loader tasks.
 */
package com.calravio.bollecommon.imagepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.bollecommon.BitmapSizeHelper;
import com.calravio.bollecommon.Collage;
import com.calravio.bollecommon.Connection;
import com.calravio.bollecommon.Edit;
import com.calravio.bollecommon.Helpchoose;
import com.calravio.bollecommon.PanoramaPreview;
import com.calravio.bollecommon.Preview;
import com.calravio.bollecommon.R;
import com.calravio.bollecommon.SharedData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// IMAGE SELECTOR ACTIVITY 
public class ImageSelector extends Activity
{
	// GLOBALS AND VARIABLES

	// CONSTANTS
	final int MAX_IMAGE_SELECTION_COUNT = 10;
	final private static int CWJ_HEAP_SIZE = 62914560;
	// ADAPTERS
	static BucketArrayAdapter             bucketsAdapter;
	/**
	 * Replaced on every showImageGrid call; the grid loader and the click handlers refresh
	 * whichever adapter is current.
	 */
	static BucketImagesAdapter            imagesAdapter;
	static BucketImageLoader              bucketImageLoader;
	static BucketListLoader               bucketListLoader;
	/**
	 * Recreated in each onCreate; both loaders and all click handlers read buckets and images
	 * through it.
	 */
	public static ImageCollection         imageCollection;
	public static Button imageSelectionOKButton;

	/**
	 * Display density, set in onCreate.
	 */
	static float scale;
	private ListView  bucketList;
	private GridView  imageGrid;
	private TextView  bucketNameTextView;
	private ImageButton imageSelectionModeButton;
	public Button  imageHelpButton;
	private TextView selectedCountTextView;
	public ProgressBar ImageLoadProgress;
	private View bucketImages;
	static int  gridCellWidth;
	
	static int printWidth = 1800;
	static int printHeight = 1200;

	/**
	 * Receives Connection's status messages; built in the constructor, so it is bound to the
	 * Looper of the thread that creates the activity.
	 */
	private Handler handler;
	ProgressDialog proDialog;
	/**
	 * From the "DoEdit" extra; a nonzero value sends a single tapped image to Edit with this value
	 * as "EditMode".
	 */
	private int       editMode = 0;
	/**
	 * 0 while the album list is shown and 1 while an album's image grid is shown; onBackPressed
	 * branches on it.
	 */
	private int       currentMode = 0;

	public int        currentBucket;
	/**
	 * 0 means a grid tap opens the image at once, 1 means a tap toggles its selection.
	 */
	public int        currentImageSelectionMode = 0;
	Connection        conn = null;
	/**
	 * Index into SharedData.imagesToPrint of the image whose bytes are currently in conn.fileData.
	 */
	int               tempCurrentPrintIndex = 0;
	
	/**
	 * Number of images marked isSelected; the OK button appears once it reaches minSelectionCount
	 * and new selections stop at maxSelectionCount.
	 */
	int               imageSelectedCount = 0;
	
	int               minSelectionCount = 0;

	int               maxSelectionCount = MAX_IMAGE_SELECTION_COUNT;

	/**
	 * Raised in each loader's onPreExecute and lowered in its onPostExecute, so it counts loaders
	 * still running.
	 */
	int               progressVisibilityCount = 0;

	String 			  DebugTag = "ImageSelector";

	

	boolean           panoramaImagesOnly = false;

	boolean           collageMode = false;

	boolean           returnResult = false;

	/**
	 * Visible grid range read by BucketImageLoader; gridStartLocation is reset to 0 whenever a
	 * loader starts, and a change to it during a pass makes the loader restart from the new start.
	 */
	public static int gridStartLocation = 0;
	public static int gridEndLocation = 0;
	/**
	 * Ring of 50 image indexes (within the bucket being loaded) whose thumbnails are held in
	 * memory; -1 marks a free slot.
	 */
	public static int imageCache[] = new int[50];
	/**
	 * Next ring slot to examine or fill; wraps to 0 at imageCache.length.
	 */
	public static int cachePosition = 0;
	/**
	 * Shrunk source bitmap from the latest printImage call; it is only recycled when the cleanup
	 * message (what == 2) arrives.
	 */
	private static Bitmap tempBitmap = null;
	
	public ImageSelector()
	{		
		handler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{ 
                Log.d("bolle","Received message in ImageSelector: "+msg.what);
             // FINISHED SENDING DATA
				if(msg.what == 0)
				{	     
					if(conn != null)
					{
						if(conn.alertActive)
						{	
							
							
							// Advance before checking, since the current index has just been sent.
							tempCurrentPrintIndex++;
							if(tempCurrentPrintIndex < SharedData.imagesToPrint.size())
							{
								Log.d("bolle","Printing: "+tempCurrentPrintIndex);
								try {
										printImage(SharedData.imagesToPrint.get(tempCurrentPrintIndex));
									} catch (IOException e) {
										e.printStackTrace();
									}
								
								// Restarts the server so the newly prepared fileData is sent; if
								// printImage threw, the previous bytes are still in fileData.
								conn.startServer();
							}
							else
							{
								// Drops the last image's bytes before reporting the run complete.
								conn.fileData = null;
								conn.finishedMultiplePrint();
							}
						}
					}
				}
				// CLEANUP AND EXIT
				else if(msg.what == 2)
				{
					// Cleanup message: release the connection and the held bitmap, then close the
					// screen.
					conn = null;
					if(tempBitmap != null) {
								tempBitmap.recycle();
								tempBitmap = null;
							}
					finish();
				}
			}
		};
	}

	/**
	 * Recycles the thumbnail of every image index held in imageCache and marks the slot empty
	 * (-1). The indexes refer to the given bucket, the one whose loader filled the cache.
	 */
	public void clearCache(int bucket){
	ImageBucket b = imageCollection.buckets.get(bucket);
	for(int i=0;i<imageCache.length;i++)
	{
		// Only occupied slots point into the bucket; -1 slots are skipped.
		if(imageCache[i] != -1)
		{
			Image img = b.images.get(imageCache[i]);
			if(img.thumb != null)
			{
			img.thumb.recycle();
			img.thumb = null;
			}
			imageCache[i] = -1;
		}
	}
}
	/**
	 * In album mode this cancels both loaders, empties the print list and closes with
	 * RESULT_CANCELED; in grid mode it returns to the album list and keeps the screen open.
	 */
	@Override
	public void onBackPressed()
	{
		// IMAGE BUCKETS
		if(currentMode == 0)
		{
			// Any exception from the cleanup is swallowed so setResult and finish below still run.
			try
			{
				bucketListLoader.cancel(true);
				bucketImageLoader.cancel(true);
				bucketImages.setVisibility(View.GONE);
				bucketList.setVisibility(View.VISIBLE);
				SharedData.imagesToPrint.clear();
				System.gc();
				finish();
			}
			catch(Exception ex){}
			
			setResult(RESULT_CANCELED);
			finish();
		}
		// BUCKET IMAGES
		else
		{
			// Leaving the grid clears the print list and stops thumbnail loading; the isSelected
			// flags on images stay as they are.
			System.gc();
			SharedData.imagesToPrint.clear();
			bucketListLoader.cancel(true);
			bucketImageLoader.cancel(true);
			bucketImages.setVisibility(View.GONE);
			bucketList.setVisibility(View.VISIBLE);
			
			currentMode = 0;
			Log.v("backImagesel","FirstThing");
		}	
	}
	
// CALLED WHEN MEMORY IS LOW TO FREE MEMORY  
	@Override
	public void onLowMemory()
	{
		Log.v("imageselector", "ON LOWMEMORY");
		System.gc();
		Runtime.getRuntime().gc();
		imageCollection.purge();
		finish();
		
		super.onLowMemory();
	}
	//##################################################################################
	// CALLED WHEN IMAGE SELECTION SCREEN IS CREATED 
	static boolean multiSelectionOn = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		returnResult = this.getIntent().getBooleanExtra("GetResult",false);
		editMode = this.getIntent().getIntExtra("DoEdit",0);
		multiSelectionOn = false;
		// Multi-selection is offered only for the plain browse case: "GetResult" false and
		// "DoEdit" 0.
		if(!returnResult && editMode == 0)
		{
			multiSelectionOn = true;
		}
		panoramaImagesOnly = this.getIntent().getBooleanExtra("panoramaimagesonly",false);
		collageMode = this.getIntent().getBooleanExtra("collage",false);
		
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.image_selector);
		scale = getBaseContext().getResources().getDisplayMetrics().density;

		bucketList = (ListView) findViewById(R.id.imageBucketList);
		
		imageGrid  = (GridView) findViewById(R.id.gridview);
		imageGrid.setKeepScreenOn(true);
		imageGrid.setAlwaysDrawnWithCacheEnabled(true);
		imageGrid.setSmoothScrollbarEnabled(true);
		imageGrid.setFastScrollEnabled(true);
		bucketNameTextView  = (TextView) findViewById(R.id.txtBucketName);
		imageSelectionModeButton = (ImageButton) findViewById(R.id.btnImageSelectionMode);
		
		imageSelectionOKButton   = (Button) findViewById(R.id.btnImageSelectionOK);
		imageHelpButton   = (Button) findViewById(R.id.btnImageHelp);
		bucketImages = findViewById(R.id.bucketImages);
		selectedCountTextView = (TextView) findViewById(R.id.txtSelectedCount);
				
		imageSelectedCount = 0;
		minSelectionCount = 0;
		maxSelectionCount = MAX_IMAGE_SELECTION_COUNT;
		//Single
		//##############################################################################
		if(panoramaImagesOnly || collageMode)
		{
			imageSelectionModeButton.setVisibility(View.GONE);
			imageHelpButton.setVisibility(View.GONE);
			
			if(panoramaImagesOnly)
				selectedCountTextView.setVisibility(View.GONE);
			else
			{
				imageSelectedCount = 0;
				currentImageSelectionMode = 1;
				imageSelectionOKButton.setVisibility(View.GONE);
				
				minSelectionCount = this.getIntent().getIntExtra("minphotos",1);
				maxSelectionCount = this.getIntent().getIntExtra("maxphotos",3);
				selectedCountTextView.setText(imageSelectedCount + "/" + maxSelectionCount);
				selectedCountTextView.setVisibility(View.VISIBLE);
				Toast.makeText(this, getResources().getString(R.string.collageselectiontip), Toast.LENGTH_LONG).show();
			}
		}
		//Multiple
		if(!multiSelectionOn)// multiple selection is only offered when multiSelectionOn is true
		{
			// Single-pick launches (for a result or for editing) get no mode switch or help
			// button.
			imageSelectionModeButton.setVisibility(View.GONE);
			imageHelpButton.setVisibility(View.GONE);
		}
	//###################################################################################
		
		bucketList.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
				{
					
					if(panoramaImagesOnly || collageMode || !multiSelectionOn)// no toast when multiple selection is not available
					{}
					else
					{
						Toast.makeText(ImageSelector.this, getResources().getString(R.string.multiselectiontip), Toast.LENGTH_LONG).show();
					}
					showImageGrid(position);
				}
			}
		);
		
		imageGrid.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
				{
					// Position indexes the current bucket's image list, which is the same list
					// backing imagesAdapter.
					Image img = imageCollection.buckets.get(currentBucket).images.get(position);
					if(currentImageSelectionMode == 1)
					{
						// Already selected: deselect
						if(img.isSelected)
						{
							// Example with minSelectionCount 2: going from 2 selected down to 1
							// hides OK again.
							imageSelectedCount--;
							img.isSelected = false;
							imagesAdapter.notifyDataSetChanged();	
							selectedCountTextView.setText(imageSelectedCount + "/" + maxSelectionCount);
							
							if(imageSelectedCount < minSelectionCount)
								imageSelectionOKButton.setVisibility(View.GONE);
						}
						else
						{
							// Example with maxSelectionCount 3: taps with 0, 1 or 2 selected are
							// accepted, and a tap with 3 selected shows the limit toast instead.
							if(imageSelectedCount < maxSelectionCount)
							{
								img.isSelected = true;
								imageSelectedCount++;
								imagesAdapter.notifyDataSetChanged();	
								selectedCountTextView.setText(imageSelectedCount + "/" + maxSelectionCount);
								
								if(imageSelectedCount >= minSelectionCount)
									imageSelectionOKButton.setVisibility(View.VISIBLE);
							} 
							else
							{
									String maxString = getResources().getString(R.string.maximum9collageselectiontip);
									if(!collageMode)
									{
										// Outside collage mode every "9" character in the tip text
										// is replaced by the actual maximum.
										maxString = maxString.replace("9", ""+maxSelectionCount);
									}
									
									Toast.makeText(ImageSelector.this, maxString, Toast.LENGTH_SHORT).show();
							}
						}
						
					}
					else
					{
						// Single-pick path: stop the loaders and free the thumbnails before
						// leaving; the Uri is built from img.path before purge runs.
						bucketsAdapter.notifyDataSetInvalidated();
						imagesAdapter.notifyDataSetInvalidated();
						bucketListLoader.cancel(true);
						bucketImageLoader.cancel(true);
						bucketImages.setVisibility(View.GONE);
						Uri uri = Uri.fromFile(new File(img.path));
                        imageCollection.purge();
                        
						// Without "GetResult" the image goes to Edit (editMode nonzero), Preview,
						// or PanoramaPreview, passed as the "URI" string extra; with it, the file
						// Uri is returned as RESULT_OK data.
						if(!returnResult)
						{
							Intent i = new Intent();
							//============================================================================
							if(editMode != 0)
							{
								i.setClass(SharedData.main, Edit.class);
								i.putExtra("EditMode", editMode);
							}
							else if(!panoramaImagesOnly)
								i.setClass(SharedData.main, Preview.class);
							else
								i.setClass(SharedData.main, PanoramaPreview.class);
							//=================================================================================
							i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							i.putExtra("URI", uri.toString());
							startActivity(i);
						}
						else
						{
							Intent intent = new Intent();
							intent.setData(uri);
							setResult(RESULT_OK,intent);
						}
						finish();
					}
				}
			}
		);
		
		// Entering multi-selection clears isSelected on every image of every bucket and resets the
		// count; leaving it hides OK and the counter but leaves the flags set.
		imageSelectionModeButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						if(currentImageSelectionMode == 0)// if currentImageSelectionMode is Single mode.
						{
							for(int i=0;i< imageCollection.buckets.size();i++)
							{
								ImageBucket b = imageCollection.buckets.get(i);
								for(int j=0;j<b.images.size();j++)
								{
									b.images.get(j).isSelected = false;
								}
							}
							multiSelectionOn = true;
							imageSelectedCount = 0;
							currentImageSelectionMode = 1;
							imageHelpButton.setVisibility(View.GONE);
							imageSelectionOKButton.setVisibility(View.VISIBLE);
							selectedCountTextView.setVisibility(View.VISIBLE);
							selectedCountTextView.setText(imageSelectedCount + "/" + maxSelectionCount);
							imageSelectionModeButton.setBackgroundResource(R.drawable.multi_selection_active);
						}
						else
						{		
							currentImageSelectionMode = 0;
							multiSelectionOn=false;
							imageHelpButton.setVisibility(View.VISIBLE);
							imageSelectionOKButton.setVisibility(View.GONE);
							selectedCountTextView.setVisibility(View.GONE);
							imageSelectionModeButton.setBackgroundResource(R.drawable.multi_selection_inactive);
						}
						
						imagesAdapter.notifyDataSetChanged();
					}
				}
			);
		
		imageCollection = new ImageCollection(this);
		// Thumbnails are 75 dp converted to pixels, e.g. density 2.0 gives 150.
		ImageCollection.THUMB_SIZE = (int)(75 * getBaseContext().getResources().getDisplayMetrics().density);
		// Loading starts before showBucketList attaches the adapter; the adapter wraps the same
		// buckets list the loader fills, and the loader's onPostExecute refreshes it.
		bucketListLoader = new BucketListLoader();
		bucketListLoader.execute();
		showBucketList();
		
		imageSelectionOKButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					bucketListLoader.cancel(true);
					bucketImageLoader.cancel(true);
					bucketImages.setVisibility(View.GONE);
					bucketList.setVisibility(View.GONE);
					// Frees the current grid's cached thumbnails before the selected paths are
					// collected.
					clearCache(currentBucket);
					if(!SharedData.imagesToPrint.isEmpty())
					SharedData.imagesToPrint.clear();
					// Scans every bucket, so selections from several albums are all collected, in
					// bucket order and then image order.
					for(int i=0;i< imageCollection.buckets.size();i++)// collect the selected images
					{
						ImageBucket b = imageCollection.buckets.get(i);
						for(int j=0;j<b.images.size();j++)// acessing the images inside the buckets.
						{
							
							Image img = b.images.get(j);
							if(img.isSelected)// if image is selected.
								SharedData.imagesToPrint.add(img.path);// add the selected images in the array list.. 
						}
					}
					
					// Collage mode opens Collage with the collected list whatever its size and
					// leaves this screen open.
					if(collageMode)
					{
								Intent intent = new Intent();
								intent.setClass(getBaseContext(), Collage.class);
								startActivity(intent);// Start the next activity Collage.
						
					}
					else if(SharedData.imagesToPrint.size() > 0)
					{
						// The print run starts only when USB debugging is enabled; otherwise
						// checkDebuggingMode shows its dialog and the grid is rebuilt.
						if(checkDebuggingMode())
						{
						Runtime.getRuntime().gc();
						System.gc();
						System.gc();
						imageCollection.purge();
						startMultiPrint();
						}
						else
							showImageGrid(currentBucket);
					}
					else
						showImageGrid(currentBucket);
				}
			}
		);
	}

	public void HelpImageClick(View view)
	{
		// Opens the help screen.
		Intent i = new Intent();
		i.setClass(this, Helpchoose.class);
		startActivity(i);
		System.gc();
	}

	/**
	 * Hides both views and purges the collection before each close, including the finish calls
	 * inside the handler and click listeners.
	 */
	public void finish()
	{
		bucketImages.setVisibility(View.GONE);
		bucketList.setVisibility(View.GONE);
		imageCollection.purge();
		super.finish();
	}
	
	public void showBucketList()
	{
		currentMode = 0;
		// Marks album mode and binds the album list to the bucket list the loader fills.
		bucketsAdapter = new BucketArrayAdapter(this,R.layout.category_item, imageCollection.buckets);
		bucketList.setAdapter(bucketsAdapter);
	}

	public void showImageGrid(int bucketPosition)
	{
		// Records the bucket and switches to grid mode; each call builds a new adapter over that
		// bucket's images and starts a new BucketImageLoader for it.
		currentBucket = bucketPosition;
		bucketList.setVisibility(View.GONE);
		bucketImages.setVisibility(View.VISIBLE);
		
		bucketNameTextView.setText(imageCollection.buckets.get(bucketPosition).name);
		currentMode = 1;
		Log.v("ImageSelector","Show Image Grid");
		imagesAdapter = new BucketImagesAdapter(this,R.layout.image_grid_item,imageCollection.buckets.get(bucketPosition).images);
		imageGrid.setAdapter(imagesAdapter);
		
		bucketImageLoader = new BucketImageLoader(bucketPosition);
		bucketImageLoader.execute();
	}
	
	/**
	 * Background task that fills imageCollection and gives each non-empty album the first image's
	 * thumbnail as its cover; the list is hidden until it finishes.
	 */
	class BucketListLoader extends AsyncTask<Void, Integer,Void>
	{
		static final int BUCKET_LIST_UPDATED = 0;
		
		@Override
		protected void onPreExecute()
		{
			bucketList.setVisibility(View.GONE);
			progressVisibilityCount++;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Runs on the worker thread; panoramaImagesOnly is passed to loadData as the filter.
			imageCollection.loadData(panoramaImagesOnly);
			for(int i=0;i< imageCollection.buckets.size();i++)
			{
				// Cancellation is checked once per bucket, so a cancel stops cover loading at the
				// next album.
				if(isCancelled()) return null;
				
				ImageBucket b = imageCollection.buckets.get(i);
				// Albums without images keep no cover; a failed load is ignored and leaves the
				// cover as it was.
				if(b.images.size() > 0)// only albums with photos get a thumbnail
				{
					try
					{
					ImageCollection.loadThumb(b.images.get(0));// load thumnails.
					b.thumb = b.images.get(0).thumb;
					}
					catch(Exception ex){}
				}
			}	
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Code 0 refreshes the album list.
			if(progress[0] == BUCKET_LIST_UPDATED)
			{
				bucketsAdapter.notifyDataSetChanged();// notify the adapter that the dataset has been chnaged
			}
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			progressVisibilityCount--;			
			// Shows the list only after all covers are done.
			bucketsAdapter.notifyDataSetChanged();
			bucketList.setVisibility(View.VISIBLE);

		}
	}
	
	/**
	 * Worker that keeps thumbnails loaded for the visible grid range plus four extra items,
	 * holding at most 50 in imageCache and asking the UI thread to recycle the others; it runs
	 * until cancelled. Its progress codes are negative so they can't clash with the image indexes
	 * (0 or more) it also publishes.
	 */
	class BucketImageLoader extends AsyncTask<Void, Integer,Void>
	{
		static final int BUCKET_LIST_UPDATED = -1;
		static final int BUCKET_LIST_INVALIDATED = -2;
		
		int bucketToLoad; 
		
		public BucketImageLoader(int bucketToLoad)
		{
			this.bucketToLoad = bucketToLoad;
		}
		
		@Override
		protected void onPreExecute(){progressVisibilityCount++;}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.v("imageselector","Doing in background");
			ImageBucket b = imageCollection.buckets.get(bucketToLoad);
			
			// Each new loader starts with an empty ring and a start of 0.
			gridStartLocation = 0;
			cachePosition = 0;
			for(int i=0;i<imageCache.length;i++)
			{
				imageCache[i] = -1;
			}
			//TEST ALL IMAGES ON SCREEN FOR THUMBNAIL
			while(true)
			{
				// Cancellation is the only way out of the outer loop.
				if(isCancelled()) 
				{
				
					break;
				}
				
				// Snapshot of the start, used below to detect a scroll. Example: gridEndLocation
				// 20 and 22 images gives tempEnd 24, capped to 22.
				int tempStart = gridStartLocation;
				int tempEnd   = gridEndLocation+4;
				if(tempEnd > b.images.size()) tempEnd = b.images.size();
					
				for(int i=gridStartLocation;i<tempEnd;i++)
				{
	               // When loadThumb reports true, the index must get a ring slot or be released
	               // again.
	               if(ImageCollection.loadThumb(b.images.get(i)))
	               {
	            	   
	           		int count = 0;
                    // free cache slots holding images outside the visible range
                    while(imageCache[cachePosition] != -1)
                    {
	            	   // A slot is evicted when its index lies outside [gridStartLocation,
	            	   // gridStartLocation + 50); e.g. with start 100, index 40 is evicted and
	            	   // index 120 is kept. Eviction publishes the index so the UI thread recycles
	            	   // the bitmap.
	            	   if(imageCache[cachePosition] < gridStartLocation || imageCache[cachePosition] >= gridStartLocation + imageCache.length)
	            	   {  Image tempImage = b.images.get(imageCache[cachePosition]);
	            	   	  if(tempImage.thumb != null)
	            	   	  {
	            	   		  publishProgress(imageCache[cachePosition]);
	            	   	  }
	            	   	  imageCache[cachePosition] = -1;
	            		 
	            	   } else 
	            	   {
	            		   // Kept slots are stepped over; count grows only on these steps, so 50
	            		   // kept slots in a row end the search.
	            		   cachePosition++;
	            		   if(cachePosition >= imageCache.length) cachePosition = 0;
	            		   count++;
	            		   if(count >= imageCache.length) break;
	            	   }
                    }// end of while loop...
                    // A free slot was found: record i there and refresh the grid.
                    if(count < imageCache.length)
	            {
	            	imageCache[cachePosition] = i;
	            	cachePosition++;
	            	if(cachePosition >= imageCache.length) cachePosition = 0;
	            	
	            	publishProgress(BUCKET_LIST_UPDATED);
	            }
               else
               {
		            // No free slot: publish i so the thumbnail just loaded is recycled at once.
		            publishProgress(i);
               }
	               
	            
	               }
	               
	            
	            // The user scrolled during this pass, so restart from the new start.
	            if(tempStart != gridStartLocation) 
				{
					
	            	break;
				}
				
			  }
		    }
		    // After cancellation the grid is invalidated and every cached thumbnail of this bucket
		    // is recycled.
		    publishProgress(BUCKET_LIST_INVALIDATED);
		    clearCache(bucketToLoad);
		    
		    
		    return null;
			
			
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
			// Runs on the UI thread. Values of 0 or more are image indexes whose thumbnails are
			// dropped; the view is cleared first so it never draws a recycled bitmap, and any
			// exception is ignored.
			if(progress[0] == BUCKET_LIST_UPDATED)
			{
				imagesAdapter.notifyDataSetChanged();
			}
			else if(progress[0] == BUCKET_LIST_INVALIDATED)
			{
				 imagesAdapter.notifyDataSetInvalidated();
	            
			}
			else
			{  try
				{
					Image i = imageCollection.buckets.get(bucketToLoad).images.get(progress[0]);
					if(i.thumbView != null)
					{
						i.thumbView.setImageBitmap(null);
					}
					if(i.thumb != null)
					{
						i.thumb.recycle();
						i.thumb = null;
					}
					imagesAdapter.notifyDataSetChanged();
				}
	            catch(Exception ex){}
			}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Counts this loader as finished; it is only reached once the loop has exited after
			// cancellation.
			progressVisibilityCount--;
		}
	}
	
	/**
	 * Sets up a Connection for a multi-image run of one copy each, prepares the first image, then
	 * starts the connection with the handler, whose what == 0 messages send the remaining images
	 * in order. The OK button stays unclickable from here on.
	 */
	void startMultiPrint()
	{
		Connection.multiprintON = true;
		tempCurrentPrintIndex = 0;
		conn = new Connection();
		conn.printComplete = false;
		conn.isComplete    = false;
		conn.numCopies     = 1;
		conn.multiplePrintMode        = true;
		conn.multiplePrintTotalPrints = SharedData.imagesToPrint.size();
		conn.multiplePrintCompletedPrints = 0;
		
		imageSelectionOKButton.setClickable(false);
		
		Connection.DoneClicked = true;	
		Log.v("BolleAbel","ImageSelector Done Click");
		
	//============================================================================
				try {
						// A failing first image is printed to the log and the connection starts
						// anyway.
						printImage(SharedData.imagesToPrint.get(tempCurrentPrintIndex));// prepare the first selected image for printing.
					} catch (IOException e) {
						e.printStackTrace();
					}
		
		conn.startConnection(this, handler);
	}
	
	/**
	 * Loads the image at imagePath, crops it to 1200x1800 when portrait or 1800x1200 otherwise,
	 * and stores its JPEG bytes in conn.fileData. Example: 3000x4000 is portrait; a square image
	 * takes the landscape branch.
	 */
	void printImage(String imagePath) throws IOException
	{
		//===============================================================================
		FileInputStream inputStream = null;
    	try {
    		
    		 inputStream = new FileInputStream(new File(imagePath));
    		 
    	} catch (FileNotFoundException e1) {
    		e1.printStackTrace();
    		// Rethrown so the caller's catch logs it and skips the encoding below.
    		throw e1;
    	}
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		options.inScaled = false;
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
		// decoded; the stream is then closed because BitmapSizeHelper reads the file again from
		// its path.
		BitmapFactory.decodeStream(inputStream, null, options);// only reads the image bounds into options.
		int imageWidth = options.outWidth;// holds the width of the image.
		int imageHeight = options.outHeight;// holds the height of the image.
		
		
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Bitmap bmp;
		if(imageWidth < imageHeight)
    	{
			Log.v(DebugTag,"Potrait!!!");
			tempBitmap = BitmapSizeHelper.ShrinkBitmap(imagePath, 1200, 1800);
    		bmp = BitmapSizeHelper.createScaledBitmap(tempBitmap, 1200, 1800, BitmapSizeHelper.ScalingLogic.CROP);// create scaled Bitmap from the src Bitmap.

    	}
    	else
    	{
    		Log.v(DebugTag,"LandScape!!!");
    		tempBitmap = BitmapSizeHelper.ShrinkBitmap(imagePath, 1800, 1200);
			bmp = BitmapSizeHelper.createScaledBitmap(tempBitmap, 1800, 1200, BitmapSizeHelper.ScalingLogic.CROP);
    	}
		try 
		{
			// The cropped bitmap is recycled once its bytes are encoded; the completed count is
			// set to this image's zero-based index.
			conn.fileData = SharedData.getJpegBytes(bmp);
			bmp.recycle();
			System.gc();
			conn.multiplePrintCompletedPrints = tempCurrentPrintIndex;
			System.gc();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		} 
	}
	
	/**
	 * Returns true only when Settings.Secure.ADB_ENABLED reads exactly 1; a missing setting counts
	 * as 0. When it is 0 a dialog offering the developer settings is shown and false is returned
	 * at once, without waiting for the user.
	 */
	boolean checkDebuggingMode()
	{
		int checkDebugMode = 0;
		try {
			checkDebugMode = Settings.Secure.getInt(getContentResolver(),Settings.Secure.ADB_ENABLED);
		} catch (Settings.SettingNotFoundException e1) {
		}
		if(checkDebugMode == 0)
		{
		
			final AlertDialog alertDialog = new AlertDialog.Builder(ImageSelector.this).create();// create the Alert Dialog box .
			alertDialog.setTitle(getString(R.string.usb_enable));
			alertDialog.setMessage(getString(R.string.usb_on));// set the message in the dialog box.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					alertDialog.dismiss();
					
					// open the developer settings, falling back to the application settings
					try
					{
						// Each settings Intent is tried in turn, the next one only if the previous
						// startActivity threw; if all fail nothing happens.
						startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
						
					}
					catch(Exception ex){
					try
						{
							startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
						}
						catch(Exception ex1){
						 try
							{
								startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")); 
							}
							catch(Exception ex2){
								try
								{
									startActivity(new Intent("android.settings.APPLICATION_SETTINGS"));
								}
								catch(Exception ex3){}
							}
						}
					
					}
					
				}
			}); 
				//SHOW ALERT DIALOG
				alertDialog.show();
				
		} 
		return checkDebugMode == 1;
		
		
	}
}
