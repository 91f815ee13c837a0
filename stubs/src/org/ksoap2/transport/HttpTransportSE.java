// Stand-in for ksoap2's HttpTransportSE: POSTs the envelope over HTTP (java.net) and reads the
// reply into it. A SOAP fault or an HTTP error status is an IOException.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        // Any envelope other than a SoapSerializationEnvelope fails here with a
        // ClassCastException, unlike ksoap2, whose call serializes any SoapEnvelope.
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            OutputStream out = connection.getOutputStream();
            out.write(soap.write().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            Document reply;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                reply = factory.newDocumentBuilder().parse(in);
            } catch (Exception e) {
                throw new IOException("HTTP " + status + ", no SOAP reply", e);
            } finally {
                if (in != null) in.close();
            }
            try {
                soap.read(reply.getDocumentElement());
            } catch (IOException e) {
                throw status >= 400 ? new IOException("HTTP " + status + ", " + e.getMessage()) : e;
            }
            if (status >= 400) throw new IOException("HTTP " + status);
        } finally {
            connection.disconnect();
        }
    }
}
