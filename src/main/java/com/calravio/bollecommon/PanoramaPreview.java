/*
 * Shows an image, given as a URI string in the intent, as a one-, two- or three-page panorama
 * preview, lets the user drag and pinch-zoom it, and renders the framed result as JPEG pages
 * handed to a Connection. preparePreview sizes the ImageView for the chosen type, loads a bitmap
 * and sets the starting matrix. onTouch then edits that shared matrix within zoom and edge limits,
 * and printClick scales the same matrix up to print size to draw each page. The type popup changes
 * panoramaType and rebuilds the preview, and a Handler timer closes the popup after a few ticks.
 * The preview bitmap is dropped in onPause and printClick and rebuilt in onResume while it is
 * null.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class PanoramaPreview extends Activity implements View.OnClickListener, View.OnTouchListener 
{
	private Uri originalUri = null;
	private int panoramaType = PANORAMA_TYPE_THREEPAGE;
	
    /**
     * These values are only compared for equality, and panoramaType is passed on unchanged as
     * conn.panoramaMode.
     */
    public static final int PANORAMA_TYPE_ONEPAGE = 0;
    public static final int PANORAMA_TYPE_TWOPAGE = 2;
    public static final int PANORAMA_TYPE_THREEPAGE = 3;
	
	/**
	 * matrix is the live preview transform and is read again by printClick. savedMatrix is its
	 * snapshot at gesture start, so each move is applied from that snapshot instead of adding up.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	// These matrices will be used for move and zoom
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second pointer went down; the zoom factor is the current spacing
	 * divided by this.
	 */
	float oldDist = 1f;

	/**
	 * Scratch array reused to read and write matrix entries on every touch and print.
	 */
	private float[] matrixValues = new float[9];
	
	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	
    /**
     * Set in preparePreview. MSCALE_X is clamped between these during a pinch. height and width
     * hold the preview bitmap's pixel size.
     */
    private float maxZoom;
    private float minZoom;
    private float height, width;
    /**
     * View-space bounds (0,0,w,h) that dragging and zoom-out snapping test against.
     */
    private RectF viewRect;
	
	Bitmap image = null;
	Connection conn = null;
	
	private PopupWindow pw;
	public static final int OVERLAP = 236;

    /**
     * Ticks counted while the popup is shown. iSleep_Time is the delay before the first tick.
     */
    public int iStopCount = 0;
    public int iSleep_Time = 3000;
    private Handler m_hTimer = new Handler();
	
    /**
     * Reposts itself every 1000 ms. Its first run is 3000 ms after StartTimer, so the third tick
     * and the dismissal come about 5000 ms after the popup opens. StopTimer is needed because the
     * repost above has already queued another run.
     */
    private Runnable m_oUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			m_hTimer.postDelayed(this, 1000);
		
			iStopCount++;

			// Dismiss the popup window after three runs
			if (iStopCount == 3)
			{
				pw.dismiss();
				iStopCount = 0;
				StopTimer();
			}
		}
    };
    
	/**
	 * Removing first keeps repeated starts from running two tick chains at once.
	 */
	private void StartTimer()
	{
       	m_hTimer.removeCallbacks(m_oUpdateTimeTask);
       	m_hTimer.postDelayed(m_oUpdateTimeTask, iSleep_Time);
	}
	
	private void StopTimer()
	{
		m_hTimer.removeCallbacks(m_oUpdateTimeTask);
	}
	
	/**
	 * Given to Connection.startConnection; every message it receives is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Only reads the URI and builds the layout. The preview itself is built in onResume, which
	 * runs after onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		originalUri = Uri.parse( getIntent().getStringExtra("URI") );
		if (originalUri == null)
		{
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT);
			this.finish();
		}
		else
		{
			panoramaType = PANORAMA_TYPE_THREEPAGE;
			setContentView(R.layout.panorama_preview);
			
			AlphaImageButton b1 = (AlphaImageButton)findViewById(R.id.button_panoramatypes);
			b1.setOnClickListener(this);
		}
	}

	/**
	 * The ImageView is cleared before recycling so it never draws a recycled bitmap. Setting image
	 * to null makes onResume rebuild it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Release the preview bitmap
		ImageView iv = (ImageView)findViewById(R.id.imageView1);
		iv.setImageBitmap(null);
		
		if (image != null)
			image.recycle();
		image = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (image == null) {
			preparePreview();
		}
	}

	/**
	 * Sizes the view to the panorama aspect and loads the bitmap. It also resets matrix, so any
	 * earlier pan or zoom is lost.
	 */
	private void preparePreview()
	{
		ImageView iv = (ImageView)findViewById(R.id.imageView1);
		iv.setBackgroundColor(Color.WHITE);
		iv.setImageBitmap(null);
		
		try
        {
			Display display = getWindowManager().getDefaultDisplay();
			
			// Adjust view height to 10x15 aspect ratio
			int w = display.getWidth() - 20;
			int h = (int)(w * 0.6667);
			// Each ratio is the print height over the print width in printClick: 1200/1800 =
			// 0.6667, 1200/3364 = 0.3567, 1200/4928 = 0.2435. On a 1080-pixel display, w is 1060
			// and h is 706, 378 or 258.
			if (panoramaType == PANORAMA_TYPE_TWOPAGE)
				h = (int)(w * 0.3567);
			else if (panoramaType == PANORAMA_TYPE_THREEPAGE)
				h = (int)(w * 0.2435);
			
			// From here on, the bitmap's own size drives the zoom and offsets, not w and h.
			image = SharedData.getScaledAndRotatedBitmap(originalUri, w, h);
			iv.setImageBitmap(image);

	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
	        iv.setLayoutParams(lp);
			iv.setAdjustViewBounds(true);
			// MATRIX scale type makes setImageMatrix the only thing placing the bitmap.
			iv.setScaleType(ImageView.ScaleType.MATRIX);
			iv.setBackgroundColor(Color.WHITE);
			iv.setOnTouchListener(this);
			
			Log.d("test", ":" + image.getWidth() + ", " + image.getHeight() + " : " + w + "," + h);
			
			// This is for the panorama to not be resized or moved out of the view.
			viewRect = new RectF(0,0,w,h);
			
			// minZoom is overwritten below to the scale that fits the bitmap to the view.
			maxZoom = 2;
			minZoom = 1;
			
			height = image.getHeight();
			width = image.getWidth();

			// These values represent how much to transform to have the view be filled
			int topPos = 0;
			int leftPos = 0;
			
			// Scale/start position depends on which is larger - height or width ratio
			if (height > h) {
				minZoom = (float)h / height;
				leftPos = (int)((w * minZoom) - image.getWidth()) / 2;
				leftPos = -leftPos;	// To transform image so top and left are in the correct position
			} else {
				minZoom = (float)w / width;
				topPos = (int)((h * minZoom) - image.getHeight()) / 2;
				topPos = -topPos;	// To transform image so top and left are in the correct position
			}
			
			matrix.reset();
			// Multi-page panoramas are centered without scaling
			if (panoramaType != PANORAMA_TYPE_ONEPAGE)
			{
				leftPos = (w - image.getWidth()) / 2;
				topPos = (h - image.getHeight()) / 2;
			}
			else // One-page image is scaled to the minimum zoom
				matrix.setScale(minZoom, minZoom);
			
			// The translate is applied after the scale, so the offsets are in view pixels.
			matrix.postTranslate(leftPos, topPos);
			iv.setImageMatrix(matrix);
			
			// The parent panel is invalidated so the new size and matrix are drawn.
			View v = findViewById(R.id.mainlayout_panel);
			v.invalidate();
        }
        catch (Exception e) {	}
	}
	
	@SuppressWarnings("deprecation")
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Average of the two pointers, used as the pivot for postScale.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Runs a small state machine: one finger drags, two fingers zoom, and lifting any finger ends
	 * the gesture. The matrix is applied to the view after every event.
	 */
	@SuppressWarnings("deprecation")
	public boolean onTouch(View v, MotionEvent event)
	{
	    // Handle touch events here...
	    ImageView view = (ImageView) v;
	    float dx, dy;
	    
	    // ACTION_MASK removes the pointer-index bits, so a down or up of any extra finger matches
	    // the POINTER cases.
	    switch (event.getAction() & MotionEvent.ACTION_MASK)
	    {
	        case MotionEvent.ACTION_DOWN:
	            savedMatrix.set(matrix);
	            start.set(event.getX(), event.getY());
	            mode = DRAG;
	            break;
	            
	        case MotionEvent.ACTION_UP:
	        // After any finger lifts, mode is NONE, so the remaining finger does nothing until a
	        // new ACTION_DOWN.
	        case MotionEvent.ACTION_POINTER_UP:
	        	// Check for zoom out and need to translate image back
	        	if (mode == ZOOM)
	        	{
		        	// Snaps the bitmap back against the view edges after a zoom that left the
		        	// scale below 1.
		        	matrix.getValues(matrixValues);
		        	
					float shiftX, shiftY;
					
					float top = matrixValues[Matrix.MTRANS_Y];
					float left = matrixValues[Matrix.MTRANS_X];
					float matrixScaleX = matrixValues[Matrix.MSCALE_X];

					float imageHeight = matrixScaleX * height;
					float imageWidth = matrixScaleX * width;
					
					// For portrait image
					if (matrixScaleX < 1)
					{				
						// Distance spanned by image is less than view height
						if (imageHeight < viewRect.height()) {
							// Right edge of image is left of the view's right edge
							if (imageWidth + left < viewRect.width()) {
								// Example: view width 1060, imageWidth 800, left 100. The right
								// edge sits at 900, so the bitmap moves 160 to the right and its
								// right edge meets the view's.
								shiftX =  viewRect.width() - (imageWidth + left);	// Determines how much to shift image to the right
								matrix.postTranslate((int)shiftX, 0);							
							}
							else if (left > 0 )	// Means left edge is to the right of view's left
								matrix.postTranslate(-left, 0);							
						}
						// Distance spanned by image is less than view width
						else if (imageWidth < viewRect.width()) {
							// Bottom edge of image is above the view's bottom edge
							if (imageHeight + top < viewRect.height()) {
								shiftY = viewRect.height() - (imageHeight + top);
								matrix.postTranslate(0, (int)shiftY);
							} else if (top > 0 )	// Means top edge is below view's top
								matrix.postTranslate(0, -top);
						}
					}
					mode = NONE;
	        	}
	        	else
	        		mode = NONE;
				break;
				
			// The second finger records the start spacing, the midpoint and a snapshot of the
			// matrix.
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				break;
				
			case MotionEvent.ACTION_MOVE:

	            if (mode == DRAG)
				{
		        	// Restoring the snapshot makes dx and dy the total movement since ACTION_DOWN.
		        	matrix.set(savedMatrix);

		        	matrix.getValues(matrixValues);
					
					float top = matrixValues[Matrix.MTRANS_Y];
					float left = matrixValues[Matrix.MTRANS_X];
					float matrixScaleX = matrixValues[Matrix.MSCALE_X];

					float imageHeight = matrixScaleX * height;
					float imageWidth = matrixScaleX * width;
					
					dx = event.getX() - start.x; // change in x
					dy = event.getY() - start.y; // change in y

					float newX = left + dx;
					float newY = top + dy;
					RectF global = new RectF(newX, newY, newX + imageWidth, newY + imageHeight);
					
					// Keep the image edges from being dragged inside the view
					float diffUp = Math.min(viewRect.bottom - global.bottom, viewRect.top - global.top);
					float diffDown = Math.max(viewRect.bottom - global.bottom, viewRect.top - global.top);
					float diffLeft = Math.min(viewRect.left - global.left, viewRect.right - global.right);
					float diffRight = Math.max(viewRect.left - global.left, viewRect.right - global.right);
					if (diffUp > 0) {
						dy = dy + diffUp;
					}
					if (diffDown < 0) {
						dy = dy + diffDown;
					}
					if (diffLeft > 0) {
						dx = dx + diffLeft;
					}
					if (diffRight < 0) {
						dx = dx + diffRight;
					}
					
					matrix.postTranslate(dx, dy);
					
	            }
	        	
	            else if (mode == ZOOM)
	            {
	                float newDist = spacing(event);
	                // Moves where the fingers are 10 px apart or less are ignored.
	                if (newDist > 10f)
	                {
	                	matrix.set(savedMatrix);
	                    // Example: currentScale 1 with maxZoom 2. Spreading the fingers to three
	                    // times oldDist gives scale 3, which is clamped to 2.
	                    float scale = (newDist / oldDist);
	        			matrix.getValues(matrixValues);
	                    float currentScale = matrixValues[Matrix.MSCALE_X];
	                    
	                    // Clamp the resulting scale between minZoom and maxZoom
	                    if (scale * currentScale > maxZoom)
	                        scale = maxZoom / currentScale;
	                    else if (scale * currentScale < minZoom)
	                        scale = minZoom / currentScale;

	                    matrix.postScale(scale, scale, mid.x, mid.y);
	                }
			        break;
	            }
	            break;
	    }
	    
	    view.setImageMatrix(matrix);
	    return true; // indicate event was handled
	}
	
	// Render each page of the panorama as a JPEG into one buffer and send it to the printer
	public void printClick(View view)
	{
		// All pages go into one stream back to back, and each size is found by subtracting the
		// earlier sizes from bos.size().
		int fileSize1 = 0, fileSize2 = 0, fileSize3 = 0;
		
		// Release the preview bitmap before building the print images
		ImageView iv = (ImageView)findViewById(R.id.imageView1);
		iv.setImageBitmap(null);
		
		if (null != image)
			image.recycle();
		image = null;
		
		// The preview bitmap was released above before the large print bitmaps are allocated.
		System.gc();
		
		// Size of each printed page and width of the whole panorama
		int width = 1800;
		int height = 1200;
		int finalWidth = 1800;
		// Each 1800-pixel page overlaps its neighbour by 236 (OVERLAP): 3364 = 2·1800 − 236 and
		// 4928 = 3·1800 − 2·236.
		if (panoramaType == PANORAMA_TYPE_TWOPAGE)
			finalWidth = 3364;
		else if (panoramaType == PANORAMA_TYPE_THREEPAGE)
			finalWidth = 4928;
		
        // One 1800×1200 canvas is reused for every page, and drawColor(WHITE) clears it before
        // each draw.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmp);
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAntiAlias(true);
		
		// Transform based on view - using a copy of the matrix allows drawing at _scaled adjust_ translations
		Matrix newMat = new Matrix();
		newMat.set(matrix);
        newMat.getValues(matrixValues);

		float transY = matrixValues[Matrix.MTRANS_Y];
		float transX = matrixValues[Matrix.MTRANS_X];
		float matrixScaleX = matrixValues[Matrix.MSCALE_X];

		float imageHeight = matrixScaleX * height;
		float imageWidth = matrixScaleX * finalWidth;

		// this.width is the preview bitmap width, not the local 1800. With finalWidth 4928 and a
		// 1060-wide preview, adjustX is about 4.65. Y is scaled by the same factor to keep the
		// proportions, while the scale entries stay as in the preview.
		float adjustX = finalWidth / this.width;
		
		// Scale the translation to print size while keeping relative movements of image
		matrixValues[Matrix.MTRANS_X] = transX * adjustX;
		matrixValues[Matrix.MTRANS_Y] = transY * adjustX;
		
		newMat.setValues(matrixValues);

		// The bitmap is loaded again at full print size and drawn through newMat.
		Bitmap temp = SharedData.getScaledAndRotatedBitmap(originalUri, finalWidth, height);	// Scaled "again"
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();		

		// First page of a three-page panorama
		if (panoramaType == PANORAMA_TYPE_THREEPAGE) {
			// Shifting by 3128 = 2·(1800 − 236) puts panorama columns 3128 to 4928 on the canvas.
			matrixValues[Matrix.MTRANS_X] = transX * adjustX - 3128;
			newMat.setValues(matrixValues);
			c.drawColor(Color.WHITE);
			c.drawBitmap(temp, newMat, paint);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				fileSize1 = bos.size();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Middle page of a multi-page panorama
		if (panoramaType != PANORAMA_TYPE_ONEPAGE)
		{
			// Shifting by 1564 = 1800 − 236 puts columns 1564 to 3364 on the canvas. For two pages
			// this slice ends at the panorama's right edge.
			matrixValues[Matrix.MTRANS_X] = transX * adjustX - 1564;
			newMat.setValues(matrixValues);
			c.drawColor(Color.WHITE);
			c.drawBitmap(temp, newMat, paint);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				// fileSize1 is 0 unless the first block ran, so this holds for two pages as well.
				fileSize2 = bos.size() - fileSize1;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		
		// The unshifted draw covers columns 0 to 1800 and runs for every type. A failure here is
		// only logged, and sending goes on.
		try {
			matrixValues[Matrix.MTRANS_X] = transX * adjustX;
			newMat.setValues(matrixValues);
			c.drawColor(Color.WHITE);
			c.drawBitmap(temp, newMat, paint);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			fileSize3 = bos.size() - fileSize1 - fileSize2;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Send down all images in the correct sequence in one array
    	temp.recycle();
    	// Both bitmaps are recycled once every page has been compressed.
    	bmp.recycle();
		
    	conn = new Connection();
    	conn.fileData = bos.toByteArray();
    	try
    	{
    		bos.close();
    	} catch (Exception e)
    	{
			e.printStackTrace();
			return;
    	}
    	
    	
    	// Sizes are listed in stream order. Two pages send the middle and last blocks, and one
    	// page sends only the last.
    	conn.panoramaMode = panoramaType;
    	if (panoramaType == PANORAMA_TYPE_THREEPAGE) {
			conn.panoramaSize1 = fileSize1;
			conn.panoramaSize2 = fileSize2;
			conn.panoramaSize3 = fileSize3;
    	}
		else if (panoramaType == PANORAMA_TYPE_TWOPAGE) {
			conn.panoramaSize1 = fileSize2;
			conn.panoramaSize2 = fileSize3;
			conn.panoramaSize3 = 0;
		}
		else {
			conn.panoramaSize1 = fileSize3;
			conn.panoramaSize2 = 0;
			conn.panoramaSize3 = 0;
		}
		conn.printComplete = false;
		conn.numCopies = 1;
		
		// Replies from the connection arrive on handler.
		conn.startConnection(this, handler);
	}
	
	/**
	 * The popup spans the display width, 120 dp tall at the bottom; at density 2 that is 240 px.
	 * Only option 1 adds the type buttons and highlights the current type.
	 */
	private void showPopup(int optionSelected) {

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.popup_layout, (ViewGroup)findViewById(R.id.popup_menu_root));

		layoutView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int h = (int)(120 * getResources().getDisplayMetrics().density + 0.5);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int w = display.getWidth();
		pw = new PopupWindow(layoutView, w, h, true);
		
		// And the close button
		Button closeButton = (Button)layoutView.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		
		if (optionSelected == 1)
		{
			((TextView)layoutView.findViewById(R.id.popup_text)).setText(getString(R.string.types));
			layoutView.findViewById(R.id.partition_buttons).setVisibility(View.VISIBLE);
			setupPanoramaButtons(layoutView);

			if (panoramaType == PANORAMA_TYPE_ONEPAGE)
				layoutView.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up_selected);
			else if (panoramaType == PANORAMA_TYPE_TWOPAGE)
				layoutView.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up_selected);
			else if (panoramaType == PANORAMA_TYPE_THREEPAGE)
				layoutView.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.p10up_selected);
		}
		
		// The background drawable and outside-touchable setting let taps outside reach the
		// interceptor as ACTION_OUTSIDE.
		pw.setAnimationStyle(android.R.style.Animation_InputMethod);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setTouchInterceptor(new View.OnTouchListener()
		{
					public boolean onTouch(View v, MotionEvent event)
					{
						// Any touch stops the auto-dismiss timer, so after a touch the popup stays
						// until it is closed or tapped outside. A type button press restarts the
						// timer.
						StopTimer();
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
						{
							pw.dismiss();
							return true;
						}
						return false;
					}
				});
					
		pw.showAtLocation(layoutView, Gravity.BOTTOM, 0, 0);
		// Starts the roughly 5-second auto-dismiss countdown.
		StartTimer();
	}
	
	/**
	 * All three buttons share one listener. It moves the highlight, sets panoramaType and rebuilds
	 * the preview at the new aspect.
	 */
	private void setupPanoramaButtons(final View layout)
	{
		View.OnClickListener typeListener = new View.OnClickListener() {
			public void onClick(View v) {

				if (v.getId() == R.id.partition_1up)
				{
					layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up_selected);
					layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up);
					layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.p10up);
					panoramaType = PANORAMA_TYPE_ONEPAGE;
					preparePreview();
				}
				else if (v.getId() == R.id.partition_4up)
				{
					layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up);
					layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up_selected);
					layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.p10up);
					panoramaType = PANORAMA_TYPE_TWOPAGE;
					preparePreview();
				}
				else if (v.getId() == R.id.partition_10up)
				{
					layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up);
					layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up);
					layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.p10up_selected);
					panoramaType = PANORAMA_TYPE_THREEPAGE;
					preparePreview();
				}
				// Restart count on button press
				StopTimer();
				StartTimer();
			}
		};
		
		Button b1 = (Button)layout.findViewById(R.id.partition_1up);
		Button b2 = (Button)layout.findViewById(R.id.partition_4up);
		Button b3 = (Button)layout.findViewById(R.id.partition_10up);
		b1.setOnClickListener(typeListener);
		b2.setOnClickListener(typeListener);
		b3.setOnClickListener(typeListener);
	}

	/**
	 * Opens the type chooser popup.
	 */
	public void onClick(View v)
	{
		// panorama types
		if (v.getId() == R.id.button_panoramatypes)
			showPopup(1);
	}
}
