/*
 * Starts the CLI. It builds the Spring context from snapfile-standalone-context.xml, takes its
 * SnapFileFacade bean and runs the command-line invocation on the arguments. It then closes the
 * context and exits with the invocation's code when that code is nonzero.
 */
package com.soltevo.snapfile.cli;

import com.soltevo.common.cli.invocation.CliInvocation;
import com.soltevo.common.logging.NALogger;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Main entry point for SnapFile command line interface.
 */
public class Main {

    private static final NALogger logger = NALogger.getLogger();
    
    private Main() {
        // ensure no inheritance.
    }
    
    /**
     * Main entry point for SnapFile command line interface.
     * 
     * @param args for command
     */
    public static void main( final String[] args ) {
        int exitCode = 0;
        
        AbstractApplicationContext context = null;
        try {
            logger.internal( "BEGIN Spring Initialization" );
            
            context = new ClassPathXmlApplicationContext( "classpath:snapfile-standalone-context.xml" );
            context.registerShutdownHook();
            
            // Throws if the context holds no SnapFileFacade bean or holds more than one.
            final SnapFileFacade snapFileFacade = BeanFactoryUtils.beanOfType( context, SnapFileFacade.class );
    
            logger.internal( "END Spring Initialization" );
            
            final CliInvocation cliInvocation = new CliInvocation( args, snapFileFacade );
            exitCode = cliInvocation.invoke();
        }
        finally {
            // Still null when the context constructor itself threw, and then there is nothing to
            // close.
            if ( context != null ) {
                context.close();
            }
        }
        
        // Exits only on a nonzero code, after the context has been closed; a zero code lets main
        // return normally.
        if ( exitCode != 0 ) {
            System.exit( exitCode );
        }
    }

}
