/*
 * Supplies one AlbumFragment per album image to a fragment pager, reading the image list held by
 * the application object. The constructor trims a trailing add-image entry so that entry never
 * becomes a page.
 */
package com.example.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.example.fragment.AlbumFragment;
import com.example.item.SellerAlbumItem;
import com.example.tuier.TuierApplication;

import java.util.ArrayList;

public class AlbumFragmentAdapter extends FragmentPagerAdapter {
	private ArrayList<SellerAlbumItem> imageList;

	public AlbumFragmentAdapter(FragmentManager fm, Activity mActivity) {
		super(fm);
		TuierApplication listApplication = (TuierApplication)mActivity.getApplication();
		this.imageList = listApplication.getImageList();
		//若最后一项的类型为2则删除
		if(!imageList.isEmpty() && SellerAlbumItem.TYPE_ADD_IMG == imageList.get(imageList.size() - 1).getType()){
			imageList.remove(imageList.size() - 1);
		}
	}

	@Override
	public Fragment getItem(int posision) {
		Fragment ft = new AlbumFragment(imageList.get(posision).getImgSmallUrl(),
				imageList.get(posision).getImgBigUrl(), posision);
		return ft;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}
}
