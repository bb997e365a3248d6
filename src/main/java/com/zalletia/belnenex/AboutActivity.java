package com.zalletia.belnenex;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty if the lookup fails, so the version line still shows, only without a number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, version));
        setContentView(text);
    }
}
