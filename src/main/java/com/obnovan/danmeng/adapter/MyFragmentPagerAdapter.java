/*
 * Serves a list of fragments to a ViewPager. The page count and each page come straight from the
 * list given to the constructor, indexed by position, and getItemPosition keeps the base class
 * behaviour.
 */
package com.obnovan.danmeng.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

public class MyFragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	
	private ArrayList<Fragment> fragments; //每个Fragment对应一个Page
	
	public MyFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

}
