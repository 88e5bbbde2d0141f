/*
 * Serializes RestoreSpecification to and from XML, validating reads against
 * restoreSpecification.xsd at the classpath root and reporting failures under the
 * restore-specification read and write keys.
 */
package com.soltevo.snapfile.serialization;

import com.soltevo.snapfile.api.restore.mapping.RestoreSpecification;
import com.soltevo.snapfile.logging.MsgKey;

import org.springframework.stereotype.Component;

@Component
public class RestoreSpecificationSerializer extends JAXBSerializer<RestoreSpecification> {
    public RestoreSpecificationSerializer() {
        super(MsgKey.RESTORE_RESTORE_SPEC_PARSE_ERROR_READ,
              MsgKey.RESTORE_RESTORE_SPEC_PARSE_ERROR_WRITE,
              RestoreSpecification.class,
              "/restoreSpecification.xsd");
    }
}
