/*
 * Runs a drawing screen: a DrawingView canvas with tool buttons and twelve colour swatches, all
 * sent through one click handler. The brush, eraser and opacity dialogs write straight into the
 * DrawingView, and their sliders are offset by 5, so a slider at 0 gives 5. Saving puts the view's
 * drawing cache into the media store and hands the resulting URI to an ImageLoadTask. When that
 * task finishes, its result is stored on the hosting ChatActivity and the screen backs out. Sensor
 * rotation is turned off while drawing, and the view's bitmaps are cleared on destroy.
 */
package mobi.ixtevan.foochat.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.UUID;

import mobi.ixtevan.foochat.ChatActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.ui.DrawingView;
import mobi.ixtevan.foochat.utils.ImageLoadTask;

public class DrawFragment extends DardashaFragment implements View.OnClickListener{

	/**
	 * Default brush size, read from resources in preGUI; GUI applies it to the canvas, so preGUI
	 * must have run before GUI.
	 */
	private float mediumBrush;

	private DrawingView drawView;
	/**
	 * currPaint is the swatch that currently shows the pressed drawable; only one swatch shows it
	 * at a time.
	 */
	private ImageButton currPaint, drawBtn, eraseBtn,
	newBtn, saveBtn,undoBtn;
	

	
	@Override
	public void preGUI(Bundle savedInstanceState) {
		super.preGUI(savedInstanceState);
		mediumBrush = getResources().getInteger(R.integer.medium_size);

	}
	
	@Override
	public void GUI(Bundle state) {
		super.GUI(state);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		drawView = (DrawingView)findViewById(R.id.drawing);
		drawView.setBrushSize(mediumBrush);
		
		drawBtn = (ImageButton)findViewById(R.id.draw_btn);
		eraseBtn = (ImageButton)findViewById(R.id.erase_btn);
		newBtn = (ImageButton)findViewById(R.id.new_btn);
		saveBtn = (ImageButton)findViewById(R.id.save_btn);
		undoBtn = (ImageButton)findViewById(R.id.undo_btn);
		// The first child of paint_colors must be an ImageButton; it is marked pressed as the
		// starting swatch.
		currPaint = (ImageButton)((LinearLayout)findViewById(R.id.paint_colors)).getChildAt(0);
		currPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));

		
		drawBtn.setOnClickListener(this);
		eraseBtn.setOnClickListener(this);
		newBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		undoBtn.setOnClickListener(this);
		
	    // Every swatch shares this listener, and onClick sends any id it does not recognise to
	    // paintClicked, so no other view may be given this listener.
	    findViewById(R.id.color1).setOnClickListener(this);
	    findViewById(R.id.color2).setOnClickListener(this);
	    findViewById(R.id.color3).setOnClickListener(this);
	    findViewById(R.id.color4).setOnClickListener(this);
	    findViewById(R.id.color5).setOnClickListener(this);
	    findViewById(R.id.color6).setOnClickListener(this);
	    findViewById(R.id.color7).setOnClickListener(this);
	    findViewById(R.id.color8).setOnClickListener(this);
	    findViewById(R.id.color9).setOnClickListener(this);
	    findViewById(R.id.color10).setOnClickListener(this);
	    findViewById(R.id.color11).setOnClickListener(this);
	    findViewById(R.id.color12).setOnClickListener(this);
	}
	
	@Override
	public int getContentView(Bundle state) {
		return R.layout.fragment_drawing;
	}


	/**
	 * Picking a swatch always leaves eraser mode and restores the last brush size, even when the
	 * tapped swatch is already current; the colour only changes for a different swatch. The view
	 * must be an ImageButton, and its tag string is passed to setColor as the colour.
	 */
	public void paintClicked(View view){
		//use chosen color
		drawView.setErase(false);		
		drawView.setBrushSize(drawView.getLastBrushSize());
		if(view!=currPaint){
			//update color
			ImageButton imgView = (ImageButton)view;
			String color = view.getTag().toString();
			drawView.setColor(color);
			imgView.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));
			// The old swatch is reset to unpressed before currPaint moves to the new one, so only
			// one swatch ever looks pressed.
			currPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint));
			currPaint=(ImageButton)view;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.new_btn: 
				newCanvas();
				break;
			case R.id.draw_btn:
				chooseBrushSize();
				break;
			case R.id.erase_btn: 
				erase();
				break;
			case R.id.undo_btn:
				drawView.undoDraw(); break;
			case R.id.save_btn: 
				sendDrawing();
				break;
			// Any id not matched above is taken to be a colour swatch.
			default: paintClicked(v);
		}
	}

	//save drawing
	private void sendDrawing(){
		// The drawing cache must be on for getDrawingCache to return the bitmap that is inserted;
		// it is destroyed again on both the failure path and the normal path.
		drawView.setDrawingCacheEnabled(true);

		//attempt to save
		String imgSaved = MediaStore.Images.Media.insertImage(
				mContext.getContentResolver(), drawView.getDrawingCache(),
				UUID.randomUUID().toString()+".png", "drawing");
		// insertImage gives null when the media store cannot take the drawing; nothing is sent then.
		if (imgSaved == null) {
			drawView.destroyDrawingCache();
			return;
		}
		// The task is given the saved image's URI together with a file of its own in the app cache
		// directory, as the chat row of each drawing keeps its path.
		File file = new File(mContext.getCacheDir(),UUID.randomUUID().toString()+".png");


		// insertImage returns the new image's URI as a string, which is parsed and passed to the
		// task; the task's result string is what the chat activity receives as drawingResult.
		new ImageLoadTask(mContext, file){
			@Override
			protected void onPostExecute(String result) {
				// a second save, or Back, may have closed the drawing already: nothing more is sent
				if (getActivity() == null)
					return;
				((ChatActivity) getActivity()).drawingResult = result;
				// Once the result is stored, backing out closes the drawing screen.
				getActivity().onBackPressed();

			}
		}.execute(Uri.parse(imgSaved));

		drawView.destroyDrawingCache();

	}

	private void newCanvas(){
		// Asks before wiping the canvas: Yes calls startNew, while No only cancels, so the drawing
		// is kept.
		AlertDialog.Builder newDialog = new AlertDialog.Builder(mContext);
		newDialog.setTitle(getResources().getString(R.string.drawing_new_title));

		newDialog.setMessage(getResources().getString(R.string.drawing_new_text));
		newDialog.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				drawView.startNew();
				dialog.dismiss();
			}
		});
		newDialog.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.cancel();
					}
				});
				newDialog.show();
			}
		

	private void chooseBrushSize(){
		final Dialog brushDialog = new Dialog(mContext);
		brushDialog.setTitle(getResources().getString(R.string.brush));
		brushDialog.setContentView(R.layout.dialog_brush_chooser);
		SeekBar brushSize = (SeekBar)brushDialog.findViewById(R.id.seekBar1);
		// The slider range starts at 0 for size 5. For example, a last size of 20 shows progress
		// 15, and moving to progress 15 sets size 20.
		brushSize.setProgress((int)drawView.getLastBrushSize()-5);
		drawView.setErase(false);
		
		
		// Just opening this dialog already switches off the eraser and restores the last brush
		// size, before any slider moves.
		drawView.setBrushSize(drawView.getLastBrushSize());
		
	
		
		brushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
			drawView.setErase(false);
			drawView.setBrushSize(progress+5);
			// The size is also stored as the last brush size, so paintClicked and the next dialog
			// can restore it after erasing.
			drawView.setLastBrushSize(progress+5);
			}
		});
		
		SeekBar brushAlpha= (SeekBar)brushDialog.findViewById(R.id.seekBar2);
		// Opacity uses the same offset of 5: an alpha of 100 shows as progress 95.
		brushAlpha.setProgress(drawView.getCurrentAlpha()-5);
		brushAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser)
			{
			drawView.setErase(false);
			drawView.setAlpha(progress+5);
			}
		});
		

		brushDialog.show();
	}

	@Override
	public void onDestroy() {
	
		super.onDestroy();
		// Releases the canvas bitmaps after the base class teardown; drawView must have been set
		// in GUI by then.
		drawView.clearBitmaps();
	}
	
	private void erase(){
		final Dialog eraserDialog = new Dialog(mContext);
		eraserDialog.setTitle(getResources().getString(R.string.eraser));
		eraserDialog.setContentView(R.layout.dialog_brush_chooser);
		SeekBar brushSize = (SeekBar)eraserDialog.findViewById(R.id.seekBar1);
		// The eraser reuses the brush layout, with the opacity row and its label hidden, since
		// only the size applies.
		RelativeLayout opacityLayout = (RelativeLayout)eraserDialog.findViewById(R.id.opacityLayout);
		TextView text = (TextView)eraserDialog.findViewById(R.id.transparent_text_view);
		opacityLayout.setVisibility(View.GONE);
		text.setVisibility(View.GONE);
		
		drawView.setErase(true);
		// Re-applies the stored eraser size as eraser mode turns on, so the slider below starts
		// from the current eraser width.
		drawView.setEraserSize(drawView.getEraserSize());
		brushSize.setProgress((int)drawView.getEraserSize()-5);

		brushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// The eraser size is kept apart from the brush's last size, so moving this slider
				// does not change the brush.
				drawView.setEraserSize(progress+5);
			}
	});
	eraserDialog.show();
}

}
