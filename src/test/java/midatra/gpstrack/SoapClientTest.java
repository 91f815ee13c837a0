package midatra.gpstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The SOAP client every job calls: what it sends, what it reads back, and its errors. */
public class SoapClientTest {
    HttpServer server;
    String request, action;

    void answer(final int status, final String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            action = exchange.getRequestHeaders().getFirst("SOAPAction");
            byte[] bytes = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    SoapSerializationEnvelope call(String... values) throws IOException {
        SoapObject request = new SoapObject("http://tempuri.org/", "AppLogin2");
        for (int i = 0; i < values.length; i++) request.addProperty("p" + (i + 1), values[i]);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        new HttpTransportSE("http://127.0.0.1:" + server.getAddress().getPort() + "/webservice.asmx", 5000)
                .call("http://tempuri.org/AppLogin2", envelope);
        return envelope;
    }

    @Test
    public void sendsMethodAndParametersAndReadsTheResultListInOrder() throws Exception {
        answer(200, "<AppLogin2Response xmlns=\"http://tempuri.org/\"><AppLogin2Result>"
                + "<string>7</string><string>a &amp; b</string><string/><row><string>x</string></row>"
                + "</AppLogin2Result></AppLogin2Response>");
        SoapObject result = (SoapObject) call("ali", "<b>", "3").getResponse();
        assertEquals("\"http://tempuri.org/AppLogin2\"", action);
        assertTrue(request, request.contains("<AppLogin2 xmlns=\"http://tempuri.org/\"><p1>ali</p1><p2>&lt;b&gt;</p2><p3>3</p3></AppLogin2>"));
        assertEquals(4, result.getPropertyCount());
        assertEquals("7", result.getProperty(0));
        assertEquals("a & b", result.getPropertyAsString(1));
        assertEquals(0, ((SoapObject) result.getProperty(2)).getPropertyCount());
        assertEquals("x", ((SoapObject) result.getProperty(3)).getProperty(0));
    }

    @Test
    public void faultOrHttpErrorIsAnException() throws Exception {
        answer(500, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>refused</faultstring></soap:Fault>");
        try {
            call("ali");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("refused"));
        }
        stop();
        answer(404, "");
        try {
            call("ali");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }
}
