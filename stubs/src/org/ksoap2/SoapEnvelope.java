// Stand-in for ksoap2's SoapEnvelope (ksoap2-android is not served by a registry here).
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    // Only SOAP 1.1 is written, the one version the app asks for
    public SoapEnvelope(int version) {
    }
}
