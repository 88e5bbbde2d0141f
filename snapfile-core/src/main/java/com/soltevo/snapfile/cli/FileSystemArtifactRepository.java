/*
 * Stores each artifact's opaque string as a text file in an artifacts directory, named by its key
 * plus ".xml". It rebuilds an artifact by reading that file back and passing the content to the
 * artifact class's String constructor. Saving without a key first generates one from an MD5 digest
 * of a VMID. Checked failures are rethrown wrapped in a RuntimeException, so callers see no
 * checked exceptions.
 */
package com.soltevo.snapfile.cli;

import com.soltevo.common.util.Utils;
import com.soltevo.snapfile.api.Artifact;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.dgc.VMID;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

/**
 * File system artifact repository.
 * 
 * <p>The file system artifact repository manages the storage of 
 * artifacts on the file system.</p>
 * 
 */
@Component
public class FileSystemArtifactRepository implements ArtifactRepository {

    private static final String ARTIFACT_SUFFIX = ".xml";
    
    /**
     * Relative path, so it resolves against the process working directory; a CLI run from another
     * directory sees a different set of artifacts.
     */
    private File artifactDirectory = new File( "./artifacts" );
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String save( final Artifact opaqueArtifact ) {
        final String key = generateKey();
        save( key, opaqueArtifact );
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "RV", justification = "We'll overwrite the file if necessary" )
    public void save( final String artifactKey, final Artifact opaqueArtifact ) {
        FileWriter fileWriter = null;
        try {
            final File artifactFile = fileForKey( artifactKey );
            // Creates the directory on the first save; the result is ignored because mkdirs
            // returns false when the directory already exists.
            artifactDirectory.mkdirs();
            artifactFile.createNewFile();
            
            // FileWriter truncates any existing file, so saving under a key that is already used
            // replaces the old content; it writes in the platform default charset.
            fileWriter = new FileWriter( artifactFile );
            fileWriter.write( opaqueArtifact.getOpaque() );
        } 
        catch ( IOException e ) {
            throw new RuntimeException( e );
        } 
        finally {
            // Closes the writer even after a failed write, and skips null when the file was never
            // opened.
            IOUtils.closeQuietly( fileWriter );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends Artifact> T lookup( final String artifactKey, final Class<T> artifactType ) {
        FileReader fileReader = null;
        try {
            final File artifactFile = fileForKey( artifactKey );
            // A key with no saved file throws FileNotFoundException here, which reaches the caller
            // as a RuntimeException.
            fileReader = new FileReader( artifactFile );

            final String opaque = IOUtils.toString( fileReader );
            // The artifact type must declare a public constructor that takes the opaque string;
            // otherwise NoSuchMethodException is wrapped and thrown.
            final T newInstance = artifactType.getConstructor( String.class ).newInstance( opaque );
            
            return newInstance;
        } 
        catch ( IOException e ) {
            throw new RuntimeException( e );
        } 
        catch ( IllegalArgumentException e ) {
            throw new RuntimeException( e );
        } 
        catch ( SecurityException e ) {
            throw new RuntimeException( e );
        } 
        catch ( InstantiationException e ) {
            throw new RuntimeException( e );
        } 
        catch ( IllegalAccessException e ) {
            throw new RuntimeException( e );
        } 
        catch ( InvocationTargetException e ) {
            throw new RuntimeException( e );
        } 
        catch ( NoSuchMethodException e ) {
            throw new RuntimeException( e );
        } 
        finally {
            IOUtils.closeQuietly( fileReader );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "RV", justification = "We'll just leave it if we can't delete it." )
    public void delete( final String artifactKey ) {
        // The result of delete is ignored, so deleting an unknown key does nothing and raises no
        // error.
        fileForKey( artifactKey ).delete();
    }

    private File fileForKey( final String artifactKey ) {
        return new File( artifactDirectory, artifactKey + ARTIFACT_SUFFIX );
    }
    
    private String generateKey() {
        try {
            // Hashes the string of a new VMID with MD5, and Utils turns the 16 digest bytes into a
            // hex string used as the key.
            final MessageDigest md5Digest = MessageDigest.getInstance( "MD5" );
            return Utils.byteArrayToHexString( md5Digest.digest( new VMID().toString().getBytes() ) );
        } 
        catch ( NoSuchAlgorithmException e ) {
            throw new RuntimeException( e );
        }
    }

}
