/*
 * Shows a dialog with one event's details, looked up in Realm by the id and optional gid from its
 * arguments. onCreateView binds the views, reads the event, fills the text, date and time fields,
 * and loads the event's details page in a WebView whose client switches between a progress bar,
 * the page and a retry view. Favourite and alarm clicks go to the presenter, which calls back the
 * activate, deactivate or inform methods. Favourite changes also redraw the event's map marker
 * through the hosting MainActivity.
 */
package pl.brimevik.dialog_fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.brimevik.EventsAlarmManager;
import pl.brimevik.IdentifyTupple;
import pl.brimevik.MainActivity;
import pl.brimevik.R;
import pl.brimevik.models.Event;
import pl.brimevik.utils.Utils;

public class DialogFragmentView extends DialogFragment implements DialogFragmentContract.View {

  /**
   * Argument keys written by newInstance and read back in getEvent.
   */
  private static final String ID_KEY = "id", GID_KEY = "gid";
  private static final String SEND_INFO_TO_FRIENDS_TEXT = "Wyślij informację o tym wydarzeniu do znajomych";

  @BindView(R.id.placeLogo) ImageView placeLogo;
  @BindView(R.id.fav_image_view) ImageView favButton;
  @BindView(R.id.alarm_image_view) ImageView alarmButton;
  @BindView(R.id.dialogViewProgressBar) ProgressBar progressBar;
  @BindView(R.id.place) TextView placeName;
  @BindView(R.id.address) TextView address;
  @BindView(R.id.city) TextView city;
  @BindView(R.id.address_details) TextView addressDetails;
  @BindView(R.id.date) TextView date;
  @BindView(R.id.time) TextView time;
  @BindView(R.id.distance) TextView distance;
  @BindView(R.id.web_view) WebView webView;
  @BindView(R.id.web_view_wrapper) CoordinatorLayout webViewWrapper;
  @BindView(R.id.map_button) View mapButton;
  @BindView(R.id.share_button) View shareButton;
  @BindView(R.id.fb_button) View fbButton;
  @BindView(R.id.ticket_button) View ticketButton;
  @BindView(R.id.dialogViewConnectionErrorView) View connectionErrorView;

  /**
   * Set in onAttach and cleared in onDetach; the cast throws ClassCastException if the host
   * activity is not a MainActivity.
   */
  private MainActivity mainActivity;
  /**
   * Copied from the arguments in getEvent; eventGid holds Event.INVALID_ID when no gid was passed,
   * and the pair forms the marker key in refreshMarker.
   */
  private int eventId, eventGid;
  private DialogFragmentContract.UserActionListener mActionListener;
  private Event event;
  /**
   * Opened in onCreateView and closed in onDestroyView, so it lives exactly as long as the
   * dialog's view.
   */
  private Realm realm;

  /**
   * Kept so loadWebView can reload the same page when the error view is tapped.
   */
  private String urlEvent;

  public static DialogFragmentView newInstance(int id, int gid) {
    Bundle args = new Bundle();
    args.putInt(ID_KEY, id);
    args.putInt(GID_KEY, gid);
    DialogFragmentView fragment = new DialogFragmentView();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) {
      mainActivity = (MainActivity) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created here because the presenter's constructor calls getContext, which returns the host
    // once onAttach has run.
    mActionListener = new DialogFragmentPresenter(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_dialog_view, container, false);

    // Fills the @BindView fields; inflateViews would hit null views if it ran before this.
    ButterKnife.bind(this, view);

    realm = Realm.getDefaultInstance();
    event = getEvent();

    inflateViews();

    return view;
  }

  private Event getEvent() {
    eventId = getArguments().getInt(ID_KEY);
    eventGid = getArguments().getInt(GID_KEY, Event.INVALID_ID);

    // A missing or invalid gid means the first event with the id is taken; otherwise both id and
    // gid must match.
    return (eventGid == Event.INVALID_ID) ? realm.where(Event.class).equalTo("id", eventId).findFirst()
        : realm.where(Event.class).equalTo("id", eventId).equalTo("gid", eventGid).findFirst();
  }

  private void inflateViews() {
    Picasso.with(getActivity()).load(event.getAvatar()).into(placeLogo);
    placeName.setText(event.getName());

    address.setText(event.getAddress());
    city.setText(event.getCity());

    Date date;
    // A non-zero fake timestamp wins over the real one. Both are in seconds and are scaled to
    // milliseconds, and the L suffix keeps the product in long arithmetic, e.g. 1500000000 becomes
    // 1500000000000 ms.
    if (event.getFaketstamp() == 0) date = new Date(event.getDatetstamp() * 1000L);
    else date = new Date(event.getFaketstamp() * 1000L);

    // Day/month and 24-hour time, formatted in the device's default locale and time zone.
    SimpleDateFormat spfDate = new SimpleDateFormat("dd/MM", Locale.getDefault());
    SimpleDateFormat spfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
    String dateString = spfDate.format(date);
    String timeString = spfTime.format(date);

    this.date.setText(dateString);
    this.time.setText(timeString);

    distance.setText(Utils.convertDistanceToString(event.getDistance()));

    // The client is installed before the first load so that its start, error and finish callbacks
    // cover that load.
    webView.setWebViewClient(new CustomWebViewClient());
    urlEvent = event.getDetailsurl();
    loadWebView();

    favButton.setActivated(event.isFavourite());
    alarmButton.setActivated(event.isAlarmSetOnThisEvent());

    manageVisibilityOfBottomButtons();
  }

  private void manageVisibilityOfBottomButtons() {
    // The map button needs both coordinates non-zero, and a null link hides its button, e.g. a
    // null ticket URL hides the ticket button.
    mapButton.setVisibility((event.getLat() != 0. && event.getLon() != 0.) ? View.VISIBLE : View.GONE);
    shareButton.setVisibility((event.getShareurl() == null) ? View.GONE : View.VISIBLE);
    fbButton.setVisibility((event.getFurl() == null) ? View.GONE : View.VISIBLE);
    ticketButton.setVisibility((event.getTicketurl() == null) ? View.GONE : View.VISIBLE);
  }

  @OnClick(R.id.close_dialog_button)
  public void dismissDialog() {
    dismiss();
  }

  @OnClick(R.id.map_button)
  public void showOnMap() {
      mainActivity.onMapIconClickListener(event.getId(), event.getGid(), event.getLat(), event.getLon());
    dismiss();
  }

  @OnClick(R.id.share_button)
  public void shareURL() {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, event.getShareurl());

    startActivity(Intent.createChooser(shareIntent, SEND_INFO_TO_FRIENDS_TEXT));
  }

  @OnClick(R.id.fb_button)
  public void newFacebookIntent() {
    String url = event.getFurl();

    // If the Facebook app package is installed, the link opens in the app; otherwise the lookup
    // throws NameNotFoundException and the plain web URL is opened instead.
    PackageManager packageManager = getActivity().getPackageManager();
    Uri uri;
    try {
      packageManager.getPackageInfo("com.facebook.katana", 0);
      if (url.contains("event")) uri = Uri.parse("fb://event/" + url.split("/")[url.split("/").length - 1]);
      else uri = Uri.parse("fb://facewebmodal/f?href=" + url);
    }
    catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
      uri = Uri.parse(url);
    }
    startActivity(new Intent(Intent.ACTION_VIEW, uri));
  }

  @Override
  @OnClick(R.id.fav_image_view)
  public void onFavouriteClick() {
    // The presenter picks the direction from event.isFavourite and answers with activateFavourite
    // or deactivateFavourite.
    mActionListener.toggleFavourite(event);
  }

  @Override
  public void activateFavourite() {
    favButton.setActivated(true);
    Snackbar.make(webViewWrapper, getResources().getString(R.string.event_added_to_favourites), Snackbar.LENGTH_SHORT).show();
    // Activating only redraws the marker, while deactivating also refreshes the whole map first.
    refreshMarker();
  }

  @Override
  public void deactivateFavourite() {
    favButton.setActivated(false);
    Snackbar.make(webViewWrapper, getResources().getString(R.string.event_removed_from_favourites), Snackbar.LENGTH_SHORT).show();
    mainActivity.refreshMap();
    refreshMarker();
  }

  private void refreshMarker() {
    // Removing and then re-adding under the same id and gid key redraws the event's marker after a
    // favourite change.
    IdentifyTupple key = new IdentifyTupple(eventId, eventGid);
    mainActivity.removeMarker(key);
    mainActivity.addMarker(key);
  }

  @Override
  public void informAlarmNotSet() {
    // The alarm_not_set_info string takes the hour offset before the event as its format argument.
    Snackbar.make(webViewWrapper,
        String.format(Locale.getDefault(), getString(R.string.alarm_not_set_info),
            EventsAlarmManager.TRIGGER_ALARM_HOURS_OFFSET_BEFORE_EVENT),
        Snackbar.LENGTH_SHORT).show();
  }

  @Override
  @OnClick(R.id.alarm_image_view)
  public void onAlarmClick() {
    mActionListener.toggleAlarm(event);
  }

  @Override
  public void activateAlarm() {
    alarmButton.setActivated(true);
    Snackbar.make(webViewWrapper, "Powiadomienie na 3 godziny przed wydarzeniem zostało włączone", Snackbar.LENGTH_SHORT).show();
  }

  @Override
  public void deactivateAlarm() {
    alarmButton.setActivated(false);
    Snackbar.make(webViewWrapper, "Powiadomienie wyłączone", Snackbar.LENGTH_SHORT).show();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Matches the open in onCreateView, so each view gets and releases its own Realm instance.
    realm.close();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Dropped so the dialog keeps no reference to the activity after detaching.
    mainActivity = null;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // A parent fragment that implements OnDismissListener is told about the dismissal as well.
    Fragment parentFragment = getParentFragment();
    if (parentFragment instanceof DialogInterface.OnDismissListener) {
      ((DialogInterface.OnDismissListener) parentFragment).onDismiss(dialog);
    }
  }

  /**
   * Also the click handler of the connection error view, so tapping that view retries the same
   * URL.
   */
  @OnClick(R.id.dialogViewConnectionErrorView)
  public void loadWebView() {
    webView.loadUrl(urlEvent);
  }

  private class CustomWebViewClient extends WebViewClient {
    /**
     * Reset when a page starts, set on any reported error and read when the page finishes, so a
     * failed load ends on the error view.
     */
    boolean errorFlag = false;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      errorFlag = false;
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      errorFlag = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      if (errorFlag) showConnectionError();
      else showWebView();
    }
  }

  private void showConnectionError() {
    progressBar.setVisibility(View.INVISIBLE);
    // The WebView is removed from the layout while the error view is shown.
    webView.setVisibility(View.GONE);
    connectionErrorView.setVisibility(View.VISIBLE);
  }

  private void showWebView() {
    progressBar.setVisibility(View.INVISIBLE);
    // The error view is only made invisible here, so it still takes up its space in the layout.
    connectionErrorView.setVisibility(View.INVISIBLE);
    webView.setVisibility(View.VISIBLE);
  }
}
