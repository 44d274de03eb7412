/*
 * Configures and runs one HTTP GET or POST through Apache HttpClient, either on an AsyncTask
 * background thread or synchronously through executeSync. Callers chain setters for URL, method,
 * client, handler, parameters and headers; request() checks each required setting, builds the
 * request in the static request method and lets the response handler turn the body into T.
 * executeSync stores the result or the caught exception in fields that getResponse and
 * getException read afterwards, and returns the handler itself as the task result.
 */
package com.fendatra.http;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.fendatra.util.logging.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;

/**
 * Task inputs are extra form parameters and the task result is the response handler, or null after
 * a failure.
 */
public abstract class BaseInquiry<T> extends AsyncTask<NameValuePair, String, ResponseHandler<T>>{
	
	private List<NameValuePair> mParams;
	private List<NameValuePair> mHeaders;

	/**
	 * Stays 0 until a valid method is set, which getMethod treats as unset.
	 */
	private int mType;
	public static final int TYPE_GET = 1;
	public static final int TYPE_POST = 2;

	private String mUrl;

	private ResponseHandler<T> mResponseHandler;

	private AbstractHttpClient mHttpClient;

	private T mResponse;
	private Exception mException;

	public BaseInquiry() {
	}

	
	/**
	 * The list is created on first use; if setParameters supplied a list, params are appended to
	 * the caller's own list, so that list must be mutable.
	 */
	public BaseInquiry<T> addParam(NameValuePair param)
	{
		if(mParams == null)
		{
			mParams = new ArrayList<NameValuePair>();
		}
		mParams.add(param);
		return this;
	}


	public Exception getException() {
		return mException;
	}


	public BaseInquiry<T> addParam(String key, String value)
	{
		return addParam(new BasicNameValuePair(key, value));
	}
	public final BaseInquiry<T> setParameters(List<NameValuePair> params)
	{
		mParams = params;
		return this;
	}
	protected List<NameValuePair> getParameters()
	{
		return mParams;
	}

	public final BaseInquiry<T> addRequestHeader(NameValuePair param)
	{
		if(mHeaders == null)
		{
			mHeaders = new ArrayList<NameValuePair>();
		}
		mHeaders.add(param);
		return this;
	}
	public final BaseInquiry<T> addRequestHeader(String key, String value)
	{
		return addRequestHeader(new BasicNameValuePair(key, value));
	}
	public final BaseInquiry<T> setRequestHeaders(List<NameValuePair> headers)
	{
		mHeaders = headers;
		return this;
	}
	protected List<NameValuePair> getRequestHeaders()
	{
		return mHeaders;
	}

	public final BaseInquiry<T> setResponseHandler(ResponseHandler<T> responseHandler)
	{
		mResponseHandler = responseHandler;
		return this;
	}
	/**
	 * Throwing here rather than in the setter means a missing handler is reported only when the
	 * request runs, and executeSync then records it as the failure.
	 */
	protected ResponseHandler<T> getResponseHandler()
	{
		if(mResponseHandler==null)
		{
			throw new RuntimeException("Trying to run a RequestTask without a Response Handler. Call setResponseHandler");
		}
		return mResponseHandler;
	}

	public final BaseInquiry<T> setHttpClient(AbstractHttpClient httpClient)
	{
		mHttpClient = httpClient;
		return this;
	}
	protected AbstractHttpClient getHttpClient()
	{
		if(mHttpClient==null)
		{
			throw new RuntimeException("Trying to run a RequestTask without a Http Client. Call setHttpClient");
		}
		return mHttpClient;
	}

	public final BaseInquiry<T> setUrl(String url)
	{
		mUrl = url;
		return this;
	}
	protected String getUrl()
	{
		if(mUrl==null)
		{
			throw new RuntimeException("Trying to run a RequestTask without setting a Url. Call setUrl");
		}
		return mUrl;
	}
	/**
	 * Names are matched ignoring case; any other string, or null, leaves the previously set method
	 * in place.
	 */
	public final BaseInquiry<T> setMethod(String method)
	{
		if(method!=null && method.equalsIgnoreCase("post"))
		{
			mType = TYPE_POST;
		}
		else if(method!=null && method.equalsIgnoreCase("get"))
		{
			mType = TYPE_GET;
		}
		return this;
	}
	
	public final BaseInquiry<T> setMethod(int method)
	{
		if(method==TYPE_POST || method==TYPE_GET)
		{
			mType = method;
		}
		return this;
	}
	protected int getMethod()
	{
		if(mType==TYPE_POST || mType==TYPE_GET)
		{
			return mType;
		}
		throw new RuntimeException("Trying to run a RequestTask without setting a method. Call setMethod");
	}
	public final T getResponse()
	{
		return mResponse;
	}

	@Override
	protected ResponseHandler<T> doInBackground(NameValuePair... params) {
		return executeSync(params);
	}
	
	public final ResponseHandler<T> executeSync(NameValuePair... params)
	{
		try
		{
			// Extra parameters are appended to the stored ones, so calling executeSync twice on
			// one instance sends the first call's extras again.
			if(params!=null && params.length!=0)
			{
				for(int i=0; i<params.length; ++i)
				{
					addParam(params[i]);
				}
			}
			L.getInstance().log(mUrl, mParams);
			mResponse = request();
			if(mResponse!=null)
			{
				L.getInstance().log(mResponse);
			}
			// The handler, not the response, is returned so a listener can read any state the
			// handler kept; on failure null is returned and the exception stays in mException.
			return getResponseHandler();
		}catch(Exception e)
		{
			mException = e;
			L.e(e);
		}
		return null;
	}
	
	public final T request() throws ClientProtocolException, IOException
	{
		return request(getUrl(), getResponseHandler(), getParameters(), getRequestHeaders(), getMethod(), getHttpClient());
	}

	public static final <R> R request(String url, ResponseHandler<R> responseHandler, List<NameValuePair> params, List<NameValuePair> headers, int type,  AbstractHttpClient httpClient) throws ClientProtocolException, IOException
	{
		HttpUriRequest request;
		
		switch(type)
		{
		case TYPE_GET:
			if(params!=null && params.size()>0)
			{
				L.getInstance().log("url as received: " + url);
				if(!url.contains("?"))
				{
					L.getInstance().log("url contained ?");
					url+="?";
				}
				else
				{
					url+="&";
				}
				url+=URLEncodedUtils.format(params, "utf-8");
			}
			L.getInstance().log("url to send: " + url);
			request = new HttpGet(url);
			break;
		case TYPE_POST:
			HttpPost post;
			request = post = new HttpPost(url);
			if(params!=null && params.size()>0)
			{
				// UTF-8, as for GET
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			break;
		default: 
			// Reached only by calling this static method directly, since getMethod already rejects
			// any other value.
			throw new ClientProtocolException("Unknown TYPE! Use TYPE_GET or TYPE_POST");
		}
		
		
		// addHeader appends, so a header name given twice is sent twice.
		if(headers!=null && headers.size()!=0)
		{
			for(int i=0; i<headers.size(); ++i)
			{
				request.addHeader(headers.get(i).getName(), headers.get(i).getValue());
			}
		}
		
		// no automatic retries
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		
		// The handler turns the response into the returned value; the retry handler set above
		// stays on the passed client, so its later requests also run without retries.
		return httpClient.execute(request, responseHandler);
	}


	/**
	 * From Honeycomb on, execute runs tasks one at a time, so the thread pool is named explicitly
	 * to let several requests run at once.
	 */
	@SuppressLint("NewApi")
	public void run(NameValuePair... params)
	{
		if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.HONEYCOMB) {
			this.execute(params);
		} else {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}

}
