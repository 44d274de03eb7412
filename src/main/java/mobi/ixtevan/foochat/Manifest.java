/*
 * Exposes the app's own C2D_MESSAGE permission name as a string constant.
 */
package mobi.ixtevan.foochat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="mobi.ixtevan.foochat.permission.C2D_MESSAGE";
    }
}
