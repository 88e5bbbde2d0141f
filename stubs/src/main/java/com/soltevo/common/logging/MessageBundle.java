/*
 * Replacement of the maker's logging library, written from the project's callers.
 */
package com.soltevo.common.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Localizes {@link MessageKey}s: the text comes from the properties bundle named by the key class's {@link Bundle}
 * annotation and is formatted with {@link MessageFormat}.
 */
public final class MessageBundle {

    private static final Pattern CODE_PATTERN = Pattern.compile("^([A-Z][A-Z0-9_]*-[0-9]+):");

    /** Loaded bundles by key class; an empty Properties marks a bundle that could not be found. */
    private static final Map<Class<?>, Properties> BUNDLES = new ConcurrentHashMap<>();

    private MessageBundle() {
    }

    /**
     * @return the localized, formatted text of the message; when the bundle or the text is missing, the property
     *         name followed by the arguments
     */
    public static String localizeMessage(MessageKey key, Object... args) {
        Object[] arguments = args == null ? new Object[0] : args;
        String pattern = lookupText(key);
        if (pattern == null) {
            return fallback(key, arguments);
        }
        try {
            return new MessageFormat(pattern).format(prepareArguments(arguments));
        } catch (IllegalArgumentException e) {
            return fallback(key, arguments) + " (" + pattern + ")";
        }
    }

    /**
     * @return the message's stable code: the leading {@code CODE-123} token of its text when there is one, otherwise
     *         its property name
     */
    public static String code(MessageKey key) {
        String text = lookupText(key);
        if (text != null) {
            Matcher matcher = CODE_PATTERN.matcher(text.trim());
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return key.getPropertyName();
    }

    private static String lookupText(MessageKey key) {
        return bundleOf(key.getClass()).getProperty(key.getPropertyName());
    }

    private static Properties bundleOf(Class<?> keyClass) {
        return BUNDLES.computeIfAbsent(keyClass, MessageBundle::loadBundle);
    }

    private static Properties loadBundle(Class<?> keyClass) {
        Properties properties = new Properties();
        Bundle bundle = findBundleAnnotation(keyClass);
        if (bundle == null) {
            return properties;
        }
        ClassLoader classLoader = keyClass.getClassLoader();
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        try (InputStream in = classLoader.getResourceAsStream(bundle.value() + ".properties")) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException | IllegalArgumentException e) {
            properties.clear();
        }
        return properties;
    }

    // Enum constants with a body are subclasses of the annotated enum.
    private static Bundle findBundleAnnotation(Class<?> keyClass) {
        for (Class<?> c = keyClass; c != null; c = c.getSuperclass()) {
            Bundle bundle = c.getAnnotation(Bundle.class);
            if (bundle != null) {
                return bundle;
            }
        }
        return null;
    }

    // Numbers are printed as plain strings (no grouping separators), arrays with their elements.
    private static Object[] prepareArguments(Object[] args) {
        Object[] prepared = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            prepared[i] = arg instanceof Number || arg instanceof Object[] ? argumentToString(arg) : arg;
        }
        return prepared;
    }

    private static String argumentToString(Object arg) {
        if (arg instanceof Object[]) {
            return Arrays.deepToString((Object[]) arg);
        }
        return String.valueOf(arg);
    }

    private static String fallback(MessageKey key, Object[] args) {
        StringBuilder text = new StringBuilder(key.getPropertyName());
        for (int i = 0; i < args.length; i++) {
            text.append(i == 0 ? ": " : ", ").append(argumentToString(args[i]));
        }
        return text.toString();
    }
}
