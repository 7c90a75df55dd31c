/*
 * Keeps its own zoom matrix. A pinch rescales it around the fingers' focus within [1, maxZoom], a
 * one-finger drag translates it while zoom is above 1, and apply composes it with a centred fit of
 * the drawable into the view. maxZoom starts at 1, so nothing zooms until setMaxZoom raises it.
 */
package info.telsavo.rasteniya.classes;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that two fingers zoom, up to the maximum zoom, and one finger pans while zoomed.
 */
public class TouchImageView extends ImageView {

	private float maxZoom = 1f;
	private float zoom = 1f;
	private float lastX, lastY;
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Example: zoom 2, factor 3 and maxZoom 4 give newZoom 4, so the matrix is scaled
				// by 4/2 = 2. Once zoom is back at 1, the matrix is reset, which drops any pan.
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
				zoom = newZoom;
				if (zoom == 1f) matrix.reset();
				apply();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
				&& !scaleDetector.isInProgress() && zoom > 1f) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			apply();
		}
		// The last position is stored on every event, so a drag after a finger lifts moves from
		// where the previous event left off.
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	/**
	 * The zoom matrix applies on top of the view's own fit of the image.
	 */
	private void apply() {
		if (getDrawable() == null) return;
		Matrix fit = new Matrix();
		fit.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		fit.postConcat(matrix);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(fit);
	}
}
