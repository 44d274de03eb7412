/*
 * Finger-drawing canvas with colour, opacity, brush size, eraser and a limited undo. A stroke
 * builds up in currentPath and is previewed over canvasBitmap in onDraw. On touch-up it is
 * committed to canvasBitmap and stored with its Paint in an undo list of at most five entries.
 * Older strokes are merged into tempBitmap, which acts as the fixed base that undo copies before
 * replaying the remaining list. Every Paint setter copies the Paint so stored strokes keep their
 * own settings. The bitmaps and canvases exist only after onSizeChanged, so drawing, touch and
 * startNew need that first.
 */
package mobi.ixtevan.foochat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import mobi.ixtevan.foochat.R;

public class DrawingView extends View{
	
	//drawing path
	private Path currentPath=null;
	//drawing and canvas paint
	private Paint currentPaint, canvasPaint;
	//initial color
	private int paintColor = 0xFF660000;
	private int alpha = 255;
	//canvas
	private Canvas drawCanvas;
	//canvas bitmap
	private Bitmap canvasBitmap, tempBitmap;
	private Canvas tempCanvas;
	//brush sizes
	private float brushSize, lastBrushSize, eraserSize;
	//erase toggle
	private boolean erase=false;
	
	/**
	 * Strokes kept separately for undo; older ones can no longer be undone.
	 */
	private int maxUndos = 5;
	
	private ArrayList<UndoData> paths = new ArrayList<UndoData>();
	
	public DrawingView(Context context, AttributeSet attrs){
		super(context, attrs);
		setupDrawing();
	}
	
	
	
	private void setupDrawing(){
		//get drawing area setup for interaction 
		currentPath = new Path();
		currentPaint = new Paint();
		currentPaint.setColor(paintColor);
		brushSize = getResources().getInteger(R.integer.medium_size);
		eraserSize = getResources().getInteger(R.integer.medium_size); 
		lastBrushSize =brushSize;
		currentPaint.setAntiAlias(true);
		currentPaint.setStrokeWidth(brushSize);
		currentPaint.setStyle(Paint.Style.STROKE);
		currentPaint.setStrokeJoin(Paint.Join.ROUND);
		currentPaint.setStrokeCap(Paint.Cap.ROUND);
		
		currentPaint.setAlpha(alpha);
		
		canvasPaint = new Paint(Paint.DITHER_FLAG);
	}
	
	//size assigned to view
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawCanvas = new Canvas(canvasBitmap);
		tempCanvas = new Canvas(tempBitmap);
		// A size change starts from blank bitmaps, discarding the drawing and undo history.
		paths = new ArrayList<UndoData>();
	}
	
	//draw view
	@Override
	protected void onDraw(Canvas canvas) {
		
		canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
		// Eraser strokes are applied directly to the bitmap while moving, so no preview is drawn
		// for them.
		if ( !erase )
			canvas.drawPath(currentPath, currentPaint);
	}
	
	
	//respond to touch interaction
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
	float touchX = event.getX();
	float touchY = event.getY();

	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN:
		currentPath.moveTo(touchX, touchY);
		// In erase mode the CLEAR paint clears pixels immediately, so the erased area shows while
		// the finger moves.
		if ( erase )
			drawCanvas.drawPath(currentPath, currentPaint);
		break;
	case MotionEvent.ACTION_MOVE:
		currentPath.lineTo(touchX, touchY);
		if ( erase )
			drawCanvas.drawPath(currentPath, currentPaint);
		break;
	case MotionEvent.ACTION_UP:
		paths.add(new UndoData(currentPath, currentPaint));
		// E.g. the sixth stroke makes the list 6 long; the oldest is merged into tempBitmap,
		// leaving 5.
		if ( paths.size() > maxUndos ) {
			UndoData d = paths.remove(0);
			tempCanvas.drawPath(d.path, d.paint);
		}

		drawCanvas.drawPath(currentPath, currentPaint);
		// A fresh Path is needed because the stored UndoData keeps a reference to the finished
		// one.
		currentPath = new Path();
		break;
	default:
		// Other actions are not consumed and trigger no redraw.
		return false;
	}
	invalidate();
	return true;

	}
	
	//update color
	public void setColor(String newColor){
		invalidate();
		//set color
		paintColor = Color.parseColor(newColor);
		// Copying rather than changing the Paint keeps colours of strokes already in the undo list
		// unchanged.
		currentPaint = new Paint(currentPaint);
		currentPaint.setColor(paintColor);
		currentPaint.setAlpha(alpha);
	}
	
	/**
	 * Takes an int, so it is a separate overload from View.setAlpha(float) and changes only the
	 * stroke opacity.
	 */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		currentPaint = new Paint(currentPaint);
		currentPaint.setAlpha(alpha);
	}
	
	public int getCurrentAlpha() {
		return alpha;
	}
	
	//set brush size
	public void setBrushSize(float newSize){
		// Converts density-independent units to pixels for the current screen.
		float pixelAmount = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
	    newSize, getResources().getDisplayMetrics());
		brushSize=pixelAmount;
		//create a new paint object with this stroke width
		currentPaint = new Paint(currentPaint);
		currentPaint.setStrokeWidth(brushSize);
	}
	
	//get and set last used brush size
	public void setLastBrushSize(float lastSize){
		lastBrushSize=lastSize;
	}
	public float getLastBrushSize(){
		return lastBrushSize;
	}
	
	public void setEraserSize(float size) {
		eraserSize = size;
		currentPaint = new Paint(currentPaint);
		// The size is applied as the stroke width unchanged, with no unit conversion.
		currentPaint.setStrokeWidth(eraserSize);
	}
	
	public float getEraserSize() {
		return eraserSize;
	}
	
	//set erase true or false
	public void setErase(boolean isErase){
		erase=isErase;
		if (erase) {
			currentPaint = new Paint(currentPaint);
			// CLEAR makes strokes reset pixels to transparent instead of painting.
			currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}  else {
			currentPaint = new Paint(currentPaint);
			currentPaint.setXfermode(null);
		}
	}
	
	//start new drawing
	public void startNew(){

		
		// Undo history is emptied first so no old stroke is replayed onto the new bitmaps.
		paths.clear();
		clearBitmaps();
		
		// the old bitmaps are recycled; onSizeChanged made them at the view's size
		tempBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					
		drawCanvas = new Canvas(canvasBitmap);
		tempCanvas = new Canvas(tempBitmap);
		drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		invalidate();
	}
	
	public void undoDraw(){
		if ( paths.size() == 0 ) return;
		if ( paths.size() > 0)
			paths.remove(paths.size()-1);
		// Rebuilds from the merged base and replays remaining strokes, e.g. three stored strokes
		// with nothing merged leave an empty base plus two strokes.
		canvasBitmap = tempBitmap.copy(tempBitmap.getConfig(), true);
		drawCanvas = new Canvas(canvasBitmap);
		for ( int i = 0 ; i < paths.size() ; i++ ) {
			drawCanvas.drawPath(paths.get(i).path, paths.get(i).paint);
		}
		
		// Once nothing is left to undo, the in-progress path is reset too.
		if ( paths.size() == 0 )
			currentPath = new Path();
		invalidate();
	}
	
	/**
	 * Keeps a stroke with the Paint it was drawn with. The pair stays as drawn because setters
	 * replace currentPaint with a copy and touch-up starts a new Path.
	 */
	private class UndoData {
		public Path path;
		public Paint paint;
		
		public UndoData(Path path, Paint paint) {
			this.path = path;
			this.paint = paint;
		}
	}
	
	/**
	 * Both bitmaps must exist (after onSizeChanged). Once recycled they cannot be drawn until
	 * replaced, as startNew does right after.
	 */
	public void clearBitmaps() {
		tempBitmap.recycle();
		canvasBitmap.recycle();
	}
	
	
}
