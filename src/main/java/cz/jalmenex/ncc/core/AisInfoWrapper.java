/*
 * Parses an XML description of an AIS once, in the constructor, and keeps its JDBC URL and type as
 * final strings.
 */
package cz.jalmenex.ncc.core;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Informace o AIS z lookup databáze: {@code <ais><url>jdbc:...</url><type>...</type></ais>}.
 */
public class AisInfoWrapper {
    private final String aisUrl;
    private final String aisType;

    public AisInfoWrapper(String info) throws ParserConfigurationException, SAXException, IOException {
        // Malformed XML throws SAXException out of the constructor, so no half-built object
        // exists.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(info)));
        // Takes the first url element anywhere in the document, trimmed; without one, item(0) is
        // null and the call throws NullPointerException.
        this.aisUrl = document.getElementsByTagName("url").item(0).getTextContent().trim();
        this.aisType = document.getElementsByTagName("type").item(0).getTextContent().trim();
    }

    public String getAisUrl() {
        return aisUrl;
    }

    public String getAisType() {
        return aisType;
    }
}
