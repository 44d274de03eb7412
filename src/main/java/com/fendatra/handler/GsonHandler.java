package com.fendatra.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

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
        object = gson.fromJson(s, new TypeToken<T>(){}.getType());
        return s;
    }

}
