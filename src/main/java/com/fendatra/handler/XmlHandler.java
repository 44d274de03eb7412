/*
 * Parses an XML response body with SAX, this one object acting as both the HTTP response handler
 * and the SAX content handler. handleResponse decodes the body and passes it, with this handler
 * and getEncoding, to XmlInquiry.parse. startElement, characters and endElement keep a text buffer
 * and forward each tag to the subclass's fendatraStart and fendatraEnd, where the subclass reads
 * element text through get or the typed getters.
 */
package com.fendatra.handler;

import com.fendatra.http.impl.XmlInquiry;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that parses the response body itself. Subclasses react through fendatraStart and
 * fendatraEnd, and read the current element's text with get, getBoolean, getInt or getLong.
 */
public abstract class XmlHandler extends DefaultHandler implements ResponseHandler<String> {

    /**
     * Reset at every startElement, so it holds only the text seen since the most recent start tag.
     * For a parent element, fendatraEnd sees only what follows its last child.
     */
    private StringBuilder builder;

    public abstract void fendatraStart(String uri, String localName, String qName, Attributes attributes);

    public abstract void fendatraEnd(String uri, String localName, String qName);

    /**
     * Returns null only before the first start tag, when no buffer exists yet.
     */
    protected String get()
    {
        return builder!=null ? builder.toString() : null;
    }

    private static final String VALUE_ONE = "1";
    private static final String VALUE_TRUE = "true";
    protected boolean getBoolean()
    {
        return getBoolean(false);
    }
    /**
     * Only "1" or "true", in any letter case, count as true; any other text, such as "yes" or "
     * true" with spaces, gives false rather than the default, which is returned only while no
     * element has started.
     */
    protected boolean getBoolean(boolean defaultVal)
    {
        try {
            if(builder!=null)
            {
                defaultVal = builder.toString().equalsIgnoreCase(VALUE_ONE) || builder.toString().equalsIgnoreCase(VALUE_TRUE);
            }
        }
        catch (Exception e)
        {

        }
        return defaultVal;
    }

    protected int getInt()
    {
        return getInt(0);
    }
    /**
     * Text that Integer.parseInt rejects, such as "12 " with a space, empty text, or "3000000000"
     * which overflows int, leaves the default, so getInt() returns 0 for all of these.
     */
    protected int getInt(int defaultVal)
    {
        try {
            if(builder!=null)
            {
                defaultVal = Integer.parseInt(builder.toString());
            }
        }
        catch (Exception e)
        {

        }
        return defaultVal;
    }

    protected long getLong()
    {
        return getLong(0);
    }
    /**
     * Same rules as getInt but with the long range, so "3000000000" parses while "1.5" still falls
     * back to the default.
     */
    protected long getLong(long defaultVal)
    {
        try {
            if(builder!=null)
            {
                defaultVal = Long.parseLong(builder.toString());
            }
        }
        catch (Exception e)
        {

        }
        return defaultVal;
    }

    @Override
    public final void characters(char[] ch, int start, int length) 
    {
        // One text node can arrive in several chunks, so chunks are appended, not assigned; SAX
        // reports text only inside the root element, so a start tag has already created the
        // buffer.
        builder.append(ch, start, length);
    }

    /**
     * The buffer must be reset before fendatraStart runs, so subclasses cannot override this.
     */
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) 
    {
        builder = new StringBuilder();
        fendatraStart(uri, localName, qName, attributes);
    }

    @Override
    public final void endElement (String uri, String localName, String qName)
    {
        // Nothing is reset here; the subclass reads the text gathered so far with get or the typed
        // getters during fendatraEnd.
        fendatraEnd(uri, localName, qName);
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
            // The body String is decoded as UTF-8, while getEncoding is passed separately to
            // XmlInquiry.parse.
            s = EntityUtils.toString(response.getEntity(), "UTF-8");
        }

        try {
            // The subclass callbacks run inside this call, so whatever they build is ready by the
            // time the raw body is returned; SAX and parser configuration errors are printed and
            // rethrown unchecked.
            XmlInquiry.parse(s, this, getEncoding());
        } catch (SAXException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
        return s;
    }

}
