/*
 * Parses a server reply whose outer JSON object must hold a "response" object carrying status,
 * finish, errorcode, show and optional message fields. The results are kept in fields that the
 * getters expose. Subclasses override handleSuccess to read their own data, and it is called only
 * when status is "success". The getters return their defaults until parse has run on this
 * instance.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import com.fendatra.handler.JsonHandler;

import org.json.JSONObject;

public class BaseHandler extends JsonHandler {
	private static final boolean DEFAULT_DISPLAY = false;
	private static final String DEFAULT_MESSAGE = "";
	protected static final String TRUE = "true";
	protected static final String FALSE = "false";
	protected Context mContext;
	
	private boolean show = DEFAULT_DISPLAY;
	private String message = DEFAULT_MESSAGE;
	private String messagetitle = DEFAULT_MESSAGE;
	private String code;
	private boolean success = false;
	private boolean finish = false;
	
	public BaseHandler(Context m) {
		mContext = m;
	}
	
	public boolean isSuccessfull() {
		return success;
	}

	public boolean doFinish() {
		return finish;
	}

	public boolean doShow() {
		return show;
	}
	
	public String getMessage() {
		return message;
	}

	public String getMessageTitle() {
		return messagetitle;		
	}

	public String getErrorCode() {
		return code;
	}

	@Override
	public final void parse(String response) throws Exception {
		Log.v("handler", "im in resonse");
		JSONObject oo=new JSONObject(response);
		JSONObject o=oo.getJSONObject("response");
		// "status" is required, so a missing key throws before any later field is set, and only
		// the exact string "success" counts as success.
		success = o.getString("status").equals("success");
    	// A missing "finish" falls back to "false", so only the exact string "true" sets finish.
    	finish = o.optString("finish","false").equals(TRUE);
		code = o.optString("errorcode", null);
    	// "show" is required, and if it is missing the exception leaves handleSuccess uncalled.
    	show = o.getString("show").equals(TRUE);
		// Title and message are read only when show is true; otherwise they keep their earlier
		// values, which are empty strings on a fresh handler.
		if (show) {
	    	messagetitle = o.optString("messagetitle", DEFAULT_MESSAGE);
	    	message = o.optString("message", DEFAULT_MESSAGE);
		}
        // handleSuccess receives the outer object, not the inner "response" object, so subclass
        // keys sit beside "response".
        if (success)
        	handleSuccess(oo);
	}
	
	/**
	 * Does nothing by default, so a plain BaseHandler only records the status fields.
	 */
	public void handleSuccess(JSONObject object) throws Exception {

	}	
}
