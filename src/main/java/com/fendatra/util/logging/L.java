/*
 * Static front end over four cached loggers and four factory methods, one per Android log call.
 * Each v, d, e and i overload converts its value to a String and passes it to the matching cached
 * logger. That logger is created on first use from FendatraApplication's doLog flag and tag, and
 * later changes to those settings do not reach a logger that already exists. The url-and-pairs
 * overloads first build the request string with formatRequest.
 */
package com.fendatra.util.logging;

import android.content.Context;
import android.util.Log;

import com.fendatra.space.FendatraApplication;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class L
{
	/**
	 * Backs getInstance and v(); the other three back d, e and i.
	 */
	private static Logger vLog = null;
	private static Logger dLog = null;
	private static Logger eLog = null;
	private static Logger iLog = null;
	
	public static Logger getInstance() {
		// Created once; this logger writes with Log.d, and the two branches differ only in whether
		// a tag is passed.
		if (vLog==null) {
			boolean logging = FendatraApplication.get().doLog();
			String tag = FendatraApplication.get().getTag();
			// With no tag the default "fendatra" is used.
			if (tag==null) {
				vLog = new BaseLogger(logging) {
					@Override
					public void log(String msg) {
						// The enabled flag is checked per message, but the callers' String
						// conversion has already run by this point.
						if (this.isLogging())
							Log.d(this.getTag(), msg);
					}
				};
			} else {
				vLog = new BaseLogger(logging, tag) {
					@Override
					public void log(String msg) {
						if (this.isLogging())
							Log.d(this.getTag(), msg);
					}
				};
			}
		}
		return vLog;
	}

	/**
	 * The context is ignored; the result is the same cached logger that getInstance() returns.
	 */
	public static Logger getInstance(Context cxt) {
		return getInstance();
	}
	
	/**
	 * Each call returns a new, uncached logger with the given tag; a null tag falls back to
	 * "fendatra". The same holds for createD, createE and createI.
	 */
	public static Logger createV(String tag) {
		// Reads doLog at the moment of the call, unlike the cached loggers.
		return new BaseLogger(FendatraApplication.get().doLog(), tag) {
			@Override
			public void log(String msg) {
				if (this.isLogging())
					Log.v(this.getTag(), msg);
			}
		};
	}
	
	public static Logger createD(String tag) {
		return new BaseLogger(FendatraApplication.get().doLog(), tag) {
			@Override
			public void log(String msg) {
				if (this.isLogging())
					Log.d(this.getTag(), msg);
			}
		};
	}

	public static Logger createE(String tag) {
		return new BaseLogger(FendatraApplication.get().doLog(), tag) {
			@Override
			public void log(String msg) {
				if (this.isLogging())
					Log.e(this.getTag(), msg);
			}
		};
	}
	
	public static Logger createI(String tag) {
		return new BaseLogger(FendatraApplication.get().doLog(), tag) {
			@Override
			public void log(String msg) {
				if (this.isLogging())
					Log.i(this.getTag(), msg);
			}
		};
	}
	
	/**
	 * The logger is fetched on every call, so the first v call creates it.
	 */
	public static void v(String msg) { v().log(msg); }
	
	public static void v(boolean msg) { v(String.valueOf(msg)); }

	public static void v(char msg) { v(String.valueOf(msg)); }
	
	public static void v(char[] msg) { v(String.valueOf(msg)); }
	
	public static void v(double msg) { v(String.valueOf(msg)); }
	
	public static void v(float msg) { v(String.valueOf(msg)); }
	
	public static void v(int msg) { v(String.valueOf(msg)); }
	
	public static void v(long msg) { v(String.valueOf(msg)); }
	
	public static void v(Object msg) { v(String.valueOf(msg)); }
	
	/**
	 * count is a count of chars, not an end index, as in BaseLogger.
	 */
	public static void v(char[] msg, int start, int count) { v(String.valueOf(msg, start, count)); }
	
	/**
	 * Builds the string with formatRequest rather than BaseLogger.log(String, List), so the '?'
	 * and '&' handling follows formatRequest's rules.
	 */
	public static void v(String url, List<NameValuePair> nameValuePairs) { v(formatRequest(url, nameValuePairs)); }
	
	public static void d(String msg) { d().log(msg); }
	
	public static void d(boolean msg) { d(String.valueOf(msg)); }
	
	public static void d(char msg) { d(String.valueOf(msg)); }
	
	public static void d(char[] msg) { d(String.valueOf(msg)); }
	
	public static void d(double msg) { d(String.valueOf(msg)); }
	
	public static void d(float msg) { d(String.valueOf(msg)); }
	
	public static void d(int msg) { d(String.valueOf(msg)); }
	
	public static void d(long msg) { d(String.valueOf(msg)); }
	
	public static void d(Object msg) { d(String.valueOf(msg)); }
	
	public static void d(char[] msg, int start, int count) { d(String.valueOf(msg, start, count)); }
	
	public static void d(String url, List<NameValuePair> nameValuePairs) { d(formatRequest(url, nameValuePairs)); }
	
	public static void e(String msg) { e().log(msg); }
	
	public static void e(boolean msg) { e(String.valueOf(msg)); }
	
	public static void e(char msg) { e(String.valueOf(msg)); }
	
	public static void e(char[] msg) { e(String.valueOf(msg)); }
	
	public static void e(double msg) { e(String.valueOf(msg)); }
	
	public static void e(float msg) { e(String.valueOf(msg)); }
	
	public static void e(int msg) { e(String.valueOf(msg)); }
	
	public static void e(long msg) { e(String.valueOf(msg)); }
	
	public static void e(Object msg) { e(String.valueOf(msg)); }
	
	public static void e(char[] msg, int start, int count) { e(String.valueOf(msg, start, count)); }
	
	public static void e(String url, List<NameValuePair> nameValuePairs) { e(formatRequest(url, nameValuePairs)); }
	
	public static void i(String msg) { i().log(msg); }

	public static void i(boolean msg) { i(String.valueOf(msg)); }

	public static void i(char msg) { i(String.valueOf(msg)); }
	
	public static void i(char[] msg) { i(String.valueOf(msg)); }
	
	public static void i(double msg) { i(String.valueOf(msg)); }
	
	public static void i(float msg) { i(String.valueOf(msg)); }
	
	public static void i(int msg) { i(String.valueOf(msg)); }
	
	public static void i(long msg) { i(String.valueOf(msg)); }
	
	public static void i(Object msg) { i(String.valueOf(msg)); }
	
	public static void i(char[] msg, int start, int count) { i(String.valueOf(msg, start, count)); }
	
	public static void i(String url, List<NameValuePair> nameValuePairs) { i(formatRequest(url, nameValuePairs)); }
	
	/**
	 * v() shares getInstance's logger, which writes with Log.d; createV is the method whose logger
	 * writes with Log.v.
	 */
	public static Logger v() { return getInstance(); }

	public static Logger e() { return geteLog(); }
	
	public static Logger d() { return getdLog(); }
	
	public static Logger i() { return getiLog(); }


	/**
	 * Created on the first call with the application's settings at that time; a null tag falls
	 * back to "fendatra".
	 */
	private static Logger getdLog() {
		if (dLog==null) {
			dLog = new BaseLogger(FendatraApplication.get().doLog(), FendatraApplication.get().getTag()) {
				@Override
				public void log(String msg) {
					if (this.isLogging())
						Log.d(this.getTag(), msg);
				}
			};
		}
		return dLog;
	}
	

	/**
	 * Same lazy pattern as getdLog, writing with Log.e.
	 */
	private static Logger geteLog() {
		if (eLog==null) {
			eLog = new BaseLogger(FendatraApplication.get().doLog(), FendatraApplication.get().getTag()) {
				@Override
				public void log(String msg) {
					if (this.isLogging())
						Log.e(this.getTag(), msg);
				}
			};
		}
		return eLog;
	}
	

	/**
	 * Same lazy pattern as getdLog, writing with Log.i.
	 */
	private static Logger getiLog() {
		if (iLog==null) {
			iLog = new BaseLogger(FendatraApplication.get().doLog(), FendatraApplication.get().getTag()) {
				@Override
				public void log(String msg) {
					if (this.isLogging())
						Log.i(this.getTag(), msg);
				}
			};
		}
		return iLog;
	}
	
	/**
	 * Appends the URL-encoded pairs, joined by '&', after a '?' when the url has none or after '&'
	 * when it does: with q=1, "/a" gives "/a?q=1" and "/a?b=2" gives "/a?b=2&q=1".
	 */
	public static String formatRequest(final String url, List<NameValuePair> nameValuePairs) {
		String s = url;
		if (!url.contains("?")) {
			// When the '?' is added, a line is also written through getInstance() if logging is
			// enabled.
			L.getInstance().log("url contained ?");
			s+="?";
		} else {
			s+="&";
		}
		s+=URLEncodedUtils.format(nameValuePairs, "utf-8");
		return s;
	}
}
