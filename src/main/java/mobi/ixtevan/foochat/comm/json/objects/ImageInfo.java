package mobi.ixtevan.foochat.comm.json.objects;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 
 * @brief This class holds information about the shared ImageInfo item
 * 
 */
public class ImageInfo implements Serializable {

    private static final long   serialVersionUID = -3233831880247520703L;

    // Json Tag
    private static final String TAG_LINK         = "link";
    private static final String TAG_THUMB_LINK   = "thumblink";

    private String              link;
    private String              thumblink;

    /**
     * This constructor never throws. Both keys are optional, and a missing link or thumblink
     * becomes an empty string rather than null.
     */
    public ImageInfo(JSONObject object) {
        super();

        link = object.optString(TAG_LINK);
        thumblink = object.optString(TAG_THUMB_LINK);

    }

    /**
     * @return the link
     */
    public String getLink() {
        return link;
    }

    /**
     * @param link
     *            the link to set
     */
    public void setLink(String link) {
        this.link = link;
    }

    /**
     * @return the thumblink
     */
    public String getThumblink() {
        return thumblink;
    }

    /**
     * @param thumblink
     *            the thumblink to set
     */
    public void setThumblink(String thumblink) {
        this.thumblink = thumblink;
    }

}
