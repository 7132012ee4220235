/*
 * Realm record of one event. Server fields are filled from JSON by matching field names, and app
 * fields are set locally after each load. The string constants are field names for Realm queries.
 */
package pl.brimevik.models;

import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmObject;

import lombok.Getter;
import lombok.Setter;

public class Event extends RealmObject {
    public static final int INVALID_ID = -1;

    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String HASH = "hash";
    public static final String ALARM = "alarmId";
    public static final String GID = "gid";
    public static final String PROMOTED = "promotedx";
    public static final String FAVOURITE = "isFavourite";
    public static final String DAY_INDEX = "dayIndex";
    /**
     * An alarmId of -1 means no alarm. Saved alarms are found by querying events whose alarmId
     * differs from this value.
     */
    public static final int NO_ALARM_ID = -1;

    // Server variables
    @Getter @Setter private int id;
    @Getter @Setter private int gid;
    @Getter @Setter private double lat;
    @Getter @Setter private double lon;
    @Getter @Setter private String name;
    @Getter @Setter private String address;
    @Getter @Setter private String city;
    @Getter @Setter private String detailsurl;
    @Getter @Setter private String shareurl;
    @Getter @Setter private String furl;
    @Getter @Setter private String ticketurl;
    @Getter @Setter private String datainfo;
    @Getter @Setter private String longgraph;
    @Getter @Setter private String url;
    @Getter @Setter private String category;
    /**
     * Treated as seconds: the day index comes from this value times 1000.
     */
    @Getter @Setter private long datetstamp;
    @Getter @Setter private long faketstamp;
    @Getter @Setter private int eventrank;
    @Getter @Setter private int mapctrl;
    @Getter @Setter private String avatar;
    @Getter @Setter private int promotedx;

    // App Variables
    @Getter @Setter private boolean isFavourite;
    /**
     * Together with category, this forms the key of a Category, so the same category on two days
     * gives two records.
     */
    @Getter @Setter private int dayIndex;
    /**
     * Whole metres to the user's position, truncated from the float that Location.distanceBetween
     * returns.
     */
    @Getter @Setter private int distance;
    @Getter @Setter private int alarmId;

    public Event() {
        mapctrl = 0;     // Nowo utworzone eventy mają mapctrl równy zero
        // Without this, the int default 0 would make isAlarmSetOnThisEvent report an alarm on
        // every new event.
        this.alarmId = NO_ALARM_ID;
    }

    public boolean isAlarmSetOnThisEvent() {
        return alarmId != NO_ALARM_ID;
    }

    /**
     * Builds a new LatLng from lat and lon on each call.
     */
    public LatLng getPosition() {
        return new LatLng(lat, lon);
    }
}
