/*
 * Holds the pages of a ViewPager as parallel lists of fragments and titles filled by addPage, so
 * index i in each list belongs to the same page. FragmentPagerAdapter asks getItem for the
 * fragment at a position and getPageTitle for its tab label.
 */
package com.jalriza.mp3.video.play.free.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalriza.mp3.video.play.free.fragments.BaseMediaFragment;

import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter
  extends FragmentPagerAdapter
{
  private final List<BaseMediaFragment> fragments = new ArrayList<>();
  private final List<String> titles = new ArrayList<>();
  
  public SectionsPagerAdapter(FragmentManager manager)
  {
    super(manager);
  }
  
  /**
   * getCount reads the list sizes, so pages added after the adapter is attached appear only once
   * the pager is told the data changed.
   */
  public void addPage(BaseMediaFragment fragment, String title)
  {
    fragments.add(fragment);
    titles.add(title);
  }
  
  @Override
  public int getCount()
  {
    return fragments.size();
  }
  
  public BaseMediaFragment getFragment(int position)
  {
    return fragments.get(position);
  }
  
  @Override
  public Fragment getItem(int position)
  {
    return getFragment(position);
  }
  
  @Override
  public CharSequence getPageTitle(int position)
  {
    return titles.get(position);
  }
}
