/*
 * Builds file paths inside the app's private files directory and derives image dimensions from the
 * screen size.
 */
package mobi.fendatra.lebanesephotos.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

public class DownloadUtilities {
	public static final String EXTENSION = ".pdf";
	/**
	 * Keeps the url from its last separator, separator included. For example, ".../docs/a.pdf"
	 * gives filesDir + "/" + "/a.pdf". A url with no separator makes substring(-1) throw.
	 */
	public static String getFile(Context c,String url){
		return c.getFilesDir().getAbsolutePath()+File.separator + url.substring(url.lastIndexOf(File.separator));
	}
	
	public static String getTempFile(Context c){
		return c.getFilesDir().getAbsolutePath()+File.separator + "tempfile";
	}
	
	public static class ThumbSize {
		public int width;
		public int height;
	}
	
	/**
	 * Produces filesDir/magId/part_i.png. For example, magId "m1", part 2 and i 3 give
	 * filesDir/m1/2_3.png.
	 */
	public static String getImageFile(Context c,String magId, int part, int i){
		
		return c.getFilesDir().getAbsolutePath()+File.separator + magId+File.separator +part+"_"+i+ ".png";
	}
	
	public static String getImageFolder(Context c,String magId ){
		
		return c.getFilesDir().getAbsolutePath()+File.separator + magId;
	}
	
	public static ThumbSize getImageSizeDownload(Context context){
		return getImageSize(context, 1.5);
	}
	public static ThumbSize getImageSize(Context context){
		return getImageSize(context, 5);
	}
	
	@SuppressLint("NewApi")
	public static ThumbSize getImageSize(Context context, double divider) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		ThumbSize value = new ThumbSize();
		
		// Display.getSize exists from API 13. Older devices fall back to getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			value.width= Math.min(size.x, size.y);
			value.height = Math.max(size.x, size.y);
		} else {
			value.width=Math.min(display.getWidth(), display.getHeight());
			value.height = Math.max(display.getWidth(), display.getHeight());
			
		}
		
		value.width = (int)(value.width/divider);
		value.height = (int)(value.height/divider);
		return value;	    		 
	}
}
