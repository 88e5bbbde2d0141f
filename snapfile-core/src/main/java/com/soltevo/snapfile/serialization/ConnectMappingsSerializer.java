/*
 * Serializes ConnectMappings to and from XML, validating reads against connectMappings.xsd at the
 * classpath root.
 */
package com.soltevo.snapfile.serialization;

import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.api.connect.mapping.ObjectFactory;
import com.soltevo.snapfile.logging.MsgKey;

import org.springframework.stereotype.Component;

@Component
public class ConnectMappingsSerializer extends JAXBSerializer<ConnectMappings> {
    ConnectMappingsSerializer() {
        super(MsgKey.CONNECTION_CONNECT_MAPPINGS_PARSE_ERROR_READ,
              MsgKey.CONNECTION_CONNECT_MAPPINGS_PARSE_ERROR_WRITE,
              ConnectMappings.class,
              "/connectMappings.xsd");
    }

    @Override
    protected Object getObjectToMarshal(final ConnectMappings connectMappings) {
        // Wraps the value through the generated ObjectFactory before marshalling, instead of
        // passing it through unchanged as the default does.
        return new ObjectFactory().createConnectMappings(connectMappings);
    }
}
