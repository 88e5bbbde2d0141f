package com.soltevo.snapfile.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltevo.common.flow.OperationState;
import com.soltevo.common.util.Utils;
import com.soltevo.snapfile.ManagedFileSystem;
import com.soltevo.snapfile.api.DiscoverStorageResult;
import com.soltevo.snapfile.api.SnapFile;
import com.soltevo.snapfile.api.StorageComponentInfo;

import java.net.ServerSocket;
import java.util.Collections;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The daemon as daemon/Main starts it, called by a SOAP client of its published endpoint.
 */
public class SnapFileDaemonTest {

    private static ClassPathXmlApplicationContext daemon;
    private static SnapFile client;

    @Rule
    public final ManagedFileSystem fs = new ManagedFileSystem();

    @BeforeClass
    public static void startDaemon() throws Exception {
        // Port 0 yields a free port. The socket is closed before the daemon binds it, and the
        // context reads daemon.port.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("daemon.port", String.valueOf(socket.getLocalPort()));
        }
        daemon = new ClassPathXmlApplicationContext("classpath:snapfile-daemon.xml");
        final JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(SnapFile.class);
        // The address comes from the published endpoint, so the client matches the chosen port.
        factory.setAddress(((EndpointImpl) daemon.getBean("snapFileEndpoint")).getAddress());
        client = (SnapFile) factory.create();
    }

    @AfterClass
    public static void stopDaemon() {
        daemon.close();
        // Cleared so later classes in the same JVM do not see the port.
        System.clearProperty("daemon.port");
    }

    @Test
    public void discoverStorageAnswersOverSoap() throws Exception {
        final String file = fs.file("db/data1", "one");
        final String id = client.discoverStorage(Collections.singleton(file)).getId();
        DiscoverStorageResult result;
        // Polls every 200 ms for as long as the operation reports RUNNING.
        do {
            Utils.sleep(200);
            result = client.getDiscoverStorageResult(id);
        } while (result.getState() == OperationState.RUNNING);

        assertEquals(OperationState.COMPLETE, result.getState());
        final StorageComponentInfo hostFile = result.getStorageComponentInfos().iterator().next();
        // The first info is the host file. Its first diskward component is the file system,
        // identified by its mount point.
        assertTrue(hostFile.getAbsoluteIdentifier(), hostFile.getAbsoluteIdentifier().endsWith("db/data1"));
        assertEquals(fs.mountpoint().getPath(), hostFile.getDiskwardComponents().iterator().next().getAbsoluteIdentifier());
    }
}
