package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;

import mobi.ixtevan.foochat.comm.json.objects.Region;

/**
 * Spinner rows for regions, showing each region's name; getItem gives the Region.
 */
public class RegionAdapter extends BaseAdapter {

	private final Context mContext;
	private final Region[] regions;
	private final FontProvider provider;

	public RegionAdapter(Context context, Region[] regions, FontProvider provider) {
		mContext = context;
		this.regions = regions;
		this.provider = provider;
	}

	public int getCount() {
		return regions.length;
	}

	public Object getItem(int position) {
		return regions[position];
	}

	public long getItemId(int position) {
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
			view = LayoutInflater.from(mContext).inflate(layout, parent, false);
			FontUtils.fix(view, provider);
		}
		((TextView) view).setText(regions[position].getName());
		return view;
	}
}
