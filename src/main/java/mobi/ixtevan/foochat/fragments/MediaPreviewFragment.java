/*
 * Previews one image or video before it is sent in a chat, and opens a media chooser first when no
 * path was supplied. onCreate builds an ImageUploadEngine that reports loading and results back to
 * this fragment. onActivityResult hands picker results to that engine, and they arrive in
 * onResult, which fills the preview. Send copies the chosen path and type into the ChatActivity
 * host and backs out; cancel backs out without setting them.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import mobi.ixtevan.foochat.ChatActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.jalviza.imageuploader.ImageUploadEngine;
import mobi.jalviza.imageuploader.ImageUploadEngine.Result;
import mobi.jalviza.imageuploader.LoadingListener;

public class MediaPreviewFragment extends DardashaFragment implements
		OnClickListener,LoadingListener,ImageUploadEngine.MediaChooseCallback {



	private Button cancel;
	private Button send;
	private ImageView picture;
	private VideoView video;
	private String path;
	private MediaController mediaController;
	private int mediatype;
	private static String PARAM_PATH = "mediapath";
	private static String PARAM_TYPE = "mediatype";
	private ImageUploadEngine uploadEngine;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uploadEngine = new ImageUploadEngine.Builder(this, savedInstanceState).setLoadingListener(this)
				.build();
		if(getArguments() != null){
			path = getArguments().getString(PARAM_PATH);
			// A missing type key falls back to TYPE_IMAGE.
			mediatype = getArguments().getInt(PARAM_TYPE, ImageUploadEngine.TYPE_IMAGE);
		}
		// A null or empty path means there is nothing to preview yet, so the chooser opens right
		// away.
		if(path == null || path.length() < 1){
			uploadEngine.performMediaChoose(mediatype);
		}
		
	}

    
	@Override
	public void GUI(Bundle state) {
		super.GUI(state);
		cancel = (Button) findViewById(R.id.cancelButton);
		send = (Button) findViewById(R.id.sendButton);
		picture = (ImageView) findViewById(R.id.previewImage);
		video = (VideoView) findViewById(R.id.previewVideo);
		
		mediaController = new MediaController(mContext);
        mediaController.setAnchorView(video);
        video.setMediaController(mediaController);
		cancel.setOnClickListener(this);
		send.setOnClickListener(this);
	}

	@Override
	public int getContentView(Bundle state) {
		return R.layout.fragment_media_preview;
	}

	
	public static BaseFragment newInstance(String path, int mediatype) {
		MediaPreviewFragment fragment = new MediaPreviewFragment();
		Bundle args = new Bundle();
		args.putString(PARAM_PATH, path);
		args.putInt(PARAM_TYPE, mediatype);
		fragment.setArguments(args);
		return fragment;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			mActivity.onBackPressed();
			break;
		// Passes the path and type through ChatActivity's public fields and then backs out, so the
		// host must be a ChatActivity.
		case R.id.sendButton:
			((ChatActivity)getActivity()).mediaPath = this.path;
			((ChatActivity)getActivity()).mediaType = mediatype;
			mActivity.onBackPressed();
			break;
			
		default:
			break;
		}
		
	}

	@Override
	public void onLoadingDone() {
		mActivity.hideLoader();
	}

	@Override
	public void onLoadingStarted() {
		mActivity.showLoader();
	}

	@Override
	public void onResult(Result result) {
		// A cancelled choice leaves the screen, and an error result changes nothing. Any type
		// other than TYPE_IMAGE is played in the VideoView.
		if(result.isCanceled())
			mActivity.onBackPressed();
		else if(!result.isError()){
			mediatype = result.getType();
			path = result.getPath();
			Log.v("debug", " path is: "+path+" and type is: "+mediatype);
			if(mediatype == ImageUploadEngine.TYPE_IMAGE){
				video.setVisibility(View.GONE);
				picture.setVisibility(View.VISIBLE);
				picture.setImageURI(Uri.parse(path));
			}
			else{
				picture.setVisibility(View.GONE);
				video.setVisibility(View.VISIBLE);
				video.setVideoURI(Uri.parse(path));
	            // A timeout of 0 keeps the controls showing until they are hidden explicitly.
	            mediaController.show(0);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception from the engine counts as not handled, so the result then goes to the
		// superclass.
		boolean b = false;
        try {
			b = uploadEngine.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {}
        if (!b) {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}

}
