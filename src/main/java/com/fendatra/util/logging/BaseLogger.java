/*
 * Implements every Logger overload by turning the value into a String and passing it to the single
 * log(String) that each subclass supplies. The tag and the enabled flag are kept here.
 */
package com.fendatra.util.logging;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

abstract class BaseLogger implements Logger
{
	/**
	 * Set only by the constructors; subclasses check it through isLogging before writing.
	 */
	private boolean logging = false;
	private String tag = "fendatra";
	
	protected BaseLogger(boolean logging, String tag) {
		super();
		this.logging = logging;
		// A null tag keeps the default "fendatra".
		if (tag!=null)
			this.tag = tag;
	}

	protected BaseLogger(boolean logging) {
		super();
		this.logging = logging;
	}

	@Override
	public String getTag() {
		return this.tag;
	}

	/**
	 * Unlike the constructor, this stores null as given.
	 */
	@Override
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public boolean isLogging() {
		return this.logging;
	}

	@Override
	public void log(boolean msg) {
		log(String.valueOf(msg));
	}

	@Override
	public void log(char msg) {
		log(String.valueOf(msg));
	}

	@Override
	public void log(char[] msg) {
		// String.valueOf throws on a null char array, whereas log(Object) turns null into "null".
		log(String.valueOf(msg));
	}

	@Override
	public void log(double msg) {
		log(String.valueOf(msg));
	}

	@Override
	public void log(float msg) {
		log(String.valueOf(msg));
	}

	@Override
	public void log(int msg) {
		log(String.valueOf(msg));
	}

	@Override
	public void log(long msg) {
		log(String.valueOf(msg));
	}

	@Override
	public void log(Object msg) {
		log(String.valueOf(msg));
	}

	@Override
	public void log(char[] msg, int start, int count) {
		// The third argument is used as a count, not an end index: start 2, count 3 logs three chars
		// starting at index 2.
		log(String.valueOf(msg, start, count));
	}
	
	/**
	 * With pairs q=1, "/a" becomes "/a?q=1", "/a?b=2" becomes "/a?b=2&q=1", and "/a?" becomes
	 * "/a?q=1"; a null list logs the url unchanged.
	 */
	@Override
	public void log(String url, List<NameValuePair> nameValuePairs) {
		if (nameValuePairs!=null) {
			if (!url.endsWith("?")) {
				url+=url.contains("?") ? "&" : "?";
			}
			url+=URLEncodedUtils.format(nameValuePairs, "utf-8");
		}
		log(url);
	}
}
