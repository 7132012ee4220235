package pl.brimevik.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;

import java.util.Locale;

public class Utils {

    /**
     * The text of an HTML fragment, with its markup applied, for a TextView or a notification.
     */
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

    public static boolean isInternetConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Metres below 1000 as "850 m", more as kilometres with one decimal, e.g. "1.2 km".
     */
    public static String convertDistanceToString(int metres) {
        if (metres < 1000) return metres + " m";
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000.0);
    }
}
