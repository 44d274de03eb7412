package mobi.ixtevan.androidpush;

/**
 * Holds permission names as constants so code can refer to them.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Allow an application to receive GCM push notifications.
         */
        public static final String C2D_MESSAGE = "mobi.ixtevan.androidpush.permission.C2D_MESSAGE";
    }
}
