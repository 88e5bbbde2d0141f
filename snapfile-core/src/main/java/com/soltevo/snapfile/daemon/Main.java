/*
 * Starts the daemon from a classpath Spring XML context and logs the address of the endpoint bean
 * that context defines.
 */
package com.soltevo.snapfile.daemon;

import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.logging.MsgKey;

import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the standalone daemon
 * 
 */
public class Main {

	private static final NALogger logger = NALogger.getLogger();
	
	private Main(){}
	
	public static void main(String[] args) {
		
		AbstractApplicationContext springContext = new ClassPathXmlApplicationContext("classpath:snapfile-daemon.xml");
		// Closes the context, and so its beans, when the JVM shuts down, such as on Control-C.
		springContext.registerShutdownHook();
		
		// The cast expects a CXF EndpointImpl; a bean of any other type fails here with
		// ClassCastException.
		EndpointImpl endpoint = (EndpointImpl)springContext.getBean("snapFileEndpoint");
		logger.info(MsgKey.DAEMON_STARTED_DAEMON, new Object[]{endpoint.getAddress()});
		logger.info(MsgKey.DAEMON_CONTROL_C_TO_KILL);
	}
}
