// Stand-in for ksoap2's SoapSerializationEnvelope: writes the request body and reads the reply.
// The reply's ...Result element becomes a SoapObject whose properties are its child elements:
// text for a text-only child, a SoapObject otherwise.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    public Object getResponse() {
        return response;
    }

    public String write() {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
                .append("<").append(request.name).append(" xmlns=\"").append(request.namespace).append("\">");
        for (int i = 0; i < request.values.size(); i++) {
            // .NET services read the parameters in the method's namespace, others unqualified
            body.append("<").append(request.names.get(i)).append(dotNet ? "" : " xmlns=\"\"").append(">")
                    .append(escape("" + request.values.get(i)))
                    .append("</").append(request.names.get(i)).append(">");
        }
        return body.append("</").append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    public void read(Element envelope) throws IOException {
        Element answer = first(first(envelope));
        if (answer == null) throw new IOException("No SOAP body");
        // A fault is a plain IOException holding the fault's text; ksoap2 throws its SoapFault
        // subclass of IOException.
        if (answer.getLocalName().equals("Fault")) {
            throw new IOException("SOAP fault: " + answer.getTextContent().trim());
        }
        Element result = first(answer);
        while (result != null && !result.getLocalName().endsWith("Result")) result = next(result);
        response = result == null ? null : convert(result);
    }

    private static Object convert(Element element) {
        Element child = first(element);
        String text = element.getTextContent();
        // Text becomes a String, where ksoap2 gives a SoapPrimitive; an empty element becomes a
        // SoapObject with no properties.
        if (child == null && text.length() > 0) return text;
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (; child != null; child = next(child)) object.addProperty(child.getLocalName(), convert(child));
        return object;
    }

    private static Element first(Node node) {
        if (node == null) return null;
        Node child = node.getFirstChild();
        while (child != null && !(child instanceof Element)) child = child.getNextSibling();
        return (Element) child;
    }

    private static Element next(Node node) {
        Node sibling = node.getNextSibling();
        while (sibling != null && !(sibling instanceof Element)) sibling = sibling.getNextSibling();
        return (Element) sibling;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
