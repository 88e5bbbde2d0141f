/*
 * Replacement of the maker's command-line library, written from the project's callers.
 */
package com.soltevo.common.cli.invocation;

import com.soltevo.common.cli.CliCommand;
import com.soltevo.common.cli.CliParameter;
import com.soltevo.common.cli.enumeration.CliEnumTransformer;
import com.soltevo.common.cli.validator.ValidatorType;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * Runs one command line {@code <executable> <command> [<subcommand>] -<option> <value>...} against the
 * {@link CliCommand} methods of an {@link AbstractCliInvocable}.
 * <p>
 * Exit codes: 0 after help, {@link AbstractCliInvocable#exitCode()} after a command returned normally,
 * 1 when the command threw (its message goes to System.err, with the stack trace when the system property
 * {@value #STACKTRACE_PROPERTY} is "true") or no arguments were given, 2 for any other usage error.
 */
public class CliInvocation {

    public static final String STACKTRACE_PROPERTY = "snapfile.cli.stacktrace";

    private static final int FAILURE = 1;
    private static final int USAGE_ERROR = 2;

    /** Used when a parameter names no transformer: the token is the constant name as written. */
    private static final CliEnumTransformer BY_NAME = new CliEnumTransformer() {
        @Override
        public <E extends Enum<E>> E transform(Class<E> type, String token) {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equals(token)) {
                    return constant;
                }
            }
            return null;
        }

        @Override
        public String render(Enum<?> value) {
            return value.name();
        }
    };

    private final String[] args;
    private final AbstractCliInvocable invocable;
    private final List<Method> commands;

    public CliInvocation(String[] args, AbstractCliInvocable invocable) {
        this.args = args.clone();
        this.invocable = invocable;
        this.commands = findCommands(invocable.getClass());
    }

    public int invoke() {
        if (args.length == 0) {
            printUsage(System.out, commands);
            return FAILURE;
        }
        String command = args[0];
        if (isHelp(command)) {
            printUsage(System.out, commands);
            return 0;
        }
        List<Method> ofCommand = commands.stream()
                .filter(m -> m.getAnnotation(CliCommand.class).command().equals(command))
                .collect(Collectors.toList());
        if (ofCommand.isEmpty()) {
            return usageError(invocable.getExecutableName() + ": unknown command '" + command + "'", commands);
        }
        String subCommand = "";
        int first = 1;
        if (args.length > 1 && !args[1].startsWith("-")) {
            subCommand = args[1];
            first = 2;
        }
        Method method = null;
        for (Method candidate : ofCommand) {
            if (candidate.getAnnotation(CliCommand.class).subCommand().equals(subCommand)) {
                method = candidate;
            }
        }
        boolean help = Arrays.stream(args, first, args.length).anyMatch(t -> "-help".equals(t) || "--help".equals(t));
        if (method == null) {
            if (help && subCommand.isEmpty()) {
                printUsage(System.out, ofCommand);
                return 0;
            }
            String prefix = invocable.getExecutableName() + " " + command + ": ";
            return usageError(prefix + (subCommand.isEmpty() ? "a sub-command is required"
                    : "unknown sub-command '" + subCommand + "'"), ofCommand);
        }
        if (help) {
            printUsage(System.out, subCommand.isEmpty() ? ofCommand : Collections.singletonList(method));
            return 0;
        }
        Object[] values;
        try {
            values = bind(method, first);
        } catch (UsageException e) {
            return usageError(commandLine(method) + ": " + e.getMessage(), Collections.singletonList(method));
        }
        try {
            method.invoke(invocable, values);
        } catch (InvocationTargetException e) {
            return failure(e.getCause());
        } catch (IllegalAccessException e) {
            return failure(e);
        }
        return invocable.exitCode();
    }

    /** The annotated methods of the user class (below any CGLIB proxy), sorted by command and sub-command. */
    private static List<Method> findCommands(Class<?> type) {
        while (type.getName().contains("$$") && type.getSuperclass() != null) {
            type = type.getSuperclass();
        }
        Map<String, Method> byName = new HashMap<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                CliCommand cmd = m.getAnnotation(CliCommand.class);
                if (cmd == null || m.isBridge() || m.isSynthetic()) {
                    continue;
                }
                String key = cmd.command() + " " + cmd.subCommand();
                Method known = byName.get(key);
                if (known != null && known.getDeclaringClass() == c) {
                    throw new IllegalStateException("Command '" + key.trim() + "' is declared twice in " + c.getName());
                }
                if (known == null) {
                    m.setAccessible(true);
                    byName.put(key, m);
                }
            }
        }
        List<Method> sorted = new ArrayList<>(byName.values());
        sorted.sort(Comparator.comparing((Method m) -> m.getAnnotation(CliCommand.class).command())
                .thenComparing(m -> m.getAnnotation(CliCommand.class).subCommand()));
        return sorted;
    }

    private Object[] bind(Method method, int first) throws UsageException {
        Parameter[] parameters = method.getParameters();
        CliParameter[] annotations = new CliParameter[parameters.length];
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < parameters.length; i++) {
            annotations[i] = parameters[i].getAnnotation(CliParameter.class);
            if (annotations[i] == null) {
                throw new IllegalStateException("Parameter " + i + " of " + method + " has no @CliParameter");
            }
            index.put(annotations[i].option(), i);
        }
        Object[] values = new Object[parameters.length];
        boolean[] given = new boolean[parameters.length];
        for (int t = first; t < args.length;) {
            String token = args[t++];
            Integer i = token.startsWith("-") ? index.get(token.substring(1)) : null;
            if (i == null) {
                throw new UsageException(token.startsWith("-") ? "unknown option " + token
                        : "unexpected argument '" + token + "'");
            }
            Class<?> type = parameters[i].getType();
            if (type == boolean.class || type == Boolean.class) {
                boolean explicit = t < args.length && ("true".equalsIgnoreCase(args[t]) || "false".equalsIgnoreCase(args[t]));
                values[i] = explicit ? Boolean.valueOf(args[t++]) : Boolean.TRUE;
            } else if (type == String[].class) {
                List<String> list = new ArrayList<>();
                if (values[i] != null) {
                    list.addAll(Arrays.asList((String[]) values[i]));
                }
                int before = list.size();
                while (t < args.length && !namesOption(args[t], index)) {
                    list.add(checkNumeric(annotations[i], token, args[t++]));
                }
                if (list.size() == before) {
                    throw new UsageException("option " + token + " requires a value");
                }
                values[i] = list.toArray(new String[0]);
            } else {
                if (t >= args.length || namesOption(args[t], index)) {
                    throw new UsageException("option " + token + " requires a value");
                }
                if (given[i]) {
                    throw new UsageException("option " + token + " is given more than once");
                }
                values[i] = convert(type, annotations[i], token, checkNumeric(annotations[i], token, args[t++]));
            }
            given[i] = true;
        }
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            if (!given[i] && type != boolean.class && Arrays.asList(annotations[i].validators()).contains(ValidatorType.NOT_NULL)) {
                throw new UsageException("option -" + annotations[i].option() + " is required");
            }
            if (values[i] == null) {
                if (type == String[].class) {
                    values[i] = new String[0];
                } else if (type == boolean.class) {
                    values[i] = Boolean.FALSE;
                } else if (type == int.class) {
                    values[i] = 0;
                } else if (type == long.class) {
                    values[i] = 0L;
                }
            }
        }
        return values;
    }

    private static boolean namesOption(String token, Map<String, Integer> index) {
        return token.startsWith("-") && index.containsKey(token.substring(1));
    }

    private static String checkNumeric(CliParameter annotation, String option, String value) throws UsageException {
        if (Arrays.asList(annotation.validators()).contains(ValidatorType.NUMERIC) && !value.matches("[-+]?\\d+")) {
            throw new UsageException("option " + option + " expects an integer, got '" + value + "'");
        }
        return value;
    }

    private static Object convert(Class<?> type, CliParameter annotation, String option, String value) throws UsageException {
        try {
            if (type == String.class) {
                return value;
            } else if (type == Integer.class || type == int.class) {
                return Integer.valueOf(value);
            } else if (type == Long.class || type == long.class) {
                return Long.valueOf(value);
            }
        } catch (NumberFormatException e) {
            throw new UsageException("option " + option + " expects an integer, got '" + value + "'");
        }
        if (type.isEnum()) {
            Object constant = transform(transformer(annotation), type, value);
            if (constant == null) {
                throw new UsageException("invalid value '" + value + "' for option " + option
                        + " (allowed: " + String.join(", ", allowed(annotation, type)) + ")");
            }
            return constant;
        }
        throw new IllegalStateException("Unsupported type " + type.getName() + " of option " + option);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object transform(CliEnumTransformer transformer, Class<?> type, String token) {
        return transformer.transform((Class) type, token);
    }

    private static CliEnumTransformer transformer(CliParameter annotation) {
        Class<? extends CliEnumTransformer> type = annotation.enumTransformer();
        if (type == CliEnumTransformer.class) {
            return BY_NAME;
        }
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    private static List<String> allowed(CliParameter annotation, Class<?> type) {
        CliEnumTransformer transformer = transformer(annotation);
        List<String> tokens = new ArrayList<>();
        for (Object constant : type.getEnumConstants()) {
            tokens.add(transformer.render((Enum<?>) constant));
        }
        return tokens;
    }

    private int usageError(String reason, List<Method> methods) {
        System.err.println(reason);
        printUsage(System.err, methods);
        return USAGE_ERROR;
    }

    private int failure(Throwable t) {
        String message = t.getLocalizedMessage();
        System.err.println(message != null ? message : t.getClass().getName());
        if (Boolean.getBoolean(STACKTRACE_PROPERTY)) {
            t.printStackTrace();
        }
        return FAILURE;
    }

    private void printUsage(PrintStream out, List<Method> methods) {
        out.println(methods == commands
                ? "Usage: " + invocable.getExecutableName() + " <command> [<subcommand>] [options]"
                : "Usage:");
        for (Method method : methods) {
            out.println("  " + usageLine(method));
        }
    }

    private String usageLine(Method method) {
        StringJoiner line = new StringJoiner(" ").add(commandLine(method));
        for (Parameter parameter : method.getParameters()) {
            CliParameter annotation = parameter.getAnnotation(CliParameter.class);
            Class<?> type = parameter.getType();
            String text = "-" + annotation.option();
            if (type == Boolean.class) {
                text += " [true|false]";
            } else if (type == String[].class) {
                text += " <" + annotation.option() + ">...";
            } else if (type.isEnum()) {
                text += " " + String.join("|", allowed(annotation, type));
            } else if (type != boolean.class) {
                text += " <" + annotation.option() + ">";
            }
            boolean required = type != boolean.class
                    && Arrays.asList(annotation.validators()).contains(ValidatorType.NOT_NULL);
            line.add(required ? text : "[" + text + "]");
        }
        return line.toString();
    }

    private String commandLine(Method method) {
        CliCommand command = method.getAnnotation(CliCommand.class);
        return invocable.getExecutableName() + " " + command.command()
                + (command.subCommand().isEmpty() ? "" : " " + command.subCommand());
    }

    private static boolean isHelp(String token) {
        return "help".equals(token) || "-help".equals(token) || "--help".equals(token);
    }

    private static class UsageException extends Exception {
        UsageException(String message) {
            super(message);
        }
    }
}
