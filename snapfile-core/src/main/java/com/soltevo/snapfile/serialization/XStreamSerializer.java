/*
 * Serializes any object graph to compact XML and back with XStream, allowing deserialization of
 * the permitted type patterns.
 */
package com.soltevo.snapfile.serialization;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;

import java.io.StringWriter;

public class XStreamSerializer implements ObjectSerializer {
    private XStream xstream = new XStream();
    {
        // Permits deserializing any type under com.soltevo and all its subpackages, plus
        // java.io.File.
        xstream.allowTypesByWildcard(new String[] {"com.soltevo.**", "java.io.File"});
    }

    @Override
    public Object read(final String string) {
        return xstream.fromXML(string);
    }

    @Override
    public String write(final Object object) {
        final StringWriter stringWriter = new StringWriter();
        final CompactWriter compactWriter = new CompactWriter(stringWriter);
        // The XML declaration is written first, ahead of the compact, unindented body.
        stringWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xstream.marshal(object, compactWriter);
        return stringWriter.toString();
    }
}
