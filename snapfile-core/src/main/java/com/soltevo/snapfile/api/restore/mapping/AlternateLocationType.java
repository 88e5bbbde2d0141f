package com.soltevo.snapfile.api.restore.mapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/** <p>Java class for alternateLocationType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="alternateLocationType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="use" type="{http://www.soltevo.com}alternateLocationUseType" default="destination" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "alternateLocationType", propOrder = {
        "value"
} )
public class AlternateLocationType {

    /** The path of the alternate location. */
    @XmlValue
    protected String value;

    /** Whether the alternate location is the destination of the restore or the source to restore from. */
    @XmlAttribute( name = "use" )
    protected AlternateLocationUseType use;

    /** Gets the value of the value property.
     *
     * @return possible object is {@link String} */
    public String getValue() {
        return value;
    }

    /** Sets the value of the value property.
     *
     * @param value allowed object is {@link String} */
    public void setValue( final String value ) {
        this.value = value;
    }

    /** Gets the value of the use property.
     *
     * @return possible object is {@link AlternateLocationUseType}; {@link AlternateLocationUseType#DESTINATION} when
     *         the attribute is absent */
    public AlternateLocationUseType getUse() {
        // An absent use attribute leaves the field null; the schema default DESTINATION is
        // reported instead, so callers never get null.
        if ( use == null ) {
            return AlternateLocationUseType.DESTINATION;
        }
        return use;
    }

    /** Sets the value of the use property.
     *
     * @param value allowed object is {@link AlternateLocationUseType} */
    public void setUse( final AlternateLocationUseType value ) {
        // Setting null restores the default: getUse reports DESTINATION again.
        use = value;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString( this, ToStringStyle.MULTI_LINE_STYLE );
    }

    @Override
    public boolean equals( final Object that ) {
        // Compares the raw field, not getUse(), so an instance with use unset is not equal to one
        // with use set to DESTINATION, although both report DESTINATION.
        return EqualsBuilder.reflectionEquals( this, that );
    }

    @Override
    public int hashCode() {
        // Hashes the raw field, matching equals rather than getUse().
        return HashCodeBuilder.reflectionHashCode( this );
    }

}
