package com.soltevo.snapfile.api.restore.mapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/** <p>Java class for fileMappingType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="fileMappingType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="original-location"/>
 *         &lt;element ref="alternate-location"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "fileMappingType", propOrder = {
        "originalLocation",
        "alternateLocation"
} )
@XmlSeeAlso( { RawMappingType.class } )
public class FileMappingType {

    /** A reference to the location of the object in question at the time the snapshot was taken. */
    @XmlElement( name = "original-location", required = true )
    protected OriginalLocationType originalLocation;

    /** A description of the location where the object should be restored. */
    @XmlElement( name = "alternate-location", required = true )
    protected AlternateLocationType alternateLocation;

    /** Gets the value of the originalLocation property.
     *
     * @return possible object is {@link OriginalLocationType} */
    public OriginalLocationType getOriginalLocation() {
        // This is null until it is set or unmarshalled. The required flag on the field does not
        // stop this returning null.
        return originalLocation;
    }

    /** Sets the value of the originalLocation property.
     *
     * @param value allowed object is {@link OriginalLocationType} */
    public void setOriginalLocation( final OriginalLocationType value ) {
        originalLocation = value;
    }

    /** Gets the value of the alternateLocation property.
     *
     * @return possible object is {@link AlternateLocationType} */
    public AlternateLocationType getAlternateLocation() {
        // As with the original location, this may return null when the element was never set.
        return alternateLocation;
    }

    /** Sets the value of the alternateLocation property.
     *
     * @param value allowed object is {@link AlternateLocationType} */
    public void setAlternateLocation( final AlternateLocationType value ) {
        alternateLocation = value;
    }

    // This reflects over every field, including any fields a subclass such as RawMappingType adds.
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString( this, ToStringStyle.MULTI_LINE_STYLE );
    }

    @Override
    public boolean equals( final Object that ) {
        // Reflection compares every non-transient field, so any new field takes part in equality
        // without a code change.
        return EqualsBuilder.reflectionEquals( this, that );
    }

    @Override
    public int hashCode() {
        // The hash reads the same fields as equals. Changing a field after the object is placed in
        // a hash set or map key changes its hash.
        return HashCodeBuilder.reflectionHashCode( this );
    }

}
