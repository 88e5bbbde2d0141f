/*
 * Stand-in for SnapDrive for UNIX's daemon (snapdrived): its SOAP web services over HTTP on this host's loopback,
 * at the port and path where SnapFile's SnapDrive clients look for them, working on the stand-in's state.
 */
package standin.snapdrive;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

import com.soltevo.snapdrive.admin.v_1.SDAdmin;
import com.soltevo.snapdrive.admin.v_1.SDAdminService;
import com.soltevo.snapdrive.admin.v_1.SDAdminV10;
import com.soltevo.snapdrive.admin.v_1.SDAdminV10Service;
import com.soltevo.snapdrive.admin.v_1.WebServiceInfo;
import com.soltevo.snapdrive.clonesplit.v_1.SDCloneSplitV10;
import com.soltevo.snapdrive.clonesplit.v_1.SDCloneSplitV10Service;
import com.soltevo.snapdrive.dataset.v_1_1.SDDatasetV11;
import com.soltevo.snapdrive.dataset.v_1_1.SDDatasetV11Service;
import com.soltevo.snapdrive.snapshot.v_1_1.SDSnapshotV11;
import com.soltevo.snapdrive.snapshot.v_1_1.SDSnapshotV11Service;

/**
 * The daemon: HTTP on the loopback addresses of {@code localhost}, port {@link StandinFiles#daemonHttpPort()}, path
 * {@value #PATH} (and below it). Every request needs HTTP Basic authentication with any user name and the daemon
 * password of {@code .sdupw} ({@link PasswordFiles#readDaemonPassword()}); without it the answer is HTTP 401 with a
 * SOAP fault whose reason is {@value #UNAUTHORIZED}, as SnapDrive's daemon answers.
 * <p>
 * All services share the one URL: a request goes to the service whose target namespace is the namespace of the
 * first element in the SOAP body. Each service is served in SOAP 1.1 and in SOAP 1.2 (chosen by the namespace of the
 * request's envelope): CXF JAX-WS endpoints published on internal relative addresses ({@code /<port name>} and
 * {@code /<port name>/soap12}) of the daemon's own CXF bus; the daemon hands each request to the endpoint's
 * destination. WS-Addressing headers are accepted (also when marked mustUnderstand) and not used.
 * <p>
 * {@code Daemon} (main) runs in the foreground; {@link #startIfNotRunning()} starts it in the calling JVM.
 */
public final class Daemon {

    public static final String PATH = "/SnapDrive";
    /** The reason of the fault answered to a request without the daemon's password. */
    public static final String UNAUTHORIZED = "HTTP Error: 401 Unauthorized";

    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final int MAX_REQUEST = 64 << 20;

    /** CXF's notes on every endpoint published, kept quiet (the references keep the levels set). */
    private static final List<Logger> QUIET = List.of(Logger.getLogger("org.apache.cxf.endpoint.ServerImpl"),
            Logger.getLogger("org.apache.cxf.wsdl.service.factory.ReflectionServiceFactoryBean"));

    private static Daemon inProcess;

    /** A service of the daemon. */
    private static final class Endpoint {
        final Class<?> serviceInterface;
        final Object implementor;
        final QName serviceName;
        final QName portName;
        final String version;
        /** The destination of each SOAP version, by envelope namespace. */
        final Map<String, AbstractHTTPDestination> destinations = new LinkedHashMap<String, AbstractHTTPDestination>();

        Endpoint(Class<?> serviceInterface, Object implementor, QName serviceName, QName portName, String version) {
            this.serviceInterface = serviceInterface;
            this.implementor = implementor;
            this.serviceName = serviceName;
            this.portName = portName;
            this.version = version;
        }

        String namespace() {
            return serviceInterface.getAnnotation(WebService.class).targetNamespace();
        }
    }

    private final int port;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<String, Endpoint>();
    private Bus bus;
    private Server server;

    private Daemon(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 0) {
            System.err.println("usage: snapdrived (runs the SnapDrive stand-in's daemon in the foreground)");
            System.exit(2);
        }
        Daemon daemon;
        try {
            PasswordFiles.readDaemonPassword();
            daemon = start(StandinFiles.daemonHttpPort(), false);
        } catch (Exception e) {
            System.err.println("snapdrived: cannot start: " + e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("snapdrived: serving " + daemon.endpoints.size() + " services at http://localhost:" + daemon.port
                + PATH + " (state " + StandinFiles.stateDir() + ")");
        System.out.flush();
        daemon.server.join();
    }

    /**
     * Starts the daemon in this JVM unless something answers on its port already (a daemon of another process, or
     * the one started here before). Returns once the daemon accepts requests.
     *
     * @throws IllegalStateException when it cannot start
     */
    public static synchronized void startIfNotRunning() {
        int port = StandinFiles.daemonHttpPort();
        if (inProcess != null && inProcess.port == port && inProcess.server.isRunning()) {
            return;
        }
        if (answers(port)) {
            return;
        }
        try {
            inProcess = start(port, true);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the SnapDrive stand-in's daemon on port " + port + ": " + e, e);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Daemon start(int port, boolean inBackground) throws Exception {
        Daemon daemon = new Daemon(port);
        daemon.publish();
        daemon.listen(inBackground);
        return daemon;
    }

    // ------------------------------------------------------------------ services

    private List<Endpoint> services() {
        List<Endpoint> services = new ArrayList<Endpoint>();
        services.add(new Endpoint(SDSnapshotV11.class, new SnapshotService(), SDSnapshotV11Service.SERVICE,
                SDSnapshotV11Service.PORT, "1.1"));
        services.add(new Endpoint(SDDatasetV11.class, new DatasetService(), SDDatasetV11Service.SERVICE,
                SDDatasetV11Service.PORT, "1.1"));
        services.add(new Endpoint(SDCloneSplitV10.class, new CloneSplitService(), SDCloneSplitV10Service.SERVICE,
                SDCloneSplitV10Service.PORT, "1.0"));
        AdminService admin = new AdminService(this::served);
        services.add(new Endpoint(SDAdminV10.class, admin, SDAdminV10Service.SERVICE, SDAdminV10Service.PORT, "1.0"));
        services.add(new Endpoint(SDAdmin.class, admin, SDAdminService.SERVICE, SDAdminService.PORT, "1.0"));
        return services;
    }

    /** @return the services served: port name and version */
    private List<WebServiceInfo> served() {
        List<WebServiceInfo> result = new ArrayList<WebServiceInfo>();
        for (Endpoint endpoint : endpoints.values()) {
            WebServiceInfo info = new WebServiceInfo();
            info.setName(endpoint.portName.getLocalPart());
            info.setVersion(endpoint.version);
            result.add(info);
        }
        return result;
    }

    private void publish() {
        for (Logger logger : QUIET) {
            logger.setLevel(Level.WARNING);
        }
        Bus threadBus = BusFactory.getThreadDefaultBus(false);
        bus = BusFactory.newInstance().createBus();
        if (BusFactory.getDefaultBus(false) == bus) {
            BusFactory.setDefaultBus(null);
        }
        BusFactory.setThreadDefaultBus(threadBus);
        for (Endpoint endpoint : services()) {
            for (String envelope : List.of(SOAP11, SOAP12)) {
                JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
                factory.setBus(bus);
                factory.setServiceClass(endpoint.serviceInterface);
                factory.setServiceBean(endpoint.implementor);
                factory.setServiceName(endpoint.serviceName);
                factory.setEndpointName(endpoint.portName);
                factory.setBindingId(envelope.equals(SOAP11) ? SOAPBinding.SOAP11HTTP_BINDING : SOAPBinding.SOAP12HTTP_BINDING);
                factory.setAddress(internalPath(endpoint, envelope));
                factory.getInInterceptors().add(new AddressingHeaders());
                endpoint.destinations.put(envelope, (AbstractHTTPDestination) factory.create().getDestination());
            }
            endpoints.put(endpoint.namespace(), endpoint);
        }
        BusFactory.setThreadDefaultBus(threadBus);
    }

    private void listen(boolean inBackground) throws Exception {
        QueuedThreadPool threads = new QueuedThreadPool();
        threads.setName("snapdrived");
        threads.setDaemon(inBackground);
        server = new Server(threads);
        ScheduledExecutorScheduler scheduler = new ScheduledExecutorScheduler("snapdrived-scheduler", inBackground);
        for (String host : loopbackAddresses()) {
            ServerConnector connector = new ServerConnector(server, null, scheduler, null, -1, -1, new HttpConnectionFactory());
            connector.setHost(host);
            connector.setPort(port);
            server.addConnector(connector);
        }
        server.setHandler(new Front());
        server.setStopAtShutdown(true);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            bus.shutdown(false);
            throw e;
        }
    }

    /** @return the loopback addresses of {@code localhost} */
    private static Set<String> loopbackAddresses() {
        Set<String> hosts = new LinkedHashSet<String>();
        try {
            for (InetAddress address : InetAddress.getAllByName("localhost")) {
                if (address.isLoopbackAddress()) {
                    hosts.add(address.getHostAddress());
                }
            }
        } catch (UnknownHostException e) {
            // the loopback address below
        }
        if (hosts.isEmpty()) {
            hosts.add(InetAddress.getLoopbackAddress().getHostAddress());
        }
        return hosts;
    }

    /**
     * Declares the WS-Addressing headers understood, so that SnapFile's clients, which mark them mustUnderstand, get
     * no MustUnderstand fault; the daemon dispatches on the SOAP body and does not use them.
     */
    private static final class AddressingHeaders extends AbstractSoapInterceptor {
        private final Set<QName> understood = new HashSet<QName>();

        AddressingHeaders() {
            super(Phase.PRE_PROTOCOL);
            for (String namespace : List.of("http://www.w3.org/2005/08/addressing",
                    "http://schemas.xmlsoap.org/ws/2004/08/addressing")) {
                for (String name : List.of("Action", "To", "MessageID", "ReplyTo", "FaultTo", "From", "RelatesTo")) {
                    understood.add(new QName(namespace, name));
                }
            }
        }

        @Override
        public Set<QName> getUnderstoodHeaders() {
            return understood;
        }

        @Override
        public void handleMessage(SoapMessage message) {
            // understood, not used
        }
    }

    // ------------------------------------------------------------------ requests

    /** Authenticates a request and hands it to the service of its SOAP body. */
    private final class Front extends AbstractHandler {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws IOException {
            baseRequest.setHandled(true);
            if (!(target.equals(PATH) || target.startsWith(PATH + "/"))) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "SnapDrive serves " + PATH);
                return;
            }
            if (!authorized(request.getHeader("Authorization"))) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"SnapDrive\"");
                fault(request, response, HttpServletResponse.SC_UNAUTHORIZED, "Client", UNAUTHORIZED);
                return;
            }
            if (!"POST".equals(request.getMethod())) {
                response.setHeader("Allow", "POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "SnapDrive takes SOAP requests by POST");
                return;
            }
            byte[] body = read(request);
            if (body == null) {
                fault(request, response, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Client", "request too large");
                return;
            }
            String[] namespaces;
            try {
                namespaces = namespaces(body);
            } catch (XMLStreamException e) {
                fault(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Client",
                        "not a SOAP request: " + e.getMessage());
                return;
            }
            Endpoint endpoint = endpoints.get(namespaces[1]);
            if (namespaces[0] == null) {
                fault(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Client",
                        "not a SOAP 1.1 or SOAP 1.2 envelope");
                return;
            }
            if (endpoint == null) {
                fault(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Client",
                        "SnapDrive has no service of namespace " + namespaces[1] + "; it serves " + endpoints.keySet());
                return;
            }
            endpoint.destinations.get(namespaces[0]).invoke(null, null,
                    new BufferedRequest(request, body, internalPath(endpoint, namespaces[0])), response);
        }
    }

    private static boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = credentials.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        String password;
        try {
            password = PasswordFiles.readDaemonPassword();
        } catch (IOException | RuntimeException e) {
            System.err.println("snapdrived: cannot read the daemon password: " + e.getMessage());
            return false;
        }
        return MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8),
                credentials.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
    }

    /** @return the request body, or null when it is larger than {@value #MAX_REQUEST} bytes */
    private static byte[] read(HttpServletRequest request) throws IOException {
        try (InputStream in = request.getInputStream()) {
            byte[] body = in.readNBytes(MAX_REQUEST + 1);
            return body.length > MAX_REQUEST ? null : body;
        }
    }

    /** @return the internal address of a service's endpoint of a SOAP version */
    private static String internalPath(Endpoint endpoint, String envelope) {
        return "/" + endpoint.portName.getLocalPart() + (envelope.equals(SOAP11) ? "" : "/soap12");
    }

    /**
     * @return the namespace of the SOAP envelope (SOAP 1.1 or 1.2, else null) and that of the first element in its
     *         body ("" when there is none)
     */
    static String[] namespaces(byte[] body) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(body));
        try {
            String envelope = null;
            boolean inBody = false;
            int depth = 0;
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                    String ns = reader.getNamespaceURI();
                    if (inBody) {
                        return new String[] { envelope, ns == null ? "" : ns };
                    }
                    if (depth == 1 && "Envelope".equals(reader.getLocalName()) && (SOAP11.equals(ns) || SOAP12.equals(ns))) {
                        envelope = ns;
                    } else if (depth == 2 && envelope != null && envelope.equals(ns) && "Body".equals(reader.getLocalName())) {
                        inBody = true;
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    depth--;
                    if (inBody) {
                        break;
                    }
                }
            }
            return new String[] { envelope, "" };
        } finally {
            reader.close();
        }
    }

    /**
     * Answers a SOAP fault, in SOAP 1.2 when the request is SOAP 1.2 (content type {@code application/soap+xml}),
     * else in SOAP 1.1. The code is that of SOAP 1.1 ({@code Client} or {@code Server}).
     */
    private static void fault(HttpServletRequest request, HttpServletResponse response, int status, String code,
            String reason) throws IOException {
        String text = reason.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String contentType = request.getContentType();
        boolean soap12 = contentType != null && contentType.toLowerCase().startsWith("application/soap+xml");
        String fault = soap12
                ? "<SOAP-ENV:Code><SOAP-ENV:Value>SOAP-ENV:" + ("Client".equals(code) ? "Sender" : "Receiver")
                        + "</SOAP-ENV:Value></SOAP-ENV:Code><SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en-US\">" + text
                        + "</SOAP-ENV:Text></SOAP-ENV:Reason>"
                : "<faultcode>SOAP-ENV:" + code + "</faultcode><faultstring>" + text + "</faultstring>";
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + (soap12 ? SOAP12 : SOAP11) + "\"><SOAP-ENV:Body><SOAP-ENV:Fault>"
                + fault + "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>\n").getBytes(StandardCharsets.UTF_8);
        response.setStatus(status);
        response.setContentType((soap12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
        response.setContentLength(body.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(body);
        }
    }

    /** The request with its body read already, addressed to a service's internal path. */
    private static final class BufferedRequest extends HttpServletRequestWrapper {
        private final byte[] body;
        private final String pathInfo;

        BufferedRequest(HttpServletRequest request, byte[] body, String pathInfo) {
            super(request);
            this.body = body;
            this.pathInfo = pathInfo;
        }

        @Override
        public ServletInputStream getInputStream() {
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public int read(byte[] buffer, int offset, int length) {
                    return in.read(buffer, offset, length);
                }

                @Override
                public boolean isFinished() {
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener listener) {
                    throw new IllegalStateException("the request body is read already");
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            String encoding = getCharacterEncoding();
            Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
            return new BufferedReader(new InputStreamReader(getInputStream(), charset));
        }

        @Override
        public int getContentLength() {
            return body.length;
        }

        @Override
        public long getContentLengthLong() {
            return body.length;
        }

        @Override
        public String getPathInfo() {
            return pathInfo;
        }
    }
}
