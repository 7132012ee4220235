/*
 * Defines the two sides of the main screen's presenter contract. View lists what MainActivity
 * shows or hides, and UserActionsListener lists its requests to the presenter for view changes,
 * data reloads and permission state.
 */
package pl.brimevik;

import android.view.MenuItem;

interface MainContract
{
    interface View
    {
        void showSplashScreen();
        void dismissSplashScreen();
        void showMap();
        void showList();
        void showNoInternetBadge();
        void showConnectionErrorBadge();
        void hideInternetBadges();
        void showNoGpsBadge();
        void hideNoGpsBadge();
        void showNoPermissionsBadge();
        void hideNoPermissionsBadge();
    }

    interface UserActionsListener
    {
        void changeView(MenuItem item);
        void disconnectLocationApiClient();
        void getFreshData();
        void getFreshData(boolean tryToGetGpsLocation);
        void setLocationPermissionsAvailable(boolean available);
    }
}
