/*
 * Shows a help screen that starts as a list of three question strings and switches to a ViewPager
 * of answer pages when one is tapped. showingQuestions records which of the two modes is visible,
 * and both the toolbar back button and the hardware back key use it to decide between closing the
 * screen and returning to the list. Each showQuestion call builds a fresh page list and adapter
 * for the chosen question. Only the second question gets several pages; the dot indicators and the
 * "next" button keep the pager and the highlighted dot in step through PageChangeListener and
 * selectDot.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

import java.util.ArrayList;
import java.util.List;

public class HelpQuestionActivity extends Activity implements View.OnClickListener{
    private final static int[] helpOneLayouts = {
    	R.layout.activity_help_question_one1,                                                                                                                                                
    };
    /**
     * The length of this array sets the number of tip pages and the bounds that goToPage and
     * selectDot check against.
     */
    private final static int[] smartTipLayouts = {
         R.layout.activity_smart_tips_download,
         R.layout.activity_smart_tips_update,
    };  
    private final static int[] contactLayouts = {
    	R.layout.activity_contact_email,                                                                                                                                                
    };
    
    private ViewPagerAdapter pagerAdapter;
	private ViewPager guidePager;
    /**
     * Index of the dot that is currently enabled; enabled marks the highlighted dot.
     */
    private int currentPage = 0;
    private TextView okView;
    private TextView nextView;
    private LinearLayout dotsLayout;    
    private ImageView dots[];
    private TextView updateTipsView;
    private TextView openTipsView;
    private TextView tipView;
	private RecyclerView questionList;
    private List<String> questions = new ArrayList<>();
    private List<View> pageViews;                 //页面对象列表  
    private RelativeLayout toolbar;
    private ImageView backButton;
    private TextView titleView;
    /**
     * True while the question list is visible; set false just before an answer is shown.
     */
    private boolean showingQuestions = true;
    private LinearLayout notRemindLayout;
    private ImageView remindCheck;
    /**
     * Looks up the system status bar dimension by name; getIdentifier returns 0 when the name is
     * unknown, and the method then returns 0.
     */
    private int getStatusBarHeight() {
		int result = 0;
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = this.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
    
    /**
     * Expects pageViews to be the fresh list that showQuestion creates just before this call.
     */
    private void addFirstPage() {
		View view0 = LayoutInflater.from(this).inflate(helpOneLayouts[0], null);
		openTipsView = (TextView) view0.findViewById(R.id.tv_smart_open_tips);
		openTipsView.setText(getString(R.string.tv_help_question_one_please));
		pageViews.add(view0);
	}
    
    private void addTipPages() {
		dotsLayout.setVisibility(View.VISIBLE);
		for (int i = 0; i < smartTipLayouts.length; i ++) {
			View view = LayoutInflater.from(this).inflate(smartTipLayouts[i], null);
			// With two layouts, page 0 is bound with a "next" button and page 1, the last one,
			// with the update text and the "ok" button.
			if (i == smartTipLayouts.length - 1) {
				bindUpdateTipView(view);
			} else {
				bindNextTipView(view);
			}
			pageViews.add(view);
		}
	}
    
    private void addContactPage() {
    	View view = LayoutInflater.from(this).inflate(contactLayouts[0], null);
    	bindContactView(view);
		pageViews.add(view);
	}
    
    private void setupQuestions(){
		String question1 = getString(R.string.help_question1);
		String question2 = getString(R.string.help_question2);
		String question3 = getString(R.string.help_question3);
    	questions.add(question1);
		questions.add(question2);
		questions.add(question3);
		// The callback passes the tapped position and the list, so the question text comes from
		// the adapter's list; the mode flag is cleared before showQuestion changes the views.
		HelpAdapter adapter = new HelpAdapter(questions, new HelpAdapter.OnQuestionClickListener() {

			@Override
			public void onClick2(View v, int position, List<String> questions) {
				showingQuestions = false;
				String question = questions.get(position);
				showQuestion(question);
			}
		});
		questionList.setAdapter(adapter);

		// 设置表格布局
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		questionList.setLayoutManager(linearLayoutManager);

		// 设置表格的分割线
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(questionList.getContext(), linearLayoutManager.getOrientation());
		questionList.addItemDecoration(dividerItemDecoration);

		// 设置内边距，使表格内容不至于顶着边缘
		RecycleViewDivider dividerItemDecoration2 = new RecycleViewDivider(20, 20, 14, 14);
		questionList.addItemDecoration(dividerItemDecoration2);
	}
    
    /**
     * Expects dotsLayout to hold at least one ImageView child per page, in page order. Each dot
     * gets this activity as its click listener, but onClick has no case for them, so taps on a dot
     * end in its default branch.
     */
    private void setupDots(List<View> pageViews) {
		dots = new ImageView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			dots[i] = (ImageView) dotsLayout.getChildAt(i);
			dots[i].setEnabled(false);
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);// 设置标签，代表位置
		}

		currentPage = 0;
		// Matches the highlight to the first page.
		dots[0].setEnabled(true);// 第一页设为高亮
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Keeps the highlighted dot in step when the user swipes between pages.
			selectDot(arg0);
		}
		
	}
	
	/**
	 * Lets the layout draw under a transparent status bar, then pads the back button and title
	 * down by the bar's height so they sit below it. With the field's initial value of true, the
	 * layout's default visibility is kept.
	 */
	private void initViews() {
		dotsLayout = (LinearLayout) findViewById(R.id.ll);
		toolbar = (RelativeLayout) findViewById(R.id.ll_help_question_toolbar);
		titleView = (TextView) findViewById(R.id.tv_help_question_title);
		backButton = (ImageView) findViewById(R.id.iv_back_finish);
		questionList = (RecyclerView) findViewById(R.id.rl_help_questions_list);
		guidePager = (ViewPager) findViewById(R.id.vp_guide);
		backButton.setOnClickListener(this);
		int statusBarHeight = getStatusBarHeight();
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
		backButton.setPadding(0, statusBarHeight, 0, 0);
		titleView.setPadding(0, statusBarHeight, 0, 0);
		if (!showingQuestions) {
			guidePager.setVisibility(View.VISIBLE);
			questionList.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Wraps each of the three values in bold coloured font tags and passes them in order as the
	 * format arguments of the contact string. Newlines become <br /> because Html.fromHtml treats
	 * raw newlines as plain whitespace.
	 */
	private void bindContactView(View view) {
		tipView = (TextView) view.findViewById(R.id.tv_smart_open_tips);
		String email = String.format("<font color='#7972d2'><b>%s</b></font>", "support@vendor.example");
		String bluename =  String.format("<font color='#7972d2'><b>%s</b></font>", "Acme Remote " + getString(R.string.tv_help_question_feedback));
		String content = String.format("<font color='#7972d2'><b>%s</b></font>", getString(R.string.tv_help_question_your_problem));
		String tip = getString(R.string.tv_contact_us_content, email, bluename, content).replace("\n", "<br />");
		tipView.setText(Html.fromHtml(tip));
	} 
	
	/**
	 * Builds the tip text with the highlighted name inserted and wires the "next" button to
	 * onClick.
	 */
	private void bindNextTipView(View view) {
		tipView = (TextView) view.findViewById(R.id.tv_smart_open_tips);
		nextView = (TextView) view.findViewById(R.id.tv_next);
		nextView.setOnClickListener(this);
		String appmanagerName =  String.format("<font color='#7870df'><b>%s</b></font>", "''Apps Manager''");
		String tip = getString(R.string.tv_smart_wiress_tip_two, appmanagerName).replace("\n", "<br />");
		tipView.setText(Html.fromHtml(tip));
	}
	
	/**
	 * INVISIBLE hides the "not remind" row but keeps its space, and the checkbox starts in its
	 * unchecked drawable; the "ok" button returns to the list through onClick.
	 */
	private void bindUpdateTipView(View view) {
		updateTipsView = (TextView) view.findViewById(R.id.tv_smart_open_tips_update);
		notRemindLayout = (LinearLayout) view.findViewById(R.id.ll_check_not_remind);
		notRemindLayout.setVisibility(View.INVISIBLE);
		remindCheck = (ImageView) view.findViewById(R.id.iv_check_remind);
		remindCheck.setBackgroundResource(R.drawable.icon_checkbox_normal);
		String appmanagerName =  String.format("<font color='#7972d2'><b>%s</b></font>", "\"InstaShare\"");
		String tip = getString(R.string.tv_smart_wiress_tip_update, appmanagerName).replace("\n", "<br />");
		updateTipsView.setText(Html.fromHtml(tip));
		okView = (TextView) view.findViewById(R.id.tv_ok);
		okView.setOnClickListener(this);
	}
	
    /**
     * Moves the highlight from currentPage to position, so going from 0 to 1 enables dot 1 and
     * disables dot 0; the same position is ignored.
     */
    private void selectDot(int position) {
		if (position < 0 || position > smartTipLayouts.length || currentPage == position) {
			return;
		}
		
		dots[position].setEnabled(true);
		dots[currentPage].setEnabled(false);
		
		currentPage = position;
	}
    
    /**
     * With two tip layouts only 0 and 1 pass this check; the "next" button asks for page 1.
     */
    private void goToPage(int position) {
    	if (position < 0 || position >= smartTipLayouts.length) {
			return;
		}
    	guidePager.setCurrentItem(position);
    }
    
    /**
     * Chooses the pages by comparing the text with the three question resources. Text that matches
     * none of them leaves the pager showing whatever adapter it had before.
     */
    private void showQuestion(String questioin) {
    	titleView.setText(questioin);
    	titleView.setTextSize(16f);
		questionList.setVisibility(View.GONE);
    	guidePager.setVisibility(View.VISIBLE);
    	// A new list each time keeps pages from an earlier question out of the new adapter.
    	pageViews = new ArrayList<View>();
    	
    	if (questioin.equals(getString(R.string.help_question1))) {
    		addFirstPage();
    		pagerAdapter = new ViewPagerAdapter(pageViews);
			guidePager.setAdapter(pagerAdapter);
			dotsLayout.setVisibility(View.GONE);
		} else if (questioin.equals(getString(R.string.help_question2))) {
			addTipPages();
			pagerAdapter = new ViewPagerAdapter(pageViews);
			guidePager.setAdapter(pagerAdapter);
			dotsLayout.setVisibility(View.VISIBLE);
			setupDots(pageViews);
			guidePager.setOnPageChangeListener(new PageChangeListener());
		} else if (questioin.equals(getString(R.string.help_question3))) {
			addContactPage();
			pagerAdapter = new ViewPagerAdapter(pageViews);
			guidePager.setAdapter(pagerAdapter);
			dotsLayout.setVisibility(View.GONE);
		}
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_questions);
        // Must run before setupQuestions, which uses the questionList it assigns.
        initViews();
        setupQuestions();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back_finish:
			// In list mode the back button closes the screen; otherwise it falls through into the
			// "ok" case to return to the list.
			if (showingQuestions) {
				finish();
				break;
			}
			// falls through: back from an answer returns to the question list
		case R.id.tv_ok:
			// Restores list mode and the title size of 20, undoing the 16 set by showQuestion.
			showingQuestions = true;
			guidePager.setVisibility(View.GONE);
			questionList.setVisibility(View.VISIBLE);
			titleView.setText(getString(R.string.tv_help));
			titleView.setTextSize(20f);
			break;
		case R.id.tv_next:
			goToPage(1);
			break;

		default:
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so while an answer is showing the screen returns to the
		// list instead of closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showingQuestions) {
				finish();
			} else {
				showingQuestions = true;
				guidePager.setVisibility(View.GONE);
				questionList.setVisibility(View.VISIBLE);
				titleView.setText(getString(R.string.tv_help));
				titleView.setTextSize(20f);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
    
}
