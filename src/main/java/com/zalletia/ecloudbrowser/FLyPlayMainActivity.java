package com.zalletia.ecloudbrowser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.zalletia.belnenex.ContextApp;
import com.belnenex.benq.remote.R;

import app.util.Logger;
import update.UpdateChecker;

import java.util.ArrayList;

public class FLyPlayMainActivity extends FragmentActivity implements View.OnClickListener {
    private Fragment videoFragment;
    private Fragment gamesFragment;
    private Fragment fmFragment;
    private Fragment bookmarkFragment;
    private boolean showVideo = true;
    private boolean showGames = true;
    private boolean showFm = true;
    private boolean showBookmark = true;

    private FragmentPagerAdapter pagerAdapter;
    private ViewPager pager;
    private ContextApp app;
    private RadioButton videoRadio;
    private RadioButton gamesRadio;
    private RadioButton fmRadio;
    private RadioButton bookmarkRadio;
    private Handler updateHandler;

    private ArrayList<Fragment> pages = new ArrayList<>();

    // Looks up the fragment the pager adapter created for the given position by its tag.
    private Fragment getFragmentAt(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    @Override
    public void onBackPressed() {
        if (!(getFragmentAt(pager.getCurrentItem()) instanceof OnlineVideoFragment)
                || ((OnlineVideoFragment) getFragmentAt(pager.getCurrentItem())).handleBack())
            super.onBackPressed();
    }

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            if (pages.get(position) instanceof SitesFragment) {
                videoRadio.setChecked(true);
            }

            if (pages.get(position) instanceof GamesFragment)
                gamesRadio.setChecked(true);

            if (pages.get(position) instanceof OnlineVideoFragment)
                fmRadio.setChecked(true);

            if (pages.get(position) instanceof BookmarkFragment)
                bookmarkRadio.setChecked(true);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.online_video:
                int i = 0;
                while (i < pages.size()) {
                    if (pages.get(i) instanceof SitesFragment) {
                        pager.setCurrentItem(i);
                    }
                    i++;
                }
                break;
            case R.id.online_games:
                int j = 0;
                while (j < pages.size()) {
                    if (pages.get(j) instanceof GamesFragment) {
                        pager.setCurrentItem(j);
                    }
                    j++;
                }
                break;
            case R.id.online_fm:
                int k = 0;
                while (k < pages.size()) {
                    if (pages.get(k) instanceof OnlineVideoFragment) {
                        pager.setCurrentItem(k);
                    }
                    k++;
                }
                break;
            case R.id.online_bookmark:
                int l = 0;
                while (l < pages.size()) {
                    if (pages.get(l) instanceof BookmarkFragment) {
                        pager.setCurrentItem(l);
                    }
                    l++;
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_pager);

        app = (ContextApp) getApplication();
        app.getDeviceName();

        pager = findViewById(R.id.pager);

        videoRadio = findViewById(R.id.online_video);
        gamesRadio = findViewById(R.id.online_games);
        fmRadio = findViewById(R.id.online_fm);
        bookmarkRadio = findViewById(R.id.online_bookmark);

        videoRadio.setOnClickListener(this);
        gamesRadio.setOnClickListener(this);
        fmRadio.setOnClickListener(this);
        bookmarkRadio.setOnClickListener(this);
        pager.setOnPageChangeListener(pageChangeListener);

        setupTabs();
        pagerAdapter = createAdapter();
        pager.setAdapter(pagerAdapter);

        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {

                    if (videoFragment != null) {
                        SitesFragment sites = (SitesFragment) videoFragment;
                        sites.loadSites();
                        sites.refreshSites();
                    }

                    Logger.debug("check update the source....");
                }
            }
        };

        UpdateChecker uc = new UpdateChecker(this, "http://www.vendor.example/app/update/flyplay/flyplay_update.xml");

        uc.checkForUpdate();
        uc.setUpdateListener(new UpdateChecker.UpdateListener() {
            @Override
            public void onUpdated() {
                updateHandler.sendEmptyMessage(1);
            }
        });


    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    void setupTabs() {
        pages.clear();

        if (!showVideo)
            videoRadio.setVisibility(View.GONE);
        else {
            videoFragment = new SitesFragment();
            pages.add((SitesFragment) videoFragment);
        }

        if (!showGames)
            gamesRadio.setVisibility(View.GONE);
        else {
            gamesFragment = new GamesFragment();
            pages.add((GamesFragment) gamesFragment);
        }

        if (!showFm)
            fmRadio.setVisibility(View.GONE);
        else {
            fmFragment = new OnlineVideoFragment();
            pages.add(new OnlineVideoFragment());
        }

        if (!showBookmark)
            bookmarkRadio.setVisibility(View.GONE);
        else {
            bookmarkFragment = new BookmarkFragment();
            pages.add(new BookmarkFragment());

        }


    }

    FragmentPagerAdapter createAdapter() {

        return new FragmentPagerAdapter(
                getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

        };
    }
}
