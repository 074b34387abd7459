/*
 * Supplies a two-page pager with fragments handed in from outside: page 0 returns the first
 * fragment given to setFragment and page 1 the second. setFragment must run before the pager
 * requests pages, because getItem returns whatever the fields hold, including null.
 */
package com.example.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.example.fragment.HomeFragment;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

	private HomeFragment homeNearbyFragment;
	private HomeFragment homeRecommentFragment;
	
	public TabFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setFragment(HomeFragment homeNearbyFragment,
			HomeFragment homeRecommentFragment){
		
		this.homeNearbyFragment = homeNearbyFragment;
		this.homeRecommentFragment = homeRecommentFragment;
	}

	@Override
	public Fragment getItem(int arg0) {//必须实现
		Fragment ft = null;
		switch (arg0) {
		case 0:
			ft = homeNearbyFragment;
			break;
		case 1:
			ft = homeRecommentFragment;
			break;
		default:
			break;
		}
		
		return ft;
	}

	@Override
	public int getCount() {//必须实现
		// Fixed at two to match the two cases handled in getItem.
		return 2;
	}

}
