/*
 * Supplies one list page per title for a single day. The pager learns the page count from the
 * title list, and getItem builds a fresh SingleListFragment from the shared day index and the
 * title at that position.
 */
package pl.brimevik.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import pl.brimevik.fragments.SingleListFragment;

public class EventsListPagerAdapter extends FragmentStatePagerAdapter {

  private final ArrayList<String> titlesList;
  /**
   * Passed unchanged to every page, so all pages get the same day index.
   */
  private final int dayIndex;

  public EventsListPagerAdapter(FragmentManager fm, ArrayList<String> titlesList, int dayIndex) {
    super(fm);
    this.titlesList = titlesList;
    this.dayIndex = dayIndex;
  }

  @Override
  public Fragment getItem(int position) {
    return SingleListFragment.newInstance(dayIndex, getPageTitle(position).toString());
  }

  @Override
  public int getCount() {
    return titlesList.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titlesList.get(position);
  }
}
