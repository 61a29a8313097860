/*
 * Builds the view's drawing cache and returns that cached bitmap.
 */
package me.ixvera.masks.utils;

import android.graphics.Bitmap;
import android.view.View;

public class ViewToBitmap {
	public static Bitmap convertViewToBitmap (View view){
		view.buildDrawingCache();
		return view.getDrawingCache();
	}
}
