/*
 * Decodes an image from a file or a content Uri into a Bitmap shrunk by a power of two toward a
 * requested size. Both public entry points wrap their source in an ImageSource and share one
 * private decoder. That decoder reads the stream twice, once for the dimensions only and then
 * again for the pixels with the chosen sample size. I/O failures are logged and give null.
 */
package eu.calrator.coupani.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {
	private static final String TAG = "BitmapDecoder"; 

	
	/**
	 * Each source must be openable more than once, since the decoder opens a fresh stream for each
	 * pass.
	 */
	private interface ImageSource {
		public InputStream openInputStream() throws FileNotFoundException;
	}
	
	private static class FileImageSource implements ImageSource {
		
		File file;
		
		public FileImageSource(File gFile) {
			file = gFile;
		}

		@Override
		public InputStream openInputStream() throws FileNotFoundException {
			return new FileInputStream(file);
		}
	}
	
	
	private static class UriImageSource implements ImageSource {
		
		Uri uri; 
		Context context;
		
		public UriImageSource(Uri gUri, Context gContext) {
			uri = gUri;
			context = gContext;
		}

		@Override
		public InputStream openInputStream() throws FileNotFoundException {
			return context.getContentResolver().openInputStream(uri);
		}
	}
	
	
	public static Bitmap decodeFile(File gFile, int gRequiredImageWidth, int gRequiredImageHeight) {
		return decodeFile(new FileImageSource(gFile), gRequiredImageWidth, gRequiredImageHeight);
	}

	
	
	public static Bitmap decodeFile(Uri uri, Context gContext, int gRequiredImageWidth, int gRequiredImageHeight) {
		return decodeFile(new UriImageSource(uri, gContext), gRequiredImageWidth, gRequiredImageHeight);
	}


	
	private static Bitmap decodeFile(ImageSource gImage, int gRequiredImageWidth, int gRequiredImageHeight) {
		Bitmap b = null;

		//Decode image size
		try {
			int scale = 1;

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (InputStream in = gImage.openInputStream()) {
				BitmapFactory.decodeStream(in, null, o);
			}

			// A non-positive requirement drops that dimension from the limit; with neither limited
			// the image is decoded at full size.
			final int REQUIRED_WIDTH = gRequiredImageWidth > 0 ? gRequiredImageWidth : Integer.MIN_VALUE;
			final int REQUIRED_HEIGHT = gRequiredImageHeight > 0 ? gRequiredImageHeight : Integer.MIN_VALUE;

			//Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			while(REQUIRED_WIDTH > 0 || REQUIRED_HEIGHT > 0){
				// Halving stops as soon as either half would fall below its limit, so the result
				// stays at least the requested size. Example: 1600x1200 with 400x300 gives 800x600
				// (scale 2), then 400x300 (scale 4), then 200 < 400 stops it, so the scale is 4. A
				// MIN_VALUE limit never makes this test true.
				if((width_tmp/2 < REQUIRED_WIDTH) || (height_tmp/2 < REQUIRED_HEIGHT)){
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inScaled = false;
			o2.inSampleSize = scale;
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			// The first stream was consumed by the bounds pass, so a new one is opened for the
			// real decode.
			try (InputStream in = gImage.openInputStream()) {
				b = BitmapFactory.decodeStream(in, null, o2);
			}
			
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		}

		return b;
	}
		
	
}
