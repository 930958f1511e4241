/*
 * Shows a photo for editing and changes it one of two ways: a color matrix driven by three sliders
 * (brightness, contrast, saturation), or, when the EditMode extra is 2, a four-neighbour
 * sharpening filter driven by one slider. Images are decoded and processed on worker threads,
 * which report back to the UI thread through handler messages: -2 shows the current bitmap, -3
 * reports running out of memory, and -1 opens the Preview screen. In color mode, moving a slider
 * only swaps the view's color filter. In sharpen mode, pixels are recomputed when the slider is
 * released. Done renders the edit at 1800x1200, or 1200x1800 for portrait, and writes it as a JPEG
 * to the app's files directory.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class Edit extends Activity implements SeekBar.OnSeekBarChangeListener {
    
    /**
     * The worker threads show this dialog, and the handler dismisses it and clears it on every
     * message.
     */
    private ProgressDialog pd = null;
    private Uri imageUri = null;
    /**
     * The bitmap shown in the view; in sharpen mode it is also the target the filter writes into.
     */
    private Bitmap bitmap = null;
    /**
     * Unsharpened copy, loaded only in sharpen mode; the filter reads from it, so each release of
     * the slider starts again from the untouched pixels instead of sharpening twice.
     */
    private Bitmap original = null;
    /**
     * 2 selects sharpen mode; any other value selects color-matrix mode.
     */
    private int editMode = 0;
    private boolean portraitMode = false;
    private ImageView imageView = null;
    private SeekBar seekbar1 = null;
    private SeekBar seekbar2 = null;
    private SeekBar seekbar3 = null;
    /**
     * Starts as the identity matrix; in sharpen mode it is never rebuilt, so the filter applied in
     * tabButtonClick leaves colors unchanged.
     */
    ColorMatrix cm = new ColorMatrix();
    
    float currentBrightness = 1.0f;   // offset added to each color channel (-100 ~ 100)
    float currentContrast = 1.0f;     // channel scale (0 ~ 2)
    float currentSaturation = 1.0f;   // saturation (0 ~ 2)
    
    float currentSharpness = 0f; // sharpen
    
    /**
     * Preview size in pixels, computed in onCreate and used to decode the preview bitmaps.
     */
    private int width;
    private int height;
    
    /**
     * Builds a 4x5 matrix that scales R, G and B by contrast, adds brightness to each, and leaves
     * alpha alone. It then concatenates a saturation matrix, which is applied first. For example,
     * with saturation 1, contrast 1.2 and brightness 20, a red value of 100 becomes 1.2*100+20 =
     * 140.
     */
    void setColorMatrix(float contrast, float brightness, float saturation) {
        
        // Contrast and brightness matrix
        cm.set(new float[]{ 
            contrast,0,0,0,brightness,               
            0,contrast,0,0,brightness,                  
            0,0,contrast,0,brightness,                  
            0,0,0,1,0,                  
        });
        
        // Saturation matrix
        ColorMatrix cmSat = new ColorMatrix();
        cmSat.setSaturation(saturation);
        // setConcat(A, B) has the effect of applying B and then A, so the saturation change is
        // applied before contrast and brightness.
        cm.setConcat(cm, cmSat);
    }
    
    /**
     * Decodes the preview on a background thread and posts -2 so the UI thread can show it.
     * Bitmaps that are already loaded are kept, so after onPause has cleared them only the missing
     * ones are decoded again.
     */
    private void loadImages() {
        
        // An existing dialog is reused instead of stacking a second one.
        if (pd == null) {
            pd = ProgressDialog.show(this, "", "", true, false);
        } 
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                
                try
                {
                    if (bitmap == null)
                        bitmap = SharedData.getScaledAndRotatedBitmap(imageUri, width, height, true);
                    // Only sharpen mode needs the separate source copy; color mode draws bitmap
                    // through a filter and never changes its pixels.
                    if (editMode == 2 &&
                            original == null)
                    {
                        original = SharedData.getScaledAndRotatedBitmap(imageUri, width, height, true);
                    }                

                    // Views may only be touched on the UI thread, so the result goes through the
                    // handler.
                    handler.sendEmptyMessage(-2);
                }
                catch (Exception ex) {
                    // The dialog closes and the view shows what was decoded.
                    handler.sendEmptyMessage(-2);
                }
                catch (Error err) {
                    // Errors (typically OutOfMemoryError) close the screen through message -3.
                    handler.sendEmptyMessage(-3);
                }
            }
        });
        thread.start();
    }
    
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         
         super.onCreate(savedInstanceState); 
         imageUri = null;
         
         // Missing extras default to 0, which means color mode.
         editMode = getIntent().getIntExtra("EditMode", 0);
         String str = getIntent().getStringExtra("URI");
         if (str != null)
         {
             imageUri = Uri.parse(str);
         }
         // Orientation sets both the preview layout and the size of the saved image in doneClick.
         portraitMode = SharedData.isPortraitImage(imageUri.getPath());
         
         setContentView(R.layout.edit);
         imageView = (ImageView)findViewById(R.id.imageView1);
         
         seekbar1 = (SeekBar)findViewById(R.id.seekBar1);
         seekbar2 = (SeekBar)findViewById(R.id.seekBar2);
         seekbar3 = (SeekBar)findViewById(R.id.seekBar3);
         // Each bar runs 0 to 100 and starts at 50, which onProgressChanged maps to the neutral
         // values. The listener is attached after setProgress, so this initial value does not call
         // onProgressChanged.
         seekbar1.setMax(100);
         seekbar1.setProgress(50);
         seekbar1.setOnSeekBarChangeListener(this);
         seekbar2.setMax(100);
         seekbar2.setProgress(50);
         seekbar2.setOnSeekBarChangeListener(this);
         seekbar3.setMax(100);
         seekbar3.setProgress(50);
         seekbar3.setOnSeekBarChangeListener(this);
         
         // Sharpen mode only uses the second seekbar
         if (editMode == 2)
         {
             seekbar1.setVisibility(View.GONE);
             seekbar3.setVisibility(View.GONE);
             findViewById(R.id.textview1).setVisibility(View.GONE);
             findViewById(R.id.textview3).setVisibility(View.GONE);
             ((TextView)findViewById(R.id.textview2)).setText(getString(R.string.sharpen));
             
             findViewById(R.id.progress1).setVisibility(View.GONE);
             findViewById(R.id.progress3).setVisibility(View.GONE);
         }
         
         // Base on the display resolution to determine the Photo size.
         Display d = getWindowManager().getDefaultDisplay();
         // Landscape preview uses a 3:2 box; on a 720-pixel-wide display this gives width 700 and
         // height (int)(700*0.6667) = 466.
         width = d.getWidth() - 20;
         height = (int)(width * 0.6667);
         if (portraitMode)
         {
             // For portrait, 280dp in total is left for the controls. At density 2 on a
             // 1280-pixel-high display, height is 1280-440-120 = 720 and width is 480.
             int spaceAbove = (int)(220 * getResources().getDisplayMetrics().density);
             height = (int)(d.getHeight() - spaceAbove - 60 * getResources().getDisplayMetrics().density);
             width = (int)(height * 0.6667);
         }
         
         // Update Imageview layout
         if (imageView != null)
         {
             LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
             imageView.setLayoutParams(lp);
         }
    
         loadImages();
     }
     
     @Override
     protected void onPause()
     {
         super.onPause();
         try
         {
             // Recycling frees the pixel memory while the screen is hidden; the fields are set to
             // null so that loadImages, called from onResume, decodes them again.
             if (bitmap != null)
             {
                 bitmap.recycle();
                 bitmap = null;
             }
             if (original != null)
             {
                 original.recycle();
                 original = null;
             }
             // The view is detached from the bitmap so it never draws one that has been recycled.
             if (imageView != null)
                 imageView.setImageBitmap(null);
         }
         catch(Exception ex){}
     }
     
     @Override
     protected void onResume()
     {
         super.onResume();
         // When the shared goBackToHome flag is set, the screen closes instead of reloading.
         if (SharedData.goBackToHome)
         {
             finish();
         }
         else
         {
             loadImages();
         }
     }

     /**
      * Toggles between the unedited look (Before) and the current edit (After). The sliders are
      * disabled while Before is showing, so changes cannot be made that the user cannot see.
      */
     public void tabButtonClick(View v)
     {
         Button before = (Button)findViewById(R.id.buttonBefore);
         Button after = (Button)findViewById(R.id.buttonAfter);
         
         if (v.getId() == R.id.buttonBefore)
         {
             // Contrast 1, brightness 0 and saturation 1 rebuild cm as the identity, so the
             // untouched image shows without changing the saved slider values.
             if (editMode != 2)
                 setColorMatrix(1.0f, 0f, 1.0f);
             else if (imageView != null)
             {
                 imageView.setImageBitmap(original);
                 imageView.invalidate();
             }
             before.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_beforeafter_on));
             after.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_beforeafter_off));
             seekbar1.setEnabled(false);
             seekbar2.setEnabled(false);
             seekbar3.setEnabled(false);
         }
         else
         {
             // Rebuilds the edit from the current values, which were kept while Before was
             // showing.
             if (editMode != 2)
                 setColorMatrix(currentContrast, currentBrightness, currentSaturation);
             else if (imageView != null)
             {
                 imageView.setImageBitmap(bitmap);
                 imageView.invalidate();
             }
             before.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_beforeafter_off));
             after.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_beforeafter_on));
             seekbar1.setEnabled(true);
             seekbar2.setEnabled(true);
             seekbar3.setEnabled(true);
         }
         
         imageView.setColorFilter(new ColorMatrixColorFilter(cm));        
         imageView.invalidate();
     }
     
     @Override
     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
     {
         TextView tv = null;
         // Maps 0..100 to -100..+100 for the label: 75 shows "+50%", 50 shows "0", and 25 shows
         // "-50%".
         int percent = (progress - 50) * 2;

         if (seekBar == seekbar1)
         {
             // Progress 75 gives a brightness offset of +50 added to each channel.
             currentBrightness = (progress - 50) * 2;
             tv = (TextView)findViewById(R.id.progress1);
         }
         else if (seekBar == seekbar2)
         {
             currentContrast = progress / 50f; // 0 ~ 2, 1 by default
             tv = (TextView)findViewById(R.id.progress2);
         }
         else if (seekBar == seekbar3)
         {
             currentSaturation = progress / 50f; // 0 ~ 2, 1 by default
             tv = (TextView)findViewById(R.id.progress3);
         }
         
         if (tv != null)
         {
             if (percent == 0)
                 tv.setText("0");
             else if (percent > 0)
                 tv.setText("+" + percent + "%");
             else
                 tv.setText(percent + "%");
         }
         
         // Color mode only swaps the view's color filter, which is cheap enough to run on every
         // slider step.
         if (editMode != 2)
         {
             Log.d("test", "edit: " + currentBrightness + ", " + currentContrast + ", " + currentSaturation);
             setColorMatrix(currentContrast, currentBrightness, currentSaturation);
                         
             imageView.setColorFilter(new ColorMatrixColorFilter(cm));        
             imageView.invalidate();
         }
         else
         {
             // Maps 0..100 to -2..+2, with 50 giving 0 and 75 giving 1.0. The value is only stored
             // here, and the filter runs when the touch ends.
             currentSharpness = progress / 25f - 2f;
         }
     }
     
     @Override
     public void onStartTrackingTouch(SeekBar seekBar)
     {
         Log.d("test", "Start tracking");
     }
     
     @Override
     public void onStopTrackingTouch(SeekBar seekBar)
     {
         Log.d("test", "stop tracking");
         
         // The sharpen pass touches every pixel, so it runs on a worker thread behind a dialog
         // once, on release, and posts -2 to redisplay bitmap.
         if (editMode == 2)
         {
             pd = ProgressDialog.show(this, "", "", true, false);
             
             Thread thread = new Thread(new Runnable() {
                 public void run() {                     
                     try
                     {
                         applySharpenFilter(currentSharpness);
                     }
                     catch (Exception ex) {
                     }
                     catch (Error err) {
                     }
                     
                     handler.sendEmptyMessage(-2);
                 }
             });
             thread.start();
         }
     }
     
     /**
      * Sets each interior pixel to (4s+1)*centre - s*(sum of the four neighbours), reading from
      * original and writing to bitmap. A flat area stays unchanged because (4s+1)*v - s*4v = v.
      * With s=1, a centre of 100 with neighbours of 80 becomes 500-320 = 180. At s=-0.25 the
      * centre weight is 0, and the pixel becomes the mean of its neighbours.
      */
     public void applySharpenFilter(float strength)
     {
         Bitmap bitmapOld = original;
         int width = bitmapOld.getWidth();
         int height = bitmapOld.getHeight();
         
         // When original is larger than bitmap, reads are shifted by half the difference in size,
         // so the output takes the centre of the source; both preview copies are decoded at the
         // same size, so the shift is 0 there.
         int widthOffset = width - bitmap.getWidth();
         int heightOffset = height - bitmap.getHeight();
         
         float red, green, blue;
         int pixelColor;
         int pixelTemp;
         
         float centreWeight = (strength * 4.0f) + 1.0f;
         
         // Starting at 1 and stopping one short of the edge keeps every neighbour read inside the
         // image; the one-pixel border is not written.
         for(int i = 1; i < width - 1; i++)
         {
             for(int j = 1; j < height - 1; j++)
             {
                 red = 0f;
                 green = 0f;
                 blue = 0f;
                 
                 try
                 {
                     // sum the 4 neighbouring pixels
                     for(int k = 0; k < offsetX.length; k++)
                     {
                         // The offset arrays name the left, right, upper and lower neighbours in
                         // turn.
                         pixelColor = bitmapOld.getPixel(i + offsetX[k] + widthOffset/2, j + offsetY[k] + heightOffset/2);
                         red += Color.red(pixelColor);
                         green += Color.green(pixelColor);
                         blue += Color.blue(pixelColor);
                     }
                     
                     pixelColor = bitmapOld.getPixel(i + widthOffset/2, j + heightOffset/2);
                     red = (centreWeight * Color.red(pixelColor)) - (strength * red);            
                     green = (centreWeight * Color.green(pixelColor)) - (strength * green);            
                     blue = (centreWeight * Color.blue(pixelColor)) - (strength * blue);
                     
                     // Each channel is clamped to 0..255 before it is cast to int, so strong
                     // settings saturate instead of wrapping into another color.
                     if (red < 0f)
                         red = 0f;
                     else if (red > 255f)
                         red = 255f;
                     
                     if (green < 0f)
                         green = 0f;
                     else if (green > 255f)
                         green = 255f;
                     
                     if (blue < 0f)
                         blue = 0f;
                     else if (blue > 255f)
                         blue = 255f;           
                     
                     pixelTemp = Color.argb(255, (int)red, (int)green, (int)blue);
                     // Any exception for a pixel, such as a coordinate outside bitmap, skips that
                     // pixel and leaves the loop running.
                     bitmap.setPixel(i, j, pixelTemp);
                 }
                 catch (Exception ex)
                 { }
             }
         }
     }
     
     public void doneClick(View v)
     {
         pd = ProgressDialog.show(this, "", "", true, false);
         
         // The view lets go of the preview bitmap before the worker recycles it.
         if (imageView != null)
             imageView.setImageBitmap(null);
                 
         // use thread to do the progress in background
         Thread thread = new Thread(new Runnable() {
             public void run() {
                 
                 if (bitmap != null)
                 {
                     bitmap.recycle();
                 }
                 if (original != null)
                 {
                     original.recycle();
                 }
                 
                 // The saved image has a fixed size, independent of the preview size, in 3:2 or
                 // 2:3 order depending on orientation.
                 int width = 1800;
                 int height = 1200;
                 if (portraitMode)
                 {
                     width = 1200;
                     height = 1800;
                 }
                 
                 try
                 {
                     if (editMode != 2)
                     {
                         // Color mode redraws the source image through the same matrix the preview
                         // used, so the saved colors match what was shown.
                         bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                         Canvas c = new Canvas(bitmap);
                         Paint paint = new Paint();
                         paint.setFilterBitmap(true);
                         paint.setDither(false);
                         paint.setAntiAlias(true);
                         paint.setColorFilter(new ColorMatrixColorFilter(cm));
                         
                         // The shared cache is cleared on both sides of the full-size draw.
                         SharedData.clearCache();
                         SharedData.drawBitmapToCanvas(c, imageUri, 0, 0, width, height, paint, portraitMode, false);
                         SharedData.clearCache();
                     }
                     else
                     {
                         // The source is decoded at output size and copied into a new bitmap, so
                         // the filter has a writable target of the same size. Its zero offsets
                         // place every pixel without any shift.
                         original = SharedData.getScaledAndRotatedBitmap(imageUri, width, height, true);
                         bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                         // The filter leaves the one-pixel border, which keeps the photo's own pixels.
                         new Canvas(bitmap).drawBitmap(original, 0, 0, null);
                         applySharpenFilter(currentSharpness);
                         original.recycle();
                         original = null;
                     }
                     
                     // Write Bitmap to File
                     try
                     {
                         // The file name comes from SharedData.defaultTemplateName inside the
                         // app's private files directory. An existing file of that name is
                         // overwritten at JPEG quality 90.
                         String saveFileName = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultTemplateName;
                         FileOutputStream out = new FileOutputStream(new File(saveFileName));
                         bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                         out.close();
                     }
                     catch (Exception ex)
                     {
                         ex.printStackTrace();
                     }
                     
                     bitmap.recycle();
                     bitmap = null;
                 }
                 catch (Exception ex) {
                     ex.printStackTrace();
                 }
                 catch (Error err) {
                     err.printStackTrace();
                 }
                 
                 // -1 is sent even when rendering or saving threw, so the dialog always closes and
                 // the Preview screen opens.
                 handler.sendEmptyMessage(-1);
             }
         });
         thread.start();
     }
     
     /**
      * Created as a field while the activity is built on the main thread, so handleMessage runs on
      * the UI thread for messages posted from the workers.
      */
     private Handler handler = new Handler() { 
         public void handleMessage(Message msg) {
              
             if (pd != null) {
                 pd.dismiss(); 
                 pd = null;
             }
               
             if (msg.what == -1)
             { 
                 // open the preview with the saved photo
                 Intent intent = new Intent();
                 intent.setClass(getBaseContext(), Preview.class);
                 // Both flags are passed to Preview as true for the saved photo.
                 intent.putExtra("CreatePhoto", true);
                 intent.putExtra("Collage", true);
                 startActivity(intent);
             }
             
             else if (msg.what == -2)
             {                 
                 if (imageView != null)
                 {
                     // Shows whatever bitmap holds at this moment, which may be only part of what
                     // was asked for if decoding threw.
                     imageView.setImageBitmap(bitmap);
                     imageView.invalidate();
                 }
             }
             
             else if (msg.what == -3)
             {
                 // -3 comes only from an Error thrown during loadImages; the screen closes rather
                 // than showing a partial image.
                 Toast.makeText(Edit.this, "Out of memory", Toast.LENGTH_SHORT).show();
                 finish();
             }
         }
    };
    
    /**
     * Each index pairs one x and one y step, giving the four direct neighbours used by
     * applySharpenFilter.
     */
    int[] offsetX = new int[]{ -1, 1, 0, 0 };
    int[] offsetY = new int[]{ 0, 0, -1, 1 };
}
