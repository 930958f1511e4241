/*
 * Runs an Android screen that lays two or more chosen photos into a collage template, lets the
 * user move, rotate and scale them by touch, and saves the result as a JPEG. onCreate reads the
 * collage type and image paths from SharedData, loads a free and a fixed template whose layers
 * take those paths, and resolves background and frame resources by name. onResume builds the
 * on-screen bitmap and starts a first render. Each later change repaints background, layers and
 * frame into that one bitmap through placeImages: on a worker thread for button actions, directly
 * on the UI thread for touches. doneClick renders again at print size on a worker thread, writes
 * the file and, through the Handler, opens Preview.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class Collage extends Activity  implements OnTouchListener{

	/**
	 * Side of the rotate handle in density-independent pixels; onResume multiplies it by screen
	 * density, e.g. 32 at density 2 gives a 64-pixel handle, and both the drawn icon and its hit
	 * box use that size.
	 */
	private static final int ROTATESIZE = 32;
	private ProgressDialog pd = null;
	private int rotateSize = ROTATESIZE;
	private TemplateSet setFree;
	private TemplateSet setFixed;	
	/**
	 * The two candidate layouts for the current image count; selectedTemplate points at one of
	 * them, and identity comparisons against these fields choose free (rotatable, scalable) or
	 * fixed (clipped cell) behaviour in drawing, hit testing and dragging.
	 */
	private TemplateSet.Template templateFree;
	private TemplateSet.Template templateFixed;

	private int collageType;
	List<String> selectedImages;
	private TemplateSet.Template selectedTemplate;
	/**
	 * Layer currently picked by touch, or null; in free mode it gets the green outline and rotate
	 * handle and is kept last in the layer list.
	 */
	private TemplateSet.Template.Layer selectedLayer;
	private boolean portraitMode = false;
    /**
     * Layer scale captured when a rotate drag starts; the drag multiplies this value, so scaling
     * is measured from the start of the gesture rather than accumulated per event.
     */
    private float originalScale = 0.0f;
	
    /**
     * Ratio of canvas size to template coordinates, recomputed on each render; template positions
     * are multiplied by these to get pixels, and touch deltas are divided by them to get back to
     * template units.
     */
    private float wScale; 
    private float hScale;
    
    /**
     * Drag anchor: in free mode it is the selected layer's own center Point, in fixed mode a copy
     * of its topLeft.
     */
    private Point originalPoint = new Point();
    /**
     * Touch position of an earlier event, in view pixels; it is the base for xDiff and yDiff in
     * ACTION_MOVE.
     */
    private Point lastTouch = new Point();
    /**
     * touchDown makes repeated ACTION_DOWN events do nothing until ACTION_UP; rotateDown marks
     * that the gesture began on the rotate handle.
     */
    private boolean touchDown = false;
    private boolean rotateDown = false;
    private Bitmap rotate = null;
    
	private ImageView imageView = null;
	private Bitmap image = null;
	private Paint paint;
    
    /**
     * Indices 0 to 9 of the chosen background and frame, -1 before any choice; the listeners
     * derive them from the button id minus one.
     */
    int selectedBackground = -1;
    int selectedFrame = -1;
    /**
     * Decoded pattern and frame pieces; null means the render paints plain white or skips the
     * frame.
     */
    Bitmap background = null;
    Bitmap frameCorner = null;
    Bitmap frameBorder = null;
    /**
     * Set while a background render runs so taps arriving meanwhile do not start a second render
     * thread.
     */
    private boolean inProgress = false;
    
    Object mutex = new Object();

    /**
     * Resource ids resolved by name in loadBackgroundsAndFrames; an entry is 0 when no resource of
     * that name exists, and tabButtonClick creates buttons only for ids above 0.
     */
    private int[] bgKeyIDs;
    private int[] bgIDs;
    private int[] frameKeyIDs;
    private int[] frameCornerIDs;
    private int[] frameBorderIDs;
    int layoutFreeKeyID;
    int layoutFixedKeyID;   		
	    
	/**
	 * Picks the portrait or landscape template sets and, from each, the template for the number of
	 * images: index size minus 2, so two images use the first template and three the second. Layer
	 * i of both templates gets the path of image i, so each template must have at least as many
	 * layers as there are images. The selection is cleared since it may refer to a layer of the
	 * previous template.
	 */
	public void loadTemplates()
	{
		if( portraitMode)
		{
			setFree = TemplateSet.loadTemplateSet( this, "collage_portrait_free");
			setFixed = TemplateSet.loadTemplateSet( this, "collage_portrait_fixed");
		}
		else
		{
			setFree = TemplateSet.loadTemplateSet( this, "collage_landscape_free");
			setFixed = TemplateSet.loadTemplateSet( this, "collage_landscape_fixed");
		}
		templateFree = setFree.templates.get( selectedImages.size() - 2 );
		templateFixed = setFixed.templates.get( selectedImages.size() - 2 );
		for( int i = 0; i < selectedImages.size(); i++)
		{
			templateFree.layers.get( i ).bitmapSource = selectedImages.get( i );			
			templateFixed.layers.get( i ).bitmapSource = selectedImages.get( i );			
		}
		
		selectedLayer = null;
		
	}

	/**
	 * Fills the ten-slot id tables by resource name, e.g. slot 0 holds bg_1_key and
	 * bg_pattern_big_1, and frame_1_key, frame_1_corner and frame_1_border. The layout thumbnails
	 * are named by image count, so three images look up layout_3_1_key for free and layout_3_2_key
	 * for fixed.
	 */
	public void loadBackgroundsAndFrames()
	{
		Resources r = getResources();
		bgKeyIDs = new int[10];
		bgIDs = new int[10];
		for( int i = 0; i < bgKeyIDs.length; i++)
		{
			int id = r.getIdentifier( "bg_" + (i+1) + "_key", "drawable", getPackageName() );			
			bgKeyIDs[i] = id;
			
			id = r.getIdentifier( "bg_pattern_big_" + (i+1), "raw", getPackageName() );			
			bgIDs[i] = id;
		}
		
		frameKeyIDs = new int[10];
		frameCornerIDs = new int[10];
		frameBorderIDs = new int[10];
		for( int i = 0; i < frameKeyIDs.length; i++)
		{
			int id = r.getIdentifier( "frame_" + (i+1) + "_key", "drawable", getPackageName() );			
			frameKeyIDs[i] = id;
			
			id = r.getIdentifier( "frame_" + (i+1) + "_corner", "raw", getPackageName() );			
			frameCornerIDs[i] = id;

			id = r.getIdentifier( "frame_" + (i+1) + "_border", "raw", getPackageName() );			
			frameBorderIDs[i] = id;
		}
		
		// Free
		int numImages = selectedImages.size();
		layoutFreeKeyID = r.getIdentifier( "layout_" + numImages + "_1_key", "drawable", getPackageName() );			
				
		// Fixed
		layoutFixedKeyID = r.getIdentifier( "layout_" + numImages + "_2_key", "drawable", getPackageName() );			
		
	}

    /**
     * Any exception or error during setup sets SharedData.goBackToHome and finishes; onResume
     * checks the same flag so the screen closes instead of rendering.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // determine the type of collage requested
        
        try
        {
	        collageType = SharedData.collageType;
	        selectedImages = SharedData.imagesToPrint;
	        
	        // Any nonzero collage type means portrait; zero means landscape.
	        if( collageType != 0 )
	        	portraitMode = true;
	               
        	loadTemplates();
        	// Starts in free layout; the tabButtonClick call then fills the button strip with the
        	// layout choices.
        	selectedTemplate = templateFree;

    		loadBackgroundsAndFrames();
    		
            setContentView(R.layout.collage);	                	        
            
            tabButtonClick( findViewById( R.id.buttonLayout ));
        }
        catch (Exception e)
        {
    		SharedData.goBackToHome = true;
			finish();
        }
        catch (Error e)
        {
    		SharedData.goBackToHome = true;
			finish();
        }
    }    
    
	/**
	 * Releases every large bitmap and clears the references, so onResume, which checks image for
	 * null, rebuilds the canvas and the layers decode their files again. It is synchronized like
	 * placeImages(boolean), so it waits for a render holding the lock before recycling.
	 */
	protected synchronized void onPause() 
	{
	    super.onPause();

	    // The view is detached from the bitmap before it is recycled so it does not draw a
	    // recycled bitmap.
	    imageView = (ImageView)findViewById(R.id.imageView1);
	    imageView.setImageBitmap(null);
	
	    if( image != null )
	    {
	    	image.recycle();	    	
	    }
	    if( rotate!= null )
	    {
	    	rotate.recycle();		    	
	    }

	    if( background != null )
	    {
	    	background.recycle();
	    }
	    
	    if( frameCorner != null )
	    {
	    	frameCorner.recycle();
	    }
	    
	    if( frameBorder != null )
	    {
	    	frameBorder.recycle();
	    }
	    
	    image = null;
	    rotate = null;
	    background = null;
	    frameCorner = null;
	    frameBorder = null;
	    
        // Layer bitmaps are recycled and nulled so the next render decodes them again from their
        // file paths.
        for( int i = 0; i < selectedTemplate.layers.size(); i++ )
        {
        	if( selectedTemplate.layers.get(i).layerBitmap != null)
        	{
        		selectedTemplate.layers.get(i).layerBitmap.recycle();
        		selectedTemplate.layers.get(i).layerBitmap = null;
        	}        		
        }	    
	}
	
	protected void onResume() 
	{
	    super.onResume();

	    if( SharedData.goBackToHome )
	    {
 			finish();
	    }
	    else
	    {
		    // Loads the rotate handle once, scaled to rotateSize; if decoding fails rotate stays
		    // null and placeImages skips the handle.
		    if( rotate== null )
		    {
		    	try{
		    		rotateSize = (int) (ROTATESIZE * getResources().getDisplayMetrics().density);
			    	Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.rotate);
			    	rotate = Bitmap.createScaledBitmap(temp, rotateSize, rotateSize, true);
			    	temp.recycle();
		    	}
		    	catch (Exception e){}
		    	catch (Error e){}
		    }
		    
		    // image is null on first start and after onPause, so a fresh canvas is built and a
		    // background render started.
		    if( image == null )
		    {
		    	prepareCollage();
		    	placeImages();	    	
		    }
	    	
	    }
	}

	/**
	 * Sizes the on-screen canvas at a 3:2 ratio: landscape takes the display width less 20 pixels
	 * and two thirds of that as height, e.g. 1080 gives 1060 by 706. Portrait takes the display
	 * height less 162 dp and a further 60 dp, and two thirds of that as width. The bitmap is shown
	 * through a MATRIX scale type at the view's own size, so touch coordinates are used as canvas
	 * pixels.
	 */
	private void prepareCollage()
	{
    	imageView = (ImageView)findViewById(R.id.imageView1);                
    	imageView.setBackgroundColor(Color.WHITE);
    	imageView.setImageBitmap( null );
    	
    	try
    	{	    	
	    	Display display = getWindowManager().getDefaultDisplay(); 
	
	    	int width = display.getWidth() - 20; 
	    	int height = (int) ( width * 0.6667 );
	    	
			if( portraitMode )
			{
			    float density = getResources().getDisplayMetrics().density;
			    int h = (int) (162 * density);
				
		    	height = (int)(display.getHeight() - h - 60*density);
		    	width = (int) (height * 0.6667);
			}
	        
	        try
	        {
	        	image = Bitmap.createBitmap( width, height , Bitmap.Config.RGB_565  );
				imageView.setImageBitmap(image );

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
				imageView.setLayoutParams(lp);

				imageView.setAdjustViewBounds(true);
				imageView.setScaleType( ScaleType.MATRIX );
				imageView.setBackgroundColor(Color.WHITE);
				imageView.setOnTouchListener( this );
	
				paint = new Paint();
				paint.setFilterBitmap(true);
				paint.setDither(false);
				paint.setAntiAlias(true);
				paint.setColor(Color.GREEN);
				paint.setStyle( Style.STROKE );
				// Stroke paint for layer outlines; placeImages rescales its width with wScale and
				// switches its color between white and green.
				paint.setStrokeWidth(12.0f);
				
	        }
	        catch (OutOfMemoryError e)
	        {
	            Toast.makeText(this, "Out of memory", Toast.LENGTH_SHORT).show();
	    		finish();
	        }
	
    	}
    	catch (Exception e)
    	{
    	}
	}
	
	/**
	 * Repaints the whole collage into image in a fixed order: background, then layers in list
	 * order so later layers cover earlier ones, then frame borders and corners on top. With
	 * finalize true each layer bitmap is recycled right after it is drawn, keeping memory low
	 * during the print-size render. Synchronized so touch renders, worker renders and onPause do
	 * not overlap.
	 */
	private synchronized void placeImages(boolean finalize) 
	{
		TemplateSet.Template t = selectedTemplate;
		Canvas c = new Canvas( image );
		Matrix m = new Matrix();
		
		// Example: a 1060-pixel-wide canvas over a template 1500 units wide gives wScale about
		// 0.707, so the 12-unit outline becomes about 8.5 pixels.
		wScale = (float) image.getWidth() / t.width;
		hScale = (float) image.getHeight() / t.height;
		
		paint.setStrokeWidth(12.0f * wScale);
		
        // background
        if( background != null )
		{
            // The canvas is scaled by wScale and hScale, so each tile is drawn at template scale;
            // positions are divided back so tiles land every width pixels. E.g. a 400-pixel tile
            // with wScale 0.5 is 200 pixels wide and repeats at 0, 200, 400 until the canvas width
            // is covered.
            m.reset();
            m.setScale( wScale, hScale );
    		c.save();
    		c.setMatrix( m );            	            

    		int width = (int) (background.getWidth() * wScale);
    		int height = (int) (background.getHeight() * hScale);
    		
    		for( int i = 0; i < image.getWidth(); i += width )
    			for( int j = 0; j < image.getHeight(); j += height )
    			{
    				c.drawBitmap( background, (i / wScale), (j / hScale), paint);
    			}
    		
    		c.restore(); 
            
		}
		else
		{
			c.drawColor(Color.WHITE );
		}

		// Only the first t.layers.size() images are drawn, and an exception for one layer is
		// swallowed so the others still render.
		for( int i = 0; i < selectedImages.size(); i++)
		{
			int size = t.layers.size();
			try
			{
				if( i < size)
				{				
					TemplateSet.Template.Layer l = t.layers.get( i );

					File f = new File( l.bitmapSource );
					Uri uri = Uri.fromFile(f);
					
					// Layers keep their decoded bitmap between renders; decoding happens only when
					// it was never loaded or has been freed.
					if( l.layerBitmap == null )
					{
						// A scale doubled for an earlier half-size bitmap is undone before loading again.
						if( l.halfSize )
						{
							l.scale /= 2;
							l.halfSize = false;
						}
						// fixed mode: images are cut to fit
						
						// prevent OOM when using really large images
						try{
							// Decodes the file at the layer's pixel size for this canvas;
							// actualWidth and actualHeight record the produced size, and drawing,
							// hit testing and dragging all use those rather than the requested
							// size.
							l.layerBitmap = SharedData.getScaledAndRotatedBitmap(uri, (int)(l.width * wScale), (int)(l.height * hScale), false );
							l.actualWidth = l.layerBitmap.getWidth();
							l.actualHeight = l.layerBitmap.getHeight();
						}
				        catch (OutOfMemoryError e)
				        {
				        	e.printStackTrace();
				        	// retry with half size
							try{
								l.layerBitmap = SharedData.getScaledAndRotatedBitmap(uri, (int)(l.width * wScale)/2, (int)(l.height * hScale)/2, false );
								l.actualWidth = l.layerBitmap.getWidth();
								l.actualHeight = l.layerBitmap.getHeight();
								// Half-size retry doubles the layer scale so the free layout draws
								// it at the same on-screen size, until the next load.
								l.scale *= 2;
								l.halfSize = true;
							}
					        catch (OutOfMemoryError ee)
					        {
					        	
					        	// still cannot load? give up
					        	l.layerBitmap = null;
					        }
				        }
						catch( Exception e )
						{
				        	e.printStackTrace();
				        	l.layerBitmap = null;
						}
					}
					
			    	if( l.layerBitmap != null )
			    	{
			    		m.reset();
			    			    			    		
			    		c.save();				

			    		// Fixed mode clips to the layer's cell, a width by height box around
			    		// center, and draws the bitmap from topLeft, so moving topLeft pans the
			    		// photo inside the cell.
			    		if( t == templateFixed )
			    		{
			    			c.clipRect( ((l.center.x - l.width/2) * wScale), 
			    					((l.center.y - l.height/2) * hScale), 
			    					((l.center.x + l.width/2) * wScale), 
			    					((l.center.y + l.height/2) * hScale));
			    			
			        		m.postTranslate( (l.topLeft.x * wScale), 
			        				(l.topLeft.y * hScale));
			    		}
			    		else
			    		{
			        		// Free mode moves the bitmap center to the origin, rotates about it,
			        		// scales, then moves it to the layer center in pixels; getLayer builds
			        		// the same matrix, so hit tests match what is drawn.
			        		m.postTranslate( -l.actualWidth/2, -l.actualHeight/2);
				    		m.postRotate( l.angleDegrees );
			        		m.postScale(l.scale , l.scale);
			        		
			        		m.postTranslate( (l.center.x * wScale), (l.center.y * hScale));
			    		}	    		

			    		
		        		c.drawBitmap(l.layerBitmap, m, paint );		    	
		        		
		        		paint.setColor(Color.WHITE);			    		
			    		
		    			
			    		// The outline below needs only actualWidth and actualHeight, so the bitmap
			    		// can be freed before it; the collection request and 100 ms pause come
			    		// before the next layer is decoded.
			    		if( finalize && (l.layerBitmap != null) )
			    		{
			    			l.layerBitmap.recycle();
			    			l.layerBitmap = null;
	    					System.gc();
	    					try{Thread.sleep(100);}catch( Exception e ){}
			    		}
			    		
			    		if( t == templateFree)
			    		{
				    		// The canvas takes the layer matrix so the outline is drawn in bitmap
				    		// coordinates and follows the layer's rotation and scale.
				    		c.setMatrix(m);
				    		if( selectedLayer == l )
				    		{
				        		paint.setColor(Color.GREEN);			    		
				        		c.drawRect(0, 0, l.actualWidth, l.actualHeight, paint );
		
				        		// Undoing the layer scale keeps the rotate icon at its own pixel
				        		// size; its position is multiplied by scale to stay on the
				        		// bottom-right corner and offset by half the icon so the icon is
				        		// centred there.
				        		c.scale(1/l.scale, 1/l.scale);
				        		if(rotate != null)
				        			c.drawBitmap(rotate, (l.actualWidth * l.scale) - (rotateSize/2), (l.actualHeight * l.scale) - (rotateSize/2), paint);
				    		}
				    		else
				    		{
				        		paint.setColor(Color.WHITE);			    		
				        		c.drawRect(0, 0, l.actualWidth, l.actualHeight, paint );
				    			
				    		}
			    		}
			            
		    			c.restore(); // Restore canvas matrix; remove clipping rectangles.
			    	}			    			    			    		
				}
			}
			catch( Exception e )
			{
				
			}
		}

        // frame
        m.reset();
		// Frame pieces are drawn with an identity canvas matrix, free of the last layer's
		// transform.
		c.setMatrix(m);
		
        // Border tiles step by their scaled width. The top strip is drawn as is. The bottom uses a
        // 180-degree turn, which puts each tile left of and above its anchor, so it starts at the
        // bottom-left corner and runs one extra tile past the width. The right edge is turned 90
        // degrees and anchored at the right side, the left edge turned -90 degrees and anchored
        // one tile down, both stepping downward.
        if( frameBorder != null)
		{            	
    		int width = (int) (frameBorder.getWidth() * wScale);
    		int height = (int) (frameBorder.getHeight() * hScale);
    		
    		int iWidth = image.getWidth();
    		int iHeight = image.getHeight();
    		
            m.reset();
            
            m.postScale( wScale, hScale );

    		// top
    		for( int i = 0; i < iWidth; i += width )
    		{
        		c.drawBitmap( frameBorder, m, paint);    			
        		m.postTranslate( width, 0);
    		}

            m.reset();
    		m.postRotate( 180 );
            m.postScale( wScale, hScale );
    		m.postTranslate( 0, iHeight );
    		// bottom
    		for( int i = 0; i < iWidth + width; i += width )
    		{
    			c.drawBitmap( frameBorder, m, paint);    			
        		m.postTranslate( width, 0);
    		}
    		
    		m.reset();
    		m.postRotate( 90 );
            m.postScale( wScale, hScale );
    		m.postTranslate( iWidth, 0 );
    		
    		for( int j = 0; j < iHeight; j += width )
    		{
        		c.drawBitmap( frameBorder, m, paint);    			
        		m.postTranslate( 0, width);
    		}
    		
    		m.reset();
    		m.postRotate( -90 );
            m.postScale( wScale, hScale );
    		m.postTranslate( 0, width );
    		for( int j = 0; j < iHeight; j += width )
    		{
        		c.drawBitmap( frameBorder, m, paint);    			
        		m.postTranslate( 0, width);
    		}
        }        

        // The corner piece is placed four times: unrotated at the top-left, then turned 90, 180
        // and -90 degrees and anchored at the top-right, bottom-right and bottom-left corners, so
        // each copy falls inside the canvas.
        if( frameCorner != null)
		{          
            m.reset();
            
            m.postScale( wScale, hScale );
    		c.drawBitmap( frameCorner, m, paint);
    		
    		m.postRotate( 90);
    		m.postTranslate( image.getWidth(), 0 );
    		c.drawBitmap( frameCorner, m, paint);
    		
    		m.reset();
            m.postScale( wScale, hScale );
    		m.postRotate( 180);    		
    		m.postTranslate( image.getWidth(), image.getHeight() );
    		c.drawBitmap( frameCorner, m, paint);
    		
    		m.reset();
            m.postScale( wScale, hScale );
    		m.postRotate( -90);    		
    		m.postTranslate( 0, image.getHeight() );
    		c.drawBitmap( frameCorner, m, paint);    		
        }        
        
	}	

	/**
	 * Renders off the UI thread behind an indeterminate, non-cancelable progress dialog; the
	 * thread always sends message -2, which dismisses the dialog, clears inProgress and
	 * invalidates the view. Calls made while inProgress is set are dropped.
	 */
	private void placeImages()
	{
    	if( inProgress == false )
    	{
	        if( pd == null)
	        	pd = ProgressDialog.show(this, "", "", true, false);	        

			new Thread(new Runnable() 
			{
				public void run() 
				{
					inProgress = true;
					try
					{
						placeImages(false);
					}
					catch( Exception e)
					{						
					}
					handler.sendEmptyMessage(-2);
				}
			}).start();		
    	}
	}

	
/**
 * Turns touches on the collage view into selection, dragging and rotate-scale, in view pixels;
 * each branch that changes a layer re-renders synchronously, and the view is invalidated at the
 * end. Returning true keeps the view receiving the move and up events of the gesture.
 */
public boolean onTouch(View view, MotionEvent event) 
{
	int x = (int) event.getX();
	int y = (int) event.getY();	 

		switch (event.getAction() & MotionEvent.ACTION_MASK) 
		{
		case MotionEvent.ACTION_DOWN:
		{
			if( touchDown == false )
			{
				touchDown = true;
				
				if( selectedTemplate == this.templateFree )
				{
					// check first if the user clicks on the rotate circle of selectedLayer (if one is selected)
					if( selectedLayer != null)
					{
						rotateDown = false;
						// Hit box of rotateSize pixels centred on bottomRight, which getLayer
						// writes: it is asked first, so the corner is where the layer is now.
						getLayer( x, y );
						if( (x > selectedLayer.bottomRight.x - rotateSize/2) && (x < selectedLayer.bottomRight.x + rotateSize/2) )
			        	{
			        		if( (y > selectedLayer.bottomRight.y - rotateSize/2) && (y < selectedLayer.bottomRight.y + rotateSize/2) )
			        		{
				        		// clicked the rotate square
								lastTouch.x = x;
								lastTouch.y = y;
								
								originalScale = selectedLayer.scale;
								
								rotateDown = true;
								placeImages(false);

								break;           		
			        		}
			        	}
					}
					
					// A hit on another layer selects it and moves it to the end of the list, so it
					// is drawn on top and found first by getLayer.
					int selected = getLayer( x, y);
					if( selected >= 0 )
					{
						if( selectedLayer != selectedTemplate.layers.get( selected ) )
						{
							selectedLayer = selectedTemplate.layers.get( selected );
							selectedTemplate.layers.remove( selected );
							selectedTemplate.layers.add( selectedLayer );
							placeImages(false);
						}
						lastTouch.x = x;
						lastTouch.y = y;
						// originalPoint is the layer's own center object, not a copy, so the move
						// handler adds each event's delta to the current position.
						originalPoint = selectedLayer.center;
					}
					else
					{
						// A touch on empty space clears the selection and re-renders to remove the
						// outline.
						if( selectedLayer != null )
						{
							selectedLayer = null;
							placeImages(false);
						}
					}	
					
				}
				else
				{
					// Fixed mode only records the touched cell; the list order is left alone.
					int selected = getLayer( x, y);
					if( selected >= 0 )
					{
						if( selectedLayer != selectedTemplate.layers.get( selected ) )
						{
							selectedLayer = selectedTemplate.layers.get( selected );
						}
						originalPoint = new Point( selectedLayer.topLeft );
					}
					
					lastTouch.x = x;
					lastTouch.y = y;
				}
			}
		}
		break;
       case MotionEvent.ACTION_UP: 
			// Ends the gesture so the next ACTION_DOWN is handled again, then re-renders.
			lastTouch.x = x;
			lastTouch.y = y;
			touchDown = false;
			rotateDown = false;
			placeImages(false);
			break;
        case MotionEvent.ACTION_MOVE:
        {
        	if( selectedLayer != null && touchDown==true)
        	{
        		int xDiff = x - lastTouch.x;
        		int yDiff = y - lastTouch.y;
        		if( selectedTemplate == this.templateFree)
        		{	        		
		        	if( !rotateDown)
		        	{
				        // Example: with wScale 0.5, a 10-pixel finger move shifts the center by 20
				        // template units.
				        selectedLayer.center.x = (int) ( originalPoint.x + (xDiff/wScale) );
				        selectedLayer.center.y = (int) ( originalPoint.y + (yDiff/hScale) );
				        placeImages(false);
				        lastTouch.x = x;
				        lastTouch.y = y;
		        	}
		        	else
		        	{
		        		TemplateSet.Template.Layer cl = selectedLayer;

		        		// find angle and scale changes from the touch position
		        		float ax = cl.actualWidth;
		        		// Vector A is horizontal, since ay is zero, and vector B runs from the
		        		// layer center in pixels to the finger, so acos of their normalized dot
		        		// product is the finger's angle from the horizontal, 0 to 180 degrees.
		        		float ay = 0*hScale;

		        		float bx = x - (cl.center.x * wScale);
		        		float by = y - (cl.center.y * hScale);

		        		float dot = ax * bx + ay * by; // dot product
		        		double lengthA = Math.sqrt(ax * ax + ay * ay); // length of vector A
		        		double lengthB = Math.sqrt(bx * bx + by * by); // length of vector B

		        		double angle = Math.acos( dot / (lengthA * lengthB));
		        		angle = 180.0 * angle/Math.PI;

		        		// The second angle is that of the bitmap's diagonal, e.g. about 53 degrees
		        		// for a 300 by 400 bitmap.
		        		bx = cl.actualWidth;
		        		by = cl.actualHeight;

		        		dot = ax * bx + ay * by; // dot product
		        		lengthA = Math.sqrt(ax * ax + ay * ay); // length of vector A
		        		lengthB = Math.sqrt(bx * bx + by * by); // length of vector B

		        		double offsetAngle = Math.acos( dot / (lengthA * lengthB));
		        		offsetAngle = 180.0 * offsetAngle/Math.PI;
		        		
		        		// acos cannot tell above from below, so a finger above the center makes
		        		// the angle negative.
		        		if( (y < (cl.center.y * hScale)) )
		        			cl.angleDegrees = - (int) angle;
		        		else
		        			cl.angleDegrees = (int) angle;

		        		// The scale follows the finger's offset from where the gesture started,
		        		// added to the unrotated diagonal: 300 by 400 (diagonal 500) with xDiff 60
		        		// and yDiff 80 gives 360 by 480, diagonal 600, so the scale becomes 1.2
		        		// times originalScale. lastTouch is not updated in this branch, so the
		        		// deltas stay measured from the first touch.
		        		float distance1 = (float) Math.sqrt(((cl.actualWidth+xDiff) * (cl.actualWidth+xDiff)) + ((cl.actualHeight+yDiff) * (cl.actualHeight+yDiff))); 
		        		float distance2 = (float) Math.sqrt((cl.actualWidth * cl.actualWidth) + (cl.actualHeight * cl.actualHeight));

		        		float tempScale = distance1/distance2;
		        		cl.scale = originalScale * tempScale;
		        		// A floor of 0.1 stops the layer from shrinking further.
		        		if( cl.scale < 0.1f )
		        			cl.scale = 0.1f;		        										
		        		
		        		// Subtracting the diagonal's angle turns the layer so its bottom-right
		        		// corner, where the handle sits, points at the finger.
		        		cl.angleDegrees = (int) (cl.angleDegrees - offsetAngle);                		
		        		
		        		placeImages(false);
		        	}
        		}
        		else
        		{
	                if( selectedLayer != null )
	                {
	                	// Pans the photo inside its cell in pixels and clamps it so the cell stays
	                	// covered: the photo's left edge cannot pass right of the cell's left
	                	// edge, nor its right edge left of the cell's right edge. Example: cell
	                	// left 100, cell width 200 and a 260-wide bitmap allow tx from 40 to 100;
	                	// tx 30 becomes 100 + 200 - 260 = 40. The vertical axis works the same
	                	// way.
	                	TemplateSet.Template.Layer l = selectedLayer;
	                	
	                	int tx = (int) (l.topLeft.x * wScale);
	                	int ty = (int) (l.topLeft.y * hScale);
	                	int w = (int) (l.width * wScale);
	                	int h = (int) (l.height * hScale);
	                	
	                	int ctx = (int) (l.center.x * wScale) - w/2;
	                	int cty = (int) (l.center.y * hScale) - h/2;
	                	
				        tx += xDiff;
				        ty += yDiff;
				        if( tx > ctx )
				        	tx = ctx;
				        else if( (ctx - tx) > (l.actualWidth - w) )
				        		tx = ctx + w - l.actualWidth;
				        if( ty > cty )
				        	ty = cty;
				        else if( (cty - ty) > (l.actualHeight - h) )
				        		ty = cty + h - l.actualHeight;

				        // Converted back to template units so the position carries over to a
				        // canvas of another size, such as the print render.
				        l.topLeft.x = (int) (tx/wScale);
				        l.topLeft.y = (int) (ty/hScale);

				        placeImages(false);
	                }
			        lastTouch.x = x;
			        lastTouch.y = y;
        		}
        	}
        }
        break;
        }

		if( imageView != null )
			imageView.invalidate();
        
        return true;
    }

/**
 * Twice the signed area of triangle p1, p2, p3; its sign tells on which side of the line through
 * p3 and p2 the point p1 lies.
 */
float sign( PointF p1, PointF p2, PointF p3)
{
  return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
}

/**
 * A point is inside when it lies on the same side of all three edges, which works for either
 * winding order; a point exactly on an edge gives 0 and counts with the non-negative side.
 */
boolean pointInTriangle( PointF pt, PointF v1,PointF v2, PointF v3)
{
    boolean b1, b2, b3;

    b1 = sign(pt, v1, v2) < 0.0f;
    b2 = sign(pt, v2, v3) < 0.0f;
    b3 = sign(pt, v3, v1) < 0.0f;

    return ((b1 == b2) && (b2 == b3));
}

/**
 * Splits the quad along the diagonal from v2 to v4 into two triangles; the vertices must go in
 * order around the outline, as getLayer passes the mapped corners.
 */
boolean pointInQuad( PointF pt,
                     PointF v1,
                     PointF v2,
                     PointF v3,
                     PointF v4)
{

  boolean tri1 = pointInTriangle( pt, v1, v2, v4 );
  boolean tri2 = pointInTriangle( pt, v2, v3, v4 );

  return tri1 || tri2;
}

/**
 * Returns the index of the topmost layer under the point, searching from the end because later
 * layers are drawn over earlier ones, or -1 for none. In free mode layers without a decoded bitmap
 * cannot be hit, and each checked layer's mapped bottom-right corner is stored in bottomRight for
 * the handle test, hit or not. In fixed mode the test is the unrotated cell rectangle in pixels,
 * borders excluded.
 */
public int getLayer( float x, float y )
{
	TemplateSet.Template t = selectedTemplate;
	float[] p = new float[8];
	
	for( int i = t.layers.size() - 1; i >= 0; i --)
	{
		if( t == templateFree)
		{
	        if( i < t.layers.size() )
	        {
		    	if( t.layers.get(i).layerBitmap != null)
		    	{
		    		TemplateSet.Template.Layer l= t.layers.get(i);		    		
		    		
		    		Matrix m = new Matrix();					    		
	        		m.postTranslate( -l.actualWidth/2, -l.actualHeight/2);
		    		m.postRotate( l.angleDegrees );
	        		m.postScale(l.scale , l.scale);	        		
	        		m.postTranslate( (l.center.x * wScale), (l.center.y * hScale));
					
		    		// The four bitmap corners in order top-left, top-right, bottom-right,
		    		// bottom-left, mapped in place to canvas pixels.
		    		p[0] = 0;
		    		p[1] = 0;
		    		p[2] = l.actualWidth;
		    		p[3] = 0;
		    		p[4] = l.actualWidth;
		    		p[5] = l.actualHeight;
		    		p[6] = 0;
		    		p[7] = l.actualHeight;
					m.mapPoints(p);
		    		
					boolean inQuad = pointInQuad( new PointF(x,y), new PointF(p[0],p[1]), 
												new PointF(p[2],p[3]), 
												new PointF(p[4],p[5]), 
												new PointF(p[6],p[7]) );
		    		l.bottomRight.x = (int) p[4];
		    		l.bottomRight.y = (int) p[5];
					if( inQuad )				    		
					{
						return i;
					}
		    	}
	        }
		}
		else
		{
			TemplateSet.Template.Layer l = t.layers.get(i);			
			
        	Point tl = new Point( l.center );
        	tl.x = (int) ( ( tl.x * wScale ) - ( l.width/2 * wScale ) );
        	tl.y = (int) ( ( tl.y * hScale ) - ( l.height/2 * hScale ) );

        	if( (x > tl.x) && (y > tl.y) && (x < tl.x + (int)(l.width * wScale)) && (y < tl.y + (int)(l.height * hScale)) )
        	{
        		return i;
        	}
		}
	}
	
	return -1;
}

    /**
     * Marks the pressed tab selected, empties the scrolling button strip and refills it with
     * layout, background or frame thumbnails, then scrolls back to the start. Any view other than
     * the layout or background button is treated as the frames tab.
     */
    public void tabButtonClick( View view ) 
    {
		Button layout = (Button) findViewById(R.id.buttonLayout);
		Button bg = (Button) findViewById(R.id.buttonBG);
		Button frames = (Button) findViewById(R.id.buttonFrames);
		
		Drawable deselected = getResources().getDrawable( R.drawable.tab_deselected );
		Drawable selected = getResources().getDrawable( R.drawable.tab_selected );

		layout.setBackgroundDrawable( deselected );
		bg.setBackgroundDrawable( deselected );
		frames.setBackgroundDrawable( deselected );

		int buttonSize;
		int margin;
	    
	    float density = getResources().getDisplayMetrics().density;
	    buttonSize = (int) (60 * density);
	    margin = (int) (10 * density);

	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(margin, 0, margin, 0);
		
		LinearLayout content = (LinearLayout) findViewById(R.id.collage_buttons_panel);
		HorizontalScrollView scroll = (HorizontalScrollView) content.getParent();
		
		content.removeAllViews();
		
		Resources r = getResources();

		if( view.getId() == layout.getId() )
		{
		    // Layout thumbnails are 70 dp on their long side, wide in landscape and tall in
		    // portrait, with 60 dp on the other side.
		    int buttonSize1 = (int) (70 * density);
		    if( !portraitMode )    
		    	lp = new LinearLayout.LayoutParams(buttonSize1, buttonSize );
		    else
		    	lp = new LinearLayout.LayoutParams( buttonSize, buttonSize1 );			
	        lp.setMargins(margin, 0, margin, 0);

	        layout.setBackgroundDrawable( selected );
            
			ImageButton img = new ImageButton(this);
	        if( layoutFreeKeyID > 0 )    			        		            			            			            		
	        {
	            img.setImageDrawable( r.getDrawable( layoutFreeKeyID ));
	            img.setPadding( 0, 0, 0, 0 );
	            img.setOnClickListener( layoutButtonClickListener );
	            if( portraitMode )
	            {
	        		// In portrait the thumbnail is turned 90 degrees; rotating about the origin
	        		// moves it to negative x, so it is shifted right by the button width to come
	        		// back into view.
	        		Matrix m = new Matrix();
	        		m.setRotate( 90 );
	        		m.postTranslate( buttonSize, 0 );
	            	img.setImageMatrix(m);
	            	img.setScaleType(ScaleType.MATRIX);
	            }
	            // Ids 1 and 2 tell layoutButtonClickListener free from fixed.
	            img.setId( 1 );
	            content.addView( img, lp);	            
	        }
	        
            if( layoutFixedKeyID > 0 )    			        		            			            			            		
            {
            	ImageButton img1 = new ImageButton(this);
	            img1.setImageDrawable( r.getDrawable(  layoutFixedKeyID ));
	            img1.setPadding( 0, 0, 0, 0 );
	            img1.setOnClickListener( layoutButtonClickListener );
	            if( portraitMode )
	            {
	        		Matrix m = new Matrix();
	        		m.setRotate( 90 );
	        		m.postTranslate( buttonSize, 0 );
	        		img1.setImageMatrix(m);
	        		img1.setScaleType(ScaleType.MATRIX);
	            }
	            img1.setId( 2 );
	        	content.addView( img1, lp ); 
            }
            
            scroll.scrollTo( 0, 0);
	        
		}
		else if( view.getId() == bg.getId() )
		{
	        bg.setBackgroundDrawable( selected );

	        for( int i = 0; i < 10; i++ )
	        {
				ImageButton img = new ImageButton(this);
	            if( bgKeyIDs[i] > 0)    			        		            			            			            		
	            {
		            img.setImageDrawable( r.getDrawable(bgKeyIDs[i]));
		            img.setPadding( 0, 0,0,0 );
		            // Button ids are one-based, so the listener subtracts one to get the table
		            // index.
		            img.setId( i + 1 );
		            img.setOnClickListener( bgButtonClickListener );
		        	content.addView( img, lp ); 
	            }	            
	        }
	        
	        scroll.scrollTo( 0, 0);
		}
		else
		{
	        frames.setBackgroundDrawable( selected );        	        	        	        
	        
	        for( int i = 0; i < 10; i++ )
	        {
	        	ImageButton img = new ImageButton(this);
	            if( frameKeyIDs[i] > 0)    			        		            			            			            		
	            {
		            img.setImageDrawable( r.getDrawable(frameKeyIDs[i]) );
		            img.setPadding( 0, 0,0,0 );
		            img.setOnClickListener( frameButtonClickListener );
		            img.setId( i + 1 );
		        	content.addView(img, lp ); 
	            }	            	           
	        }
	        
	        scroll.scrollTo( 0, 0);
		}    	    
    }	

/**
 * Switching layout frees the decoded bitmaps of the current template, reloads both templates so
 * the new one has the image paths assigned, and starts a background render. Tapping the layout
 * already in use only clears the selection and re-renders.
 */
public OnClickListener layoutButtonClickListener = new OnClickListener() 
{
	public void onClick(View v) 
	{
		if( v.getId() == 1 )
		{
			if( selectedTemplate != templateFree )
			{
	            try
	            {
		            for( int i = 0; i < selectedTemplate.layers.size(); i++ )
		            {
		            	TemplateSet.Template.Layer l = selectedTemplate.layers.get(i);
		            	if( l != null )
		            	{
			            	if( l.layerBitmap != null )
			            	{
			            		l.layerBitmap.recycle();
			            		l.layerBitmap = null;
			            	}
		            	}
		            }
	            }
	            catch( Exception e ){}
	            
	            // reload template set and templates
	            try
	            {
					loadTemplates();
					selectedTemplate = templateFree;
	            }
	            catch( Exception ex){}    						
			}
		}
		else if( v.getId() == 2 )
		{
			if( selectedTemplate != templateFixed )
			{
	            try
	            {
		            for( int i = 0; i < selectedTemplate.layers.size(); i++ )
		            {
		            	TemplateSet.Template.Layer l = selectedTemplate.layers.get(i);
		            	if( l != null )
		            	{
			            	if( l.layerBitmap != null )
			            	{
			            		l.layerBitmap.recycle();
			            		l.layerBitmap = null;
			            	}
		            	}
		            }
	            }
	            catch( Exception e ){}
	            
	            // reload template set and templates
	            try
	            {
					loadTemplates();
					selectedTemplate = templateFixed;
	            }
	            catch( Exception ex){}    						
			}
		}
		
		selectedLayer = null;
		placeImages();
	}
};

public OnClickListener bgButtonClickListener = new OnClickListener() 
{
	public void onClick(View v) 
	{
		// Replaces the background with the raw pattern for the tapped button; if lookup or
		// decoding fails, background stays null and the render paints white.
		selectedBackground = v.getId()-1;

		if( background != null )
		{
			background.recycle();
		}			
		background = null;
		
		try
		{
			Resources r = getResources();
			int id = r.getIdentifier( "bg_pattern_big_"+ (selectedBackground+1), "raw", getPackageName() );
		    
	        InputStream is = r.openRawResource(id);         
	        background = BitmapFactory.decodeStream(is);
	        is.close();
	        }
		catch( Exception e )
		{
			e.printStackTrace();
		}
			
		placeImages();	
	}
};

public OnClickListener frameButtonClickListener = new OnClickListener() 
{
	public void onClick(View v) 
	{
		// Loads the border and then the corner of the tapped frame; a failure on the corner still
		// keeps a border decoded before it.
		selectedFrame = v.getId()-1;
		
		if( frameCorner != null )
		{
			frameCorner.recycle();
		} 
		if( frameBorder != null )
		{
			frameBorder.recycle();
		}
		
		frameCorner = null;
		frameBorder = null;
		
		try
		{
			Resources r = getResources();
			int id = r.getIdentifier( "frame_" + (selectedFrame+1)+ "_border", "raw", getPackageName() );
	    
	        InputStream is = r.openRawResource(id);         
	        frameBorder = BitmapFactory.decodeStream(is);
	        is.close();

			id = r.getIdentifier( "frame_" + (selectedFrame+1)+ "_corner", "raw", getPackageName() );
	    
	        is = r.openRawResource(id);         
	        frameCorner = BitmapFactory.decodeStream(is);
	        is.close();
	    
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		placeImages();
	}
};

/**
 * Bound to the thread that constructs the activity, it finishes both kinds of background work:
 * every message closes the progress dialog, -1 opens Preview after the print render, and -2 ends a
 * screen render.
 */
private Handler handler = new Handler() 
{
	@Override
	public void handleMessage(Message msg) 
	{
	        
        if( pd != null)
        {
        	pd.dismiss();
        	pd = null;
        }

        if( msg.what == -1 )
		{
	        Intent i = new Intent();
	        i.setClass( getBaseContext(), Preview.class );
	        i.putExtra( "CreatePhoto", true);
	        i.putExtra( "Collage", true);
	    	startActivity(i);
		}    
        else if ( msg.what == -2 )
        {
        	inProgress = false;
        	if( imageView != null )
        		imageView.invalidate();
        }
	}
};

/**
 * Produces the final image on a worker thread: frees the screen canvas and layer bitmaps, renders
 * again at 1800 by 1200 (1200 by 1800 in portrait) with finalize true, and writes a JPEG at
 * quality 90. Positions are kept in template units, so the new wScale and hScale place everything
 * at print scale. Message -1 is sent even when rendering or saving failed.
 */
public void doneClick( View view )
{
	pd = ProgressDialog.show(Collage.this, "", "", true, false);
	if( imageView != null )
		imageView.setImageBitmap( null );
	
	Thread t = new Thread(new Runnable() 
    {
        public void run()
        {
	        if( image != null )
	        {
	        	image.recycle();
	        }
	        image = null;
	        
	        // free bitmaps from templates
            for( int i = 0; i < selectedTemplate.layers.size(); i++ )
            {
            	if( selectedTemplate.layers.get(i).layerBitmap != null)
            	{
            		selectedTemplate.layers.get(i).layerBitmap.recycle();
            		selectedTemplate.layers.get(i).layerBitmap = null;
            	}        		
            }	    
	        
    		System.gc();
			try{Thread.sleep(500);}catch( Exception e ){}

    		// Clearing the selection keeps the green outline and rotate handle out of the saved
    		// image.
    		selectedLayer = null;
    		
    		int width = 1800;
    		int height = 1200;

    		if( portraitMode )
    		{
    			width = 1200;
    			height = 1800;
    		}
    		
    		try
    		{
        		image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);	        	

        		placeImages(true); 
        		
        		try
        		{                			
					// Written to the app's private files directory under the shared default
					// template name.
					String saveFileName = getApplicationContext().getFilesDir().getAbsolutePath()+ "/"+SharedData.defaultTemplateName;							
			        FileOutputStream fos = new FileOutputStream(new File( saveFileName ) );
			        						        
			        image.compress(CompressFormat.JPEG, 90, fos );			        

			        fos.close();
					}
					catch(Exception e) 
					{
						e.printStackTrace();
					}   
        		
    	        image.recycle();
    	        image = null;

    	        // free bitmaps from templates
	            for( int i = 0; i < selectedTemplate.layers.size(); i++ )
	            {
	            	if( selectedTemplate.layers.get(i).layerBitmap != null)
	            	{
	            		selectedTemplate.layers.get(i).layerBitmap.recycle();
	            		selectedTemplate.layers.get(i).layerBitmap = null;
	            	}        		
	            }
        		
        	}
            catch (Exception e) 
            {
            	e.printStackTrace();
            }

      		handler.sendEmptyMessage(-1);
      		
        }
    });
    
    t.start();
}

}
