package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;

import mobi.ixtevan.foochat.comm.json.objects.CountryCode;

/**
 * Spinner rows for countries, showing each country's name; getItem gives the
 * CountryCode.
 */
public class CountryCodeAdapter extends BaseAdapter {

	private final Context mContext;
	private final CountryCode[] countries;
	private final FontProvider provider;

	public CountryCodeAdapter(Context context, CountryCode[] countries, FontProvider provider) {
		mContext = context;
		this.countries = countries;
		this.provider = provider;
	}

	public int getCount() {
		return countries.length;
	}

	public Object getItem(int position) {
		return countries[position];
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
		((TextView) view).setText(countries[position].getCountry());
		return view;
	}
}
