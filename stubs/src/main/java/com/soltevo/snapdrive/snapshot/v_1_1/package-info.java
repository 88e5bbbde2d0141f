/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
@XmlSchema(namespace = "urn:snapdrive:snapshot:v_1_1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.soltevo.snapdrive.snapshot.v_1_1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
