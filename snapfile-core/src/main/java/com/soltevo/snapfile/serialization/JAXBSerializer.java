/*
 * Converts between XML strings and one JAXB-bound type, with the type, its XSD schema and two
 * message keys fixed by each subclass's constructor. The constructor builds a JAXB context for
 * that type once. It keeps one unmarshaller, which validates against the schema, and one
 * marshaller for the life of the instance. read parses the string with a StAX reader that has DTD
 * and external entity support switched off, then unmarshals it; write marshals whatever
 * getObjectToMarshal returns. Every JAXB, StAX or schema failure is rethrown as the unchecked
 * XMLParseException, with a localized message built from the read or write key.
 */
package com.soltevo.snapfile.serialization;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.logging.MsgKey;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.xml.sax.SAXException;

abstract class JAXBSerializer<T> {
    /**
     * Created once in the constructor and shared by every call; JAXB unmarshallers and marshallers
     * are not thread-safe, hence the synchronized blocks in read and write.
     */
    private Unmarshaller unmarshaller;
    private Marshaller marshaller;
    private MsgKey readErrorMsgKey;
    private MsgKey writeErrorMsgKey;
    private Class<T> objectClass;

    JAXBSerializer(final MsgKey readErrorMsgKey,
                   final MsgKey writeErrorMsgKey,
                   final Class<T> objectClass,
                   final String schemaResource) {

        // The string is resolved as a classpath resource through this class, so a leading slash,
        // as the subclasses pass, names a resource at the classpath root.
        this(readErrorMsgKey, writeErrorMsgKey, objectClass, JAXBSerializer.class.getResource(schemaResource));
    }

    JAXBSerializer(final MsgKey readErrorMsgKey,
                   final MsgKey writeErrorMsgKey,
                   final Class<T> objectClass,
                   final URL schemaResource) {

        this.readErrorMsgKey = readErrorMsgKey;
        this.writeErrorMsgKey = writeErrorMsgKey;
        this.objectClass = objectClass;
        try {
            final Schema schema = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema")
                                               .newSchema(schemaResource);

            final JAXBContext context = JAXBContext.newInstance(this.objectClass);

            this.unmarshaller = context.createUnmarshaller();
            // Only reads are checked against the schema; write does no validation.
            unmarshaller.setSchema(schema);
            this.marshaller = context.createMarshaller();
        } catch (final JAXBException e) {
            // Setup failures are reported under the read message key, with the text of the
            // exception's root cause.
            throw new XMLParseException(MessageBundle.localizeMessage(this.readErrorMsgKey,
                                                                      ExceptionUtils.getRootCause(e)
                                                                                    .getLocalizedMessage()), e);
        } catch (final SAXException e) {
            throw new XMLParseException(MessageBundle.localizeMessage(this.readErrorMsgKey,
                                                                      ExceptionUtils.getRootCause(e)
                                                                                    .getLocalizedMessage()), e);
        }
    }

    public T read(final String xmlFragment) {
        try {
            // DTDs and external entities are not resolved
            final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            final XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xmlFragment));
            synchronized (unmarshaller) {
                // Unmarshalling by declared type returns a JAXBElement, so the root element need
                // not be mapped to objectClass by annotation; schema violations arrive here as
                // JAXBException.
                return unmarshaller.unmarshal(reader, objectClass).getValue();
            }
        } catch (final JAXBException e) {
            throw new XMLParseException(MessageBundle.localizeMessage(readErrorMsgKey,
                                                                      ExceptionUtils.getRootCause(e)
                                                                                    .getLocalizedMessage()), e);
        } catch (final XMLStreamException e) {
            throw new XMLParseException(MessageBundle.localizeMessage(readErrorMsgKey,
                                                                      e.getLocalizedMessage()), e);
        }
    }

    public String write(final T object) {
        try {
            final StringWriter stringWriter = new StringWriter();
            synchronized (marshaller) {
                marshaller.marshal(getObjectToMarshal(object), new StreamResult(stringWriter));
            }
            return stringWriter.toString();
        } catch (final JAXBException e) {
            throw new XMLParseException(MessageBundle.localizeMessage(writeErrorMsgKey,
                                                                      ExceptionUtils.getRootCause(e)
                                                                                    .getLocalizedMessage()), e);
        }
    }

    /**
     * Hook for subclasses whose type must be wrapped before marshalling; the default passes the
     * object through unchanged.
     */
    protected Object getObjectToMarshal(final T object) {
        return object;
    }
}
