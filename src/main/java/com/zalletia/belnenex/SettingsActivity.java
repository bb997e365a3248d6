/*
 * Shows the settings menu. The Wi-Fi row opens AutoConnectWifiActivity and the About row opens
 * AboutActivity, both for a result under request code 11, and the back row or button closes the
 * screen. Any result other than RESULT_CANCELED from those screens is passed to this screen's
 * caller, and this screen then finishes.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belnenex.benq.remote.R;

public class SettingsActivity extends Activity implements View.OnClickListener {

	private LinearLayout settingsWifiLayout;
	private LinearLayout settingsAboutLayout;
	private LinearLayout settingsBackLayout;
	private ImageButton settingsBackButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Wi-Fi screen's box, or its request to search again, goes on to the main screen.
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.settings_wifi:
			intent = new Intent(SettingsActivity.this, AutoConnectWifiActivity.class);
			startActivityForResult(intent, 11);
			break;
		// The back row and the back button both close the screen, which gives the caller
		// RESULT_CANCELED unless a result was set earlier.
		case R.id.ll_settingsback:
		case R.id.settings_back:
			finish();
			break;
		case R.id.settings_about:
			intent = new Intent(SettingsActivity.this, AboutActivity.class);
			startActivityForResult(intent, 11);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		settingsWifiLayout = (LinearLayout) findViewById(R.id.settings_wifi);
		settingsWifiLayout.setOnClickListener(this);

		settingsAboutLayout = (LinearLayout) findViewById(R.id.settings_about);
		settingsAboutLayout.setOnClickListener(this);

		settingsBackLayout = (LinearLayout) findViewById(R.id.ll_settingsback);
		settingsBackLayout.setOnClickListener(this);
		settingsBackButton = (ImageButton) findViewById(R.id.settings_back);
		settingsBackButton.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
