/*
 * Stand-in for generated Cisco client code: the Axis2/XMLBeans client of the Cisco TelePresence IX CalendarService
 * (SOAP sendCalendarDisplay at /cgi-bin/tbcss/CalendarService), whose WSDL no registry serves. Only the members the
 * Listener Service calls, written by hand over plain DOM; the request is really sent and the answer really read.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * SOAP 1.1 client of the Cisco IX calendar service at one endpoint URI (http, or https with the given TLS settings).
 */
public class CalendarServiceStub implements CalendarService {

    static final String NS = "http://calendarservice.soap.cdm.ts.cisco.com";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final URI endpointUri;
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;

    /**
     * @param sslSocketFactory for https, or null for the JDK's default
     * @param hostnameVerifier for https, or null for the JDK's default
     */
    public CalendarServiceStub(URI endpointUri, SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier) {
        this.endpointUri = endpointUri;
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
    }

    @Override
    public SendCalendarDisplayResponseDocument sendCalendarDisplay(SendCalendarDisplayDocument sendCalendarDisplay,
            AuthenticationDocument authentication) throws RemoteException {
        try {
            Document request = newDocument();
            Element envelope = (Element) request.appendChild(request.createElementNS(SOAP_NS, "soapenv:Envelope"));
            envelope.appendChild(request.createElementNS(SOAP_NS, "soapenv:Header")).appendChild(authentication.toElement(request));
            envelope.appendChild(request.createElementNS(SOAP_NS, "soapenv:Body")).appendChild(sendCalendarDisplay.toElement(request));

            HttpURLConnection connection = (HttpURLConnection) endpointUri.toURL().openConnection();
            if (connection instanceof HttpsURLConnection && sslSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            if (connection instanceof HttpsURLConnection && hostnameVerifier != null) {
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.setRequestProperty("SOAPAction", "\"urn:sendCalendarDisplay\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(xmlText(request).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new RemoteException("HTTP " + status + " from " + endpointUri);
            }
            Document reply;
            try (in) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                reply = factory.newDocumentBuilder().parse(in);
            }
            Element fault = child(reply.getDocumentElement(), SOAP_NS, "Fault");
            if (fault != null) {
                throw new RemoteException("SOAP fault from " + endpointUri + ": " + fault.getTextContent().trim());
            }
            Element response = child(reply.getDocumentElement(), NS, "sendCalendarDisplayResponse");
            if (status != HttpURLConnection.HTTP_OK || response == null) {
                throw new RemoteException("Unexpected reply (HTTP " + status + ") from " + endpointUri);
            }
            return SendCalendarDisplayResponseDocument.Factory.parse(response);
        } catch (IOException | ParserConfigurationException | SAXException | RuntimeException e) {
            throw new RemoteException("sendCalendarDisplay to " + endpointUri + " failed: " + e.getMessage(), e);
        }
    }

    static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String xmlText(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends {@code <cal:name>value</cal:name>} (empty when value is null) to parent. */
    static void append(Element parent, String name, Object value) {
        Element element = parent.getOwnerDocument().createElementNS(NS, "cal:" + name);
        element.setTextContent(value == null ? "" : value.toString());
        parent.appendChild(element);
    }

    /** The first descendant element of parent with this namespace and local name, or null. */
    static Element child(Element parent, String namespace, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }
}
