/*
 * Abstract serializable base for error types, with no state of its own.
 */
package com.soltevo.snapfile.api;

import com.soltevo.snapfile.api.restore.RestoreError;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Makes JAXB also bind the SnapDriveError and RestoreError subclasses.
 */
@XmlSeeAlso ({
    SnapDriveError.class, RestoreError.class
})
public abstract class SnapFileError implements Serializable {

    private static final long serialVersionUID = 0L;

}
