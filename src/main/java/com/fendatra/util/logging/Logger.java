package com.fendatra.util.logging;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A logger at one level. Every overload ends in log(String), which writes only while isLogging().
 */
public interface Logger {
	public String getTag();

	public void setTag(String tag);

	public boolean isLogging();

	public void log(String msg);

	public void log(boolean msg);

	public void log(char msg);

	public void log(char[] msg);

	public void log(double msg);

	public void log(float msg);

	public void log(int msg);

	public void log(long msg);

	public void log(Object msg);

	public void log(char[] msg, int start, int count);

	/**
	 * Logs the url with the parameters appended as a query string.
	 */
	public void log(String url, List<NameValuePair> params);
}
