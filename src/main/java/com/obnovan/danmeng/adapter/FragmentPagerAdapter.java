package com.obnovan.danmeng.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pages come from a caller-supplied list. The adapter stores the reference itself, so outside
 * changes to that list change the pages.
 */
public class FragmentPagerAdapter
        extends android.support.v4.app.FragmentPagerAdapter{

    private List<Fragment> fragments;
    /**
     * Leaves fragments null. setFragments must run before getCount, getItem or the add and
     * clearAll methods.
     */
    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public FragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }
    
    public List<Fragment> getFragments() {
        return fragments;
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     *  add fragment to fragments collection
     */
    public void addFragment(Fragment fragment){
        this.fragments.add(fragment);
    }
    /**
     *  insert fragment to fragments collection at the given position
     */
    public void insertFragment(int position,Fragment fragment){
        // position must be from 0 to the current size inclusive.
        this.fragments.add(position,fragment);
    }


    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Returns the position of the specified item in the adapter.
     *
     * @param object The object to retrieve the position of.
     * @return An {@code int} representing the position of the specified item
     * within the adapter's data set, or {@link #POSITION_UNCHANGED}
     * if the object reference is not found in this Adapter.
     */
    @Override
    public int getItemPosition(Object object) {
        // The default returns POSITION_UNCHANGED, so notifyDataSetChanged keeps already created
        // pages in place.
        return super.getItemPosition(object);
    }
    /**
     *   clear fragments from Adapter, if any;
     * */
    public void clearFragments(){
        // Tolerates a null list, unlike clearAllFragments.
        if(this.fragments != null ) this.fragments.clear();
    }
    /**
     *   clear fragments;
     * */
    public void clearAllFragments(){
        this.fragments.clear();
    }

}
