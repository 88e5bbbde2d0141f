/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

import com.soltevo.common.flow.Workflow.ForEachStep;
import com.soltevo.common.flow.Workflow.Step;
import com.soltevo.common.flow.Workflow.TaskStep;
import com.soltevo.common.flow.soap.OperationResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.util.ClassUtils;

/**
 * Runs workflows on background threads and keeps their results in memory by operation id.
 * <p>
 * Each task is created through the bean factory (so its injections are done) while
 * {@link TaskUtils#currentOperationId()} answers the run's id, fed from the workflow's values, executed, and
 * its outputs become workflow values. When a step fails, the rollbacks of the tasks that completed before it
 * run (last first), the failure's message is printed as one line to {@code System.err} and the run ends
 * {@link OperationState#FAILED}.
 */
public class WorkflowEngine {

    private static final Logger LOGGER = Logger.getLogger(WorkflowEngine.class.getName());

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private final AutowireCapableBeanFactory beanFactory;
    private final ClassLoader classLoader;
    private final ConcurrentMap<String, Workflow> workflows = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Run> runs = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "workflow-" + THREAD_NUMBER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param beanFactory creates the tasks
     * @param classLoader loads the workflow resources and the task classes
     */
    public WorkflowEngine(AutowireCapableBeanFactory beanFactory, ClassLoader classLoader) {
        this.beanFactory = beanFactory;
        this.classLoader = classLoader;
    }

    /**
     * Starts a workflow on a background thread.
     *
     * @param workflowResource the class path resource of the workflow's XML
     * @param parameters the workflow's first values, by name
     * @param parameterTypes the declared types of the parameters, by name
     * @return the operation id, whose run is {@link OperationState#RUNNING} until it ends
     */
    public String start(String workflowResource, Map<String, ?> parameters, Map<String, Class<?>> parameterTypes) {
        OperationId operationId = new OperationId(UUID.randomUUID().toString());
        Run run = new Run();
        for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
            Class<?> type = parameterTypes.get(parameter.getKey());
            run.values.put(parameter.getKey(), new Value(parameter.getValue(),
                    type == null ? Object.class : ClassUtils.resolvePrimitiveIfNecessary(type), false));
        }
        runs.put(operationId.getId(), run);
        executor.execute(() -> execute(operationId, run, workflowResource));
        return operationId.getId();
    }

    /**
     * Builds the result of an operation: its state and, once it is complete, the properties named like the
     * workflow's values; for a failed operation, the client accessible error of the failure if the result is a
     * {@link ClientAccessibleErrorContainer}. An unknown id answers a result whose state is FAILED.
     */
    public <R extends OperationResult> R getResult(String operationId, Class<R> resultType) {
        R result;
        try {
            result = resultType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the result " + resultType.getName(), e);
        }
        Run run = operationId == null ? null : runs.get(operationId);
        if (run == null) {
            LOGGER.fine("Unknown operation id " + operationId);
            result.setState(OperationState.FAILED);
            return result;
        }
        OperationState state = run.state;
        result.setState(state);
        if (state == OperationState.COMPLETE) {
            fillResult(result, run.values);
        } else if (state == OperationState.FAILED) {
            setClientAccessibleError(result, run.failure);
        }
        return result;
    }

    private void execute(OperationId operationId, Run run, String workflowResource) {
        Deque<TaskStep> armedRollbacks = new ArrayDeque<>();
        Throwable failure = null;
        TaskUtils.enterOperation(operationId);
        try {
            Workflow workflow = workflows.computeIfAbsent(workflowResource,
                    resource -> Workflow.load(resource, classLoader));
            runSteps(workflow.getSteps(), run.values, armedRollbacks);
        } catch (Throwable t) {
            failure = t;
            try {
                report("Operation " + operationId + " (" + workflowResource + ") failed", t);
                rollback(armedRollbacks, run.values);
            } catch (Throwable ignored) {
                LOGGER.log(Level.FINE, "Failure while handling a failure", ignored);
            }
        } finally {
            TaskUtils.leaveOperation();
            run.failure = failure;
            run.state = failure == null ? OperationState.COMPLETE : OperationState.FAILED;
        }
    }

    private void runSteps(List<Step> steps, Map<String, Value> values, Deque<TaskStep> armedRollbacks)
            throws Exception {
        for (Step step : steps) {
            if (step instanceof TaskStep) {
                TaskStep taskStep = (TaskStep) step;
                runTask(taskStep, values);
                if (taskStep.getRollback() != null && !armedRollbacks.contains(taskStep)) {
                    armedRollbacks.push(taskStep);
                }
            } else {
                ForEachStep forEach = (ForEachStep) step;
                Value collection = values.get(forEach.getIn());
                if (collection == null || collection.value == null) {
                    continue;
                }
                if (!(collection.value instanceof Iterable)) {
                    throw new IllegalStateException("Workflow value " + forEach.getIn() + " is not a collection: "
                            + collection.value.getClass().getName());
                }
                List<Object> members = new ArrayList<>();
                for (Object member : (Iterable<?>) collection.value) {
                    members.add(member);
                }
                Value previous = values.get(forEach.getAs());
                for (Object member : members) {
                    values.put(forEach.getAs(), new Value(member, Object.class, true));
                    runSteps(forEach.getSteps(), values, armedRollbacks);
                }
                if (previous == null) {
                    values.remove(forEach.getAs());
                } else {
                    values.put(forEach.getAs(), previous);
                }
            }
        }
    }

    private void rollback(Deque<TaskStep> armedRollbacks, Map<String, Value> values) {
        for (TaskStep armed : armedRollbacks) {
            for (TaskStep rollbackStep : armed.getRollback()) {
                try {
                    runTask(rollbackStep, values);
                } catch (Throwable t) {
                    report("Rollback task " + rollbackStep.getType().getName() + " failed", t);
                    break;
                }
            }
        }
    }

    private void runTask(TaskStep step, Map<String, Value> values) throws Exception {
        TaskType type = step.getType();
        LOGGER.fine(() -> "Operation " + TaskUtils.currentOperationId() + ": running " + type.getName());
        Task task = (Task) beanFactory.createBean(type.getTaskClass());
        for (Map.Entry<String, Method> input : type.getInputs().entrySet()) {
            String name = input.getKey();
            Method setter = input.getValue();
            Object value = step.hasLiteral(name) ? step.getLiteral(name)
                    : adapt(type, name, setter.getParameterTypes()[0], step.getSource(name), values);
            if (value != null) {
                invoke(setter, task, value);
            }
        }
        task.execute();
        Map<String, String> wanted = step.getOutputs();
        for (Map.Entry<String, Method> output : type.getOutputs().entrySet()) {
            String name = output.getKey();
            Method getter = output.getValue();
            if (wanted != null && !wanted.containsKey(name)) {
                continue;
            }
            Object value;
            try {
                value = getter.invoke(task);
            } catch (InvocationTargetException e) {
                if (wanted != null) {
                    throw rethrowable(e.getCause());
                }
                LOGGER.log(Level.FINE, "Output " + name + " of " + type.getName() + " skipped", e.getCause());
                continue;
            }
            values.put(wanted == null ? name : wanted.get(name), new Value(value,
                    ClassUtils.resolvePrimitiveIfNecessary(getter.getReturnType()), type.isDowncastable(getter)));
        }
    }

    /**
     * @return the value of a workflow value for a task input of the given type, or null if it has none
     */
    private static Object adapt(TaskType type, String input, Class<?> inputType, String source,
                                Map<String, Value> values) {
        Value value = values.get(source);
        if (value == null || value.value == null) {
            return null;
        }
        Class<?> target = ClassUtils.resolvePrimitiveIfNecessary(inputType);
        Object object = value.value;
        if (target.isAssignableFrom(value.type) && target.isInstance(object)) {
            return object;
        }
        if (value.downcastable && target.isInstance(object)) {
            return object;
        }
        if (Collection.class.isAssignableFrom(target) && target.isAssignableFrom(LinkedHashSet.class)) {
            // a collection where a set is taken, or a single member where a set of them is taken
            if (object instanceof Collection) {
                return target.isInstance(object) ? object : new LinkedHashSet<Object>((Collection<?>) object);
            }
            return new LinkedHashSet<Object>(Collections.singleton(object));
        }
        throw new IllegalStateException("Input " + input + " of " + type.getName() + " (" + inputType.getName()
                + ") cannot take the workflow value " + source + " (" + value.type.getName()
                + (value.type == object.getClass() ? "" : ", is a " + object.getClass().getName()) + ")");
    }

    private static void fillResult(OperationResult result, Map<String, Value> values) {
        for (Method setter : result.getClass().getMethods()) {
            if (setter.isBridge() || Modifier.isStatic(setter.getModifiers()) || setter.getParameterCount() != 1
                    || !setter.getName().startsWith("set") || setter.getName().length() == 3) {
                continue;
            }
            String property = TaskType.propertyName(setter.getName(), 3);
            if (property.equals("state") || property.equals("clientAccessibleError")) {
                continue;
            }
            Value value = values.get(property);
            if (value == null || value.value == null) {
                continue;
            }
            if (!ClassUtils.resolvePrimitiveIfNecessary(setter.getParameterTypes()[0]).isInstance(value.value)) {
                LOGGER.fine("Result property " + property + " of " + result.getClass().getName()
                        + " does not take a " + value.value.getClass().getName());
                continue;
            }
            try {
                invoke(setter, result, value.value);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot set the result property " + property, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void setClientAccessibleError(OperationResult result, Throwable failure) {
        if (!(result instanceof ClientAccessibleErrorContainer)) {
            return;
        }
        for (Throwable cause : causes(failure)) {
            if (cause instanceof ClientAccessibleErrorProvider) {
                Object error = ((ClientAccessibleErrorProvider<?>) cause).getClientAccessibleError();
                if (error != null) {
                    try {
                        ((ClientAccessibleErrorContainer<Object>) result).setClientAccessibleError(error);
                    } catch (ClassCastException e) {
                        LOGGER.fine(result.getClass().getName() + " does not take a " + error.getClass().getName());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Prints the innermost meaningful message of a failure as one line to System.err (the class name for a
     * failure without message), and its stack trace to the log at FINE.
     */
    private static void report(String context, Throwable failure) {
        List<Throwable> causes = causes(failure);
        String message = null;
        for (int i = causes.size() - 1; i >= 0 && message == null; i--) {
            String candidate = causes.get(i).getLocalizedMessage();
            if (candidate != null && !candidate.trim().isEmpty()) {
                message = candidate;
            }
        }
        if (message == null) {
            message = causes.get(causes.size() - 1).getClass().getName();
        }
        System.err.println(message);
        LOGGER.log(Level.FINE, context, failure);
    }

    private static List<Throwable> causes(Throwable failure) {
        List<Throwable> causes = new ArrayList<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = failure; t != null && seen.add(t); t = t.getCause()) {
            causes.add(t);
        }
        return causes;
    }

    private static void invoke(Method method, Object target, Object argument) throws Exception {
        try {
            method.invoke(target, argument);
        } catch (InvocationTargetException e) {
            throw rethrowable(e.getCause());
        }
    }

    private static Exception rethrowable(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return (Exception) t;
    }

    /** A workflow value: the object, the type it was declared with, and whether it may be downcast. */
    private static final class Value {
        final Object value;
        final Class<?> type;
        final boolean downcastable;

        Value(Object value, Class<?> type, boolean downcastable) {
            this.value = value;
            this.type = type;
            this.downcastable = downcastable;
        }
    }

    private static final class Run {
        final Map<String, Value> values = new HashMap<>();
        volatile OperationState state = OperationState.RUNNING;
        volatile Throwable failure;
    }
}
