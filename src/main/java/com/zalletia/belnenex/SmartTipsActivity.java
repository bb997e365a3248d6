/*
 * Shows a tip dialog whose text puts the app's name in bold colored HTML, with a "do not remind"
 * checkbox drawn by swapping background images. Tapping OK stores the checkbox state under the
 * preference key "checkRemind" and closes the screen; leaving any other way stores nothing.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import prefs.PrefsUtil;

import com.belnenex.benq.remote.R;

public class SmartTipsActivity extends Activity implements View.OnClickListener {

    private LinearLayout notRemindLayout;
    private TextView okView;
    private ImageView checkIconView;
    private TextView tipsView;
    /**
     * Mirrors the checkbox icon; it starts unchecked on each launch and is saved only on OK.
     */
    private boolean checked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_tips);

        initViews();
    }

    private void initViews() {
        notRemindLayout = (LinearLayout) findViewById(R.id.ll_check_not_remind);
        notRemindLayout.setOnClickListener(this);
        checkIconView = (ImageView) findViewById(R.id.iv_check_remind);
        checkIconView.setBackgroundResource(R.drawable.icon_checkbox_normal);
        okView = (TextView) findViewById(R.id.tv_ok);
        okView.setOnClickListener(this);
        tipsView = (TextView) findViewById(R.id.tv_smart_open_tips);

        // The format wraps the name in bold colored font tags, and the result fills the
        // placeholder in the tip string. Line breaks become <br /> because Html.fromHtml treats a
        // newline as plain whitespace.
        String fmt = "<font color='#7870df'><b>"
                + "%s" + "</b></font>";
        String applicationName = String.format(fmt, "''Wireless Projection App''");
        String text = getString(R.string.tv_smart_wiress_tip, applicationName).replace("\n", "<br />");

        tipsView.setText(Html.fromHtml(text));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_check_not_remind:
                if (!checked) { // 选择
                    checked = true;
                    checkIconView.setBackgroundResource(R.drawable.icon_checkbox_select);
                } else {
                    checked = false;
                    checkIconView.setBackgroundResource(R.drawable.icon_checkbox_normal);
                }
                break;
            case R.id.tv_ok:
                // Both branches write the key, so OK always replaces any earlier choice.
                if(checked) {
                    PrefsUtil.putBoolean(this, "checkRemind", true);
                } else {
                    PrefsUtil.putBoolean(this, "checkRemind", false);
                }
                finish();
                break;
        }

    }

}
