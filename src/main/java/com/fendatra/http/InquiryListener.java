package com.fendatra.http;

import org.apache.http.client.ResponseHandler;

/**
 * Told about an Inquiry on the UI thread: when it starts, when it is done (with the handler that
 * parsed the response) and when it failed (the cause is in inquiry.getException()).
 */
public interface InquiryListener<T> {
	public void onRequestStart(Inquiry<T> inquiry);

	public void onRequestDone(Inquiry<T> inquiry, ResponseHandler<T> handler);

	public void onRequestError(Inquiry<T> inquiry);
}
