/*
 * Adds an optional listener to the request task, told on the UI thread when the task starts and
 * whether it ended with a handler or with an error, whose cause it can read through getException.
 */
package com.fendatra.http;

import org.apache.http.client.ResponseHandler;

public class Inquiry<T> extends BaseInquiry<T>{
	
	private InquiryListener<T> mListener;
	

	public final Inquiry<T> setListener(InquiryListener<T> listener)
	{
		mListener = listener;
		return this;
	}

	protected InquiryListener<T> getListener()
	{
		return mListener;
	}
	

	@Override
	protected final void onPreExecute() 
	{
	    super.onPreExecute();
		if(mListener!=null)
		{
			mListener.onRequestStart(this);
		}
	}

	@Override
	protected final void onPostExecute(ResponseHandler<T> result) 
	{
	    super.onPostExecute(result);
		if(mListener!=null)
		{
			if(result == null)
			{
				mListener.onRequestError(this);
			}
			else
			{
				mListener.onRequestDone(this, getResponseHandler());
			}
		}
	}
}
