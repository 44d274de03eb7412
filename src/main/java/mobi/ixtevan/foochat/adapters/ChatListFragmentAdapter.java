/*
 * Binds each row of a conversation cursor to an item_chats_list row. Each row shows the other
 * participant's nickname, a rendered preview of the last message, its formatted time, an unread
 * badge and an avatar. newView only inflates the layout and bindView fills it from the cursor's
 * current row, so a recycled view depends on bindView resetting each widget it touches. Avatars
 * load from the IMAGE url through ImageViewLoading and are rounded once loading completes. Rows
 * without a usable url get one of four colored placeholders, kept per cursor position in
 * defaultImages so a row keeps its color when it is bound again.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;
import com.fendatra.util.ui.ImageViewLoading;

import java.util.HashMap;
import java.util.Random;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.RoundedBitmap;
import mobi.ixtevan.foochat.utils.S;

public class ChatListFragmentAdapter extends CursorAdapter {
	Context mContext;
	FontProvider provider;
	/**
	 * Maps a cursor position to the placeholder drawable chosen for it. Keys are positions, not
	 * conversations, so if the cursor's order changes a position keeps its earlier color; entries
	 * are never removed.
	 */
	HashMap<Integer, Integer> defaultImages = new HashMap<Integer, Integer>();


	public ChatListFragmentAdapter(Context context, Cursor c ,FontProvider provider) {
		super(context, c);
		this.mContext = context;
		this.provider = provider;
	}

	@Override
	public void bindView(View view, Context context, Cursor cur) {
		TextView participantName = (TextView) view.findViewById(R.id.participantName);
		TextView messageText = (TextView) view.findViewById(R.id.latestmessage);
		TextView timestamp = (TextView) view.findViewById(R.id.messagetime);
		TextView unreadtv = (TextView) view.findViewById(R.id.unread);

		ImageView icon = (ImageView) view.findViewById(R.id.messageicon);
		ImageViewLoading profilepic = (ImageViewLoading) view.findViewById(R.id.participantImage);
		RelativeLayout unreadrl = (RelativeLayout) view.findViewById(R.id.unreadrl);


		String from = cur.getString(cur.getColumnIndex("FROM_USER"));
		int messagestatus =  cur.getInt(cur.getColumnIndex("STATUS"));
		int unread =cur.getInt(cur.getColumnIndex("UNREAD"));

		String avatarurl = cur.getString(cur.getColumnIndex("IMAGE"));
		String message = cur.getString(cur.getColumnIndex("LAST_MESSAGE"));

		participantName.setText(cur.getString(cur.getColumnIndex("NICKNAME")));
		messageText.setText(S.utils.getMessageByHTML(mContext ,message));

		timestamp.setText(S.utils.getDateForMessage(cur.getString(cur.getColumnIndex("LAST_MESSAGE_TIME")),mContext,"MM/dd/yyyy",false));

		// Scale is reset to 1 before the direction is chosen because a recycled view may still be
		// mirrored to -1 from an earlier row. ViewHelper handles API levels up to and including
		// Honeycomb, and View.setScaleX handles the rest.
		if (Build.VERSION.SDK_INT <=Build.VERSION_CODES.HONEYCOMB) {
			ViewHelper.setScaleX(icon, 1);
		}else
		icon.setScaleX(1); 
		
		// When the sender equals the signed-in user's id, the message is outgoing and the icon
		// shows its delivery status. The null check comes first, so a row with no FROM_USER is
		// treated as incoming. A status matching no case leaves whatever image the recycled view
		// already had.
		if(from != null && from.equals(S.prefs.getUserID(mContext))){
			icon.setVisibility(View.VISIBLE);

			// message status: 0 pending, 1 sent, 2 delivered, 8 pending again
			switch(messagestatus){
			case DB.STATUS_UNSENT:
				icon.setImageResource(R.drawable.pending_status);
				break;
			case DB.STATUS_SENT:
				icon.setImageResource(R.drawable.sent_icon);
				break;
			case DB.STATUS_DELIVERED:
				icon.setImageResource(R.drawable.delivered_icon);
				break;
			case DB.STATUS_TOBESENT:
				icon.setImageResource(R.drawable.pending_status);
				break;
			}
		}
		else{
			// Incoming rows use audio_icon. It is mirrored with scale -1 when the stored language
			// equals "arabic", ignoring case.
			icon.setImageResource(R.drawable.audio_icon);

			if(S.prefs.getLanguage(mContext).equalsIgnoreCase("arabic"))
				if(Build.VERSION.SDK_INT <=Build.VERSION_CODES.HONEYCOMB)
					ViewHelper.setScaleX(icon, -1);
				else
					icon.setScaleX(-1);
		}

		// A count of 3 shows "3". Zero hides the badge container with GONE, so it takes no space
		// in the row.
		if (unread != 0){
			unreadrl.setVisibility(View.VISIBLE);
			unreadtv.setText(unread+"");
		}else{
			unreadrl.setVisibility(View.GONE);
		}

		Log.v("ChatListAdapter" ,"profile pic of this user is: " + avatarurl);
		// The url must be non-null and longer than 6 characters. Shorter values, including an
		// empty string, fall through to the placeholder branch.
		if(avatarurl != null && avatarurl.length() > 6){
			// The listener is set before setImageDrawable(avatarurl) starts the load, so the
			// completion callback is in place. On completion the raw image is replaced by a
			// RoundedBitmap built from 10dp and 50dp values converted to pixels.
			profilepic.setListener(new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {  }
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
				@Override
				public void onLoadingCancelled(String imageUri, View view) { }
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if(loadedImage != null)
						profilepic.setImageDrawable(new RoundedBitmap(loadedImage,S.utils.dipToPixels(mContext,10),0,S.utils.dipToPixels(mContext,50),S.utils.dipToPixels(mContext,50)));
				}
			});

			profilepic.setImageDrawable(avatarurl);
		}
		else{
			// place a default/random image
			profilepic.setImageDrawable("");
			int imageres;
			// The first bind of a position picks nextInt(4), giving 0 to 3, one per case; later
			// binds reuse the stored id. For example, position 5 first drawing 2 gets green, and
			// every later bind of position 5 gets green again.
			int position = cur.getPosition();

			if(defaultImages.containsKey(position))
				imageres = defaultImages.get(position);
			else{
				int randomNumber ;


				Random random = new Random();
				randomNumber = random.nextInt(4);

				switch(randomNumber)
				{
				case 0:imageres= R.drawable.default_photo_black;
				break;
				case 1:imageres= R.drawable.default_photo_blue;
				break;
				case 2:imageres= R.drawable.default_photo_green;
				break;
				case 3:imageres= R.drawable.default_photo_purple;
				break;
				default:imageres= R.drawable.default_photo_purple;
				break;
				}

				defaultImages.put(position, imageres);
			}


			profilepic.setImageResource(imageres);
		}


		// FontUtils.fix runs on every bind over the whole row view, after all the text has been
		// set.
		FontUtils.fix(view,provider);
	}



	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The inflater comes from the stored constructor context, not the context argument.
		// Passing parent with false gives the row layout params while leaving attachment to the
		// list.
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate a new view and return it
		return inflater.inflate(R.layout.item_chats_list, parent,
				false);
	}

}
