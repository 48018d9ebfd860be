/*
 * Wraps the platform JAXP and W3C DOM API in a small chained builder. createDocument makes an
 * empty document, Document.addElement adds the namespaced root, Element methods add attributes,
 * namespace declarations and children, and asXML serialises the tree to a string with no XML
 * declaration. Configuration and transform failures return null instead of throwing.
 */
package com.talvatra.cantoneasy.mobile.models;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Mimic org.dom4j DOM interface for Android
 */

public class DOM {
    public static class DocumentHelper {

        /**
         * Returns null if no DocumentBuilder can be configured, so callers must check the result.
         */
        public static Document createDocument()
        {
            Document document;

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
                document = new Document(builder.newDocument());
            } catch (ParserConfigurationException e) {
                document = null;
            }

            return document;
        }
    }

    public static class Element {

        private final org.w3c.dom.Element mElement;

        Element(org.w3c.dom.Element e)
        {
            mElement = e;
        }

        /**
         * Declares the prefix as a plain attribute; for example, ("a", "urn:x") writes
         * xmlns:a="urn:x". Element names themselves stay unprefixed.
         */
        public Element addNamespace(String key, String ns) {
            mElement.setAttribute("xmlns:" + key, ns);
            return this;
        }

        public Element addAttribute(String key, String value) {
            mElement.setAttribute(key, value);
            return this;
        }

        /**
         * The child is created by the owner document because a DOM node can only be appended
         * within the document that made it. It is created without a namespace.
         */
        public Element addElement(String name) {
            org.w3c.dom.Element newElement = mElement.getOwnerDocument().createElement(name);
            mElement.appendChild(newElement);
            return new Element(newElement);
        }
    }

    public static class Document {

        private final org.w3c.dom.Document mDoc;

        Document(org.w3c.dom.Document doc)
        {
            mDoc = doc;
        }

        /**
         * A DOM document accepts only one element child, so a second call throws DOMException.
         */
        public Element addElement(String name, String namespaceURI) {
            org.w3c.dom.Element newElement = mDoc.createElementNS(namespaceURI, name);
            mDoc.appendChild(newElement);
            return new Element(newElement);
        }

        /**
         * A transformer built without a stylesheet copies the tree unchanged into the writer.
         * Returns null on TransformerException.
         */
        public String asXML() {
            String outputString;
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
                transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                Result output = new StreamResult(writer);
                Source input = new DOMSource(mDoc);
                transformer.transform(input, output);
                outputString = writer.getBuffer().toString();
            } catch (TransformerException e) {
                outputString = null;
            }
            return outputString;
        }
    }
}
