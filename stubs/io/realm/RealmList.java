/*
 * Stand-in for Realm's database (io.realm): a list of models, filled and then handed to copyToRealm.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
}
