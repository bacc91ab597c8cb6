/*
 * Turns a picked or captured photo into a square profile JPEG. beginSelection opens a chooser that
 * offers the gallery and the camera. The camera is told to write into a new temp file, and that
 * file's path is returned to the caller. processImage then takes the chosen URI and copies content
 * URIs to a temp file. It decodes the image subsampled, crops it to the centre square, scales it
 * to profilePhotoMaxSize on each side, rotates it by its EXIF orientation and writes the JPEG to
 * destUri. Each bitmap step recycles the bitmap it replaced, so only the returned one stays
 * usable.
 */
package com.bratador.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.groupapp.app.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SelectPhotoManager {
	
	/**
	 * Side length in pixels of the saved square photo, and also the target size passed to
	 * getBitmap for subsampling.
	 */
	public static final int profilePhotoMaxSize = 640;
	
	// The activity to use from which to launch intents
	private Activity _context;
	
	public SelectPhotoManager(Activity context) {
		_context = context;
	}
	
	/**
	 * Reads the EXIF orientation tag from a local file and falls back to ORIENTATION_NORMAL when
	 * the tag is absent. Only file URIs are accepted because ExifInterface is given a path. The
	 * path is the URI text with its scheme prefix removed.
	 */
	public static int getImageOrientation(Uri uri) throws IOException {
		
		if (!uri.getScheme().equalsIgnoreCase("file")) {
			throw new IllegalArgumentException("uri scheme must be 'file://");
		}
		
		String path = uri.toString().replace("file://", "");
		ExifInterface exif = new ExifInterface(path);
		return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}
	
	/**
	 * Maps an EXIF orientation to degrees of rotation. Mirrored or transposed orientations and
	 * unknown values fall to the default and give 0, so no rotation is applied for them.
	 */
	public static int getRotationDegrees(int orientation) {
		int rotationDegrees = 0;
		switch(orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				rotationDegrees = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotationDegrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotationDegrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotationDegrees = 270;
				break;
			default:
				break;
		}
		return rotationDegrees;
	}
	
	/**
	 * A multiple of 360 returns the input untouched. Otherwise the whole bitmap is redrawn through
	 * a rotation matrix. For 90 or 270 the width and height swap, which leaves the size unchanged
	 * for the square photos from processImage. The input bitmap is recycled, so callers must use
	 * only the returned one.
	 */
	private static Bitmap rotateImage(Bitmap img, int rotationDegrees){
		if (rotationDegrees % 360 != 0) {
			int w = img.getWidth(); 
			int h = img.getHeight(); 
			Matrix mtx = new Matrix(); 
			mtx.preRotate(rotationDegrees); 
			Bitmap resImg = Bitmap.createBitmap(img, 0, 0, w, h, mtx, false); 
			img.recycle();
			img = resImg;
		}
		return img;
	}
	
	/**
	 * Opens destUri as a plain file path, so destUri must be a file URI, and any existing file
	 * there is overwritten.
	 */
	public static void writeImageAsJpeg(Bitmap img, Uri destUri) throws IOException {
		File file = new File(destUri.getPath());
		FileOutputStream out = null;

		try {
		   out = new FileOutputStream(file);
		   // Quality is 90 of 100. A file that can't be opened or written throws, so the caller
		   // knows the photo was not saved.
		   if (!img.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
		       throw new IOException("could not write " + file);
		   }
		} finally {
		   try {
		       // Close failures are ignored, so an exception from the try block is the one the
		       // caller sees.
		       out.close();
		   } catch (Throwable ignore) {}
		}
	}
	
	/**
	 * Crops the centred square whose side is the shorter dimension. Example: 1500x1000 gives an x
	 * offset of 750 - 500 = 250 and a 1000x1000 crop, and a portrait 1000x1500 crops from y 250.
	 * Square input is returned as is; otherwise the input is recycled.
	 */
	private static Bitmap getSquareImage(Bitmap img) {
        if(img.getWidth() != img.getHeight()) {
        	Bitmap squareImg = null;
            if(img.getWidth() >= img.getHeight()) {
            	squareImg = Bitmap.createBitmap(img, img.getWidth()/2 - img.getHeight()/2, 0, img.getHeight(), img.getHeight());
            } else {
            	squareImg = Bitmap.createBitmap(img, 0, img.getHeight()/2 - img.getWidth()/2, img.getWidth(), img.getWidth());
            }
            img.recycle();
            img = squareImg;
        }
        return img;
	}

	/**
	 * createScaledBitmap can hand back the same object when no scaling is needed, so the input is
	 * recycled only when a new bitmap was made. Bilinear filtering is on.
	 */
	public static Bitmap resizeBitmap(Bitmap img, int width, int height) {
		Bitmap resizedImg = Bitmap.createScaledBitmap(img, width, height, true);
		if (resizedImg != img) {
			img.recycle();	
		}
		return resizedImg;
	}
	
    /**
     * Picks the largest power-of-two subsample that keeps both decoded dimensions at or above the
     * request. Example: a 3000x2000 image with a 640x640 request has halves of 1500 and 1000. At 1
     * both halves exceed 640, so the value becomes 2. At 2 the height half of 500 no longer
     * exceeds 640, so 2 is returned and the image decodes at 1500x1000. An image already within
     * the request returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
	
	/**
	 * Returns the absolute path of the temp file handed to the camera. The caller keeps it so it
	 * can find the captured photo when the activity result for resultTag arrives.
	 */
	public String beginSelection(int resultTag) throws IOException {

		// Create temporary file for photo to be stored
		File photoFile = createTempImageFile();
		Uri photoFileUri = Uri.fromFile(photoFile);
		
     	Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);

		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
		
		String pickTitle = _context.getString(R.string.global_selectPhotoOrTakeNew);
		Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);

		// Adds the camera capture as an extra choice alongside the apps that answer the image
		// pick.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });

		_context.startActivityForResult(chooserIntent, resultTag);	    
		return photoFile.getAbsolutePath();
	}
	
	/**
	 * Creates a new, empty, uniquely named .jpg in the app's external cache directory.
	 */
	public File createTempImageFile() throws IOException {
		return File.createTempFile("bratador", ".jpg", _context.getExternalCacheDir());
	}
	
	public void processImage(Uri sourceUri, Uri destUri) throws FileNotFoundException, IOException {

		// Content URIs are copied into a local file first because getImageOrientation reads EXIF
		// data only from a file path.
		if (sourceUri.getScheme().equalsIgnoreCase("content")) {
    		// copy to temp external file so we can read image orientation and compress as jpeg
    		File tmpFile = createTempImageFile();
    		Uri tmpFileUri = Uri.fromFile(tmpFile);
    		copyFile(sourceUri, tmpFileUri);
    		sourceUri = tmpFileUri;
    	}
		
		Bitmap img = getBitmap(sourceUri, profilePhotoMaxSize, profilePhotoMaxSize);
		// Cropping before resizing keeps the aspect ratio, so scaling the square to 640x640 does
		// not distort it.
		img = getSquareImage(img);
		img = resizeBitmap(img, profilePhotoMaxSize, profilePhotoMaxSize);
		// Orientation is read from the source file because a decoded Bitmap carries no EXIF data.
		// Rotation comes last, so it works on the small square image.
		int orientation = getImageOrientation(sourceUri);
		int rotationDegrees = getRotationDegrees(orientation);
		img = rotateImage(img, rotationDegrees);
		writeImageAsJpeg(img, destUri);
	}
	
	/**
	 * Streams bytes from one URI to another through the content resolver in 1 KB chunks,
	 * truncating the destination with mode "w". Both content and file URIs resolve here.
	 */
	public void copyFile(Uri from, Uri to) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(_context.getContentResolver().openInputStream(from));
			bos = new BufferedOutputStream(_context.getContentResolver().openOutputStream(to, "w"));
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = bis.read(buf)) != -1) {
		        bos.write(buf, 0, len);
		    }
		    // Flushed here, so a failed write throws instead of being lost in close below.
		    bos.flush();
		} finally {
		    // A failed copy throws to the caller once the streams are closed.
		    try {
		        if (bis != null) bis.close();
		        if (bos != null) bos.close();
		    } catch (IOException e) {
		    	// Close failures are only printed, so a completed copy is not reported as failed.
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds set, fills only outWidth and
	 * outHeight, and these set inSampleSize. The second pass decodes the pixels at that reduced
	 * size. Each pass opens the URI again because the first pass uses up its stream.
	 */
	public Bitmap getBitmap(Uri uri, int reqWidth, int reqHeight) throws IOException {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        readBitmapFromUriWithOptions(uri, options);
        
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return readBitmapFromUriWithOptions(uri, options);
	}
	    
    /**
     * Opens the URI through the content resolver for a single decode and closes the stream in the
     * finally block.
     */
    private Bitmap readBitmapFromUriWithOptions(Uri uri, BitmapFactory.Options options) throws IOException {
    	InputStream is = null;
		Bitmap img = null;
		try {
			is = _context.getContentResolver().openInputStream(uri);
		    // Returns null when the stream cannot be decoded. The caller then receives null. A URI
		    // that can't be opened throws to the caller.
		    img = BitmapFactory.decodeStream(is, null, options);	
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return img;
    }
}
