/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * The inputs and outputs of a {@link Task} class, found from its {@link TaskInput} setters and
 * {@link TaskOutput} getters.
 */
final class TaskType {

    private static final ConcurrentMap<Class<?>, TaskType> TYPES = new ConcurrentHashMap<>();

    private final Class<? extends Task> taskClass;
    private final Map<String, Method> inputs = new TreeMap<>();
    private final Map<String, Method> outputs = new TreeMap<>();

    private TaskType(Class<? extends Task> taskClass) {
        this.taskClass = taskClass;
        for (Method method : taskClass.getMethods()) {
            if (method.isBridge() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            String name = method.getName();
            if (AnnotationUtils.findAnnotation(method, TaskInput.class) != null) {
                if (!name.startsWith("set") || name.length() == 3 || method.getParameterCount() != 1) {
                    throw new IllegalArgumentException("@TaskInput " + taskClass.getName() + "." + name
                            + " is not a setter");
                }
                inputs.put(propertyName(name, 3), method);
            }
            if (AnnotationUtils.findAnnotation(method, TaskOutput.class) != null) {
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || method.getParameterCount() != 0
                        || method.getReturnType() == void.class) {
                    throw new IllegalArgumentException("@TaskOutput " + taskClass.getName() + "." + name
                            + " is not a getter");
                }
                outputs.put(propertyName(name, prefix), method);
            }
        }
    }

    static TaskType of(Class<?> taskClass) {
        if (!Task.class.isAssignableFrom(taskClass)) {
            throw new IllegalArgumentException(taskClass.getName() + " does not implement " + Task.class.getName());
        }
        if (taskClass.isInterface() || Modifier.isAbstract(taskClass.getModifiers())) {
            throw new IllegalArgumentException(taskClass.getName() + " is abstract");
        }
        return TYPES.computeIfAbsent(taskClass, c -> new TaskType(c.asSubclass(Task.class)));
    }

    static String propertyName(String accessorName, int prefixLength) {
        return Introspector.decapitalize(accessorName.substring(prefixLength));
    }

    Class<? extends Task> getTaskClass() {
        return taskClass;
    }

    /**
     * @return the setters by input name
     */
    Map<String, Method> getInputs() {
        return Collections.unmodifiableMap(inputs);
    }

    /**
     * @return the getters by output name
     */
    Map<String, Method> getOutputs() {
        return Collections.unmodifiableMap(outputs);
    }

    boolean isDowncastable(Method output) {
        TaskOutput annotation = AnnotationUtils.findAnnotation(output, TaskOutput.class);
        return annotation != null && annotation.downcastable();
    }

    String getName() {
        return taskClass.getName();
    }
}
