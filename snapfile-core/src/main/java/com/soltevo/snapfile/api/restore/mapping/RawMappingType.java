package com.soltevo.snapfile.api.restore.mapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** <p>Java class for rawMappingType complex type: the mapping of a raw device, with the same content as a file mapping.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="rawMappingType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.soltevo.com}fileMappingType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "rawMappingType" )
public class RawMappingType extends FileMappingType {

}
