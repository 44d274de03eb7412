/*
 * Collects search criteria (gender, an age range and a region) and runs a user search, then hands
 * the matched users and the same criteria to SearchResultsFragment in the SearchActivity. Regions
 * come from the cache, or from a network request keyed by the stored country ISO code; both paths
 * put an "all" region with id "-1" at index 0. onCreate fills regions, and GUI binds the views and
 * calls setRegionAdapter. When the network answer comes later, its callback fills the spinner
 * itself. The go button reads selectedgender, the age fields and selectedRegion.
 */
package mobi.ixtevan.foochat.fragments;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.fendatra.http.Inquiry;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.SearchActivity;
import mobi.ixtevan.foochat.adapters.RegionAdapter;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.RegionHandler;
import mobi.ixtevan.foochat.comm.json.SearchHandler;
import mobi.ixtevan.foochat.comm.json.objects.Region;
import mobi.ixtevan.foochat.utils.RangeSeekBar;
import mobi.ixtevan.foochat.utils.S;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Holds "Male", "Female" or "All" and is sent to the server unchanged.
	 */
	String selectedgender = "Male";
	LinearLayout gobutton,backbutton;
	RelativeLayout menbutton,womenbutton;
	/**
	 * Bounds of the age slider; the selected ages start at these values and outlive the view,
	 * because GUI restores the slider from them.
	 */
	private static final int MIN_AGE=18;
	private static final int MAX_AGE=99;
	private int selectedminage=MIN_AGE;
	private int selectedmaxage=MAX_AGE;
	private Region selectedRegion;
	Petition request;
	Petition regionsrequest;
	Region regions[];


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cache holds the server list without the "all" entry, so it is prepended again on
		// each load rather than piling up.
		regions = (Region[]) S.cache.load(mContext, "regions");
		if (regions == null) {
			regionsrequest=Petition.getLocations(mContext,
					S.prefs.getCountryIso(mContext));
			regionsrequest.setListener(new PetitionListener((BaseActivity) getActivity(), false) {

						@Override
						public void onSuccessfull(Object result) {
							super.onSuccessfull(result);

							RegionHandler hand = (RegionHandler) result;
							S.cache.save(mContext, "regions",
									hand.regions);
							ArrayList<Region> regionsAL = new ArrayList(
									Arrays.asList(hand.regions));
							Region all=new Region("-1","-1",getResources().getString(R.string.all));
							regionsAL.add(0, all);
							regions = hand.regions;
							// The old array is one element short, so toArray allocates a new one;
							// for example, 5 server regions give a 6-element array with "all" at
							// index 0.
							regions = regionsAL.toArray(regions);
							RegionAdapter adapter = new RegionAdapter(
									getActivity(), regions,getFendatraFontProvider());
							selectedRegion = regions[0];
							regionSpinner.setAdapter(adapter);
							regionSpinner.setSelection(0);
						}

						@Override
						public void onRequestError(Inquiry<String> inquiry) {
							super.onRequestError(inquiry);
							ArrayList<Region> regionsAL = new ArrayList<Region>();
							Region all=new Region("-1","-1",getResources().getString(R.string.all));
							regionsAL.add(0, all);
							regions=new Region[1];
							regions[0]=all;
							selectedRegion = regions[0];
							RegionAdapter adapter = new RegionAdapter(
									getActivity(), regions,getFendatraFontProvider());
							regionSpinner.setAdapter(adapter);
							regionSpinner.setSelection(0);
						}

					}).run();
		} else {
			ArrayList<Region> regionsAL = new ArrayList(Arrays.asList(regions));
			Region all=new Region("-1","-1",getResources().getString(R.string.all));
			regionsAL.add(0, all);
			regions = regionsAL.toArray(regions);
		}
	}
	@Override
	public void onDialogDismissed() {
		super.onDialogDismissed();
		// Dismissing the progress dialog while regions are still loading cancels that request and
		// leaves the screen; otherwise an existing search request is stopped.
		if (regionsrequest!=null && regionsrequest.getStatus()==AsyncTask.Status.RUNNING){
			regionsrequest.stopExecution();
			mActivity.onBackPressed();
		}
		else if (request!=null){
			request.stopExecution();
		}
	}
	@Override
	public void GUI(Bundle savedInstanceState) {
		trackPage("Search");
		menbutton = (RelativeLayout) findViewById(R.id.men);
		womenbutton = (RelativeLayout) findViewById(R.id.women);
		menbutton.setOnClickListener(this);
		womenbutton.setOnClickListener(this);
		gobutton=(LinearLayout) findViewById(R.id.goButton);
		gobutton.setOnClickListener(this);
		backbutton=(LinearLayout) findViewById(R.id.backButton);
		backbutton.setOnClickListener(this);
		// Only when neither toggle is set yet does the default pick the opposite of the user's
		// stored gender: "male" in any case selects women, and anything else selects men.
		if (!menbutton.isSelected() && !womenbutton.isSelected()) {
			if (S.prefs.getGender(mContext)
					.equalsIgnoreCase("male")) {

				selectedgender = "Female";
				womenbutton.setSelected(true);

			} else {

				selectedgender = "Male";
				menbutton.setSelected(true);

			}
		}
		
		regionSpinner=(Spinner)findViewById(R.id.regionSpinner);
		regionSpinner
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {

				selectedRegion = (Region) parent.getItemAtPosition(position);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		// Does nothing while regions are still loading; in that case the network callback in
		// onCreate sets the adapter.
		setRegionAdapter();
		final TextView minage=(TextView) findViewById(R.id.minage);
		final TextView maxage=(TextView) findViewById(R.id.maxage);
		minage.setText(NumberFormat.getIntegerInstance().format(selectedminage));
		maxage.setText(NumberFormat.getIntegerInstance().format(selectedmaxage));
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(MIN_AGE, MAX_AGE,mContext);
		seekBar.setNotifyWhileDragging(true);
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				selectedminage=minValue;
				selectedmaxage=maxValue;
				minage.setText(NumberFormat.getIntegerInstance().format(selectedminage));
				maxage.setText(NumberFormat.getIntegerInstance().format(selectedmaxage));
			}
		});
		
		// Restores the slider from the fields when the view is rebuilt, so a chosen 25–40 stays
		// instead of resetting to 18–99.
		seekBar.setSelectedMinValue(selectedminage);
		seekBar.setSelectedMaxValue(selectedmaxage);
		if (S.prefs.getLanguage(mContext).equalsIgnoreCase("arabic")){
			// Mirror the age slider for right-to-left layouts
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			    ViewHelper.setScaleX(seekBar, -1);
			} else {
				seekBar.setScaleX(-1);
			}
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.ageslayout);
		layout.addView(seekBar);
	}
	private Spinner regionSpinner;
	
	/**
	 * Keeps the earlier region when its name is in the list, with the last match winning; with no
	 * match or no earlier selection it falls back to position 0, the "all" entry.
	 */
	private void setRegionAdapter() {
		if (regions != null) {

			RegionAdapter adapter = new RegionAdapter(getActivity(),
					regions,getFendatraFontProvider());
			
			int position=0;
			for (int i=0;i<regions.length;i++){
				if (selectedRegion != null && regions[i].getName().equals(selectedRegion.getName())){
					position=i;
				}
			}
			
			selectedRegion = regions[position];
			regionSpinner.setAdapter(adapter);
			regionSpinner.setSelection(position);
		}
	}
	
	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.fragment_search;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The toggles always keep at least one selected. Tapping a selected one clears it and
		// forces the other on; tapping an unselected one adds it. For example, with only women
		// selected ("Female"), tapping men gives "All", and tapping men again gives "Female".
		case R.id.men:

			if (menbutton.isSelected()) {
				if (!womenbutton.isSelected()) {
					womenbutton.setSelected(true);
				}
				selectedgender = "Female";
				menbutton.setSelected(false);

			} else {
				menbutton.setSelected(true);
				selectedgender = "All";
			}

			break;
		case R.id.women:
			if (womenbutton.isSelected()) {
				if (!menbutton.isSelected()) {
					menbutton.setSelected(true);
				}
				selectedgender = "Male";
				womenbutton.setSelected(false);
			} else {
				womenbutton.setSelected(true);
				selectedgender = "All";
			}

			break;
		case R.id.goButton:
			// Ages are sent as decimal strings and the region as its id, which is "-1" for the
			// "all" entry.
			request=Petition.userSearch(mContext,selectedgender,""+selectedminage, ""+selectedmaxage, selectedRegion.getId(), S.prefs.getCountryCode(mContext), S.prefs.getCountryIso(mContext));
			request.setListener(
				new PetitionListener((BaseActivity) getActivity(), false) {

					@Override
					public void onSuccessfull(Object result) {
						super.onSuccessfull(result);
						SearchHandler hand=(SearchHandler) result;
						SearchActivity activity=(SearchActivity) getActivity();
						// The results fragment receives the matched users plus the same criteria
						// used for this request.
						activity.replaceMiddleFragment(SearchResultsFragment.newInstance(hand.users, selectedgender, ""+selectedminage, ""+selectedmaxage, selectedRegion.getId()));
					}
				})
			.run();
			break;
		case R.id.backButton:
			getActivity().onBackPressed();
			break;

		default:
			break;
		}
	}
}
