package com.soltevo.snapfile.steps;

/**
 * Represents an object that can select StepConstructors.
 * 
 * No functionality is required, this relies on implementations to provide
 * that functionality. The StepConstructors that this class can choose are
 * also implementation specific.
 * 
 */
public interface StepConstructorKey {

}
