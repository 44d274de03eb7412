/*
 * Reads an HTTP response body into a String with a chosen charset, UTF-8 by default, and keeps it
 * so getResponse can return it after the client has run the handler. A response with no entity
 * gives null.
 */
package com.fendatra.handler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class BasicHandler implements ResponseHandler<String>
{

    private String mResponse;
    private String mEncoding;

    public BasicHandler(String encoding)
    {
        mEncoding = encoding;
    }

    public BasicHandler()
    {
        this("UTF-8");
    }

    @Override
    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException
    {
        mResponse = (response.getEntity() == null) ? null : EntityUtils.toString(response.getEntity(), mEncoding);
        return mResponse;
    }

    public String getResponse()
    {
        return mResponse;
    }

}
