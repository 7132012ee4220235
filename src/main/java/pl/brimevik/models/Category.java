/*
 * Realm record counting one category's events on one day, with a flag for whether the filter shows
 * it. The string constants are field names for Realm queries.
 */
package pl.brimevik.models;

import io.realm.RealmObject;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

public class Category extends RealmObject {

    public static final String IS_SELECTED_FOR_FILTER = "isSelectedForFilter";
    public static final String NAME = "name";
    public static final String NUMBER_OF_EVENTS = "numberOfEvents";

    @Getter @Setter @NonNull private String name;
    @Getter @Setter private int numberOfEvents;
    @Getter @Setter private boolean isSelectedForFilter;
    @Getter @Setter @NonNull private int dayIndex;

    /**
     * Realm model classes need a no-argument constructor.
     */
    public Category(){}

    public Category(@NonNull String name, @NonNull int dayIndex) {
        this.name = name;
        this.dayIndex = dayIndex;
    }

    /**
     * Called once per event that matches this name and dayIndex while the category list is built
     * after a load.
     */
    void increaseNumberOfEvents() {
        numberOfEvents++;
    }

}
