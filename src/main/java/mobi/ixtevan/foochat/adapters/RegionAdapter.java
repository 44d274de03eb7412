package mobi.ixtevan.foochat.adapters;

import android.content.Context;

import com.fendatra.util.fonts.FontProvider;

import mobi.ixtevan.foochat.comm.json.objects.Region;

/**
 * Spinner rows for regions, showing each region's name; getItem gives the Region.
 */
public class RegionAdapter extends NameAdapter<Region> {

	public RegionAdapter(Context context, Region[] regions, FontProvider provider) {
		super(context, regions, provider);
	}

	@Override
	protected String getName(Region region) {
		return region.getName();
	}
}
