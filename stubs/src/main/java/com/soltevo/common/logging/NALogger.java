/*
 * Replacement of the maker's logging library, written from the project's callers.
 */
package com.soltevo.common.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;

/**
 * Logger of the product.
 * <ul>
 * <li>{@code debug/info/warn/error} localize a {@link MessageKey} through {@link MessageBundle} and return the text.
 * info is printed on {@code System.out}, warn and error on {@code System.err} (just the text, for the user).</li>
 * <li>Every message, the {@code internal*} developer messages and stack traces go to the log file: system property
 * {@value #LOG_FILE_PROPERTY}, by default {@code snapfile.log} in {@code java.io.tmpdir}.</li>
 * <li>When system property {@value #CONSOLE_DEBUG_PROPERTY} is {@code true}, debug lines also go to
 * {@code System.err}.</li>
 * <li>What the libraries log through {@code java.util.logging} goes to the log file too, not to the console.</li>
 * </ul>
 */
public final class NALogger {

    public static final String LOG_FILE_PROPERTY = "snapfile.log.file";
    public static final String CONSOLE_DEBUG_PROPERTY = "snapfile.log.console.debug";

    private static final Object FILE_LOCK = new Object();
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    static {
        java.util.logging.LogManager.getLogManager().reset();
        java.util.logging.Logger.getLogger("").addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(java.util.logging.LogRecord record) {
                if (isLoggable(record)) {
                    new NALogger(String.valueOf(record.getLoggerName()))
                            .write(record.getLevel().getName(), new java.util.logging.SimpleFormatter().formatMessage(record),
                                   record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private final String name;

    private NALogger(String name) {
        this.name = name;
    }

    /**
     * @return a logger named after the calling class
     */
    public static NALogger getLogger() {
        return getLogger(STACK_WALKER.getCallerClass());
    }

    public static NALogger getLogger(Class<?> clazz) {
        return new NALogger(clazz.getName());
    }

    public String debug(MessageKey key, Object... args) {
        return debug(key, (Throwable) null, args);
    }

    public String debug(MessageKey key, Throwable throwable, Object... args) {
        String text = MessageBundle.localizeMessage(key, args);
        String record = write("DEBUG", text, throwable);
        if (Boolean.parseBoolean(System.getProperty(CONSOLE_DEBUG_PROPERTY)) && record != null) {
            System.err.print(record);
            System.err.flush();
        }
        return text;
    }

    public String info(MessageKey key, Object... args) {
        return info(key, (Throwable) null, args);
    }

    public String info(MessageKey key, Throwable throwable, Object... args) {
        String text = MessageBundle.localizeMessage(key, args);
        write("INFO", text, throwable);
        System.out.println(text);
        return text;
    }

    public String warn(MessageKey key, Object... args) {
        return warn(key, (Throwable) null, args);
    }

    public String warn(MessageKey key, Throwable throwable, Object... args) {
        String text = MessageBundle.localizeMessage(key, args);
        write("WARN", text, throwable);
        System.err.println(text);
        return text;
    }

    public String error(MessageKey key, Object... args) {
        return error(key, (Throwable) null, args);
    }

    public String error(MessageKey key, Throwable throwable, Object... args) {
        String text = MessageBundle.localizeMessage(key, args);
        write("ERROR", text, throwable);
        System.err.println(text);
        return text;
    }

    /**
     * Logs a developer message to the log file only.
     *
     * @param format {@link String#format} pattern; used as is when there are no arguments
     */
    public void internal(String format, Object... args) {
        write("INTERNAL", formatInternal(format, args), null);
    }

    public void internal(String message, Throwable throwable) {
        write("INTERNAL", message, throwable);
    }

    public void internalTrace(String message, Throwable throwable) {
        write("TRACE", message, throwable);
    }

    private static String formatInternal(String format, Object[] args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.deepToString(args);
        }
    }

    /**
     * Appends a record to the log file; never fails.
     *
     * @return the record written (also when the file could not be written)
     */
    private String write(String level, String message, Throwable throwable) {
        StringBuilder record = new StringBuilder();
        record.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                .append(' ').append(level)
                .append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(name).append(" - ").append(message).append(System.lineSeparator());
        if (throwable != null) {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            record.append(stackTrace);
        }
        String text = record.toString();
        try {
            File logFile = logFile();
            File parent = logFile.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            synchronized (FILE_LOCK) {
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
                    writer.write(text);
                }
            }
        } catch (Exception | LinkageError e) {
            // Logging must never make the caller fail.
        }
        return text;
    }

    private static File logFile() {
        String path = System.getProperty(LOG_FILE_PROPERTY);
        if (path != null && !path.trim().isEmpty()) {
            return new File(path.trim());
        }
        return new File(System.getProperty("java.io.tmpdir"), "snapfile.log");
    }
}
