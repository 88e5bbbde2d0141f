/**
 * Sets the package XML namespace and makes local elements namespace-qualified.
 */
@XmlSchema(namespace = "http://www.soltevo.com/snapfile/api/connect/mapping", elementFormDefault = XmlNsForm.QUALIFIED)
package com.soltevo.snapfile.api.connect.mapping;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
