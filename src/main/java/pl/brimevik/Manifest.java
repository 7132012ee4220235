package pl.brimevik;

/**
 * Custom permission names. Each value is prefixed with this app's package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive GCM messages
         */
        public static final String C2D_MESSAGE = "pl.brimevik.permission.C2D_MESSAGE";
    }
}
