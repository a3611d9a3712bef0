// Stand-in for the host server's DataObject-to-XML writer; writes one element per row (named after its table, columns as attributes) to a file.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceEngine;
import com.adventnet.persistence.Row;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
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

public final class Do2XmlConverter {
    private Do2XmlConverter() {
    }

    /**
     * Writes the rows as {@code <data><Table COL="value" .../>...</data>} (null values left out). With overwrite
     * false an existing file is kept and an IOException thrown.
     */
    public static void transform(DataObject dataObject, String fileName, boolean overwrite) throws DataAccessException, IOException {
        File file = new File(fileName);
        if (file.exists() && !overwrite) {
            throw new IOException("File exists: " + fileName);
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("data");
            doc.appendChild(root);
            for (Map.Entry<String, List<Row>> table : PersistenceEngine.tablesOf(dataObject).entrySet()) {
                for (Row row : table.getValue()) {
                    Element e = doc.createElement(table.getKey());
                    for (String column : row.getColumns()) {
                        Object v = row.get(column);
                        if (v instanceof com.adventnet.persistence.UniqueValueHolder) {
                            v = ((com.adventnet.persistence.UniqueValueHolder) v).getValue();
                        }
                        if (v != null) {
                            e.setAttribute(column, v.toString());
                        }
                    }
                    root.appendChild(e);
                }
            }
            if (file.getAbsoluteFile().getParentFile() != null) {
                Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                t.transform(new DOMSource(doc), new StreamResult(out));
            }
        } catch (ParserConfigurationException | TransformerException e) {
            throw new DataAccessException("Cannot write " + fileName, e);
        }
    }
}
