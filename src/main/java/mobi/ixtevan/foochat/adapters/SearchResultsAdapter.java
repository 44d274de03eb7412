/*
 * Adapts a list of users to search-result rows showing nickname, birthdate and a picture. Users
 * whose avatar URL is longer than ten characters get a remote image that is shown as a
 * RoundedBitmap once loaded. The others get one of four coloured placeholder drawables, picked at
 * random. getItemViewType uses the same length test as getView, so the list recycles avatar rows
 * and placeholder rows separately. A placeholder row therefore keeps its chosen colour in its
 * ViewHolder.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;
import com.fendatra.util.ui.ImageViewLoading;

import java.util.ArrayList;
import java.util.Random;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.comm.json.objects.User;
import mobi.ixtevan.foochat.utils.RoundedBitmap;
import mobi.ixtevan.foochat.utils.S;

public class SearchResultsAdapter extends BaseAdapter {

	private ArrayList<User> mUsers = new ArrayList<User>();
	FontProvider provider;

	private Context mContext;

	public SearchResultsAdapter(ArrayList<User> users, Context context,
			FontProvider provider) {
		mUsers = users;
		mContext = context;
		this.provider = provider;

	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return mUsers.size();
	}

	public Object getItem(int position) {
		return mUsers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * drawable stays -1 until a placeholder colour is picked for this row view. The value then
	 * stays with the view through every later recycling.
	 */
	static class ViewHolder {
		ImageViewLoading participantImage;
		TextView participantAge;
		TextView participantName;
		int drawable = -1;
	}

	/**
	 * The two view types are 0 for rows without a usable avatar URL and 1 for rows with one.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		User user = (User) getItem(position);
		String url = user.getAvatarurl();
		// The threshold matches the test in getView. For example, an empty URL gives type 0 and a
		// 40-character URL gives type 1.
		return url.length() > 10 ? 1 : 0;
	}

	public View getView(final int pos, View inView, ViewGroup parent) {

		final ViewHolder holder;
		if (inView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inView = inflater.inflate(R.layout.item_search_list, parent, false);
			holder = new ViewHolder();
			holder.participantName = (TextView) inView
					.findViewById(R.id.participantName);
			holder.participantAge = (TextView) inView
					.findViewById(R.id.participantAge);

			holder.participantImage = (ImageViewLoading) inView
					.findViewById(R.id.participantImage);
			inView.setTag(holder);
			FontUtils.fix(inView, provider);
		} else {
			holder = (ViewHolder) inView.getTag();
		}

		User user = (User) getItem(pos);
		holder.participantName.setText(user.getNickname());
		holder.participantAge.setText(user.getBirthdate());
		Log.v("tomas",
				"user " + holder.participantName + " has image "
						+ user.getAvatarurl());
		// Only URLs longer than ten characters are treated as loadable avatars. Shorter ones,
		// including an empty string, fall through to the placeholder branch.
		if (user.getAvatarurl().length() > 10) {

			// The listener is replaced on each bind, so any later callback refers to this row's
			// holder. It is attached before the URL is handed to setImageDrawable.
			holder.participantImage.setListener(new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// A completed load can still bring a null bitmap. In that case the view keeps
					// whatever ImageViewLoading shows itself.
					if (loadedImage != null) {
						// The loaded bitmap is wrapped in a RoundedBitmap built from 10dp, 0 and
						// 50dp by 50dp values, converted to pixels for the screen density.
						holder.participantImage
								.setImageDrawable(new RoundedBitmap(
										loadedImage,
										S.utils.dipToPixels(
												mContext, 10.0F), 0,
										S.utils.dipToPixels(
												mContext, 50.0F),
										S.utils.dipToPixels(
												mContext, 50.0F)));
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			holder.participantImage.setImageDrawable(user.getAvatarurl());

		} else {
			// The colour is picked only the first time this view shows a placeholder. Because
			// type-0 views are recycled only among type-0 rows, a reused view keeps its earlier
			// colour rather than drawing a new one.
			if (holder.drawable == -1) {
				Random rand = new Random();
				// nextInt(4) returns 0 to 3, so each colour has one chance in four. The default
				// branch cannot be reached.
				int randomNumber = rand.nextInt(4);

				switch (randomNumber) {
				case 0:
					holder.drawable = R.drawable.default_photo_black;
					break;
				case 1:
					holder.drawable = R.drawable.default_photo_blue;
					break;
				case 2:
					holder.drawable = R.drawable.default_photo_green;
					break;
				case 3:
					holder.drawable = R.drawable.default_photo_purple;
					break;
				default:
					holder.drawable = R.drawable.default_photo_purple;
					break;
				}
			}
			holder.participantImage.setImageResource(holder.drawable);
		}

		return inView;
	}
}
