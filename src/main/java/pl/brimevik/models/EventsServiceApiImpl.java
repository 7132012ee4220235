package pl.brimevik.models;

import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import pl.brimevik.IdentifyTupple;
import pl.brimevik.PartyMap;
import pl.brimevik.VolleySingleton;
import pl.brimevik.utils.Utf8JsonArrayRequest;

public class EventsServiceApiImpl implements EventsServiceApi.Api {

    private static final String TAG = EventsServiceApiImpl.class.getSimpleName();
    private ArrayList<Integer> favouritesIds;
    private HashMap<IdentifyTupple, Integer> alarmedIds;
    private final float[] distanceBetweenOperationResults = new float[3];

    private static final int SOCKET_TIMEOUT_MS = 5000;

    private final EventsServiceApi.Callback callback;

    public EventsServiceApiImpl(EventsServiceApi.Callback mActivity) {
        favouritesIds = new ArrayList<>();
        alarmedIds = new HashMap<>();
        callback = mActivity;
    }

    @Override
    public boolean getAllEvents(final Realm realm, ConnectivityManager manager,
                                final VolleySingleton instance, final Location position) {
        boolean startedToFindEvents = true;
        if (isNetworkAvailable(manager)) {
            Utf8JsonArrayRequest jsonArrayRequest = new Utf8JsonArrayRequest(
                    generateUrl(position.getLatitude(), position.getLongitude()),
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            onLoaded(realm, response, position.getLatitude(),
                                     position.getLongitude());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            callback.onConnectionErrorOccurred();
                        }
                    });
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                    SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            instance.addToRequestQueue(jsonArrayRequest);
        } else {
            callback.onFinishedLoading(position.getLatitude(),
                                       position.getLongitude()); // No network: loading finishes immediately.
            startedToFindEvents = false;
        }
        return startedToFindEvents;
    }

    /**
     * Zapisuje eventy z jsonowej tablicy do bazy, zachowując ulubione i alarmy,
     * oraz tworzy listę kategorii.
     *
     * @param realm Realm DB
     * @param response JSON z eventami
     * @param latitude Aktualna latitude
     * @param longitude Aktualna longitude
     */
    @Override
    public void onLoaded(final Realm realm, final JSONArray response, final double latitude,
                         final double longitude) {
        Log.d(TAG, "Finished Downloading");
        Log.d(TAG, String.format("path: %s", realm.getPath()));

        final ArrayList<String> notCheckedCategories = new ArrayList<>();
        RealmResults<Category> notCheckedCategoriesRealm = realm.where(Category.class).equalTo(Category.IS_SELECTED_FOR_FILTER,
                false).findAll();
        for (Category c : notCheckedCategoriesRealm) {
            notCheckedCategories.add(c.getName());
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                favouritesIds = getFavouritesIds(realm);
                alarmedIds = getAlarmedIds(realm);
                realm.deleteAll();
                saveWholeJsonToDatabase(realm, response);
                RealmResults<Event> events = getAllEvents(realm);
                RealmList<Category> categories = new RealmList<>();
                for (Event e : events) {
                    setProperDistance(e, latitude, longitude);
                    setEventFavourite(e);
                    setEventDayIndex(e);
                    setEventAlarmId(e);
                    if (!isCategoryInList(categories, e.getCategory(), e.getDayIndex())) {
                        Category category = new Category(e.getCategory(), e.getDayIndex());
                        category.setSelectedForFilter(!notCheckedCategories.contains(
                                category.getName()));
                        category.increaseNumberOfEvents();
                        categories.add(category);
                    } else {
                        Category category = getCategoryWithGivenNameAndDayIndex(categories, e.getCategory(), e.getDayIndex());
                        if (category != null) category.increaseNumberOfEvents();
                    }
                }
                realm.copyToRealm(categories);
            }
        });

        callback.onFinishedLoading(latitude, longitude);
        Log.d(TAG, "Finished Putting in DB");
    }

    /**
     * Zwraca kategorię z listy, o podanej nazwie i id dnia
     *
     * @param list Lista kategorii
     * @param categoryName Nazwa Kategorii
     * @param dayIndex Dzień w którym znajduje się dana kategoria
     * @return Pasująca kategoria lub, jeśli nie znaleziona zwraca null'a
     */
    private Category getCategoryWithGivenNameAndDayIndex(RealmList<Category> list,
                                                         String categoryName, int dayIndex) {
        for (Category c : list) {
            if (c.getName().equals(categoryName) && c.getDayIndex() == dayIndex) {
                return c;
            }
        }
        return null;
    }

    /**
     * Sprawdza czy dana kategoria znajduje się na liście
     *
     * @param list Lista kategorii
     * @param categoryName testowana kategoria
     * @param dayIndex Dzień w którym znajduje się testowana kategoria
     * @return czy dana kategoria znajduje się na liście
     */
    private boolean isCategoryInList(RealmList<Category> list, String categoryName, int dayIndex) {
        for (Category category : list) {
            if (category.getName().equals(categoryName) && category.getDayIndex() == dayIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ustawia index dnia, na którym odbywa się dany evenet
     *
     * @param e Ustawiany event
     */
    private void setEventDayIndex(Event e) {
        e.setDayIndex(PartyMap.dayIndexOf(e.getDatetstamp() * 1000));
    }

    /**
     * Zaznacza event jako ulubiony, jeśli był wcześniej ulubiony
     *
     * @param e Event, który ma zostać włączony do ulubionych
     */
    private void setEventFavourite(Event e) {
        if (favouritesIds.contains(e.getId())) {
            e.setFavourite(true);
        }
    }

    /**
     * Przywraca id alarmu eventu
     *
     * @param event Za chwilę ustawiany event
     */
    private void setEventAlarmId(Event event) {
        if (alarmedIds.containsKey(new IdentifyTupple(event.getId(), event.getGid()))) {
            event.setAlarmId(alarmedIds.get(new IdentifyTupple(event.getId(), event.getGid())));
        }
    }

    /**
     * Ustawia jak daleko jest event od obecnej pozycji użytkownika
     *
     * @param e Event, którego odległość zostaje zmieniona
     * @param latitude Obecna latitude użytkownika
     * @param longitude Obecna longitude użytkownika
     */
    private void setProperDistance(Event e, double latitude, double longitude) {
        Location.distanceBetween(e.getLat(), e.getLon(), latitude, longitude,
                                 distanceBetweenOperationResults);
        e.setDistance((int) distanceBetweenOperationResults[0]);
    }

    /**
     * Cała lista eventów
     *
     * @param realm Realm<Event> db
     * @return RealmResults<Event> lista wszystkich eventów
     */
    @NonNull
    private RealmResults<Event> getAllEvents(Realm realm) {
        return realm.where(Event.class).findAll();
    }

    /**
     * Zapisuje całą jsonową tablicę do Data Base'a
     *  @param realm Realm DB
     * @param response JSONArray z serwera parsowany do eventów
     */
    private void saveWholeJsonToDatabase(Realm realm, JSONArray response) {
        for (int i = 0; i < response.length(); i++) {
            try {
                realm.createObjectFromJson(Event.class, response.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Zwraca listę ID ustawionych jako ulubione eventów
     *
     * @param realm Realm<Event> db
     * @return Lista ulubionych eventów
     */
    private ArrayList<Integer> getFavouritesIds(Realm realm) {
        ArrayList<Integer> favouriteIdsArrayList = new ArrayList<>();
        RealmResults<Event> events = realm.where(Event.class).equalTo(Event.FAVOURITE, true).findAll();
        for (Event e : events) {
            favouriteIdsArrayList.add(e.getId());
        }
        return favouriteIdsArrayList;
    }

    /**
     * Zwraca mapę <IdentifyTupple, Int> eventów z ustawionym alarmem.
     *
     * @param realm Realm db
     * @return Zwraca mapę, w której kluczem jest IdentifyTupple a wartościami odpowiadajace
     * temu eventowi ID alarmu.
     */
    private HashMap<IdentifyTupple, Integer> getAlarmedIds(Realm realm) {
        HashMap<IdentifyTupple, Integer> alarmedIdsMap = new HashMap<>();
        RealmResults<Event> events = realm.where(Event.class).notEqualTo(Event.ALARM, Event.NO_ALARM_ID).findAll();
        for (Event event : events) {
            alarmedIdsMap.put(new IdentifyTupple(event.getId(), event.getGid()), event.getAlarmId());
        }
        return alarmedIdsMap;
    }

    /**
     * Generuje url zapytania o eventy
     *
     * @param latitude współrzędna szerokości
     * @param longitude współrzędna długości geograficznej
     * @return url zapytania
     */
    private String generateUrl(double latitude, double longitude) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
               .authority("api.eventfeed.example")
               .appendPath("api2015pmgutf.php")
               .appendQueryParameter("lat", String.valueOf(latitude))
               .appendQueryParameter("lon", String.valueOf(longitude))
               .appendQueryParameter("klucz", PartyMap.getInstance().getServerKey())
               .appendQueryParameter("ver", "1.61");
        String requestUrl = builder.toString();
        Log.d(TAG, String.format("Url: %s", requestUrl));
        return requestUrl;
    }

    /**
     * Sprawdza czy jest jakieś połączenie z internetem.
     *
     * @param connectivityManager Menedżer łączności.
     * @return Czy istnieje jakikolwiek dostęp do Internetu.
     */
    private boolean isNetworkAvailable(ConnectivityManager connectivityManager) {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
