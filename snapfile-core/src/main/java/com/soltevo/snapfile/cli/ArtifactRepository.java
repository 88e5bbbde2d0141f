package com.soltevo.snapfile.cli;

import com.soltevo.snapfile.api.Artifact;

/**
 * Contract for an artifact repository.  
 * 
 * <p>An artifact repository manages the retrieval and storage of artifacts so they can be passed out-of-band
 * in a CLI context.</p>
 * 
 */
public interface ArtifactRepository {

    /**
     * Save the given artifact and generate and return a key.
     * 
     * @param artifact to save
     * @return generated key
     */
    String save( Artifact artifact );
    
    /**
     * Save the given artifact with the given key.
     * 
     * @param key to associate with the artifact
     * @param artifact to save
     */
    void save( String key, Artifact artifact );
    
    /**
     * Lookup the artifact for the given key and type.
     * 
     * @param key associated with the artifact
     * @param type of the artifact
     * @return the artifact
     */
    <T extends Artifact> T lookup( String key, Class<T> type );
    
    /**
     * Delete the artifact for the given key.
     * 
     * @param key associated with the artifact
     */
    void delete( String key );
    
}
