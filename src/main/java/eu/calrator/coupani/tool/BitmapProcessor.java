package eu.calrator.coupani.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

/**
 * Cropping, fitting and rotating helpers; each returns a new or the same bitmap rather than
 * changing the input in place.
 */
public class BitmapProcessor {
	
	
	/**
	 * Oriznuti bitmapy tak, aby pomer vyski a sirky byl stejny jako zadany pomer.
	 * @param gBitmap Vstupni bitmapa
	 * @param gDstWith Sirka vystupu
	 * @param gDstHeight Vyska vystupu
	 * @return
	 */
	public static Bitmap createSectioAurea(final Bitmap gBitmap, int gDstWith, int gDstHeight, Context context) {
		Bitmap bmp = gBitmap;
		
		int width = gBitmap.getWidth();
		int height = gBitmap.getHeight();
		
		//Porovnat pomery, a pripadne tu vetsi ustrihnout.
		float widthRatio = width / (float)gDstWith;
		float heightRatio = height / (float)gDstHeight;
		
		// Only the dimension that is relatively too large is cropped; equal ratios skip cropping
		// and only scale.
		if (widthRatio > heightRatio) {
			
			int newWidth = height * gDstWith / gDstHeight;
			int x = (width - newWidth) / 2;
			int y = 0;
			
			if (newWidth > 0) {
				bmp = Bitmap.createBitmap(bmp, x, y, newWidth, height, null, true);
			}
			
		} else if (widthRatio < heightRatio) {
			
			// Example: 1000x1000 into 200x100 keeps a 1000x500 band starting at y=166. One third
			// of the excess is cut from the top and two thirds from the bottom, so the upper part
			// is favoured.
			int newHeihgt = width * gDstHeight / gDstWith;
			int x = 0;
			int y = (height - newHeihgt) / 3;
			
			if (newHeihgt > 0) {
				bmp = Bitmap.createBitmap(bmp, x, y, width, newHeihgt, null, true);
			}
			
		}
		
		//Zmensit vysledny obrazek.
		bmp = android.graphics.Bitmap.createScaledBitmap(bmp, gDstWith, gDstHeight, true);
				
		return bmp;
	}
	
	
	public static Bitmap scaleToFitIn(final Bitmap gBitmap, int gMaxWidth, int gMaxHeight, Context context, boolean scaleByDensity) {
		Bitmap bmp = gBitmap;
		// Example: a bitmap with density 320 gives 2, doubling both limits; the int fields
		// truncate the product.
		float density = (scaleByDensity?((float) bmp.getDensity() / (float) DisplayMetrics.DENSITY_DEFAULT):1f);
				
		gMaxWidth *= density;
		gMaxHeight *= density;

		int width = gBitmap.getWidth();
		int height = gBitmap.getHeight();
				
		//Porovnat pomery a vybrat ten mensi.
		float widthRatio = gMaxWidth / (float) width;
		float heightRatio = gMaxHeight / (float) height;
		
		// The smaller ratio makes the result fit both limits; it can also enlarge a small bitmap.
		float finalRatio = widthRatio > heightRatio ? heightRatio : widthRatio;
				
		//Zmenit velikost podle pomeru.
		bmp = android.graphics.Bitmap.createScaledBitmap(bmp, (int)(width * finalRatio), (int)(height * finalRatio), true);
				
		return bmp;
	}
	
	
	/**
	 * When a new bitmap is made the input is recycled, so callers must use only the returned one.
	 * Zero degrees, null input or out of memory return the input unchanged.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth()/2, (float) b.getHeight()/2);
            try {
                Bitmap b2 = Bitmap.createBitmap(
                            b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
                // Pri nedostatku pameti se vrati puvodni bitmapa.
            }
        }
        return b;
	}
	
	
}
