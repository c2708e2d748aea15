/*
 * Shows a swipeable four-page welcome tour with a circle indicator that follows the pager. Each
 * page is built from the same index in four parallel resource arrays. While in the foreground the
 * activity registers itself with TelexApplication as the current activity, and it clears that
 * registration on pause.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.ui.fragment.WelcomeFragment;
import com.viewpagerindicator.CirclePageIndicator;

public class WelcomeActivity extends ActionBarActivity {

	/**
	 * All four arrays are read with the same index, so they must keep equal length; getCount uses
	 * this array's length and a shorter sibling would throw in getItem. Index 0 pairs the
	 * welcome_4 image with the welcome_1 title and text.
	 */
	private static final int[] DRAWABLE_IDS = new int[] { R.drawable.welcome_4, R.drawable.welcome_3, R.drawable.welcome_2, R.drawable.welcome_1 };
	private static final int[] TITLE_IDS = new int[] { R.string.welcome_1_title, R.string.welcome_2_title, R.string.welcome_3_title, R.string.welcome_4_title };
	private static final int[] TEXT_IDS = new int[] { R.string.welcome_1_text, R.string.welcome_2_text, R.string.welcome_3_text, R.string.welcome_4_text };
	private static final int[] LAYOUT_IDS = new int[] { R.layout.welcome_fragment_1, R.layout.welcome_fragment_2, R.layout.welcome_fragment_3,
			R.layout.welcome_fragment_4 };

	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		this.viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new WelcomeFragmentAdapter(getSupportFragmentManager()));
		CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		Resources resources = getResources();
		// A 7 dp radius, converted to pixels for this screen's density.
		titleIndicator.setRadius(dpToPixel(7));
		titleIndicator.setPageColor(resources.getColor(R.color.indicator_color));
		titleIndicator.setFillColor(resources.getColor(R.color.application_main_color));
		titleIndicator.setViewPager(viewPager);
	}

	@Override
	protected void onPause() {
		// Cleared on pause so the application holds no reference to a screen that is not in front.
		TelexApplication.setCurrentActivity(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		TelexApplication.setCurrentActivity(this);
		super.onResume();
	}

	public int dpToPixel(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The result is truncated: 7 dp at density 1.5 gives 10.5, which becomes 10 px.
		return (int) (dp * metrics.density);
	}

	public class WelcomeFragmentAdapter extends FragmentPagerAdapter {
		public WelcomeFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// FragmentPagerAdapter calls this only when it has no fragment for page i yet, and
			// each call builds a new fragment from that page's resources.
			WelcomeFragment welcomeFragment = new WelcomeFragment();
			welcomeFragment.setData(DRAWABLE_IDS[i], TITLE_IDS[i], TEXT_IDS[i], LAYOUT_IDS[i]);
			return welcomeFragment;
		}

		@Override
		public int getCount() {
			return DRAWABLE_IDS.length;
		}
	}
}
