/*
 * Dynamic-proxy handler that forwards each call to the real JAX-WS SnapDrive client and turns
 * failures into SnapDriveException. Invocation failures are unwrapped: SOAP faults get localized
 * messages for connection refusal, timeout and HTTP 401, and any other cause keeps its own
 * message. After a call returns, the return value and the value of every Holder argument are
 * checked. Any SDMessage found whose error code is not success or no-operation raises
 * SnapDriveMessageException carrying the call's return value. The static checkMessage can also be
 * called directly on a single message.
 */
package com.soltevo.snapfile.snapdrive;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.snapdrive.common.ESDAPIErrors;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapfile.logging.MsgKey;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang.exception.ExceptionUtils;

public class SnapDriveClientInvocationHandler implements InvocationHandler {
    private static final NALogger logger = NALogger.getLogger(SnapDriveClientInvocationHandler.class);

    private final Object client;

    public SnapDriveClientInvocationHandler(final Object client) {
        this.client = client;
    }

    @Override
    public Object invoke(final Object proxy,
                         final Method method,
                         final Object[] args) throws IllegalAccessException, NoSuchMethodException {

        // Resolves the method with the same name and parameter types on the concrete client class
        // and invokes that one.
        final Method realMethod = client.getClass().getMethod(method.getName(), method.getParameterTypes());
        final Object returnValue;

        try {
            returnValue = realMethod.invoke(client, args);
        } catch (final InvocationTargetException e) {
            final Throwable cause = e.getCause();

            // Only the cause thrown by the client is examined, so callers never see a bare
            // InvocationTargetException.
            if (cause instanceof SOAPFaultException) {
                throw translateSOAPFault((SOAPFaultException) cause);
            } else {
                throw new SnapDriveException(cause.getLocalizedMessage(), cause);
            }
        }

        /* Deal with the return value */
        checkMessage(returnValue, returnValue);

        /* Deal with the parameters (args is null for methods without parameters) */
        if (args != null) {
            for (final Object arg : args) {
                if (arg instanceof Holder<?>) {
                    final Holder<?> holder = (Holder<?>) arg;

                    // Output parameters come back in Holders, so their values get the same check,
                    // each failure reporting the call's return value.
                    checkMessage(holder.value, returnValue);
                }
            }
        }

        return returnValue;
    }

    private SnapDriveException translateSOAPFault(final SOAPFaultException soapFaultException) {
        final SOAPFault fault = soapFaultException.getFault();

        try {
            // Transport failures are recognised by the root cause first; only otherwise is the
            // fault's reason text consulted.
            if (ExceptionUtils.getRootCause(soapFaultException) instanceof ConnectException) {
                return new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_CONNECT_EXCEPTION),
                                              soapFaultException);
            }

            if (ExceptionUtils.getRootCause(soapFaultException) instanceof SocketTimeoutException) {
                return new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_TIMEOUT_EXCEPTION),
                                              soapFaultException);
            }

            final String faultReasonText = fault.getFaultReasonText(Locale.US);

            // Exact match on the US-locale reason text; any other text falls through to the
            // generic exception below.
            if ("HTTP Error: 401 Unauthorized".equals(faultReasonText)) {
                return new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_AUTH_ERROR_FROM_DAEMON),
                                              soapFaultException);
            }
        } catch (final SOAPException e) {
            // A fault whose reason text cannot be read is logged and still translated with the
            // generic message below.
            logger.internal("Unable to get faultReasonText from SOAP fault.", e);
        }

        return new SnapDriveException(soapFaultException.getLocalizedMessage(), soapFaultException);
    }

    private void checkMessage(final Object value, final Object returnValue) {
        if (value instanceof SDMessage) {
            final SDMessage message = (SDMessage) value;

            checkMessage(message, returnValue);
        }
    }

    public static void checkMessage(final SDMessage message, final Object returnValue) {
        logger.debug(MsgKey.SNAPDRIVE_MESSAGE,
                     message.getID(),
                     message.getSDError(),
                     message.getCategory(),
                     message.getSource(),
                     message.getMessage());

        ESDAPIErrors error;
        try {
            // An unrecognised code makes parseCode throw IllegalArgumentException, and error
            // becomes null.
            error = ESDAPIErrors.parseCode(message.getSDError());
        } catch (final IllegalArgumentException e) {
            error = null;
        }

        // Example: a code that parses to SDAPI_SUCCESS or SDAPI_NO_OPERATION passes; an
        // unrecognised code leaves null, fails both equals checks and throws.
        if (!ESDAPIErrors.SDAPI_SUCCESS.equals(error) && !ESDAPIErrors.SDAPI_NO_OPERATION.equals(error)) {
            throw new SnapDriveMessageException(Integer.valueOf(message.getID()),
                                                message.getSDError(),
                                                message.getCategory(),
                                                message.getSource(),
                                                message.getMessage(),
                                                returnValue);
        }
    }
}
