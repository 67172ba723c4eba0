package com.mx.garralia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

public final class AppUtils {

	private AppUtils() {
	}

	/** Opens url with an ACTION_VIEW intent (in a new task when context is not an Activity). */
	public static void openNewUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * @return an ARGB_8888 bitmap of w x h with the drawable drawn over it, or null when the
	 *         drawable is null or a size is not positive
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
		if (drawable == null || w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** @return the bitmap as PNG bytes, or null for null */
	public static byte[] bitmap2byte(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** @return the real size of the default display, in pixels */
	@SuppressWarnings("deprecation")
	public static Point getScreenRealResolution(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getRealSize(size);
		return size;
	}

	/** @return the width in pixels of the current display metrics */
	public static int getCurScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
