/*
 * Chooses the user the CLI acts as. It takes the name in the EFFECTIVE_USER environment variable
 * when one is given, and otherwise the operating system's current user, then logs the chosen name.
 */
package com.soltevo.snapfile.cli;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.User;
import com.soltevo.common.util.StringUtils;
import com.soltevo.snapfile.logging.MsgKey;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates the effective user.
 */
public class EffectiveUserFactory {

    private static final NALogger logger = NALogger.getLogger();
    
    /**
     * Injected by Spring, so createEffectiveUser must not be called before injection has run.
     */
    @Autowired
    private OperatingSystem operatingSystem;
    
    public User createEffectiveUser() {
        final String effectiveUserFromEnv = System.getenv( "EFFECTIVE_USER" );
        
        User effectiveUser;
        if ( StringUtils.isBlank( effectiveUserFromEnv ) ) {
            effectiveUser = operatingSystem.getUser();
        }
        else {
            effectiveUser = operatingSystem.getUserFromUsername( effectiveUserFromEnv );
        }
        
        logger.info( MsgKey.CLI_EFFECTIVE_USER, new Object[] { effectiveUser.getName() } );
        return effectiveUser;
    }
    
}
