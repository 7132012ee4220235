/*
 * Runs the main screen: a two-page ViewPager with the map at page 0 and the event list at page 1,
 * a drawer of category filters, a bottom bar of days, and badges for internet, GPS, connection
 * errors and location permission. onCreate builds the UI, asks for location permission, creates
 * the presenter with the permission and GPS state, and asks it for data. Results come back through
 * the view and callback methods, and onFinishedLoading builds the pages and ties map refreshes to
 * Category changes in Realm. Filter flags are stored in Realm and mirrored in the drawer menu, and
 * broadcast receivers update badges and ask the presenter to reload.
 */
package pl.brimevik;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import pl.brimevik.Managers.BottomBarNavigationManager;
import pl.brimevik.adapters.MainAdapter;
import pl.brimevik.dialog_fragment.DialogFragmentView;
import pl.brimevik.events_list.EventsListFragment;
import pl.brimevik.fragments.MapFragment;
import pl.brimevik.models.Category;
import pl.brimevik.models.Event;
import pl.brimevik.models.EventsServiceApi;
import pl.brimevik.models.EventsServiceApiImpl;
import pl.brimevik.utils.Utils;

import rx.subscriptions.CompositeSubscription;

public class MainActivity extends AppCompatActivity implements MainContract.View, EventsServiceApi.Callback,
    NavigationView.OnNavigationItemSelectedListener, BottomBarNavigationManager.OnBottomBarNavigationItemSelected
{
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_TAG = 1;
    /**
     * Titles of the two control items that invalidateMapSortMenu puts first in the drawer.
     * onNavigationItemSelected recognises them only by comparing titles, so a category with one of
     * these names would act as a control item.
     */
    private static final String TAG_ALL_EVENTS_FILTER = "Zaznacz wszystkie";
    private static final String TAG_NONE_EVENTS_FILTER = "Odznacz wszystkie";

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.snackbar_holder) CoordinatorLayout coordinatorLayout;
    @BindView(R.id.drawer_layout) DrawerLayout drawerLayout;
    @BindView(R.id.nav_view) NavigationView navigationView;
    @BindView(R.id.view_pager) ViewPager viewPager;
    @BindView(R.id.badge_internet) TextView badgeInternet;
    @BindView(R.id.badge_gps) TextView badgeGps;
    @BindView(R.id.badge_connection_error) TextView badgeConnectionError;
    @BindView(R.id.badge_permissions) TextView badgePermissions;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so they stay live
     * while the activity is stopped.
     */
    private final GpsChangeReceiver gpsChangeReceiver = new GpsChangeReceiver();
    private final IntentFilter gpsReceiverFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
    private final IntentFilter connectionReceiverFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    /**
     * Created in onCreate before the receivers are registered. Every data reload goes through it.
     */
    private MainContract.UserActionsListener mActionListener;

    /**
     * Set by the first back press on the map page and cleared again 2000 ms later by a posted
     * Runnable.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Location permission state. It is set in onCreate and onRequestPermissionsResult, and it is
     * passed to the presenter and to MainAdapter.
     */
    private boolean perm = true;
    /**
     * Editor on the default shared preferences. The sort menu items write the key "sortCriteria"
     * through it.
     */
    private SharedPreferences.Editor editor;
    /**
     * Toolbar items, null until onCreateOptionsMenu runs. onPageSelected shows on each page the
     * buttons that belong to the other page.
     */
    @Nullable private MenuItem mapSortItem;
    @Nullable private MenuItem mapItem;
    @Nullable private MenuItem listItem;
    @Nullable private MenuItem sortItem;
    /**
     * Non-null only while the splash is on screen, so repeated show or dismiss calls do nothing
     * extra.
     */
    private Dialog splashDialog = null;
    /**
     * Both fragment fields are set in onFinishedLoading and stay null until data has loaded once.
     * setUpElements skips its work while either one is null.
     */
    private MapFragment mapFragment;
    private EventsListFragment listFragment;
    private LocationManager locationManager;

    /**
     * Default Realm opened in initialSetup and closed in onDestroy. All category queries and
     * filter transactions in this class run on it.
     */
    private Realm realm;
    /**
     * Holds the link between the Category results and the map's refresh action. It is cleared
     * before each new subscription and in onDestroy.
     */
    private final CompositeSubscription mapSubscription = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run first: it sets the layout, binds the views and opens the realm, and the
        // presenter receives that realm below.
        initialSetup();
        if(getSupportActionBar() != null)
            getSupportActionBar().setElevation(0.f);
        // The splash stays up until onFinishedLoading or onConnectionErrorOccurred dismisses it.
        showSplashScreen();

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        editor = settings.edit();


        // The request is asynchronous, so perm stays false until onRequestPermissionsResult
        // reports the user's choice.
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_TAG);
            perm = false;
            Log.d(TAG, "Location Permission denied");
        }
        else
        {
            Log.d(TAG, "Location Permission granted");
            perm = true;
        }

        // Must be set before isGpsOn is called in the presenter's constructor arguments.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        mActionListener = new MainPresenter(this, new EventsServiceApiImpl(this), new GoogleApiClient.Builder(this),
            realm, settings, VolleySingleton.getInstance(this), (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE),
            perm, isGpsOn());
        // Starts the first load. Its outcome reaches this activity through the view and callback
        // methods.
        mActionListener.getFreshData();

        // Registered only after the presenter exists, so a broadcast's getFreshData call always
        // has a target.
        this.registerReceiver(networkChangeReceiver, connectionReceiverFilter);
        this.registerReceiver(gpsChangeReceiver, gpsReceiverFilter);
    }

    private void initialSetup()
    {
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        FirebaseAnalytics.getInstance(this);

        realm = Realm.getDefaultInstance();
        navigationView.setNavigationItemSelectedListener(this);
        new BottomBarNavigationManager(this, findViewById(android.R.id.content));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Log.d(TAG, "Request Permissions Results");
        switch (requestCode){
            case LOCATION_PERMISSION_TAG:{
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    perm = true;
                    Log.d(TAG, "Location Permission granted");
                    hideNoPermissionsBadge();
                }
                else{
                    perm = false;
                    Log.d(TAG, "Location Permission denied");
                    showNoPermissionsBadge();
                }

                // The presenter learns the new permission state first, then reloads so the next
                // fetch can use location or do without it.
                mActionListener.setLocationPermissionsAvailable(perm);
                if(mActionListener != null)
                    mActionListener.getFreshData();
                break;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-checks GPS and internet each time the activity becomes visible, so the badges match
        // the device state before any broadcast arrives.
        if(isGpsOn())
            hideNoGpsBadge();
        else
            showNoGpsBadge();

        if(Utils.isInternetConnectionAvailable(this))
            hideInternetBadges();
        else
            showNoInternetBadge();

        Log.d(TAG, "onStart");
    }

    @Override
    protected void onDestroy()
    {
        Log.d("PartyMap", "onDestroy()");
        if(editor != null)
            editor.putInt("sortCriteria", 0);  //0 means sort by distance, 1 time, 2 priority

        // Stops the presenter's location client before the activity is torn down.
        mActionListener.disconnectLocationApiClient();

        // Stores distance again as the sort criterion, matching the distance item that
        // onCreateOptionsMenu checks at start.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("sortCriteria", 0).apply();
        super.onDestroy();
        // Unregisters the receivers that onCreate registered.
        unregisterReceiver(gpsChangeReceiver);
        unregisterReceiver(networkChangeReceiver);
        // The subscription is cleared before the realm closes, because its observable comes from
        // results of that realm.
        mapSubscription.clear();
        realm.close();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);


        // The references are kept for onPageSelected and onFinishedLoading, which toggle
        // visibility per page.
        mapSortItem = menu.findItem(R.id.menu_map_sort);
        mapItem = menu.findItem(R.id.menu_map);
        listItem = menu.findItem(R.id.menu_list);
        sortItem = menu.findItem(R.id.menu_sort);
        // Distance is checked at start, which matches sortCriteria 0.
        checkMenuItem(menu.findItem(R.id.distance), true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        // The sort items store 0 for distance, 1 for time and 2 for priority. menu_map_sort opens
        // the drawer and falls through to default, so the presenter's changeView receives it like
        // any other item.
        switch (id) {
            case R.id.time:
                checkMenuItem(item, true);
                editor.putInt("sortCriteria", 1);
                break;
            case R.id.distance:
                checkMenuItem(item, true);
                editor.putInt("sortCriteria", 0);
                break;
            case R.id.priority:
                checkMenuItem(item, true);
                editor.putInt("sortCriteria", 2);
                break;
            case R.id.menu_map_sort:
                drawerLayout.openDrawer(Gravity.LEFT);
            default:
                mActionListener.changeView(item);
                break;
        }

        // commit writes synchronously, so the chosen criterion is stored before this method
        // returns.
        editor.commit();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showSplashScreen()
    {
        // Posted to the UI thread so callers on other threads can use it. The null check keeps
        // repeated calls to one dialog.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (splashDialog == null)
                {
                    splashDialog = new Dialog(MainActivity.this, R.style.FullScreenDialog);
                    splashDialog.setContentView(R.layout.splash_dialog);
                    // Not cancelable, so the back button cannot close the splash before loading
                    // ends.
                    splashDialog.setCancelable(false);
                    splashDialog.show();
                }
            }
        });
    }

    @Override
    public void dismissSplashScreen()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The field is reset to null after dismissing so a later showSplashScreen can
                // create a new dialog.
                if (splashDialog != null)
                {
                    splashDialog.dismiss();
                    splashDialog = null;
                }
            }
        });
    }

    @Override
    public void showMap()
    {
        // Page 0 is the map, the same index onFinishedLoading checks for MapFragment.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void showList()
    {
        // Page 1 is the list, the same index onFinishedLoading checks for EventsListFragment.
        viewPager.setCurrentItem(1);
    }

    @Override
    public void showNoInternetBadge()
    {
        // Guards against a badge view that was not bound. The text is reloaded from resources on
        // each show.
        if(badgeInternet != null)
        {
            badgeInternet.setVisibility(android.view.View.VISIBLE);
            badgeInternet.setText(getResources().getString(R.string.connection_badge));
        }
    }

    @Override
    public void showConnectionErrorBadge()
    {
        if(badgeConnectionError != null)
        {
            badgeConnectionError.setVisibility(android.view.View.VISIBLE);
            badgeConnectionError.setText(getResources().getString(R.string.connection_error_badge));
        }
    }

    @Override
    public void hideInternetBadges()
    {
        // Hides both the no-internet and the connection-error badges, so restored connectivity
        // clears either one.
        if(badgeInternet != null)
            badgeInternet.setVisibility(android.view.View.GONE);
        if(badgeConnectionError != null)
            badgeConnectionError.setVisibility(android.view.View.GONE);
    }

    @Override
    public void showNoGpsBadge()
    {
        if(badgeGps != null)
        {
            badgeGps.setVisibility(android.view.View.VISIBLE);
            badgeGps.setText(getResources().getString(R.string.gps_badge));
        }
    }

    @Override
    public void hideNoGpsBadge()
    {
        if(badgeGps != null)
            badgeGps.setVisibility(android.view.View.GONE);
    }

    @Override
    public void showNoPermissionsBadge()
    {
        if(badgePermissions != null)
        {
            badgePermissions.setVisibility(android.view.View.VISIBLE);
            badgePermissions.setText(getResources().getString(R.string.permissions_badge));
        }
    }

    @Override
    public void hideNoPermissionsBadge()
    {
        if(badgePermissions != null)
            badgePermissions.setVisibility(android.view.View.GONE);
    }

    private void onDaySelected(int position)
    {
        // The day is stored in the PartyMap singleton, which onNavigationItemSelected, refreshMap
        // and onMapIconClickListener read back.
        PartyMap.getInstance().setSelectedDay(position);
        setUpElements(position);
    }

    private void setUpElements(int position)
    {
        // Before the first load the fragments are null. The day is still stored, so later
        // refreshes use it.
        if(mapFragment != null && listFragment != null)
        {
            // Rebuilds the drawer for the new day's categories, closes any open sheet, then
            // reloads both pages for that day.
            invalidateMapSortMenu(position);
            mapFragment.closeSheet();
            mapFragment.updateMapForDay(position);
            listFragment.getmActionListener().fragmentInitialization(realm, position);
        }
    }

    @Override
    public void onFinishedLoading(double lat, double lng)
    {
        showSnackBar(getString(R.string.data_loaded));

        // The map's start coordinates and the permission flag go to the pages through the adapter.
        MainAdapter adapter = new MainAdapter(getSupportFragmentManager(), lat, lng, perm);
        viewPager.setAdapter(adapter);
        // ViewPager raises a limit below 1 to 1, so with two pages both stay alive.
        viewPager.setOffscreenPageLimit(0);



        // The fragment references are taken from the adapter right away, before the pager lays
        // out. A field is left unchanged if the page has another type.
        if(adapter.instantiateItem(viewPager, 0) instanceof MapFragment)
            mapFragment = (MapFragment)adapter.instantiateItem(viewPager, 0);
        if(adapter.instantiateItem(viewPager, 1) instanceof EventsListFragment)
            listFragment = (EventsListFragment)adapter.instantiateItem(viewPager, 1);



        // Removes earlier listeners so a repeated call does not stack page listeners.
        viewPager.clearOnPageChangeListeners();


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The map page unlocks the filter drawer and offers the list button. The list page
                // locks the drawer closed and offers the map and sort buttons.
                if(position == 0) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mapSortItem.setVisible(true);
                    mapItem.setVisible(false);
                    sortItem.setVisible(false);
                    listItem.setVisible(true);
                    Log.d(TAG, "Position 0 initzialization");
                }

                else if(position == 1){
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mapSortItem.setVisible(false);
                    mapItem.setVisible(true);
                    sortItem.setVisible(true);
                    listItem.setVisible(false);
                    Log.d(TAG, "Position 1 initzialization");
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The map page's menu and drawer state are set here directly instead of waiting for
        // onPageSelected on the first page.
        viewPager.setCurrentItem(0);
        invalidateMapSortMenu(0);
        mapItem.setVisible(false);
        sortItem.setVisible(false);
        listItem.setVisible(true);

        // Runs after mapFragment is set, because the subscription needs its refresh action.
        createObservableForMap();

        dismissSplashScreen();

        // Runs after the data has loaded, so idIsInDb can find the event.
        openDialogFragmentIfNeeded();
    }

    private void openDialogFragmentIfNeeded()
    {
        // Both extras default to Event.INVALID_ID. The dialog opens only when "id" is present and
        // that event exists in Realm.
        int id = getIntent().getIntExtra("id", Event.INVALID_ID);
        int gid = getIntent().getIntExtra("gid", Event.INVALID_ID);


        Log.d(TAG, String.format("Received id from intent: %d", id));

        if(id != Event.INVALID_ID && idIsInDb(id))
        {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            // Create and show the dialog.
            DialogFragment newFragment = DialogFragmentView.newInstance(id, gid);
            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
            newFragment.show(ft, "dialog");
        }

    }

    private boolean idIsInDb(int id)
    {
        // Returns false when the realm is null or when no Event has this id.
        return realm != null && !realm.where(Event.class).equalTo("id", id).findAll().isEmpty();
    }

    private void createObservableForMap()
    {
        // The query covers categories of every day, so a change to any day's filters triggers a
        // map refresh.
        RealmResults<Category> categories = realm.where(Category.class).findAll();
        // Every change to the Category table triggers the map's refresh action, for example when a
        // filter is toggled in the drawer. Only the newest map fragment is subscribed.
        mapSubscription.clear();
        mapSubscription.add(categories.asObservable().subscribe(mapFragment.getRefreshMapAction()));
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // A control item sets all flags. A category item flips its state: a checked one is
        // unchecked and an unchecked one is checked.
        if(item.getTitle().toString().equals(TAG_ALL_EVENTS_FILTER))
            checkAllCategories(true);
        else if(item.getTitle().toString().equals(TAG_NONE_EVENTS_FILTER))
            checkAllCategories(false);
        else if(item.isChecked())
            uncheckGivenCategory(item.getTitle().toString(), item);
        else
            checkGivenCategory(item.getTitle().toString(), item);

        // The menu is rebuilt from Realm for the selected day, so the item checks and both control
        // states are recomputed from the stored flags.
        invalidateMapSortMenu(PartyMap.getInstance().getSelectedDay());
        // Returning false keeps NavigationView from marking the item as selected itself, since the
        // check state is set explicitly.
        return false;
    }

    private void checkGivenCategory(final String categoryName, final MenuItem item)
    {
        Log.d(TAG, String.format("Check category with name: %s", categoryName));
        checkMenuItem(item, true);
        realm.executeTransaction(new Realm.Transaction()
        {
            @Override
            public void execute(Realm realm)
            {
                // Matches by name only, so every Category row with that name is changed, whatever
                // its dayIndex.
                final RealmResults<Category> categories = realm.where(Category.class).equalTo("name", categoryName).findAll();
                checkGivenRealmResults(categories, true);
            }
        });
    }

    private void checkMenuItem(MenuItem item, boolean check)
    {
        item.setChecked(check);
    }

    private void uncheckGivenCategory(final String categoryName, final MenuItem item)
    {
        Log.d(TAG, String.format("Uncheck category with name: %s", categoryName));
        checkMenuItem(item, false);
        realm.executeTransaction(new Realm.Transaction()
        {
            @Override
            public void execute(Realm realm)
            {
                // Like checkGivenCategory, this changes every Category row with the name, across
                // all days.
                final RealmResults<Category> categories = realm.where(Category.class).equalTo("name", categoryName).findAll();
                checkGivenRealmResults(categories, false);
            }
        });
    }


    private void checkAllCategories(boolean check)
    {
        Log.d(TAG, "Check all categories");
        checkAllCategoriesInUI(check);
        checkAllCategoriesInRealm(check);
    }

    private void checkAllCategoriesInUI(boolean check)
    {
        // Sets every drawer item, the two control items included, until the menu is rebuilt.
        for(int i = 0; i < navigationView.getMenu().size(); i++)
            checkMenuItem(navigationView.getMenu().getItem(i), check);
    }

    private void checkAllCategoriesInRealm(final boolean check)
    {
        realm.executeTransaction(new Realm.Transaction()
        {
            @Override
            public void execute(Realm realm)
            {
                // Changes the flags of all categories, for every day, not only the selected one.
                final RealmResults<Category> categories = realm.where(Category.class).findAll();
                checkGivenRealmResults(categories, check);
            }
        });
    }

    /**
     * Must run inside a Realm transaction to modify the objects. Every caller here invokes it from
     * executeTransaction.
     */
    private void checkGivenRealmResults(RealmResults<Category> categories, boolean value)
    {
        for(Category c : categories)
            c.setSelectedForFilter(value);
    }

    private void invalidateMapSortMenu(int day)
    {
        final Menu menu = navigationView.getMenu();
        // The menu is rebuilt from scratch: the two control items go first, then the day's
        // categories sorted by numberOfEvents, highest first. addItemsToMenu relies on the control
        // items sitting at indices 0 and 1.
        menu.clear();

        RealmResults<Category> categories = realm.where(Category.class).equalTo("dayIndex", day).findAllSorted("numberOfEvents", Sort.DESCENDING);

        MenuItem all = menu.add(TAG_ALL_EVENTS_FILTER);
        MenuItem none = menu.add(TAG_NONE_EVENTS_FILTER);

        all.setIcon(R.drawable.ic_playlist_add_check_24dp);
        none.setIcon(R.drawable.ic_visibility_off_white_24dp);

        addItemsToMenu(menu, categories);

    }

    private void addItemsToMenu(Menu menu, RealmResults<Category> categories)
    {
        // Example: flags true, false, true give all=false and none=false. With no categories for
        // the day, both stay true and both control items appear checked.
        boolean areAllCategoriesCheckedFlag = true;
        boolean areNoneCategoriesCheckedFlag = true;
        for(Category c : categories)
        {
            MenuItem item = menu.add(c.getName());
            item.setIcon(R.drawable.filter_item_selector);

            item.setChecked(c.isSelectedForFilter());

            if(!c.isSelectedForFilter()) {
                areAllCategoriesCheckedFlag = false;
            } else {
                areNoneCategoriesCheckedFlag = false;
            }
        }
        menu.getItem(0).setChecked(areAllCategoriesCheckedFlag);
        menu.getItem(1).setChecked(areNoneCategoriesCheckedFlag);
    }

    @Override
    public void onConnectionErrorOccurred()
    {
        // The splash is dismissed on failure as well. The badge depends on whether the device has
        // a network: without one it shows the internet badge, otherwise the connection-error
        // badge.
        dismissSplashScreen();
        if(!Utils.isInternetConnectionAvailable(this))
            showNoInternetBadge();
        else
            showConnectionErrorBadge();
    }

    /**
     * Switches to the map page, zooms to the point at zoom 18, opens the event's bottom sheet and
     * redraws for the selected day. It requires mapFragment, which is set only after
     * onFinishedLoading.
     */
    public void onMapIconClickListener(int id, int gid, double lat, double lng)
    {
        showMap();
        mapFragment.zoomToPosition(lat, lng, 18f);
        mapFragment.showBottomSheet(id, gid);
        mapFragment.updateMapForDay(PartyMap.getInstance().getSelectedDay());
    }

    public void refreshMap()
    {
        // Like addMarker and removeMarker, this delegates to mapFragment and so needs data to have
        // loaded once.
        mapFragment.updateMapForDay(PartyMap.getInstance().getSelectedDay());
    }

    public void addMarker(IdentifyTupple key)
    {
        mapFragment.addMarker(key);
    }

    public void removeMarker(IdentifyTupple key)
    {
        mapFragment.removeMarker(key);
    }

    private boolean isGpsOn()
    {
        // Checks only the GPS provider, so network-based location does not count as on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onBottomNavigationItemSelected(int dayNumber)
    {
        onDaySelected(dayNumber);
    }

    private void showSnackBar(String message)
    {
    Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT);
    snackbar.show();
    }

    @Override
    public void onBackPressed()
    {
        // On the list page, back returns to the map. On the map page, two presses within 2000 ms
        // are needed to exit.
        if(viewPager.getCurrentItem() == 1)
        {
            viewPager.setCurrentItem(0);
        }
        else
        {
            Log.d(TAG, "onBackPressed");
            if (doubleBackToExitPressedOnce)
            {
                super.onBackPressed();
            }
            else
            {
                doubleBackToExitPressedOnce = true;
                showSnackBar(getResources().getString(R.string.exit_info));

                // The Handler is created on the UI thread, so the reset runs there after 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
                Log.d(TAG, "Network connectivity change");
                // Each connectivity broadcast that finds a connection clears the badges and asks
                // the presenter for fresh data. Losing the connection only shows the badge.
                if(Utils.isInternetConnectionAvailable(context))
                {
                    hideInternetBadges();
                    if (mActionListener != null)
                        mActionListener.getFreshData();
                }
                else
                {
                    showNoInternetBadge();
                }
        }


    }



    private class GpsChangeReceiver extends BroadcastReceiver implements LocationListener
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The provider broadcast fires for any location provider, so the GPS state is checked
            // again with isGpsOn.
            if(intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
            {
                if (isGpsOn())
                {
                    Log.d(TAG, "GPS turned ON");
                    hideNoGpsBadge();
                    // Turning GPS on reloads with tryToGetGpsLocation set to true. Turning it off
                    // only shows the badge and does not reload.
                    if(mActionListener != null)
                        mActionListener.getFreshData(true);

                }
            else
            {
                    Log.d(TAG, "GPS turned OFF");
                    showNoGpsBadge();
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }


}
