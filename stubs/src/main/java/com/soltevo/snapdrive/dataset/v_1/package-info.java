/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
@XmlSchema(namespace = "urn:snapdrive:dataset:v_1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.soltevo.snapdrive.dataset.v_1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
