/*
 * Runs the mobile-number step of login. It loads country dialing codes from the countries.json
 * asset into a spinner and keeps the code label in step with the selection. Either the button or
 * the keyboard's Next action sends the code and number to the server. On success it saves the
 * country code and ISO code in prefs, then either restarts at SplashActivity or shows
 * ValidationCodeFragment with the returned registration.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import mobi.ixtevan.foochat.SplashActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mobi.ixtevan.foochat.LoginActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.adapters.CountryCodeAdapter;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.UserRegisterHandler;
import mobi.ixtevan.foochat.comm.json.objects.CountryCode;
import mobi.ixtevan.foochat.utils.S;

import org.json.JSONObject;

public class INValidationFragment extends BaseFragment {
	private EditText mobilenumber;
	private Button validateutton;
	private Spinner countrySpinner;
	private TextView countrycode;
	private CountryCode selectedCountry;
	/**
	 * Parsed once; the null check in GUI lets a rebuilt view reuse the array and the current
	 * selection.
	 */
	CountryCode[] countrycodes;
	private CountryCode iraq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reads the stream line by line, adding a newline after each line, and closes the stream in
	 * finally; after a read error it returns whatever text was read before it.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	@Override
	public void GUI(Bundle savedInstanceState) {
		trackPage("ImValidation");
		trackPage("Login");
		mobilenumber = (EditText) findViewById(R.id.mobilenumber);
		validateutton = (Button) findViewById(R.id.validatebutton);
		countrycode = (TextView) findViewById(R.id.countrycode);
		mobilenumber
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the Next action submits; other actions return false so the keyboard
						// handles them as usual.
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							validateMobile();
							return true;
						}
						return false;
					}
				});
		countrySpinner = (Spinner) findViewById(R.id.genderSpinner);
		countrySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long id) {
						selectedCountry = (CountryCode) parent
								.getItemAtPosition(position);
						countrycode.setText(selectedCountry.getCode());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		validateutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateMobile();
			}
		});

		if (countrycodes == null) {
			try {
				InputStream is = mContext.getAssets().open("countries.json");
				JSONObject json = new JSONObject(convertStreamToString(is));
				countrycodes = CountryCode.parseItems(json
						.getJSONArray("countries"));
				// The first country in the file is the default until the user picks another.
				selectedCountry = countrycodes[0];

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		CountryCodeAdapter adapter = new CountryCodeAdapter(getActivity(),
				countrycodes, getFendatraFontProvider());
		countrycode.setText(selectedCountry.getCode());
		countrySpinner.setAdapter(adapter);
		countrySpinner.setSelection(0);
		setCountryCodeAdapters();
		// The keyboard is shown one second later, after the view has had time to lay out and take
		// focus.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showSoftKeyboard(mobilenumber);
			}
		}, 1000);
	}

	private void validateMobile() {
		// Only an empty number is rejected here; any other text is sent to the server as it is.
		if (mobilenumber.getText().toString().length() > 0) {
			Petition.validateMobile(mContext, selectedCountry.getCode(),
					mobilenumber.getText().toString()).setListener(
					new PetitionListener((BaseActivity) getActivity(), false) {
						@Override
						public void onSuccessfull(Object result) {
							super.onSuccessfull(result);
							Log.v("chatlog", "country code is: " + selectedCountry.getCode()); 
							Log.v("chatlog", "country iso is: " + selectedCountry.getIso());
							// The codes are saved only after the server accepts the number; later
							// requests, such as room renewal, read the country code back from
							// prefs.
							S.prefs.setCountryCode(mContext, selectedCountry.getCode());
							S.prefs.setCountryIso(mContext, selectedCountry.getIso());
							UserRegisterHandler hand = (UserRegisterHandler) result;
							// The server's redirect flag chooses between restarting at the splash
							// screen and moving on to code entry.
							if (hand.redirect)
							{
								Intent intent = new Intent(mContext,SplashActivity.class);
								startActivity(intent);
								getActivity().finish();
								
							}
							else
							{
								((LoginActivity) getActivity())
								.replaceMiddleFragment(ValidationCodeFragment
										.newInstance(hand.registration), false);
							// The keyboard is hidden only on the code-entry path, because the
							// splash path finishes this activity.
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mobilenumber.getWindowToken(),
									0);
							}
						}
					}).run();

		}
	}

	/**
	 * Reselects the current country by name and falls back to index 0 if no name matches; with
	 * entries A, B, C and B selected, position becomes 1. If names repeat, the last match wins
	 * because the loop never stops early.
	 */
	private void setCountryCodeAdapters() {
		if (countrycodes != null) {
			CountryCodeAdapter adapter = new CountryCodeAdapter(getActivity(),
					countrycodes, getFendatraFontProvider());
			int position = 0;
			for (int i = 0; i < countrycodes.length; i++) {
				if (countrycodes[i].getCountry().equals(selectedCountry.getCountry())) {
					position = i;
				}
			}
			selectedCountry = countrycodes[position];
			countrycode.setText(selectedCountry.getCode());
			countrySpinner.setAdapter(adapter);
			countrySpinner.setSelection(position);

		}

	}

	@Override
	public int getContentView(Bundle savedInstanceState) {

		return R.layout.fragment_mobilevalidation;
	}
}
