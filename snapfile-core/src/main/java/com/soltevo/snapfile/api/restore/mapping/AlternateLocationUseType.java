/*
 * Binds the two XML strings that describe how an alternate location is used to enum constants, and
 * maps a string back to its constant through fromValue.
 */
package com.soltevo.snapfile.api.restore.mapping;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "alternateLocationUseType" )
@XmlEnum
public enum AlternateLocationUseType {

    @XmlEnumValue( "source" )
    SOURCE( "source" ),
    @XmlEnumValue( "destination" )
    DESTINATION( "destination" );

    private final String value;

    AlternateLocationUseType( final String v ) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches exactly and case-sensitively: "source" gives SOURCE, while "Source", null or any
     * other string throws IllegalArgumentException.
     */
    public static AlternateLocationUseType fromValue( final String v ) {
        for ( AlternateLocationUseType c: AlternateLocationUseType.values() ) {
            if ( c.value.equals( v ) ) {
                return c;
            }
        }
        throw new IllegalArgumentException( v );
    }

}
