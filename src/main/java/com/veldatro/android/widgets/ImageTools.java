/*
 * Cuts the bottom third of the image out flipped vertically and draws both onto a canvas one third
 * taller. It then paints a vertical gradient over the reflection band so the band's alpha fades
 * from partial to none.
 */
package com.veldatro.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

public final class ImageTools {
	private ImageTools() {
	}

	/**
	 * The image with its mirror image below it, a third of its height, fading out downwards; no
	 * image (a failed download) gives none.
	 */
	public static Bitmap createReflectedImage(Context context, Bitmap image) {
		if (image == null) {
			return null;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		// Integer division: a 100-pixel-high image gets a 33-pixel reflection and a 133-pixel
		// result.
		int reflection = height / 3;
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap mirrored = Bitmap.createBitmap(image, 0, height - reflection, width, reflection, flip, false);
		Bitmap result = Bitmap.createBitmap(width, height + reflection, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(image, 0, 0, null);
		canvas.drawBitmap(mirrored, 0, height, null);
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height, 0, height + reflection, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN keeps the pixels already drawn, scaled by the gradient's alpha. Only the
		// reflection band fades, and the gradient's own colour is never painted.
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, height + reflection, fade);
		return result;
	}
}
