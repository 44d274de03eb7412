package mobi.ixtevan.foochat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tells of a new version: "Update" opens its link (or the app's store page), "Later" closes the
 * dialog and is hidden when the upgrade is forced. Extras: versiontitle, versionmessage,
 * forceupgrade, versionlink.
 */
public class UpgradeDialog extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		boolean force = getIntent().getBooleanExtra("forceupgrade", false);
		setFinishOnTouchOutside(!force);
		((TextView) findViewById(R.id.upgradetitle)).setText(getIntent().getStringExtra(
				"versiontitle"));
		((TextView) findViewById(R.id.upgrademessage)).setText(getIntent().getStringExtra(
				"versionmessage"));
		findViewById(R.id.upgradeupdate).setOnClickListener(this);
		View later = findViewById(R.id.upgradelater);
		later.setOnClickListener(this);
		later.setVisibility(force ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.upgradeupdate) {
			String link = getIntent().getStringExtra("versionlink");
			if (link == null || link.length() == 0)
				link = "market://details?id=" + getPackageName();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		finish();
	}
}
