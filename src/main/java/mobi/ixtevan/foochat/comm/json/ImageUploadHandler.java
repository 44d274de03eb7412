/*
 * On success, builds an ImageInfo from the required "imageinfo" object; if that object is absent,
 * parse throws and image stays null.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;

import mobi.ixtevan.foochat.comm.json.objects.ImageInfo;

import org.json.JSONObject;

public class ImageUploadHandler extends BaseHandler {
	private static final String TAG_IMAGE_INFO = "imageinfo";
	public ImageInfo image;

	public ImageUploadHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        image = new ImageInfo(object.getJSONObject(TAG_IMAGE_INFO));
	}
}
