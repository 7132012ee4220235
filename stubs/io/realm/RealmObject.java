/*
 * Stand-in for Realm's database (io.realm): the base class of the stored models.
 */
package io.realm;

public abstract class RealmObject {
}
