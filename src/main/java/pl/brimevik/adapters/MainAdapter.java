/*
 * Feeds a two-page pager. Page 0 is a map fragment built from the stored latitude, longitude and
 * flag, and page 1 is the events list.
 */
package pl.brimevik.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import pl.brimevik.events_list.EventsListFragment;
import pl.brimevik.fragments.MapFragment;

public class MainAdapter extends FragmentStatePagerAdapter {

  private final double lat;
  private final double lng;
  private final boolean perm;

  public MainAdapter(FragmentManager fm, double lat, double lng, boolean perm) {
    super(fm);
    this.lat = lat;
    this.lng = lng;
    this.perm = perm;
  }

  @Override
  public Fragment getItem(int position) {
    Fragment fragment = null;
    // getCount returns 2, so the pager asks only for positions 0 and 1; any other position would
    // leave fragment null.
    switch (position) {
      case 0:
        fragment = MapFragment.newInstance(lat, lng, perm);
        break;
      case 1:
        fragment = EventsListFragment.newInstance();
        break;
    }
    return fragment;
  }

  @Override
  public int getCount() {
    return 2;
  }
}
