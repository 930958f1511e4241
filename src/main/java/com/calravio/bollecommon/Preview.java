/*
 * Shows a photo-print preview in which the user picks a copy count (1 to 10) and a layout of one,
 * four or ten images per sheet, replaces single images by touching them, and can save, share or
 * print the result. onCreate picks a mode and a source URI from the launching intent and puts that
 * URI in all ten slots of bitmapUri. onResume calls preparePreviewImage, which renders the sheet
 * on a worker thread through prepareImageToPrint into the shared bitmap original, then posts -2 to
 * handler so the UI thread can show it. Printing runs onClick, then checkDebuggingMode, then
 * startConnection, whose worker fills conn.fileData and posts -1 so handler can call
 * conn.startConnection. A non-null pd or conn works as a busy flag that blocks onClick and
 * onTouch.
 */
package com.calravio.bollecommon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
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

import com.calravio.bollecommon.imagepicker.ImageSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class Preview extends Activity implements View.OnClickListener,
View.OnTouchListener {
	
	/**
	 * Preview size in pixels. onCreate replaces these defaults with sizes taken from the screen,
	 * and onTouch and preparePreviewImage read them. Being static, they hold the values from the
	 * most recently created Preview.
	 */
	static int displayWidth=256;
	static int displayHeight=192;
	
	/**
	 * Set to this in onCreate. handler passes it to conn.startConnection.
	 */
	public static Preview preview;
	int HELPPREVIEW=0;
	
	
	AlertDialog alertDialog;
	/**
	 * The rendered sheet. prepareImageToPrint writes it from worker threads and handler shows it
	 * on -2. It is recycled before each render and in onPause, so any view showing it must be
	 * cleared first.
	 */
	private Bitmap original=null;
	/**
	 * Kept between 1 and 10 by the copies popup, and copied into conn.numCopies when printing.
	 */
	int selectedNumCopies=1;
	/**
	 * 0 is one image per sheet, 1 is the 4-up grid and 2 is the 10-up layout, as drawn by
	 * prepareImageToPrint.
	 */
	int selectedPartition=0;
	/**
	 * onCreate sets 2 for a shared stream, intent data or a test print, 0 for a "URI" extra, and 1
	 * for "CreatePhoto". The mode controls back behaviour, touch handling and where the print data
	 * comes from.
	 */
	private int mode;//=0 URI mode 1=Collage mode else non-collage mode
	/**
	 * Slot from 0 to 9 that onTouch derived from the last touch. onActivityResult stores the
	 * picked image in that slot.
	 */
	int selectedButtonIndex;
	private PopupWindow pw;
	private static final int REQ_IMAGE_SELECT = 101;
	private static final int REQ_CROP_IMAGE_SELECT = 102;
	/**
	 * Non-null from the start of a print until onPause destroys it or handler gets a code other
	 * than -1 or -2. While it is set, clicks and touches are ignored.
	 */
	Connection conn=null;
	Uri originalUri;
	/**
	 * One URI per image position. 1-up reads slot 0, 4-up reads slots 0 to 3, and 10-up reads all
	 * ten.
	 */
	Uri[] bitmapUri=new Uri[10]; 
	boolean collageMode=false;
	/**
	 * Makes initialize run its body once per instance, even though onCreate calls it on every
	 * path.
	 */
	boolean initializationComplete=false; 
	/**
	 * Set by initialize from the source file. When true, the width and height of every render are
	 * swapped.
	 */
	boolean portraitMode=false;
	static final int borderPixels=2;
	public static boolean TestIMAGE=false;
	boolean test_printON=false;
	
	/**
	 * Progress dialog shown while a render or a connection is being prepared. handler dismisses it
	 * and sets it to null when any message arrives.
	 */
	private ProgressDialog pd = null;
	/**
	 * Delay in ms before the popup auto-close task first runs.
	 */
	public  int iSleep_Time = 3000;
	public  int iStopCount = 0;
	private Handler m_hTimer = new Handler();
	
	
	/**
	 * Closes the popup after inactivity. It first runs iSleep_Time (3 s) after StartTimer and then
	 * every 1 s. On its third run the popup is dismissed, about 5 s after the last pick. Any touch
	 * on the popup stops it, and each selection restarts it.
	 */
	private Runnable m_oUpdateTimeTask = new Runnable() {
		public void run() {
			// Re-posts itself first so the task keeps ticking. The StopTimer call below removes
			// this pending post once the count reaches 3.
			m_hTimer.postDelayed(this, 1000);
			iStopCount++;
			if (iStopCount == 3) {
				pw.dismiss();
				iStopCount = 0;
				StopTimer();
			}
		}
	};
	
	
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Any Exception or Error in the body, including OutOfMemoryError, sets goBackToHome and
		// finishes this screen.
		try {
		preview=this;
		boolean allOK=false;
		originalUri=null;
		// The intent sources are checked in priority order: EXTRA_STREAM, data URI, "TEST", "URI",
		// then "CreatePhoto". The first match wins, and if none matches allOK stays false and the
		// activity finishes.
		if (getIntent() != null) {
			Intent intent = getIntent();
				// Read no matter which source branch matches. Only onTouch uses it, and only in
				// mode 1.
				collageMode=intent.getBooleanExtra("Collage", false);
			if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					  originalUri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
					  mode = 2;
					  Log.d("PreviewPhoto1:", "Place1");
					  allOK = true;
			} else if (intent.getData() != null) {
				  	
	                originalUri = intent.getData();
	                mode = 2;
	                Log.d("PreviewPhoto1:", "Place2");
	                allOK = true;
            } else if (intent.getStringExtra("TEST")!=null) {
            	test_printON=true;
            	// A test print uses a bundled drawable resource, addressed through an
            	// android.resource URI.
            	originalUri =Uri.parse("android.resource://com.calravio.bollephoto/"+R.drawable.testprint);
            	mode = 2;
            	allOK = true;
            }else if (getIntent().getStringExtra("URI")!=null) {
            	originalUri=Uri.parse(getIntent().getStringExtra("URI"));
            	mode=0;
            	allOK=true;
            }else if (intent.getBooleanExtra("CreatePhoto", false)) {
            	mode=1;
            	// Mode 1 previews the composite image saved in the app's files directory under
            	// SharedData.defaultTemplateName. Share and save use the same file.
            	String tempCoverFilename=getApplicationContext().getFilesDir().getAbsolutePath()+"/"+SharedData.defaultTemplateName;
            	originalUri=Uri.fromFile(new File(tempCoverFilename));
            	
            	Log.d("PreviewPhoto1:", "Place4");
            	allOK = true;
            } 
		}

		if (allOK){		

		// Every slot starts with the source image, so 4-up and 10-up show repeats of it until the
		// user replaces cells.
		for (int index=0; index<10;index++){
			bitmapUri[index]=originalUri;
		}
			setContentView(R.layout.preview);
			
			
			
			InputStream in = null;
			try {
				in = getApplicationContext().getContentResolver().openInputStream(originalUri);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			// inJustDecodeBounds fills only outWidth and outHeight from the image header and
			// allocates no pixels.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			Rect rect = new Rect();
			BitmapFactory.decodeStream(in, rect,bounds);
			if (in != null) in.close();
	        Log.d("PreviewBm :",String.valueOf(bounds.outWidth));
	        Log.d("PreviewBm1 :",String.valueOf(bounds.outHeight));
			
			// Warns only when both sides are at most 1000 px. For example, 1200x800 gets no alert
			// because its width exceeds 1000, while 1000x750 does. The print render is 1800x1200.
			if(bounds.outWidth<=1000 && bounds.outHeight<=1000)
			{
			 Log.d("PreviewBm :",String.valueOf(bounds.outWidth));
		     Log.d("PreviewBm1 :",String.valueOf(bounds.outHeight));
		     AlertDialog.Builder builder = new AlertDialog.Builder(this);

		  		builder.setTitle("Quality Alert")
				.setMessage("Resolution too low for good quality print")
				.setCancelable(false)
					.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				}
				});    		
					
					AlertDialog alert = builder.create();
			    	alert.show();
			}		
		    
		}
		else {
			finish();//If Intent information is incomplete
		}
		
		// Runs after setContentView because it looks up views. It must also come before the sizing
		// below, which depends on the portraitMode it sets.
		initialize();//Will not re-do the initialization if initialization is already complete
		
		Display display = getWindowManager().getDefaultDisplay(); 
		// Landscape preview: the screen width minus 20 px, with a height of 2/3 of that, the same
		// 3:2 ratio as the 1800x1200 print. A 1080 px wide screen gives 1060x706.
		displayWidth = display.getWidth()-20;  // deprecated
		displayHeight= (int) (0.6667*displayWidth);
		
		if (portraitMode) {
			// Portrait preview: the screen height minus 170 dp for the controls and another 60 dp,
			// with a width of 2/3 of that. At density 2 on a 1920 px high screen, this gives
			// 1920-340-120=1460 by 973.
			float density=getResources().getDisplayMetrics().density;
			int occupiedSize=(int) (170*density);
			displayHeight= (int) (display.getHeight()-occupiedSize-(60*density));
			displayWidth=(int) (0.6667*displayHeight);
		}

		// The view gets exactly the preview size, which is what the centring arithmetic in onTouch
		// assumes.
		ImageView imageView=(ImageView) findViewById(R.id.mainLayout);
		if (imageView!=null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displayWidth,displayHeight);
			imageView.setLayoutParams(lp);
		}

	// The help button is shown only when SharedData.wifiEnabled is set.
	if(SharedData.wifiEnabled == true)
	{
	
		findViewById(R.id.helpPreview).setVisibility(View.VISIBLE);

		}
	
	} 
		catch(Exception | Error e) {
		
		SharedData.goBackToHome=true;
		finish();
		
	}
	
	} //onCreate end



	@Override
	public void onLowMemory() {
		// Asks the VM to collect and finalize several times before deferring to the base class.
		Runtime.getRuntime().gc();
		System.gc();      
		System.runFinalization();
		System.gc();
		System.gc();
		System.gc();
		System.gc();
	    super.onLowMemory();
	}		
	
	
	@SuppressLint("NewApi")
	public void helpPrintClick(View view) {
		HELPPREVIEW = 2;
		System.runFinalization();
		System.gc();
		Intent helppreview = new Intent();
		helppreview.setClass(getBaseContext(), Helppreview.class);

		startActivity(helppreview);
		}
	
	
	@Override
	public void onBackPressed() {
		
		Log.d("test","Preview back pressed");
		
		// Re-enabled first because a print tap disables it.
		findViewById(R.id.button_print).setEnabled(true);
		
		
		// Mode 0 finishes and sets SharedData.restartLastSelected. Mode 1 recycles the shared
		// composition bitmap before going back, freeing its memory. Mode 2 just finishes.
		if (mode==0) {
			finish();
			SharedData.restartLastSelected = true;
			super.onBackPressed();
		}
		else if (mode==1) {
			System.gc();
		
			if (SharedData.tempBitmapForSimpleComposition!=null) {
				SharedData.tempBitmapForSimpleComposition.recycle();
				SharedData.tempBitmapForSimpleComposition=null;
			}
			super.onBackPressed();
		}
		else if (mode==2) {
			System.gc();
			finish();
			super.onBackPressed();
			
		}
		Log.d("test","Preview back finished");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public void onClick(View v) {
		// A non-null pd or conn means a render or print is already under way, so every button is
		// ignored until it ends.
		if (pd!=null || conn!=null)//Do not click again if one click has been initiated
			return;
		if (v.getId() == R.id.button_copies) {
			showPopup(0);				
		} else  if (v.getId() == R.id.button_partition) {
			showPopup(1);			
		} else  if (v.getId() == R.id.button_share) {
			// In mode 1 the composite file already exists, so share just runs save first. Other
			// modes render the current sheet at 1800x1200 in full quality and write it as JPEG to
			// defaultTemplateName, replacing that file, before Share starts.
			if (mode==1)
				findViewById(R.id.button_save).performClick();
			else {
				try {
					((ImageView) findViewById(R.id.mainLayout)).setImageBitmap(null);
					prepareImageToPrint(1800,1200, false);
					FileOutputStream fos = openFileOutput(SharedData.defaultTemplateName, Context.MODE_PRIVATE);
					original.compress(Bitmap.CompressFormat.JPEG, SharedData.compressionRatio, fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Share starts even when the render or the write above threw, since the exception is
			// only logged.
			startActivity(new Intent(getBaseContext(), Share.class));
		} else  if (v.getId() == R.id.button_save) {
			//Save image code, create filename
			String imageDirectoryString=Environment.getExternalStorageDirectory() +"/"+SharedData.appName+"/";
			File imageDirectory=new File(imageDirectoryString);
			imageDirectory.mkdirs();
			String filename = DateFormat.format("ddMMMyyyy_hhmmss", new Date()).toString();
			filename =imageDirectoryString+ filename+".jpg";
			File file=new File(filename);
			 
			//Load default filename, try to copy this file to the newly created filename 
			String tempCoverFilename=getApplicationContext().getFilesDir().getAbsolutePath()+"/"+SharedData.defaultTemplateName;
			File original = new File(tempCoverFilename);
			try
			{
				InputStream in = new FileInputStream(original);
			    OutputStream out = new FileOutputStream(file);

			    // Transfer bytes from in to out
			    byte[] buf = new byte[1024];
			    int len;
			    while ((len = in.read(buf)) > 0){
			        out.write(buf, 0, len);
			    }
			    in.close();
			    out.close();
				//Trigger a directory scan so that the gallery sees the image immediately
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+Environment.getExternalStorageDirectory())));
				((AlphaImageButton) findViewById(R.id.button_save)).setImageResource(R.drawable.icon_saved);
				((TextView) findViewById(R.id.label_save)).setText(getString(R.string.saved));
				// After a successful save, the icon and label show "saved" and the listener is
				// removed so the same sheet cannot be saved twice. onActivityResult restores both
				// when an image changes.
				findViewById(R.id.button_save).setOnClickListener(null);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getBaseContext(),"onClick: "+ ex.toString(), Toast.LENGTH_SHORT).show();
			}
		} else  if (v.getId() == R.id.button_print) {
			// The popup auto-close timer is stopped, and the button is disabled against repeat
			// taps. onWindowFocusChanged enables it again when focus returns.
			StopTimer();
			if (!(conn!=null && conn.alertActive)) {        // Print only when no connection alert is active
					v.setEnabled(false);                        
					// checkDebuggingMode returns true only when the ADB setting is 1. Otherwise it
					// shows a prompt and no print starts.
					if (checkDebuggingMode()==true) {
					findViewById(R.id.button_print).setEnabled(false);
						startConnection(false);
					}	
			}
		}
		else if (v.getId() == R.id.button_home) {
			SharedData.goBackToHome=true;
			finish();
		  }
	}
	



	/**
	 * All ten copy buttons share one listener. It first resets every button to its unselected
	 * background, then highlights the tapped one and stores its number in selectedNumCopies.
	 */
	private void setupCopyButtons(final View layout) {
		View.OnClickListener copyListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.copies_1 || v.getId() == R.id.copies_2 || v.getId() == R.id.copies_3 || v.getId() == R.id.copies_4 || v.getId() == R.id.copies_5 || v.getId() == R.id.copies_6 || v.getId() == R.id.copies_7 || v.getId() == R.id.copies_8 || v.getId() == R.id.copies_9 || v.getId() == R.id.copies_10) {
					//To remove highlight from all buttons
					layout.findViewById(R.id.copies_1).setBackgroundResource(R.drawable.copies_bg1);
					layout.findViewById(R.id.copies_2).setBackgroundResource(R.drawable.copies_bg2);
					layout.findViewById(R.id.copies_3).setBackgroundResource(R.drawable.copies_bg3);
					layout.findViewById(R.id.copies_4).setBackgroundResource(R.drawable.copies_bg4);
					layout.findViewById(R.id.copies_5).setBackgroundResource(R.drawable.copies_bg5);
					layout.findViewById(R.id.copies_6).setBackgroundResource(R.drawable.copies_bg6);
					layout.findViewById(R.id.copies_7).setBackgroundResource(R.drawable.copies_bg7);
					layout.findViewById(R.id.copies_8).setBackgroundResource(R.drawable.copies_bg8);
					layout.findViewById(R.id.copies_9).setBackgroundResource(R.drawable.copies_bg9);
					layout.findViewById(R.id.copies_10).setBackgroundResource(R.drawable.copies_bg10);
					v.invalidate();//Invalidate performs a redraw of the indicated view in the next cycle
					if (v.getId() == R.id.copies_1) {v.setBackgroundResource(R.drawable.copies_selected1);
						selectedNumCopies = 1;
					}
					else if (v.getId() == R.id.copies_2) {
						v.setBackgroundResource(R.drawable.copies_selected2);
						selectedNumCopies = 2;
					}
					else if (v.getId() == R.id.copies_3) {
						v.setBackgroundResource(R.drawable.copies_selected3);
						selectedNumCopies = 3;
					}
					else if (v.getId() == R.id.copies_4) {
						v.setBackgroundResource(R.drawable.copies_selected4);
						selectedNumCopies = 4;
					}
					else if (v.getId() == R.id.copies_5) {
						v.setBackgroundResource(R.drawable.copies_selected5);
						selectedNumCopies = 5;
					}
					else if (v.getId() == R.id.copies_6) {
						v.setBackgroundResource(R.drawable.copies_selected6);
						selectedNumCopies = 6;
					}
					else if (v.getId() == R.id.copies_7) {
						v.setBackgroundResource(R.drawable.copies_selected7);
						selectedNumCopies = 7;
					}
					else if (v.getId() == R.id.copies_8) {                       
					v.setBackgroundResource(R.drawable.copies_selected8);
					selectedNumCopies = 8;
					}
					else if (v.getId() == R.id.copies_9) {
						v.setBackgroundResource(R.drawable.copies_selected9);
						selectedNumCopies = 9;
					}
					else if (v.getId() == R.id.copies_10) {
						v.setBackgroundResource(R.drawable.copies_selected10);
						selectedNumCopies = 10;
					}
				}
				// Restarting the timer keeps the popup open for about 5 s after each pick.
				StopTimer();
				StartTimer();
			}
		};
		
		Button b1 = (Button) layout.findViewById(R.id.copies_1);
		Button b2 = (Button) layout.findViewById(R.id.copies_2);
		Button b3 = (Button) layout.findViewById(R.id.copies_3);
		Button b4 = (Button) layout.findViewById(R.id.copies_4);
		Button b5 = (Button) layout.findViewById(R.id.copies_5);
		Button b6 = (Button) layout.findViewById(R.id.copies_6);
		Button b7 = (Button) layout.findViewById(R.id.copies_7);
		Button b8 = (Button) layout.findViewById(R.id.copies_8);
		Button b9 = (Button) layout.findViewById(R.id.copies_9);
		Button b10 = (Button) layout.findViewById(R.id.copies_10);
		
		b1.setOnClickListener(copyListener);
		b2.setOnClickListener(copyListener);
		b3.setOnClickListener(copyListener);
		b4.setOnClickListener(copyListener);
		b5.setOnClickListener(copyListener);
		b6.setOnClickListener(copyListener);
		b7.setOnClickListener(copyListener);
		b8.setOnClickListener(copyListener);
		b9.setOnClickListener(copyListener);
		b10.setOnClickListener(copyListener);
		
		
	}
	
	/**
	 * Each button stores its layout in selectedPartition (1up is 0, 4up is 1, 10up is 2) and
	 * re-renders the preview at once through preparePreviewImage.
	 */
	private void setupPartitionButtons(final View layout) {
		View.OnClickListener partitionListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.partition_1up) {
					layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up_selected);
					layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up);
					layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.p10up);
					selectedPartition = 0;
					preparePreviewImage();
					
				}
				else if (v.getId() == R.id.partition_4up) {
					layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up);
					layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up_selected);					
					layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.p10up);
					selectedPartition = 1;
					preparePreviewImage();
					
				}				
				else if (v.getId() == R.id.partition_10up) {
					layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up);
					layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up);					
					layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.p10up_selected);
					selectedPartition = 2;
					preparePreviewImage();
					
				}
				
				StopTimer();
				StartTimer();
				
			}
		};
		
		Button b1 = (Button) layout.findViewById(R.id.partition_1up);
		Button b2 = (Button) layout.findViewById(R.id.partition_4up);
		Button b3 = (Button) layout.findViewById(R.id.partition_10up);
		
		
		b1.setOnClickListener(partitionListener);
		b2.setOnClickListener(partitionListener);
		b3.setOnClickListener(partitionListener);
		
		
		
	}
	
	
	
	@SuppressWarnings("deprecation")
	private void showPopup(int option) {
		LayoutInflater inflater = 
				(LayoutInflater) getSystemService
				(LAYOUT_INFLATER_SERVICE); 
		final View layout = inflater.inflate
				(R.layout.popup_layout, 
						(ViewGroup)findViewById(R.id.popup_menu_root));	
	    layout.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);

		

		
		float density = getResources().getDisplayMetrics().density;
	    // 120 dp in pixels, rounded. At density 2.625 this gives 315.5, truncated to 315.
	    int height = (int) (120 * density + 0.5);
	
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    int iWidth = display.getWidth(); 
	    
	    
	    
		// The popup spans the full screen width and is focusable.
		pw = new PopupWindow(layout, iWidth, height, true);
		 final Button closeButton = (Button) layout.findViewById(R.id.close_button);
		 closeButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		   pw.dismiss();
		  }
		 });
		 
		 
		
		if (option == 0) {
			((TextView)layout.findViewById(R.id.popup_text)).setText(getString(R.string.copies));
			layout.findViewById(R.id.copies_buttons).setVisibility(View.VISIBLE);
			setupCopyButtons(layout);

			// Only the current count is highlighted. The other buttons keep the backgrounds the
			// layout gives them.
			if (selectedNumCopies == 1) 
				layout.findViewById(R.id.copies_1).setBackgroundResource(R.drawable.copies_selected1);
			if (selectedNumCopies == 2) 
				layout.findViewById(R.id.copies_2).setBackgroundResource(R.drawable.copies_selected2);
			if (selectedNumCopies == 3) 
				layout.findViewById(R.id.copies_3).setBackgroundResource(R.drawable.copies_selected3);
			if (selectedNumCopies == 4) 
				layout.findViewById(R.id.copies_4).setBackgroundResource(R.drawable.copies_selected4);
			if (selectedNumCopies == 5) 
				layout.findViewById(R.id.copies_5).setBackgroundResource(R.drawable.copies_selected5);
			if (selectedNumCopies == 6) 
				layout.findViewById(R.id.copies_6).setBackgroundResource(R.drawable.copies_selected6);
			if (selectedNumCopies == 7) 
				layout.findViewById(R.id.copies_7).setBackgroundResource(R.drawable.copies_selected7);
			if (selectedNumCopies == 8) 
				layout.findViewById(R.id.copies_8).setBackgroundResource(R.drawable.copies_selected8);
			if (selectedNumCopies == 9) 
				layout.findViewById(R.id.copies_9).setBackgroundResource(R.drawable.copies_selected9);
			if (selectedNumCopies == 10) 
				layout.findViewById(R.id.copies_10).setBackgroundResource(R.drawable.copies_selected10);
			
		}
		else if (option == 1) {
    ((TextView)layout.findViewById(R.id.popup_text)).setText(getString(R.string.partition));
			layout.findViewById(R.id.partition_buttons).setVisibility(View.VISIBLE);
			setupPartitionButtons(layout);
			if (selectedPartition == 0) 
				layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up_selected);
			else if (selectedPartition == 1) 
				layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up_selected);
			else if (selectedPartition == 2) 
				layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.p10up_selected);
		}
		pw.setAnimationStyle(android.R.style.Animation_InputMethod);

		// A background drawable is set together with setOutsideTouchable, so touches outside reach
		// the interceptor as ACTION_OUTSIDE.
		pw.setBackgroundDrawable(new BitmapDrawable());
	    pw.setOutsideTouchable(true);
	    // Any touch on the popup stops the auto-close timer, and a touch outside also dismisses
	    // it. A button pick starts the timer again through its listener.
	    pw.setTouchInterceptor(new View.OnTouchListener() {
	    	   @Override
	    	   public boolean onTouch(View v, MotionEvent event) {
	    		   StopTimer();
	    	      if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
	    	        pw.dismiss();
	    	         return true;
	    	      }
	    	      return false;
	    	   }
	    	});
			pw.showAtLocation(layout, Gravity.BOTTOM,  0,  0);
			
			StartTimer();
			
	}	
	   
	        	
	
	
	
	  private void StartTimer() {
	      // Removing the task first keeps only one run pending and restarts the full delay.
	      m_hTimer.removeCallbacks(m_oUpdateTimeTask);
	      m_hTimer.postDelayed(m_oUpdateTimeTask, iSleep_Time);
	    }

	   private void StopTimer() {
	      m_hTimer.removeCallbacks(m_oUpdateTimeTask);
	      
	    }


	/**
	 * Only one progress dialog exists at a time. The render runs off the UI thread at preview size
	 * with lowQualityOK set. Its worker always posts -2, even after an Exception or Error, so
	 * handler always dismisses the dialog.
	 */
	private void preparePreviewImage() {
		try {
			if (pd==null)
				pd = ProgressDialog.show(this, "", "", true, false);
			// The render recycles the bitmap that the view shows, so the view lets it go first.
			((ImageView) findViewById(R.id.mainLayout)).setImageBitmap(null);

			Thread thread = new Thread(new Runnable() {
				public void run() { 
					try {
						// In portrait the two sizes are passed swapped, and prepareImageToPrint
						// swaps them back. The bitmap therefore ends up displayWidth wide and
						// displayHeight high.
						if (!portraitMode) {
							prepareImageToPrint(displayWidth,displayHeight,true);
						} else {
							prepareImageToPrint(displayHeight, displayWidth,true);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					} catch (Error e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(-2);
				}
			});  
			thread.start();            		
		} catch(Exception ex) {
			ex.printStackTrace();
			handler.sendEmptyMessage(-2);
		} catch (Error e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-2);
		}
	}	
	
	@Override
	protected void onPause() {
		super.onPause();

		android.util.Log.d("test","Pausing preview");
		
		// Destroying the connection and clearing conn lets input work again on return. It also
		// makes handler skip conn.startConnection if a print worker posts -1 later.
		if (conn!=null) {
			conn.destroy();
			conn=null;
		}
		
		ImageView imageView=(ImageView) findViewById(R.id.mainLayout);
		if (imageView!=null) {
			imageView.setImageBitmap(null);
		}
		// The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
		if (original!=null) {
			original.recycle();
			original=null;
			System.gc();
		}
		if (pd!=null) {
			pd.dismiss();
			pd=null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ImageView imageView=(ImageView) findViewById(R.id.mainLayout);
		if (imageView!=null) {
			imageView.setImageBitmap(null);
		}
		Log.d("test","Resuming preview");
	
		// Every resume re-renders from bitmapUri, so an image picked in ImageSelector appears once
		// this screen comes back.
		preparePreviewImage();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		findViewById(R.id.button_print).setEnabled(true);//Reactivate the print button in case the Debugging mode prompt was earlier clicked
		// Asks for garbage collection while a render or a connection alert is active.
		if (pd!=null || (conn!=null && conn.alertActive==true)) {
			Runtime.getRuntime().freeMemory();
			Runtime.getRuntime().gc();
		}
			
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the layout, the copy count and the ten slot URIs as strings under keys bitmap0 to
		// bitmap9.
		outState.putInt("selectedpartition", selectedPartition);
		outState.putInt("selectedcopies", selectedNumCopies);
		for (int i = 0;i<10;i++) {
			outState.putString("bitmap"+i, bitmapUri[i].toString());
		} 
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so these values replace the copy count of 1 that initialize sets.
		super.onRestoreInstanceState(savedInstanceState);
		selectedPartition =savedInstanceState.getInt("selectedpartition");
		selectedNumCopies =savedInstanceState.getInt("selectedcopies");
		for (int i = 0;i<10;i++) {
			bitmapUri[i] =Uri.parse(savedInstanceState.getString("bitmap"+i));
		} 
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		// Result of a cell touch in mode 0 or 2.
		case REQ_IMAGE_SELECT:
			if(data != null) {
				try {
					Uri uri =Uri.parse(data.getData().toString());
					
					//The following code is to detect low resolution images 
				
					InputStream imageInput = null;
					try {
						imageInput = getApplicationContext().getContentResolver().openInputStream(uri);
					} catch (FileNotFoundException e1) {
					}
					// In 1-up the picked image replaces originalUri and all ten slots, and gets
					// the same low-resolution check as onCreate. In 4-up and 10-up only the
					// touched slot changes, with no check.
					if (selectedPartition == 0){
					originalUri=uri;
					for (int index=0; index<10;index++){ 
						bitmapUri[index]=uri;	
					} 
					
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					bounds.inPurgeable=true;
					Rect rect = new Rect();
					BitmapFactory.decodeStream(imageInput, rect,bounds);
					imageInput.close();
					if(bounds.outWidth<=1000 && bounds.outHeight<=1000)
					{
			        Log.d("PreviewBm :",String.valueOf(bounds.outWidth));
			        Log.d("PreviewBm1 :",String.valueOf(bounds.outHeight));
					
					//if image is of low resolution, prompt user
			      
					{
						
						
						 AlertDialog.Builder builder = new AlertDialog.Builder(this);

				    		builder.setTitle("Quality Alert")
						.setMessage("Resolution too low for good quality print")
						.setCancelable(false)
							.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						}
						});    		
							
							AlertDialog alert = builder.create();
					    	alert.show();
					}
						
				}
					}
					else if (imageInput != null)
						imageInput.close();
					
					// The touched slot takes the new image, and originalUri follows slot 0. The
					// sheet is redrawn in onResume, which runs after this callback.
					bitmapUri[selectedButtonIndex]=uri;
					if (selectedButtonIndex==0) {
						originalUri=uri;
					}
					((AlphaImageButton) findViewById(R.id.button_save)).setImageResource(R.drawable.icon_save);
					findViewById(R.id.button_save).setOnClickListener(this);
                    
					System.gc();
				} catch(Exception e) {e.printStackTrace();}
				
			}
			break;

			

		// Result of a layer touch in mode 1. The picked URI goes to CropPhoto without keeping it
		// in history, and this preview finishes. If data is null, the exception is caught and
		// nothing happens.
		case REQ_CROP_IMAGE_SELECT:
			try {
				((ImageView) findViewById(R.id.mainLayout)).setImageBitmap(null);
				String curImgURI=data.getData().toString();
				Intent i= new Intent();
				i.setClass(getBaseContext(), CropPhoto.class);
				
				i.putExtra("URI", curImgURI); 
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    	startActivity(i); 
		    	finish(); 
			} catch (Exception e) {
				
			}
			break;
		}
	}
	
	public String getRealPathFromURI(Uri contentUri) {
		// Looks up the file path in the MediaStore DATA column. A null cursor, an empty cursor or
		// a missing column throws, and initialize then falls back to the URI path.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index); 
	} 

	public void initialize() {
		// Detects portrait orientation from the source file, then registers this activity for
		// touches on the image view and clicks on the six buttons.
		if (!initializationComplete) {
			if (originalUri!=null) {
				try {
					String filename;
					try { 
						filename = getRealPathFromURI(originalUri);
					} catch(Exception e) {
						filename = originalUri.getPath();
					}
					portraitMode=SharedData.isPortraitImage(filename);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// Starts at one copy. A restored instance state overrides this later.
				selectedNumCopies =1;
				
				findViewById(R.id.mainLayout).setOnTouchListener(this);
				findViewById(R.id.button_home).setOnClickListener(this);
				findViewById(R.id.button_copies).setOnClickListener(this);
				findViewById(R.id.button_partition).setOnClickListener(this);
				findViewById(R.id.button_share).setOnClickListener(this);
				findViewById(R.id.button_save).setOnClickListener(this);
				findViewById(R.id.button_print).setOnClickListener(this);
				findViewById(R.id.button_share).setVisibility(View.VISIBLE);
				findViewById(R.id.label_share).setVisibility(View.VISIBLE);
		     		
				// Mode 1 hides the partition control and its label and shows save. Other modes
				// leave the save button as the layout sets it.
				if(mode == 1)
				{
					findViewById(R.id.button_partition).setVisibility(View.GONE);
					findViewById(R.id.label_partition).setVisibility(View.GONE);
					findViewById(R.id.button_save).setVisibility(View.VISIBLE);
					findViewById(R.id.label_save).setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}	
			initializationComplete=true;
		}
	}	

	boolean checkDebuggingMode() {
		int checkDebugMode = 0;
		try {
			// A missing setting counts as 0, which shows the prompt below.
			checkDebugMode = android.provider.Settings.Secure.getInt( getContentResolver(), android.provider.Settings.Secure.ADB_ENABLED );
		} catch (Settings.SettingNotFoundException e) {}
		
		// When ADB is off, the dialog's OK button tries developer-settings actions in turn and
		// finally the application settings screen.
		if(checkDebugMode == 0) {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.usb_enable));
			alertDialog.setMessage(getString(R.string.usb_on));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					try {
						startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
					} catch (Exception e) {
						try {
							startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
						} catch (Exception e2) {
							try {
								startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
							} catch (Exception e3) {
								try {
									startActivity(new Intent("android.settings.APPLICATION_SETTINGS"));
								} catch (Exception e4) {}
							}
						}
					}
				}
			});
			alertDialog.show();
		}
		// Any value other than 1 returns false. Values other than 0 and 1 also show no prompt.
		return (checkDebugMode == 1);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {       
			if (pd!=null) {
				pd.dismiss(); 
				pd=null;
			}
			// -1 comes from the startConnection worker and -2 from a preview render. Any other
			// code comes from the Connection this handler is passed to. It re-renders the preview
			// and clears conn, which re-enables input.
			if(msg.what == -1) {
				//Start the printer connection, unless the screen was left meanwhile (onPause cleared conn)
				if (conn!=null)
					conn.startConnection(Preview.preview, handler);
			} else if(msg.what == -2) {
				// original is null when both bitmap allocations in prepareImageToPrint ran out of
				// memory.
				if(original != null) {
					ImageView imageView=(ImageView) findViewById(R.id.mainLayout);
					imageView.setPadding(0, 0, 0, 0);
					imageView.setImageBitmap(original);
				} else {
					Toast.makeText(Preview.this, "Unable to load image", Toast.LENGTH_SHORT).show();
				}
			} else {
				preparePreviewImage();
				conn=null;
			}
		}
	};	

	private void startConnection(boolean updateFirmware) {
		
		
		if(pd==null)
			pd = ProgressDialog.show(this, "", "", true, false);
		// conn is set on the UI thread before the worker starts, so onClick and onTouch ignore
		// input from this point on. The worker keeps its own reference, as onPause may clear conn.
		final Connection conn = this.conn = new Connection();	
		((ImageView) findViewById(R.id.mainLayout)).setImageBitmap(null);
		Thread thread = new Thread(new Runnable() {
			// The worker reads selectedNumCopies when it runs, so the copy count is fixed at that
			// moment.
			public void run() {
				conn.printComplete = false;
					conn.numCopies = selectedNumCopies;
					try {
						// Modes 0 and 2 render the sheet at 1800x1200 in full quality and send it
						// as JPEG bytes. The bitmap is then recycled at once to free memory before
						// the connection starts.
						if (mode==0 || mode==2) {//For simple crop operation or for a test print or for a non photo page share intent, simply write the image to be printed to the flash
							prepareImageToPrint(1800,1200, false);
							conn.fileData = SharedData.getJpegBytes(original);
							original.recycle();
							original=null;
						}
						else {
							// When SharedData.recreateImages is set, the composition bitmap is
							// first saved as JPEG at quality 90 under defaultPrintName.
							if (SharedData.recreateImages) {
								try {
									if(SharedData.tempBitmapForSimpleComposition!=null) { //File name=No change, do not copy from tempBitmap to defaulPrintName.jpg
										String saveFileName=getApplicationContext().getFilesDir().getAbsolutePath()+"/"+SharedData.defaultPrintName;
										SharedData.saveBitmapAsJpeg(SharedData.tempBitmapForSimpleComposition, saveFileName,90);
									}
								} catch(Exception ex) {
									ex.printStackTrace();
								}
							}//recreateImages end
							
							// The print data is the whole composite file, read into a buffer sized
							// from available() in a single read.
							InputStream is = openFileInput(SharedData.defaultTemplateName);//Open the input stream to the composite cover image (note that all images are read from application data) 
							conn.fileData = new byte[is.available()];
							is.read(conn.fileData, 0, is.available());
							is.close();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				handler.sendEmptyMessage(-1);//Call conn.startConnection
			}
		});  
		thread.start();            		
	}

	/**
	 * Delegates to SharedData with the same arguments.
	 */
	Bitmap getScaledAndRotatedBitmapForPreview(Uri uri, int width, int height) {
	    return SharedData.getScaledAndRotatedBitmap(uri, width, height);
	}	

	/**
	 * Synchronized so a preview render and a print render never build original at the same time.
	 * The result is a white RGB_565 bitmap, and one allocation retry follows an OutOfMemoryError.
	 * If the retry also fails, original stays null and nothing is drawn.
	 */
	synchronized void prepareImageToPrint(int width,int height, boolean lowQualityOK) {
			if (original!=null) {
				original.recycle();
				original=null;
				System.gc();
			}
			// In portrait the requested size is swapped, so a print request for 1800x1200 gives a
			// 1200x1800 sheet.
			if (portraitMode) {
				int temp=width;
				width=height;
				height=temp;
			}
			
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);		
			try {
				original = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {//In case of an out of memory error, try a second time to create the bitmap
				try {
					if (original!=null) original.recycle();
					original=null;
					original = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				} catch (OutOfMemoryError e1) {
					if (original!=null) original.recycle();
					original =null;
					return;			
				}
			}
			Canvas c = new Canvas(original); 
			c.drawColor(Color.WHITE);//Clear bitmap from any previous content 
		  // Clearing the cache before and after keeps SharedData's cache scoped to this single
		  // render.
		  SharedData.clearCache();
			if (selectedPartition == 0) {
				SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width, height, paint,portraitMode,lowQualityOK);
			}
			else if (selectedPartition == 1) {
				// 4-up places each image in a half-size cell: slot 0 top-left, slot 1 bottom-left,
				// slot 2 top-right and slot 3 bottom-right. At 1800x1200 each cell is 900x600, and
				// slot 3 starts at (900,600).
				width/=2;height/=2;
				SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[1], 0, height, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[2], width, 0, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[3], width, height, width, height, paint,portraitMode,lowQualityOK);
			}
			else if (selectedPartition == 2) {
				// 10-up works in quarter units. Slots 4 and 5 are double-size images, top and
				// bottom, in the middle two columns. Slots 0 to 3 run down the left column and
				// slots 6 to 9 down the right. At 1800x1200 a unit is 450x300, slot 4 covers
				// (450,0) to (1350,600), and slot 9 starts at (1350,900).
				width/=4;height/=4;
				SharedData.drawBitmapToCanvas(c, bitmapUri[4], width, 0, 2*width, 2*height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[5], width, 2*height, 2*width, 2*height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[1], 0, height, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[2], 0, 2*height, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[3], 0, 3*height, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[6], 3*width, 0, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[7], 3*width, height, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[8], 3*width, 2*height, width, height, paint,portraitMode,lowQualityOK);
				SharedData.drawBitmapToCanvas(c, bitmapUri[9], 3*width, 3*height, width, height, paint,portraitMode,lowQualityOK);
			}		  
		  SharedData.clearCache();
	}

		@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (pd!=null || conn!=null)//Do not click again if one click has been initiated
			return false;
		if (mode==1) {
			if (collageMode)//Layer selection is handled only outside collage mode
				return false; 
			ImageView imageView=(ImageView) findViewById(R.id.mainLayout);
			int width = imageView.getWidth();
			int height = imageView.getHeight();

			// The preview is assumed to sit centred in the view at displayWidth x displayHeight,
			// so these are the margins subtracted from the touch point.
			int startX = (width/2)-(displayWidth/2);
			int startY = (height/2)-(displayHeight/2);

			int dw = displayWidth;
			int dh = displayHeight;
			TemplateSet.Template t = SharedData.selectedTemplate;
			// Template units are converted to view pixels. With a template width of 1800 and
			// displayWidth 900, scaleX is 0.5, so a layer at x 200 and width 400 spans 100 to 300.
			float scaleX = (float)dw/t.width;
			float scaleY = (float)dh/t.height;
			int x=(int) event.getX();
			int y=(int) event.getY();
			x-=startX;
			y-=startY;
			TemplateSet.Template.Layer l;
        	int left,right,top,bottom;
        	for(int i = 0; i < SharedData.selectedTemplate.layers.size(); i++) {
        		l = SharedData.selectedTemplate.layers.get(i);
        		left=(int) (l.topLeft.x * scaleX);
        		right=(int) ((l.topLeft.x + l.width) * scaleX);
        		top=(int) (l.topLeft.y * scaleY);
        		bottom=(int) ((l.topLeft.y + l.height) * scaleY);
          
        		// Layer bounds are inclusive on every side. The hit layer index is stored for the
        		// crop flow that follows the picker.
        		if (x>=left && x<=right && y>=top && y<=bottom) {
        			SharedData.layerToApplyCroppedImage=i;
					// Released before leaving, since onPause recycles the bitmap this view shows.
					imageView.setImageBitmap(null);
					
					// Start ImageSelector
					Intent intent = new Intent();
 					intent.setClass(this, ImageSelector.class);
					intent.putExtra("GetResult",true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, REQ_CROP_IMAGE_SELECT);		
        		}
        	}
        	return false;		
			
		} else if (mode==0||mode==2) {
			ImageView imageView=(ImageView) findViewById(R.id.mainLayout);
			int x=(int) event.getX();
			int y=(int) event.getY();

			int width = imageView.getWidth();
			int height = imageView.getHeight();
			int startX=width/2-displayWidth/2;
			int startY=height/2-displayHeight/2;

			// Only touches strictly inside the centred preview count. Touches on the margins are
			// ignored.
			if (x>startX && x< width-startX && y>startY && y<height-startY)// Touch should be on the image, not elsewhere 
			{	
				Log.d("test", "Touch:"+x+", "+y+":"+displayWidth+","+displayHeight+": "+width+","+height);

				x-=startX;y-=startY;

				// Maps selectedPartition 0, 1 and 2 to 1, 2 and 4 cells per side.
				int cellsPerSide=1; 
				if (selectedPartition==1) 
					cellsPerSide=2;
				else if (selectedPartition==2) 
					cellsPerSide=4;
				int cellWidth=displayWidth/cellsPerSide;
				int cellHeight=displayHeight/cellsPerSide;

				int column=x/cellWidth;
				int row=y/cellHeight;
				// Cells are numbered down each column first, as cell = column*cellsPerSide + row.
				// In 10-up (cellsPerSide=4) with displayWidth 400, cellWidth is 100, so a touch at
				// x=350, y=60 gives column 3, row 0 and cell 12.
				int cell=column*cellsPerSide+row;
				// These remaps fold the 4x4 grid onto the ten slots drawn by prepareImageToPrint.
				// The two double-size centre images cover columns 1-2, so cells 4, 5, 8 and 9 hit
				// slot 4, and cells 6, 7, 10 and 11 hit slot 5. The right column, cells 12-15,
				// becomes slots 6-9. In 4-up, cells 0-3 already match slots 0-3, with slot 1
				// bottom-left and slot 2 top-right.
				if (cell==4||cell==5||cell==8||cell==9) cell=4;
				else if (cell==6||cell==7||cell==10||cell==11) cell=5;
				else if (cell>11) cell-=6;
				Log.d("test","Cell: "+cell);
				// onActivityResult reads this to know which slot the picked image replaces.
				selectedButtonIndex = cell;

				try {
					imageView.setImageBitmap(null);
					// Start ImageSelector
					Intent intent = new Intent();
 					intent.setClass(this, ImageSelector.class);
					intent.putExtra("GetResult",true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The picked image arrives in onActivityResult as REQ_IMAGE_SELECT.
					startActivityForResult(intent, REQ_IMAGE_SELECT);
				} catch(Exception ex) {
					ex.getStackTrace();
				}
			}
		}
		return false;
	}
}
