/*
 * Two-page screen for adding quick-dial entries: page 0 holds the recommended-websites fragment
 * and page 1 the manual-add fragment. Tapping either tab label scrolls the pager, and every page
 * selection updates the indicator lines and label colours to match. An intent with the
 * EDIT_QUICKDIAL action opens on the manual page; any other action opens on the websites page.
 */
package com.mx.garralia.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.R;
import com.mx.utils.Log;

public class QuickDialAddActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Must match the positions getItem handles; any other position would get a null fragment.
	 */
	private static final int COUNT_VIEWS = 2;

	/**
	 * Page indexes shared by the adapter, the start page choice, the tab clicks and the tab
	 * styling.
	 */
	private static final int POSITION_VIEW_WEBSITES = 0;
	private static final int POSITION_VIEW_ADD_MANUALLY = 1;

	private static final String LOGTAG = "QuickDialAddActivity";

	private ViewPager mViewPager;
	private TextView mRecommend;
	private TextView mAddManually;
	private View mWebsiteTabIndicator;
	private View mManuallyAddTabIndicator;
	private ViewPagerAdapter mViewPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started by its own intent, this may be the process's first screen: run the start-up.
		MxBrowser.initCreate(getApplication());
		MxBrowser.initApplication(getApplication());
		setContentView(R.layout.quickdial_add);

		mViewPager = (ViewPager) findViewById(R.id.quickdial_pager);
		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mViewPagerAdapter);
		// A limit of 2 keeps both pages' fragments alive while moving between them.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(this);
		mRecommend = (TextView) findViewById(R.id.quickdial_recommend);
		mRecommend.setOnClickListener(this);
		mAddManually = (TextView) findViewById(R.id.quickdial_add_manually);
		mAddManually.setOnClickListener(this);

		mWebsiteTabIndicator = findViewById(R.id.iv_website_line);
		mManuallyAddTabIndicator = findViewById(R.id.iv_manually_add_line);
		// Only this exact action string opens the manual-add page; any other or null action opens
		// the websites page.
		if ("com.mx.quickdial.EDIT_QUICKDIAL".equals(getIntent().getAction())) {
			mViewPager.setCurrentItem(POSITION_VIEW_ADD_MANUALLY);
		} else {
			mViewPager.setCurrentItem(POSITION_VIEW_WEBSITES);
		}
	}

	/**
	 * Builds each page's fragment on demand from its position.
	 */
	private class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Log.i(LOGTAG, "getItem position=" + position);
			Fragment f = null;
			if (POSITION_VIEW_WEBSITES==position) {
				f = new QuickDialRecommendFragment();
			} else if (POSITION_VIEW_ADD_MANUALLY== position) {
				f = new QuickDialAddManuallyFragment();
			}
			return f;
		}

		@Override
		public int getCount() {
			Log.i(LOGTAG, "getCount");
			return COUNT_VIEWS;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		Log.i(LOGTAG, "onPageScrollStateChanged state=" + state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		Log.i(LOGTAG, "onPageScrolled position=" + position + ";positionOffset="
				+ positionOffset + ";positionOffsetPixels="
				+ positionOffsetPixels);
	}

	/**
	 * The selected label turns opaque white and the other takes the unselected colour. The hidden
	 * indicator uses INVISIBLE rather than GONE, so it keeps its space and the tab row does not
	 * shift.
	 */
	@Override
	public void onPageSelected(int position) {
		if (position == POSITION_VIEW_WEBSITES) {
			mWebsiteTabIndicator.setVisibility(View.VISIBLE);
			mManuallyAddTabIndicator.setVisibility(View.INVISIBLE);
			mRecommend.setTextColor(0xffffffff);
			mAddManually.setTextColor(getResources().getColor(R.color.quickdial_tab_text_unselected));
		} else if (POSITION_VIEW_ADD_MANUALLY == position) {
			mManuallyAddTabIndicator.setVisibility(View.VISIBLE);
			mWebsiteTabIndicator.setVisibility(View.INVISIBLE);
			mAddManually.setTextColor(0xffffffff);
			mRecommend.setTextColor(getResources().getColor(R.color.quickdial_tab_text_unselected));
		}
		Log.i(LOGTAG, "onPageSelected position = " + position);
	}

	/**
	 * Taps scroll the pager smoothly, and the tab styling then follows through onPageSelected.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Log.i(LOGTAG, "onClick v.id" + id);
		if (R.id.quickdial_recommend == id) {
			mViewPager.setCurrentItem(POSITION_VIEW_WEBSITES, true);
		} else if (R.id.quickdial_add_manually == id) {
			mViewPager.setCurrentItem(POSITION_VIEW_ADD_MANUALLY, true);
		}
	}
}
