/*
 * Connects DialogFragmentView to its layout. The constructor looks up each view by id, stores it
 * in the fragment's fields and attaches debounced click listeners that call the fragment's
 * handlers. Views that carry a listener are also kept in private fields, so unbind can detach the
 * listeners and null every reference. Unbind can run only once, because it throws when target is
 * already null.
 */
package pl.brimevik.dialog_fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.brimevik.R;

public class DialogFragmentView_ViewBinding<T extends DialogFragmentView> implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses it to detect a second call.
   */
  protected T target;

  @UiThread
  public DialogFragmentView_ViewBinding(final T target, View source) {
    this.target = target;

    // The required lookups throw when the id is missing from the layout or the view has another
    // type, so a layout change fails here rather than later.
    target.placeLogo = Utils.findRequiredViewAsType(source, R.id.placeLogo, "field 'placeLogo'", ImageView.class);
    // One lookup serves both the field and the click handler, and the view is kept in favView so
    // unbind can clear its listener.
    View view = Utils.findRequiredView(source, R.id.fav_image_view, "field 'favButton' and method 'onFavouriteClick'");
    target.favButton = Utils.castView(view, R.id.fav_image_view, "field 'favButton'", ImageView.class);
    favView = view;
    // The debouncing listener ignores further clicks until the current one has been dispatched, so
    // a quick double tap cannot toggle the favourite twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFavouriteClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.alarm_image_view, "field 'alarmButton' and method 'onAlarmClick'");
    target.alarmButton = Utils.castView(view, R.id.alarm_image_view, "field 'alarmButton'", ImageView.class);
    alarmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAlarmClick();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.dialogViewProgressBar, "field 'progressBar'", ProgressBar.class);
    target.placeName = Utils.findRequiredViewAsType(source, R.id.place, "field 'placeName'", TextView.class);
    target.address = Utils.findRequiredViewAsType(source, R.id.address, "field 'address'", TextView.class);
    target.city = Utils.findRequiredViewAsType(source, R.id.city, "field 'city'", TextView.class);
    target.addressDetails = Utils.findRequiredViewAsType(source, R.id.address_details, "field 'addressDetails'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.distance = Utils.findRequiredViewAsType(source, R.id.distance, "field 'distance'", TextView.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
    target.webViewWrapper = Utils.findRequiredViewAsType(source, R.id.web_view_wrapper, "field 'webViewWrapper'", CoordinatorLayout.class);
    view = Utils.findRequiredView(source, R.id.map_button, "field 'mapButton' and method 'showOnMap'");
    // mapButton is declared as a plain View, so no cast is needed.
    target.mapButton = view;
    mapView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showOnMap();
      }
    });
    view = Utils.findRequiredView(source, R.id.share_button, "field 'shareButton' and method 'shareURL'");
    target.shareButton = view;
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareURL();
      }
    });
    view = Utils.findRequiredView(source, R.id.fb_button, "field 'fbButton' and method 'newFacebookIntent'");
    target.fbButton = view;
    fbView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.newFacebookIntent();
      }
    });
    // The ticket button gets a field but no click handler, so no view has to be stored for it.
    target.ticketButton = Utils.findRequiredView(source, R.id.ticket_button, "field 'ticketButton'");
    // The connection error view doubles as a retry button wired to loadWebView.
    view = Utils.findRequiredView(source, R.id.dialogViewConnectionErrorView, "field 'connectionErrorView' and method 'loadWebView'");
    target.connectionErrorView = view;
    loadWebViewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loadWebView();
      }
    });
    // The close button has no field; dismissView is its only reference and is kept for unbind.
    view = Utils.findRequiredView(source, R.id.close_dialog_button, "method 'dismissDialog'");
    dismissView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dismissDialog();
      }
    });
  }


  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails here instead of reaching the already-null views below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.placeLogo = null;
    target.favButton = null;
    target.alarmButton = null;
    target.progressBar = null;
    target.placeName = null;
    target.address = null;
    target.city = null;
    target.addressDetails = null;
    target.date = null;
    target.time = null;
    target.distance = null;
    target.webView = null;
    target.webViewWrapper = null;
    target.mapButton = null;
    target.shareButton = null;
    target.fbButton = null;
    target.ticketButton = null;
    target.connectionErrorView = null;

    // Listeners are removed before the references are dropped, since each anonymous listener holds
    // the fragment.
    favView.setOnClickListener(null);
    favView = null;
    alarmView.setOnClickListener(null);
    alarmView = null;
    mapView.setOnClickListener(null);
    mapView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    fbView.setOnClickListener(null);
    fbView = null;
    loadWebViewView.setOnClickListener(null);
    loadWebViewView = null;
    dismissView.setOnClickListener(null);
    dismissView = null;

    // Clearing target last arms the guard at the top of unbind.
    this.target = null;
  }

  /**
   * Views that carry listeners, set in the constructor and cleared in unbind.
   */
  private View favView;
  private View alarmView;
  private View mapView;
  private View shareView;
  private View fbView;
  private View loadWebViewView;
  private View dismissView;
}
