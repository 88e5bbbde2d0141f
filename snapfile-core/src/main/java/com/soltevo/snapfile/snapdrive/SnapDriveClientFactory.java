/*
 * Builds SOAP clients for the local SnapDrive daemon from JAX-WS generated service classes, using
 * Apache CXF. createClient instantiates the service reflectively from its @WebServiceClient
 * annotation and picks the port getter whose @WebEndpoint name matches the requested endpoint. It
 * then points the port at the daemon on localhost and puts basic credentials, timeouts, logging
 * and WS-Addressing headers into the request context. The configured port is wrapped in a dynamic
 * proxy, so every call passes through SnapDriveClientInvocationHandler, which turns SOAP faults
 * and unsuccessful SnapDrive messages into exceptions. Daemon settings and the password are read
 * from the injected components on each call.
 */
package com.soltevo.snapfile.snapdrive;

import com.soltevo.common.platform.User;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.Wrapper;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveDaemonPasswordFile;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveUnixConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.apache.cxf.ws.addressing.EndpointReferenceType;
import org.apache.cxf.ws.addressing.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class SnapDriveClientFactory {

    /**
     * Shared by all calls to build the WS-Addressing action and target headers.
     */
    private static final ObjectFactory WSA_OBJECT_FACTORY = new ObjectFactory();
    @LazilyAutowired
    private SnapDriveDaemonPasswordFile snapDriveDaemonPasswordFile;
    /**
     * Read on every createClient call for the HTTPS and RBAC flags and the daemon ports.
     */
    @LazilyAutowired
    private SnapDriveUnixConfiguration snapDriveUnixConfiguration;
    /**
     * Supplies the user whose name is sent when RBAC is enabled.
     */
    @Autowired
    @Qualifier("effectiveUserWrapper")
    private Wrapper<User> effectiveUserWrapper;

    public Object createClient(final Class<? extends Service> serviceClass,
                               final String wsdlLocation,
                               final String endpoint) throws MalformedURLException,
                                                              ClassNotFoundException,
                                                              IllegalAccessException,
                                                              InvocationTargetException,
                                                              NoSuchMethodException,
                                                              InstantiationException {

        // Example: HTTPS enabled with an HTTPS port of 4095 gives an https address on localhost
        // port 4095 under /SnapDrive; with HTTPS off, the HTTP scheme and HTTP port are used.
        final String endpointAddress = snapDriveUnixConfiguration.isHTTPSToDaemonEnabled()
                                       ? String.format("https://localhost:%d/SnapDrive",
                                                       snapDriveUnixConfiguration.getDaemonHTTPSPort())
                                       : String.format("http://localhost:%d/SnapDrive",
                                                       snapDriveUnixConfiguration.getDaemonHTTPPort());

        // If RBAC is enabled in the snapdrive config file we authenticate as the effective user,
        // otherwise root.
        final String snapDriveUsername = snapDriveUnixConfiguration.isRBACEnabled()
                                         ? effectiveUserWrapper.getWrapped().getName()
                                         : "root";


        /* Set up our target service */
        final URL wsdlUrl = SnapDriveClientFactory.class.getResource(wsdlLocation);
        // The WSDL is located relative to this class, and the service name comes from the class's
        // @WebServiceClient annotation.
        final QName serviceQName = getServiceQName(serviceClass);
        // The generated class must offer a public (URL, QName) constructor, otherwise
        // NoSuchMethodException is thrown.
        final Constructor constructor = serviceClass.getConstructor(URL.class, QName.class);

        final Service service = (Service) constructor.newInstance(wsdlUrl, serviceQName);
        final Object client = createClientFromService(serviceClass, service, endpoint);

        /* Here we set up the authentication info for our request */
        final BindingProvider provider = (BindingProvider) client;
        // Standard JAX-WS endpoint address property; it replaces the address from the WSDL so
        // requests go to the local daemon on the port chosen above.
        provider.getRequestContext().put("javax.xml.ws.service.endpoint.address",
                                         endpointAddress);

        final String snapDriveDaemonPassword = snapDriveDaemonPasswordFile.getSnapDriveDaemonPassword();
        final AuthorizationPolicy authzPolicy = new AuthorizationPolicy();
        // HTTP basic credentials: the user name chosen above and the daemon password, read afresh
        // from the password file.
        authzPolicy.setUserName(snapDriveUsername);
        authzPolicy.setPassword(snapDriveDaemonPassword);
        provider.getRequestContext().put(AuthorizationPolicy.class.getName(),
                                         authzPolicy);

        // 900000 ms, that is 15 minutes, used for both connecting and waiting for a response.
        final long timeout = 900000L;

        /* Here we set up the interceptors on our request */
        final Client c = ClientProxy.getClient(client);

        // The cast requires the client to use CXF's HTTP transport.
        final HTTPConduit conduit = (HTTPConduit) c.getConduit();
        conduit.getClient().setAllowChunking(false);
        conduit.getClient().setConnectionTimeout(timeout);
        conduit.getClient().setReceiveTimeout(timeout);

        c.getInInterceptors().add(new LoggingInInterceptor());
        c.getOutInterceptors().add(new LoggingOutInterceptor());

        /* Set up the addressing properties on the request */
        final AddressingProperties addressingProperties = new AddressingProperties();

        // The action header is fixed whichever endpoint was requested, and it is marked
        // mustUnderstand in the SOAP 1.2 envelope namespace.
        final AttributedURIType action = WSA_OBJECT_FACTORY.createAttributedURIType();
        action.setValue("urn:#SDAdminLogAutoSupport");
        final Map<QName, String> otherActionAttributes = action.getOtherAttributes();
        otherActionAttributes.put(new QName("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand"), "1");

        addressingProperties.setAction(action);

        final EndpointReferenceType to = WSA_OBJECT_FACTORY.createEndpointReferenceType();

        final AttributedURIType address = WSA_OBJECT_FACTORY.createAttributedURIType();
        // The To address is likewise a fixed value, independent of the endpoint address and port
        // computed above.
        address.setValue("http://localhost:4094/SnapDrive/SDAdmin_V10");

        to.setAddress(address);
        final Map<QName, String> otherAddressAttributes = address.getOtherAttributes();
        otherAddressAttributes.put(new QName("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand"), "1");

        addressingProperties.setTo(to);

        final Map<String, Object> requestContext = provider.getRequestContext();
        // Stores the addressing headers under the request-context key CXF reads for outbound
        // WS-Addressing properties, so they accompany each request.
        requestContext.put("javax.xml.ws.addressing.context", addressingProperties);

        /* Wrap the SOAP client in an InvocationHandler to deal with SOAP exceptions */
        return wrapClient(client);
    }

    /**
     * Proxies only the interfaces the client's own class declares directly, since getInterfaces
     * ignores superclasses; callers must cast the result to a port interface, never to the
     * concrete client class.
     */
    private Object wrapClient(final Object client) {
        final Class<?>[] interfaces = client.getClass().getInterfaces();

        final Object proxy = Proxy.newProxyInstance(this.getClass().getClassLoader(),
                                                    interfaces,
                                                    new SnapDriveClientInvocationHandler(client));

        return proxy;
    }

    private QName getServiceQName(final Class<? extends Service> serviceClass) {
        /* Annotation used to declare the WSDL service */
        final WebServiceClient webServiceClientAnnotation = serviceClass.getAnnotation(WebServiceClient.class);

        final String targetNamespace = webServiceClientAnnotation.targetNamespace();
        final String serviceName = webServiceClientAnnotation.name();

        final QName serviceQName = new QName(targetNamespace, serviceName);

        return serviceQName;
    }

    private Object createClientFromService(final Class<? extends Service> serviceClass,
                                           final Service service,
                                           final String endpoint) throws IllegalAccessException,
                                                                         InvocationTargetException {
        // getMethods covers all public methods, inherited ones included, in unspecified order; if
        // several zero-argument getters share the endpoint name, which one is used is not defined.
        final Method[] declaredMethods = serviceClass.getMethods();
        for (final Method method : declaredMethods) {
            // We find the method that creates our client. We know which one by
            // looking for the
            // WebEndpoint annotation with a name that matches the one passed in
            // via the endpoint argument
            final WebEndpoint webEndpoint = method.getAnnotation(WebEndpoint.class);
            if (webEndpoint != null) {
                if (webEndpoint.name() != null) {
                    if (webEndpoint.name().equals(endpoint)) {
                        if (method.getParameterTypes().length == 0) {
                            final Object client = method.invoke(service,
                                                               (Object[]) null);

                            return client;
                        }
                    }
                }
            }
        }

        // Reached when no public zero-argument method carries a matching @WebEndpoint name, for
        // example when the endpoint name is misspelt.
        throw new RuntimeException("No zero argument methods with WebEndpoint annotation for " + endpoint +
                                   " defined in " + serviceClass);
    }
}
