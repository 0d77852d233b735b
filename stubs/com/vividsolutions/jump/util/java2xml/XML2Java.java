/*
 * STAND-IN: a small replacement for the XML-to-object binder of the JUMP GIS, which no package
 * registry serves. It holds only what this project calls, written from its callers.
 *
 * Binding rules: the root element is an instance of the given class, or of the class named by
 * its "class" attribute. Each child element, in document order, calls the public one-argument
 * method "set" + element name (case ignored). A child element that has child elements, or a
 * "class" attribute, becomes an object of that method's parameter type (or of the named class),
 * built by the same rules; otherwise its trimmed text is converted to the parameter type
 * (String, int, long, float, double, boolean).
 */
package com.vividsolutions.jump.util.java2xml;

import java.io.Reader;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XML2Java {

    public XML2Java() {}

    public Object read(Reader reader, Class c) throws Exception {
        try {
            return read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement(), c);
        } finally {
            reader.close();
        }
    }

    private Object read(Element element, Class c) throws Exception {
        Object object = (element.hasAttribute("class") ? Class.forName(element.getAttribute("class")) : c).newInstance();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            Element child = (Element) node;
            Method setter = setter(object.getClass(), child.getTagName());
            if (setter == null) {
                throw new Exception("<" + child.getTagName() + ">: no method set" + child.getTagName() + " in " + object.getClass().getName());
            }
            Class type = setter.getParameterTypes()[0];
            Object value;
            try {
                value = hasChildElements(child) || child.hasAttribute("class") ? read(child, type) : convert(child.getTextContent().trim(), type);
                setter.invoke(object, new Object[] {value});
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw new Exception("<" + child.getTagName() + ">: " + cause, cause);
            }
        }
        return object;
    }

    private static Method setter(Class c, String name) {
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getParameterTypes().length == 1 && methods[i].getName().equalsIgnoreCase("set" + name)) return methods[i];
        }
        return null;
    }

    private static boolean hasChildElements(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) return true;
        }
        return false;
    }

    private static Object convert(String text, Class type) throws Exception {
        if (type == String.class) return text;
        if (type == int.class || type == Integer.class) return Integer.valueOf(text);
        if (type == long.class || type == Long.class) return Long.valueOf(text);
        if (type == float.class || type == Float.class) return Float.valueOf(text);
        if (type == double.class || type == Double.class) return Double.valueOf(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(text);
        throw new Exception("no conversion of \"" + text + "\" to " + type.getName());
    }
}
