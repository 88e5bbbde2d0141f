/**
 * Puts every XML element in this package into one namespace, with elements namespace-qualified.
 */
@XmlSchema(namespace = "http://www.soltevo.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.soltevo.snapfile.api.restore.mapping;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
