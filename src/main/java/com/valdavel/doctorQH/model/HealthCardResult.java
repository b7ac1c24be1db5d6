/*
 * Parses a health card service reply into result, desc and an optional typed data object. The
 * reply is parsed once and, when it has a return element, replaced by the document in that
 * element's text. The first element named by key is then serialized back to XML and handed to a
 * fresh instance of the parser type.
 */
package com.valdavel.doctorQH.model;

import com.valdavel.doctorQH.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringWriter;
import java.lang.reflect.Constructor;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * 健康卡WebService的返回结果。返回XML（SOAP应答时取其 return 元素的文本）形如
 * &lt;response&gt;&lt;result&gt;success&lt;/result&gt;&lt;desc&gt;…&lt;/desc&gt;&lt;ehc_cardinfo&gt;…&lt;/ehc_cardinfo&gt;&lt;/response&gt;，
 * 名为key的元素交给T解析成data
 */
public class HealthCardResult<T extends HealthCardResult.XmlParser> {

    /**
     * 把一个元素的XML文本解析为对象，失败返回null
     */
    public interface XmlParser {
        Object parse(String xml);
    }

    public String result;
    public String desc;
    /**
     * Stays null when the key element is absent or the parser type is an interface.
     */
    public T data;

    /**
     * @param cls 解析器类型（需有无参构造）；为接口时不解析data
     * @param key 数据元素名
     */
    public HealthCardResult(Class<T> cls, String xml, String key) throws Exception {
        Document document = XmlUtil.getDocument(xml, "UTF-8");
        NodeList returns = document.getElementsByTagNameNS("*", "return");
        // An element named return, in any namespace, marks a wrapped reply whose text is itself an
        // XML document.
        if (returns.getLength() > 0) {
            document = XmlUtil.getDocument(returns.item(0).getTextContent(), "UTF-8");
        }
        result = getText(document, "result");
        desc = getText(document, "desc");
        NodeList nodes = document.getElementsByTagNameNS("*", key);
        if (nodes.getLength() > 0 && !cls.isInterface()) {
            // A no-argument constructor is required, and setAccessible lets it be private; parse
            // must return an instance of T, or the cast throws ClassCastException.
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            data = cls.cast(constructor.newInstance().parse(toXml(nodes.item(0))));
        }
    }

    private static String getText(Document document, String name) {
        NodeList nodes = document.getElementsByTagNameNS("*", name);
        // A missing element gives null rather than an exception.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    private static String toXml(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The declaration is left out, so the parser receives the bare element.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
