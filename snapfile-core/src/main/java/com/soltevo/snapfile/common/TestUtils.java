package com.soltevo.snapfile.common;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.Utils;
import com.soltevo.snapfile.logging.MsgKey;

/**
 * Helpers that kill the application or throw an exception on demand, for tests.
 */
public class TestUtils {

    private static final NALogger logger = NALogger.getLogger();

    private TestUtils() {
    }

    /**
     * Logs the caller and kills the application with System.exit() of 1.
     */
    public static void killApplication() {
        Exception e = new Exception();

        // Index 0 of the stack trace is this method, so index 1 is the caller being logged.
        logger.error(MsgKey.TEST_KILLING_SNAP_FILE, e, e.getStackTrace()[1]);

        Utils.sleep(1000);
        System.exit(1);
    }

    /**
     * Logs the caller and throws a runtime exception with the logged message.
     */
    public static void throwException() {
        // Index 1 of the stack trace is the caller, and the exception message is the text the
        // logger returns.
        throw new RuntimeException(logger.error(MsgKey.TEST_THROWING_EXCEPTION, new Exception().getStackTrace()[1]));
    }
}
