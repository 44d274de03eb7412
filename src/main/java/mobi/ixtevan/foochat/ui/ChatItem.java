/*
 * Chat-list row that draws a separator bitmap along its bottom edge, one image when pressed and
 * another otherwise. onLayout decides the drawing direction from the stored language setting and
 * measures the horizontal offset from the participant image. onDraw then mirrors the bitmap for
 * right-to-left layouts. onDraw depends on the rtl flag and offset set by a previous layout pass.
 */
package mobi.ixtevan.foochat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.utils.S;

public class ChatItem extends RelativeLayout{
	
	View v;
	int offset = 0;
	/**
	 * Pixels above the row's bottom edge where the separator's top is placed.
	 */
	int heightoffset = 3;
	boolean rtl = true;
	Bitmap selected;
	Bitmap notselected;
	Matrix selectedMatrix;
	Matrix notselectedMatrix;

	public ChatItem(Context context) {
		super(context);
		selected = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_separator_selected);
		notselected = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_separator_white);
	}


	public ChatItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // ViewGroups skip onDraw by default; without this the separator would not be drawn.
        setWillNotDraw(false);
        
        selected = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_separator_selected);
		notselected = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_separator_white);
        
		// Reused on every draw so onDraw does not allocate.
		selectedMatrix = new Matrix();
		notselectedMatrix = new Matrix();

        
    }
	
	public ChatItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		selected = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_separator_selected);
		notselected = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_separator_white);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Any language other than "English" is treated as right-to-left.
		rtl = S.prefs.getLanguage(getContext()).equals("English") ? false : true;
		
		if (rtl) {
			offset = this.findViewById(R.id.participantImage).getWidth();
		} else {
			offset = this.findViewById(R.id.participantImage).getLeft();
		}
		
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Only the pressed state changes what is drawn; the other states are just logged.
		int[] states = getDrawableState();
		boolean pressed = false;
		for ( int i = 0; i < states.length; i++ ) {
			int state = states[i];
			if ( state == android.R.attr.state_pressed) {
				Log.v("habib", "pressed");
				pressed = true;
			}
			if ( state == android.R.attr.state_focused) {
				Log.v("habib", "focused");
			}
			if ( state == android.R.attr.state_selected) {
				Log.v("habib", "selected");
			}
			if ( state == android.R.attr.state_activated) {
				Log.v("habib", "activated");
			}
		}

		
		if (pressed) {
			if (rtl) {
				
				// Flipping around x=0 puts the bitmap at [-w, 0], and the translation moves it to
				// [offset, offset+w]. With w=100 and offset=60, it spans 60 to 160 mirrored.
				selectedMatrix.setScale(-1, 1);
				selectedMatrix.postTranslate(selected.getWidth() + offset, this.getHeight() - heightoffset);
				
				canvas.drawBitmap(selected, selectedMatrix, null);
			} else {	
				canvas.drawBitmap(selected, offset, this.getHeight() - heightoffset, null);
			}
		} else {
			if (rtl) {
				
				notselectedMatrix.setScale(-1, 1);
				notselectedMatrix.postTranslate(notselected.getWidth() + offset, this.getHeight() - heightoffset);
				
				canvas.drawBitmap(notselected, notselectedMatrix, null);
			} else {	
				canvas.drawBitmap(notselected, offset, this.getHeight() - heightoffset, null);
			}
		}
		
	}
}
