/*
 * Contract for an update-check source. An implementation supplies the link, a request type code
 * and NameValuePair parameters for a request, then turns the response text into an UpdateResult.
 * UpdateResult holds whether an update exists, whether it is mandatory, a message with its title,
 * and a link.
 */
package com.fendatra.util.updatecheck;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;

public interface UpdateProvider {
    public abstract String getLink(Context context);

    public abstract int getRequestType(Context context);

    public abstract List<NameValuePair> getParameters(Context context);

    public abstract UpdateResult parse(Context context, String data);

    /**
     * A class nested in an interface is implicitly public and static, so it can be created without
     * an UpdateProvider instance. Its fields are set only by the constructor.
     */
    public class UpdateResult {
        private boolean mUpdateAvailable = false;
        private boolean mForceUpgrade = false;
        private String mMessage = null;
        private String mMessageTitle = null;
        private String mUpdateLink = null;

        public UpdateResult(boolean update_available, boolean force_upgrade, String message, String message_title, String update_link) {
            mUpdateAvailable = update_available;
            mForceUpgrade = force_upgrade;
            mMessage = message;
            mMessageTitle = message_title;
            mUpdateLink = update_link;
        }

        public boolean isUpdateAvailable() {
            return mUpdateAvailable;
        }

        /**
         * Returns the force_upgrade flag passed to the constructor.
         */
        public boolean isUpdateRequired() {
            return mForceUpgrade;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getMessageTitle() {
            return mMessageTitle;
        }

        public String getUpdateLink() {
            return mUpdateLink;
        }

    }
}
