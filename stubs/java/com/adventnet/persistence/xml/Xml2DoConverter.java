// Stand-in for the host server's XML-to-DataObject reader; reads one element per row (named after its table, columns as attributes), typed by the schema.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceEngine;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Xml2DoConverter {
    private Xml2DoConverter() {
    }

    /**
     * Reads the file: every element below the root that has no child elements is a row of the table it is named
     * after, its attributes the column values (converted to the column types of the schema).
     */
    public static DataObject transform(String filePath) throws DataAccessException, IOException, SAXException {
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new IOException("No such file: " + filePath);
        }
        DocumentBuilder builder;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            builder = f.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new DataAccessException("XML parser unavailable", e);
        }
        Element root = builder.parse(file).getDocumentElement();
        DataObject dataObject = PersistenceEngine.INSTANCE.constructDataObject();
        addRows(root, dataObject);
        return dataObject;
    }

    private static void addRows(Element parent, DataObject dataObject) throws DataAccessException {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if (hasChildElements(e)) {
                addRows(e, dataObject);
                continue;
            }
            dataObject.addRow(PersistenceEngine.rowFromFile(e.getTagName(), attributes(e)));
        }
    }

    private static LinkedHashMap<String, String> attributes(Element e) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return map;
    }

    private static boolean hasChildElements(Element e) {
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                return true;
            }
        }
        return false;
    }
}
