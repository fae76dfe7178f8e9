package vc.bjn.helios.common.marshal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Finds the nodes matching an XPath (attribute steps give {@link org.w3c.dom.Attr} nodes).
     *
     * @param node the node to search from
     * @param xpath the expression
     * @param namespaceAware whether {@code prefix} in the expression stands for {@code namespaceUri}
     * @param namespaceUri the namespace bound to {@code prefix}
     * @param prefix the prefix used in the expression
     * @return the matching nodes in document order, never null
     */
    public static List<Node> findNodesByXPath(Node node, String xpath, boolean namespaceAware,
            final String namespaceUri, final String prefix) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        if (namespaceAware) {
            xPath.setNamespaceContext(new NamespaceContext() {
                @Override
                public String getNamespaceURI(String p) {
                    return prefix.equals(p) ? namespaceUri : XMLConstants.NULL_NS_URI;
                }

                @Override
                public String getPrefix(String uri) {
                    return namespaceUri.equals(uri) ? prefix : null;
                }

                @Override
                public Iterator<String> getPrefixes(String uri) {
                    return namespaceUri.equals(uri) ? Collections.singletonList(prefix).iterator()
                            : Collections.<String>emptyIterator();
                }
            });
        }
        NodeList found;
        try {
            found = (NodeList) xPath.evaluate(xpath, node, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath " + xpath, e);
        }
        List<Node> nodes = new ArrayList<>(found.getLength());
        for (int i = 0; i < found.getLength(); i++) {
            nodes.add(found.item(i));
        }
        return nodes;
    }
}
