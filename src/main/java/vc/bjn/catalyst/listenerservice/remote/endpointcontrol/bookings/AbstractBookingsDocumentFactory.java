/*
 * Gives subclasses that emit XML bookings a fresh, empty DOM document on each call. All documents
 * come from one shared builder factory.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Base for bookings factories that build XML documents.
 */
public abstract class AbstractBookingsDocumentFactory<OPTIONS> extends AbstractBookingsFactory<Document,OPTIONS> {
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

	protected static Document createDocument() {
		// A JAXP DocumentBuilderFactory is not required to be thread-safe, so concurrent callers
		// take turns here. A configuration failure is rethrown as an unchecked exception.
		synchronized (DOCUMENT_BUILDER_FACTORY) {
			try {
				return DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
}
