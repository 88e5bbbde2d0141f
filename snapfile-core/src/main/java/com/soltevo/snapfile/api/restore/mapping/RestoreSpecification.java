package com.soltevo.snapfile.api.restore.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/** <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="file-mapping" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="mountpoint-mapping" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="raw-mapping" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder = {
        "fileMapping",
        "mountpointMapping",
        "rawMapping"
} )
@XmlRootElement( name = "restore-specification" )
public class RestoreSpecification {

    // There is no wrapper element. Each entry is a repeated file-mapping element directly under
    // restore-specification, and propOrder puts all of them before any mountpoint-mapping.
    @XmlElement( name = "file-mapping" )
    protected List<FileMappingType> fileMapping;

    // Mountpoint mappings are written after all file mappings and before any raw mappings.
    @XmlElement( name = "mountpoint-mapping" )
    protected List<MountpointMappingType> mountpointMapping;

    // Raw mappings are written last. An absent or empty list writes no elements.
    @XmlElement( name = "raw-mapping" )
    protected List<RawMappingType> rawMapping;

    /** Gets the value of the fileMapping property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the fileMapping property.
     *
     * <p>For example, to add a new item, do as follows:
     *
     * <pre>
     * getFileMapping().add(newItem);
     * </pre>
     *
     * <p>Objects of the following type(s) are allowed in the list {@link FileMappingType } */
    public List<FileMappingType> getFileMapping() {
        // The list is created lazily, so callers never receive null. Calling this getter turns a
        // null field into an empty list.
        if ( fileMapping == null ) {
            fileMapping = new ArrayList<FileMappingType>();
        }
        // The caller gets the live list. Adding to it changes what is marshalled and what equals
        // and hashCode see.
        return fileMapping;
    }

    /** Gets the value of the mountpointMapping property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the mountpointMapping property.
     *
     * <p>For example, to add a new item, do as follows:
     *
     * <pre>
     * getMountpointMapping().add(newItem);
     * </pre>
     *
     * <p>Objects of the following type(s) are allowed in the list {@link MountpointMappingType } */
    public List<MountpointMappingType> getMountpointMapping() {
        // This is created lazily, as for file mappings, so it is never null to callers.
        if ( mountpointMapping == null ) {
            mountpointMapping = new ArrayList<MountpointMappingType>();
        }
        return mountpointMapping;
    }

    /** Gets the value of the rawMapping property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the rawMapping property.
     *
     * <p>For example, to add a new item, do as follows:
     *
     * <pre>
     * getRawMapping().add(newItem);
     * </pre>
     *
     * <p>Objects of the following type(s) are allowed in the list {@link RawMappingType } */
    public List<RawMappingType> getRawMapping() {
        // This is created lazily, as for file mappings, so it is never null to callers.
        if ( rawMapping == null ) {
            rawMapping = new ArrayList<RawMappingType>();
        }
        return rawMapping;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString( this, ToStringStyle.MULTI_LINE_STYLE );
    }

    @Override
    public boolean equals( final Object that ) {
        // Reflection treats a null list and an empty list as different. A specification whose
        // getter was called compares unequal to an otherwise identical one whose getter was not.
        return EqualsBuilder.reflectionEquals( this, that );
    }

    @Override
    public int hashCode() {
        // The hash also differs between a null list and an empty list, matching equals.
        return HashCodeBuilder.reflectionHashCode( this );
    }

}
