/*
 * Supplies the pager's four tabs, building a new fragment for positions 0 to 3 whenever the pager
 * asks for one.
 */
package cn.dorrario.hangSms.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Must match the cases in getItem; any other position gets null.
	 */
	public final static int TAB_COUNT = 4;
	
	public FragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int id) {
		switch (id) {
		case 0:
			return new FragmentHome();
		case 1:
			return new FragmentService();
		case 2:
			return new FragmentSms();
		case 3:
			return new FragmentUser();
		}
		return null;
	}

	@Override
	public int getCount() {
		return TAB_COUNT;
	}

}
