/*
 * Lets the user choose English or Arabic. It logs the click, passes the language code to the App
 * and stores the language name in prefs. Then it opens LoginActivity and finishes itself.
 */
package mobi.ixtevan.foochat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.utils.S;

public class LanguageActivity extends BaseActivity implements View.OnClickListener {
	
	private Button arabicbutton;
	private Button englishutton;

	@Override
	public void GUI(Bundle state) {
		arabicbutton = (Button) findViewById(R.id.buttonarabic);
		
		englishutton = (Button) findViewById(R.id.buttonenglish);
		
		arabicbutton.setOnClickListener(this);
		englishutton.setOnClickListener(this);

	}

	@Override
	public void preGUI(Bundle state) {
		super.preGUI(state);
	}
	
	@Override
	public void postGUI(Bundle state) {
		super.postGUI(state);
	}

	@Override
	public int getContentView(Bundle state) {
		return R.layout.activity_language;
	}

	@Override
	protected void restartActivity() {
	}

	@Override
	public void onClick(View view) {
		// The App gets the short code ("en" or "ar"), while prefs keep the display name ("English"
		// or "Arabic").
		switch (view.getId()) {
		case R.id.buttonenglish:
			trackClick("Set", "en", "Language");
			((App) getApplication()).updateLanguage("en");
			S.prefs.setLanguage(mContext, "English");
			break;
		
		case R.id.buttonarabic:
			trackClick("Set", "ar", "Language");
			((App) getApplication()).updateLanguage("ar");
			S.prefs.setLanguage(mContext, "Arabic");
			break;

		}

		// finish removes this screen, so pressing back from login does not return to the language
		// choice.
		Intent intent = new Intent(mContext, LoginActivity.class);
		startActivity(intent);
		finish();
	}

}
