/*
 * Supplies the emoticon picker's pages, each a new 8-column GridView backed by an
 * EmoticonsGridAdapter. Page 0 shows recently used emoticons and page n shows paths.get(n - 1), so
 * there is one more page than there are emoticon sets. Through IconPagerAdapter, each page also
 * supplies its tab icon.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.melritix.IconPagerAdapter;

import java.util.ArrayList;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.fragments.ChatFragment;

public class EmoticonsTabPagerAdapter extends PagerAdapter implements IconPagerAdapter{

	ArrayList<String[]> paths = new ArrayList<String[]>();
	int[] ICONS;
	Context mContext;
	ChatFragment fragment;

	public EmoticonsTabPagerAdapter(Context c,ArrayList<String[]> paths, ChatFragment fragment){
		// Indexed by page position; getIconResId covers indexes 0 to 6, the length of this array.
		ICONS = new int[] {
				R.drawable.emoji_tab_1,
				R.drawable.emoji_tab_2,
				R.drawable.emoji_tab_3,
				R.drawable.emoji_tab_4,
				R.drawable.emoji_tab_5,
				R.drawable.emoji_tab_6,
				R.drawable.emoji_back
		};

		this.paths = paths;
		this.mContext = c;
		this.fragment = fragment;

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

			GridView gridView = new GridView(mContext);
			EmoticonsGridAdapter emoticonsGridAdapter = null;

			// page 0 shows the recently used emoticons
			if (position > 0)
				emoticonsGridAdapter = new EmoticonsGridAdapter(mContext,
						paths.get(position - 1),fragment);
			else if (position == 0) {
				emoticonsGridAdapter = new EmoticonsGridAdapter(mContext, null,fragment);
			}
			gridView.setAdapter(emoticonsGridAdapter);
			gridView.setNumColumns(8);


		// The grid fills the container. The returned grid itself is the page key that
		// isViewFromObject compares and that destroyItem removes.
		container.addView(gridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return gridView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getIconResId(int index) {
		return ICONS[index];
	}

	@Override
	public int getCount() {
		return paths.size()+1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
    public CharSequence getPageTitle(int position) {
       // Pages have no text title; their tabs are identified by getIconResId.
       return null;   
    }


}
