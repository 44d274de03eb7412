/*
 * Draws a bitmap stretched to fill the drawable's bounds, shrunk by margin on every side, and
 * clipped to rounded corners by painting a rounded rectangle with a bitmap shader.
 */
package mobi.ixtevan.foochat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap scaled to its bounds and drawn inside a rounded rectangle, inset by margin. Its
 * intrinsic size is the width and height it was given.
 */
public class RoundedBitmap extends Drawable {

	private final Bitmap bitmap;
	private final float radius;
	private final int margin, width, height;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public RoundedBitmap(Bitmap bitmap, int radius, int margin, int width, int height) {
		this.bitmap = bitmap;
		this.radius = radius;
		this.margin = margin;
		this.width = width;
		this.height = height;
		// CLAMP repeats the edge pixels past the bitmap's edges, though the local matrix set in
		// draw maps the bitmap onto the whole rectangle.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		rect.set(getBounds());
		rect.inset(margin, margin);
		// FILL scales each axis on its own, so the aspect ratio is not kept: a 100x50 bitmap drawn
		// into a 200x200 rect is scaled by 2 across and by 4 down.
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect,
				Matrix.ScaleToFit.FILL);
		paint.getShader().setLocalMatrix(m);
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent because the rounded corners leave the bounds partly uncovered.
		return PixelFormat.TRANSLUCENT;
	}
}
