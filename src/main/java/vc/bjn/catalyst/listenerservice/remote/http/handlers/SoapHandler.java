package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.WebApplicationException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.NtlmAuthenticator;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;

/**
 * An HTTP handler for SOAP 1.1 requests of users logged in with NTLM: reads the request document and its action
 * (the last segment of the SOAPAction header, else the first element in the Body), hands both to
 * {@link #handleSoapAction} with an empty response envelope to fill, and writes that as text/xml. A
 * {@link WebApplicationException} (from the login or the handler) becomes its status and headers.
 */
public abstract class SoapHandler extends HttpHandlerBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoapHandler.class);

    /** The SOAP 1.1 envelope namespace. */
    public static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    @Autowired
    private NtlmAuthenticator ntlmAuthenticator;

    /**
     * @param action   the SOAP action, e.g. FindItem.
     * @param request  the request envelope.
     * @param response the response envelope, with an empty Body to fill.
     * @param context  who sent the request.
     */
    public abstract void handleSoapAction(String action, Document request, Document response, Context context)
        throws WebApplicationException;

    @Override
    public void service(Request request, Response response) throws Exception {
        try {
            // NTLM logs in a connection, not a single request, so the connection goes along with
            // the header. This runs before the body is read, so a refused login never parses the
            // request.
            UserDetails user = ntlmAuthenticator.authenticate(request.getContext().getConnection(), request.getHeader("Authorization"));
            DocumentBuilder builder = newDocumentBuilder();
            Document requestDoc;
            try {
                // Malformed XML becomes 400. An IOException while reading leaves service()
                // unhandled.
                requestDoc = builder.parse(request.getInputStream());
            } catch (SAXException e) {
                throw new BadRequestException("Not a SOAP request: " + e.getMessage());
            }
            // The same namespace-aware builder makes the response document, so createElementNS
            // keeps the namespaces.
            Document responseDoc = builder.newDocument();
            Element envelope = responseDoc.createElementNS(SOAP_ENVELOPE_NS, "soap:Envelope");
            responseDoc.appendChild(envelope);
            envelope.appendChild(responseDoc.createElementNS(SOAP_ENVELOPE_NS, "soap:Body"));

            // This must follow parsing, because without a SOAPAction header the action comes from
            // the Body.
            String action = getAction(request.getHeader("SOAPAction"), requestDoc);
            LOGGER.trace("SOAP action {} from {}", action, request.getRemoteAddr());
            handleSoapAction(action, requestDoc, responseDoc,
                new Context(user, new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort())));

            // The document is buffered so the content length is known first. A failure in the
            // handler or the transform has written nothing yet.
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(responseDoc), new StreamResult(xml));
            response.setContentType("text/xml;charset=utf-8");
            response.setContentLength(xml.size());
            response.getOutputStream().write(xml.toByteArray());
        } catch (WebApplicationException e) {
            LOGGER.debug("{} answered {}", request.getRequestURI(), e.getResponse().getStatus());
            response.setStatus(e.getResponse().getStatus());
            e.getResponse().getStringHeaders().forEach((name, values) -> values.forEach(value -> response.addHeader(name, value)));
            response.setContentLength(0);
        }
    }

    private static String getAction(String soapAction, Document requestDoc) {
        String action = soapAction == null ? "" : soapAction.replace("\"", "").trim();
        if (StringUtils.hasText(action)) {
            return action.substring(action.lastIndexOf('/') + 1);
        }
        // Only a Body in the SOAP 1.1 namespace is found. Text and whitespace before the first
        // element are skipped.
        Node body = requestDoc.getElementsByTagNameNS(SOAP_ENVELOPE_NS, "Body").item(0);
        for (Node child = body == null ? null : body.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return child.getLocalName();
            }
        }
        throw new BadRequestException("No SOAP action");
    }

    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any request carrying a DOCTYPE fails to parse and is answered 400.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}
