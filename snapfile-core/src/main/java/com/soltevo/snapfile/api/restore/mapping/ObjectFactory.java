package com.soltevo.snapfile.api.restore.mapping;

import javax.xml.bind.annotation.XmlRegistry;

/** This object contains factory methods for each Java content interface and Java element interface generated in the
 * com.soltevo.snapfile.api.restore.mapping package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java
 * representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type
 * definitions, element declarations and model groups. Factory methods for each of these are provided in this class. */
@XmlRegistry
public class ObjectFactory {

    /** Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
     * com.soltevo.snapfile.api.restore.mapping */
    public ObjectFactory() {}

    /** Create an instance of {@link MountpointMappingType} */
    public MountpointMappingType createMountpointMappingType() {
        // JAXB uses this registry to create instances while unmarshalling the package, so every
        // bound type needs a create method here.
        return new MountpointMappingType();
    }

    /** Create an instance of {@link RestoreSpecification} */
    public RestoreSpecification createRestoreSpecification() {
        // RestoreSpecification is the only type here marked as a root element, so unmarshalling a
        // whole document yields this type.
        return new RestoreSpecification();
    }

    /** Create an instance of {@link OriginalLocationType} */
    public OriginalLocationType createOriginalLocationType() {
        return new OriginalLocationType();
    }

    /** Create an instance of {@link FileMappingType} */
    public FileMappingType createFileMappingType() {
        return new FileMappingType();
    }

    /** Create an instance of {@link SnapnameType} */
    public SnapnameType createSnapnameType() {
        return new SnapnameType();
    }

    /** Create an instance of {@link AlternateLocationType} */
    public AlternateLocationType createAlternateLocationType() {
        return new AlternateLocationType();
    }

    /** Create an instance of {@link RawMappingType} */
    public RawMappingType createRawMappingType() {
        // This entry is needed as well as the XmlSeeAlso on FileMappingType, so raw mappings can
        // be built from the package registry.
        return new RawMappingType();
    }

}
