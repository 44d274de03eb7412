package com.fendatra.handler;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Decodes the body as JSON with Gson. The parsed value is read through getResult, and the raw text
 * is returned.
 */
public abstract class GsonHandler<T> implements ResponseHandler<String>
{
    T object;

    public T getResult()
    {
        return object;
    }

    protected String getEncoding()
    {
        return "utf-8";
    }

    @Override
    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException
    {
        String s = null;
        if (response.getEntity() == null)
        {
            s = null;
        }
        else
        {
            // Always decoded as UTF-8; getEncoding is not consulted here.
            s = EntityUtils.toString(response.getEntity(), "UTF-8");
        }
        Gson gson = new Gson();
        // Gson returns null for a null body, so a missing entity leaves object null.
        // T as the subclass gives it, e.g. new GsonHandler<Foo>(){}
        object = gson.fromJson(s, ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
        return s;
    }

}
