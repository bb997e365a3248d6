/*
 * Shows a two-page swipeable guide with a row of indicator dots. onCreate inflates the pages,
 * binding the last layout as the update page with a don't-remind checkbox and every earlier one as
 * a tips page. It then attaches the pages to the ViewPager and only after that sets up the dots,
 * which need the content view. Selecting a page moves the enabled dot. The next button jumps to
 * page 1, and the OK button stores the checkbox choice under checkRemind and closes the screen.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

import java.util.ArrayList;
import java.util.List;

import prefs.PrefsUtil;

/**
 * 欢迎引导页
 */
public class WelcomeGuideActivity extends Activity implements View.OnClickListener {

	private ViewPager viewPager;
	private ViewPagerAdapter adapter;
	private List<View> pages;
	
	private int currentPage;
	private ImageView[] dots;
	private static final int[] pageLayouts = {
		R.layout.activity_smart_tips_download,
		R.layout.activity_smart_tips_update
	};
	
	private String helpQuestionName = "";
	
	private static final int[] helpLayouts={
		R.layout.activity_help_question_one1,
	};

	/**
	 * Expects the ll layout to hold at least one ImageView child per page, in page order. The
	 * enabled dot marks the current page, and page 0 starts enabled.
	 */
	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

		dots = new ImageView[pageLayouts.length];
		for (int i = 0; i < pageLayouts.length; i++) {
			dots[i] = (ImageView) ll.getChildAt(i);
			dots[i].setEnabled(false);
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);
		}

		currentPage = 0;
		dots[currentPage].setEnabled(true);
	}

	private TextView tipsText ;
	private TextView nextButton ;
	private void bindTipsPage(View view){
		tipsText = (TextView)view.findViewById(R.id.tv_smart_open_tips) ;
		nextButton = (TextView)view.findViewById(R.id.tv_next);
		nextButton.setOnClickListener(this);
		
		// The highlighted name is wrapped in HTML, and newlines become <br /> because
		// Html.fromHtml treats plain newlines as whitespace.
		String tempStr = String.format("<font color='#7870df'><b>%s</b></font>", 
				"''Apps Manager''");//应用管理
		
		String content = getString(R.string.tv_smart_wiress_tip_two, tempStr).replace("\n", "<br />");
		tipsText.setText(Html.fromHtml(content));
	}
	
	private TextView updateTipsText ;
	private ImageView checkboxImage ;
	private LinearLayout checkNotRemindLayout;
	private TextView okButton ;
	private boolean notRemind ;
	private void bindUpdatePage(View view){
		updateTipsText = (TextView)view.findViewById(R.id.tv_smart_open_tips_update) ;
		checkNotRemindLayout = (LinearLayout)view.findViewById(R.id.ll_check_not_remind);
		checkNotRemindLayout.setOnClickListener(this);
		
		checkboxImage = (ImageView)view.findViewById(R.id.iv_check_remind);
		checkboxImage.setBackgroundResource(R.drawable.icon_checkbox_normal);
		
		String tempStr = String.format("<font color='#7972d2'><b>%s</b></font>", 
				"\"InstaShare\"");
		String content = getString(R.string.tv_smart_wiress_tip_update, tempStr).replace("\n", "<br />");
		updateTipsText.setText(Html.fromHtml(content));
		okButton = (TextView)view.findViewById(R.id.tv_ok);
		okButton.setOnClickListener(this);
	}
	/**
	 * Moves the enabled state from the old dot to the new one. Selecting the current page again
	 * does nothing.
	 */
	private void updateDots(int position) {
		if (position < 0 || position > pageLayouts.length || currentPage == position) {
			return;
		}
		dots[position].setEnabled(true);
		dots[currentPage].setEnabled(false);
		currentPage = position;
	}

	private void goToPage(int position) {

		// Positions outside 0..pageLayouts.length-1 are ignored, so with two pages only 0 and 1
		// move the pager.
		if (position >= 0 && position < pageLayouts.length) {

			viewPager.setCurrentItem(position);
		}
	}

	private void createPages() {
		for (int i = 0; i < pageLayouts.length; i++) {
			View view = LayoutInflater.from(this).inflate(pageLayouts[i], null);
			
			// Only the last layout is bound as the update page. The tips fields are overwritten
			// for each tips page, so they refer to the most recently bound one.
			if ( i == pageLayouts.length - 1 )
				bindUpdatePage(view);
			else bindTipsPage(view);
			pages.add(view);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tv_next :
			goToPage(1);
			break ;
		case R.id.ll_check_not_remind :
			// Toggles the choice and swaps the checkbox image to match. The value is only saved
			// when OK is tapped.
			if ( !notRemind ){
				notRemind = true ;
				checkboxImage.setBackgroundResource(R.drawable.icon_checkbox_select);
			}else{
				notRemind = false ;
				checkboxImage.setBackgroundResource(R.drawable.icon_checkbox_normal);
			}
			break ;
		case R.id.tv_ok :
			Intent intent = new Intent(WelcomeGuideActivity.this, FindDeviceActivity.class);
			
			// The preference write runs on its own thread, so finish() below does not wait for it.
			new Thread(new Runnable(){
				public void run() {
					PrefsUtil.putBoolean(WelcomeGuideActivity.this, "checkRemind", notRemind);
				}
			}).start();
			
			finish();
			break ;
		default:
			break;
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			updateDots(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome_guide);
		
		helpQuestionName = getIntent().getStringExtra("help_question_name");
		pages = new ArrayList<View>();
		createPages();

		viewPager = (ViewPager) findViewById(R.id.vp_guide);
		adapter = new ViewPagerAdapter(pages);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		initDots();
	}

}
