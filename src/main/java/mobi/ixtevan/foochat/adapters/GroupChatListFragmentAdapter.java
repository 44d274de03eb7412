/*
 * Lists chat groups from a cursor with sticky category headers, through StickyListHeadersAdapter.
 * bindView fills in the group name, the avatar or a placeholder, and the subscription state. When
 * subscribed, the lock is hidden and the name is drawn in the group's COLOR. getHeaderId groups
 * adjacent rows by CATEGORY_ID, and getHeaderView shows the category name on a COLOR background.
 * Both of those methods move the adapter's shared cursor to the requested position before reading
 * it.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;
import com.fendatra.util.ui.ImageViewLoading;

import java.util.HashMap;
import java.util.Random;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.utils.RoundedBitmap;
import mobi.ixtevan.foochat.utils.S;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupChatListFragmentAdapter extends CursorAdapter implements StickyListHeadersAdapter {
	Context mContext;
	FontProvider provider;
	HashMap<Integer, Integer> defaultImages = new HashMap<Integer, Integer>();


	public GroupChatListFragmentAdapter(Context context, Cursor c , FontProvider provider) {
		super(context, c);
		this.mContext = context;
		this.provider = provider;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();
		TextView groupName = (TextView) view.findViewById(R.id.groupName);
		groupName.setText(cursor.getString(cursor.getColumnIndex("GROUP_NAME")));

		ImageView lock = (ImageView) view.findViewById(R.id.lock);
		// The message icon reused from the chat row layout is hidden in every group row.
		ImageView arrow = (ImageView) view.findViewById(R.id.messageicon);

		arrow.setVisibility(View.GONE);

		ImageViewLoading profilepic = (ImageViewLoading) view.findViewById(R.id.participantImage);

		String subscribed = cursor.getString(cursor.getColumnIndex("GROUP_SUBSCRIBED"));
		String color = cursor.getString(cursor.getColumnIndex("COLOR"));

		String avatarurl = cursor.getString(cursor.getColumnIndex("IMAGE"));
		Log.v("GroupListAdapter","url:"+avatarurl);

		// As in the chat list, only urls longer than 6 characters are loaded. Loaded images are
		// replaced by a rounded bitmap once loading completes.
		if(avatarurl != null && avatarurl.length() > 6){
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
			// The placeholder is picked at random the first time a position is bound and kept in
			// defaultImages for later binds.
			int imageres;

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

		// GROUP_SUBSCRIBED is compared as the string "1"; any other value shows the row as locked.
		// COLOR must be a string Color.parseColor accepts, such as "#3366CC".
		if(subscribed.equals("1")){//subscribed to this group
			lock.setVisibility(View.GONE);
			groupName.setTextColor(Color.parseColor(color));
		}
		else{
			lock.setVisibility(View.VISIBLE);
			groupName.setTextColor(Color.BLACK);
		}
		FontUtils.fix(view,provider);
	}



	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate a new view and return it
		return inflater.inflate(R.layout.item_groups_list, parent, false);
	}


	/**
	 * Cached in the header view's tag so a reused header skips its findViewById lookups.
	 */
	class HeaderViewHolder {
		TextView text;
		RelativeLayout parent;
	}
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		HeaderViewHolder holder;
		Cursor cur = getCursor();
		// Positions the shared cursor on the header's row so the category and color columns read
		// below belong to that row.
		cur.moveToPosition(position);
		if (convertView == null) {
			holder = new HeaderViewHolder();

			convertView = inflater.inflate(R.layout.item_group_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.parent = (RelativeLayout) convertView.findViewById(R.id.parent);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		String subscribed = cur.getString(cur.getColumnIndex("GROUP_SUBSCRIBED"));
		String color = cur.getString(cur.getColumnIndex("COLOR"));

		// header text is the category name
		String headerText = cur.getString(cur.getColumnIndex("CATEGORY_NAME"));
		holder.text.setText(headerText);
		holder.text.setTextColor(Color.WHITE);
		
		// The header background uses the same COLOR value as a subscribed group's name, under the
		// same parsing rule.
		holder.text.setBackgroundColor(Color.parseColor(color));

		holder.text.setVisibility(View.VISIBLE);

		return convertView;
	}


	@Override
	public long getHeaderId(int position) {
		Cursor cur = getCursor();
		cur.moveToPosition(position);
		String subscribed = cur.getString(cur.getColumnIndex("GROUP_SUBSCRIBED"));

		// The sticky list starts a new header wherever this id changes between adjacent rows, so
		// all rows of one category must be next to each other to share a header.
		return cur.getInt(cur.getColumnIndex("CATEGORY_ID"));

	}

}
