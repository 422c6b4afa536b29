package cn.dorrario.hangSms.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Must equal the number of cases in getItem, so positions run 0 to 3.
	 */
	public final static int TAB_COUNT = 4;
	
	public FragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int id) {
		switch (id) {
		case 0:
			FragmentHome homeFragment = new FragmentHome();
			return homeFragment;
		case 1:
			FragmentService categoryFragment = new FragmentService();
			return categoryFragment;
		case 2:
			FragmentSms carFragment = new FragmentSms();
			return carFragment;
		case 3:
			FragmentUser buyFragment = new FragmentUser();
			return buyFragment;
		}
		return null;
	}

	@Override
	public int getCount() {
		return TAB_COUNT;
	}

}
