/*
 * Parses an XML string into a namespace-aware DOM Document by encoding it in the given charset and
 * handing the bytes to a new DocumentBuilder.
 */
package com.valdavel.doctorQH.util;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML工具
 */
public class XmlUtil {

    /**
     * 把XML文本按给定字符集解析为DOM（支持命名空间）
     */
    public static Document getDocument(String xml, String charset) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // An unsupported charset name throws UnsupportedEncodingException and malformed XML throws
        // from parse, and both reach the caller.
        return builder.parse(new ByteArrayInputStream(xml.getBytes(charset)));
    }
}
