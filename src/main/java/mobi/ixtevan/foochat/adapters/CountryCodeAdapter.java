package mobi.ixtevan.foochat.adapters;

import android.content.Context;

import com.fendatra.util.fonts.FontProvider;

import mobi.ixtevan.foochat.comm.json.objects.CountryCode;

/**
 * Spinner rows for countries, showing each country's name; getItem gives the CountryCode.
 */
public class CountryCodeAdapter extends NameAdapter<CountryCode> {

	public CountryCodeAdapter(Context context, CountryCode[] countries, FontProvider provider) {
		super(context, countries, provider);
	}

	@Override
	protected String getName(CountryCode country) {
		return country.getCountry();
	}
}
