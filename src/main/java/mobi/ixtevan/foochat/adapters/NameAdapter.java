/*
 * Keeps the item array as given and turns each position into one TextView row. The closed spinner
 * uses one platform layout and the drop-down list uses another, and both share row. Subclasses
 * only say how an item is named.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;

/**
 * Spinner rows showing each item's name; getItem gives the item. Base of RegionAdapter and
 * CountryCodeAdapter.
 */
public abstract class NameAdapter<T> extends BaseAdapter {

	private final Context mContext;
	private final T[] items;
	private final FontProvider provider;

	public NameAdapter(Context context, T[] items, FontProvider provider) {
		mContext = context;
		this.items = items;
		this.provider = provider;
	}

	protected abstract String getName(T item);

	public int getCount() {
		return items.length;
	}

	public Object getItem(int position) {
		return items[position];
	}

	public long getItemId(int position) {
		// The position serves as the id, so an id stays valid only while the array order does.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		return row(position, view, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		return row(position, view, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View row(int position, View view, ViewGroup parent, int layout) {
		if (view == null) {
			// A newly inflated row gets its fonts fixed once; a recycled row keeps them, and only
			// its text is replaced.
			view = LayoutInflater.from(mContext).inflate(layout, parent, false);
			FontUtils.fix(view, provider);
		}
		((TextView) view).setText(getName(items[position]));
		// The cast above relies on the platform spinner layouts having a TextView as their root.
		return view;
	}
}
