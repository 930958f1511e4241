package com.calravio.bollecommon.imagepicker;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Log;

import com.calravio.bollecommon.SharedData;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

//This is responsible for maintaining the information regarding the images imported from gallery//

public class ImageCollection {

	/**
	 * One bucket per bucket ID, in the order each ID is first seen. With the newest-first query,
	 * that is the order of each folder's newest image.
	 */
	public ArrayList<ImageBucket> buckets = new ArrayList<ImageBucket>();
	static final int THUMB_QUALITY = 100;
	static int THUMB_SIZE = 75;
	private Activity parent;
	
	public ImageCollection(Activity parent) {
		this.parent = parent;
	}
	
	// finds a bucket based on its bucketID. If the bucket is not in the collection, 
	// it is created on the fly!
	public ImageBucket findBucket(String bucketID, String bucketName) {


		// Linear search, repeated for every image loaded.
		for (ImageBucket temp : buckets) {
			if (temp.id.compareTo(bucketID) == 0)
			{
				return temp;
			}
		}
		
		// If the bucket was not found, we create one
		
		ImageBucket temp = new ImageBucket(bucketID, bucketName);
		buckets.add(temp);
		return temp;
	}
	

	// Loads image data from phone card and populates buckets and images
	
	public void loadData(boolean panoramaOnly) {
		try {

				// Sorted newest first. Internal storage is queried only when the external query
				// returns null.
				Cursor cursor = parent.managedQuery(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
						null, MediaStore.Images.Media.DATE_ADDED + " DESC");
				
				if (cursor == null) {
					cursor = parent.managedQuery(
							MediaStore.Images.Media.INTERNAL_CONTENT_URI, null,
							null, null, MediaStore.Images.Media.DATE_ADDED
									+ " DESC");
				}
				
				int idColumn = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int dataColumn = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int sizeColumn = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
				int bucketIDColumn = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
				int bucketDisplayColumn = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				// -1 means the column is absent, and sizes are then read from the file.
				int widthColumn = -1, heightColumn = -1;
				try {
					widthColumn = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
					heightColumn = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
				} catch (Exception ex) {
					// We ignore the width and height if they are not there
				}

				int max = cursor.getCount();
				

				try{
					for (int i = 0; i < max; i++) {
						cursor.moveToPosition(i);

						Image temp = new Image();
						temp.id = cursor.getString(idColumn);
						temp.path = cursor.getString(dataColumn);
						temp.size = cursor.getLong(sizeColumn);

						// A panorama here means width at least twice the height. A 4000x1800 image
						// is kept and a 3000x2000 image is skipped.
						if (panoramaOnly) {
							temp.width = 0; 
							temp.height = 0;

							if (widthColumn != -1) {
								temp.width = cursor.getInt(widthColumn);
								temp.height = cursor.getInt(heightColumn);
								// If the image is not a panorama, the continue
								if (temp.width < temp.height * 2)
									continue;
							} else {
								try {
									Rect r = new Rect();
									BitmapFactory.Options opts = new BitmapFactory.Options();
									// Reads only the dimensions and allocates no pixels.
									opts.inJustDecodeBounds = true;

									FileInputStream in = new FileInputStream(new File(
											temp.path));
									BitmapFactory.decodeStream(in, r, opts);
									in.close();
									temp.width = opts.outWidth;
									temp.height = opts.outHeight;

									// If the image is not a panorama, the
									// continue
									if (temp.width < temp.height * 2)
										continue;
								} catch (Exception ex) {
									// If the size cannot be read, the image is kept
								}
							}
						}

						// This gives us the ID for the bucket - a String
						temp.bucketID = cursor.getString(bucketIDColumn); 
						temp.bucketName = cursor.getString(bucketDisplayColumn);

						ImageBucket bucket = findBucket(temp.bucketID,
								temp.bucketName);

						// We add the image to the bucket
						bucket.addImage(temp);

					}
					
					cursor.close();
				}
				catch(Exception ex) {
					 ex.printStackTrace();
				}

				Log.d("bolle", "Final list of buckets:");
				for (int i = 0; i < buckets.size(); i++) {
					Log.d("bolle",
							"\t:" + buckets.get(i).id + " ("
									+ buckets.get(i).name + "), "
									+ buckets.get(i).images.size()
									+ " images");
						}
				
			} 
		catch (Exception ex) {

		} 
		
		catch (Error err) {
			}
		
		}


	/**
	 * Builds a matrix that fits the thumbnail into a THUMB_SIZE square and undoes the EXIF
	 * rotation.
	 */
	public static void calculateImageRotationMatrix(Image image) {
		String filename = image.path;
		ExifInterface exif;
		int orientation = 0;
		int rotate = 0;
		int imgw = 0;
		int imgh = 0;

		try {
			exif = new ExifInterface(filename);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

			imgw = image.thumb.getWidth();
			imgh = image.thumb.getHeight();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Orientations 3/4 map to 180, 5/6 to 90 and 7/8 to -90. The mirrored variants are treated
		// as plain rotation. 1, 2 and a missing tag give 0.
		if (orientation == 3 || orientation == 4)
			rotate = 180;
		if (orientation == 5 || orientation == 6)
			rotate = 90;
		if (orientation == 7 || orientation == 8)
			rotate = -90;

		Matrix m = new Matrix();
		float scale;
			
		// Scales the longer side to THUMB_SIZE. For example, a 96x72 thumb gives 75/96 ≈ 0.78,
		// which makes it 75x56.
		if (imgw>imgh)
			scale = (float)THUMB_SIZE/imgw; 
		else
			scale = (float)THUMB_SIZE/imgh; 
		
		m.setScale(scale,scale);

		// Rotating about the origin moves the image into negative coordinates. The translate
		// shifts it back inside the square.
		if (rotate != 0) {
			m.postRotate(rotate, 0, 0);
			if (rotate > 0) {
				if (rotate >= 180)
					m.postTranslate(THUMB_SIZE, THUMB_SIZE);
				else
					m.postTranslate(THUMB_SIZE, 0);
			} else {
				m.postTranslate(0, THUMB_SIZE);
			}
		}
		image.matrix = m;
	}


	public static boolean loadThumb(Image image) { 
		// loads the thumb into memory if it is not there already
		if (image.thumb == null) {
			image.thumbName = image.bucketID + "_" + image.id + "_" + image.size+"_"+image.dateModified + ".thumb";
			try {
				image.thumb = MediaStore.Images.Thumbnails.getThumbnail(SharedData.main.getContentResolver(), Long.parseLong(image.id), MediaStore.Images.Thumbnails.MICRO_KIND, null);
				calculateImageRotationMatrix(image);
				return true;
			}
			catch(Exception ex) {
				
			}
		}
		return false;
	}

	/**
	 * Frees every thumbnail bitmap. loadThumb reloads them later because thumb is null again.
	 */
	public void purge() {
		for (int i=0; i<buckets.size(); i++) {
			ImageBucket b = buckets.get(i);
			for (int j=0; j<b.images.size(); j++) {
				Image img = b.images.get(j);
				if (img.thumb != null) {
					img.thumb.recycle();
					img.thumb = null;
					System.gc();
				}
			}
		}
		
	}

}
