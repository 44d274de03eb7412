/*
 * Turns an HTTP response body into a UTF-8 String, hands it to the subclass's parse method, then
 * returns the same String to the HTTP client. Any exception from parse is printed and rethrown as
 * a RuntimeException that carries only its toString text.
 */
package com.fendatra.handler;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

public abstract class JsonHandler implements ResponseHandler<String> {

    protected String getEncoding()
    {
        return "utf-8";
    }

    public abstract void parse(String response) throws Exception;

    @Override
    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException
    {
        // parse receives null when the response has no entity, so implementations must accept
        // null.
        String s = null;
        if (response.getEntity() == null)
        {
            s = null;
        }
        else
        {
            s = EntityUtils.toString(response.getEntity(), "UTF-8");
        }
        try {
            parse(s);
        } catch (SAXException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
        return s;
    }

}
