package mobi.ixtevan.foolib.rest;

/**
 * Outcome of an MFooHttpCall: onSuccess or onFailure, then alwaysDo.
 */
public interface HttpRequestCompleted {
	public void onSuccess(String response, int statusLineCode, String statusLineMessage);

	/**
	 * statusLineCode is 0 when no response came; the message is never null.
	 */
	public void onFailure(int statusLineCode, String statusLineMessage);

	public void alwaysDo();
}
