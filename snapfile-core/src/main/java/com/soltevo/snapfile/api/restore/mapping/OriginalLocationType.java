package com.soltevo.snapfile.api.restore.mapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/** <p>Java class for originalLocationType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="originalLocationType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "originalLocationType", propOrder = {
        "value"
} )
public class OriginalLocationType {

    /** The path of the object at the time the snapshot was taken. */
    @XmlValue
    protected String value;

    /** Gets the value of the value property.
     *
     * @return possible object is {@link String} */
    public String getValue() {
        // The element's text content; null until unmarshalled or set.
        return value;
    }

    /** Sets the value of the value property.
     *
     * @param value allowed object is {@link String} */
    public void setValue( final String value ) {
        this.value = value;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString( this, ToStringStyle.MULTI_LINE_STYLE );
    }

    @Override
    public boolean equals( final Object that ) {
        // Reflection over the single value field: two instances with null values are equal, and
        // case or whitespace differences make paths unequal.
        return EqualsBuilder.reflectionEquals( this, that );
    }

    @Override
    public int hashCode() {
        // Derived from the same field as equals, so equal instances share a hash.
        return HashCodeBuilder.reflectionHashCode( this );
    }

}
