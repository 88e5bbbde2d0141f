/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow.soap;

import com.soltevo.common.flow.WorkflowEngine;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.util.ReflectionUtils;

/**
 * Makes the bean of an abstract operation service class: a subclass whose abstract
 * {@link WorkflowOperation} methods start their workflow on a {@link WorkflowEngine} and return an
 * {@link OperationStartResult} at once, and whose abstract {@code get...Result(String operationId)} methods
 * answer the operation's result as the declared {@link OperationResult} type. Every other method runs as
 * written; the instance gets its injections and initialization from the bean factory.
 * <pre>
 * &lt;bean id="service" class="com.soltevo.common.flow.soap.WorkflowServiceFactoryBean"&gt;
 *     &lt;property name="serviceClass" value="com.example.ServiceImpl"/&gt;
 * &lt;/bean&gt;
 * </pre>
 */
public class WorkflowServiceFactoryBean implements FactoryBean<Object>, BeanFactoryAware, BeanNameAware {

    private Class<?> serviceClass;
    private AutowireCapableBeanFactory beanFactory;
    private String beanName;
    private Object service;

    public void setServiceClass(Class<?> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        if (!(beanFactory instanceof AutowireCapableBeanFactory)) {
            throw new IllegalArgumentException("The bean factory cannot autowire: " + beanFactory);
        }
        this.beanFactory = (AutowireCapableBeanFactory) beanFactory;
    }

    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    @Override
    public synchronized Object getObject() {
        if (service == null) {
            service = createService();
        }
        return service;
    }

    @Override
    public Class<?> getObjectType() {
        return serviceClass;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    private Object createService() {
        if (serviceClass == null) {
            throw new IllegalStateException("The property serviceClass is not set");
        }
        WorkflowEngine engine = new WorkflowEngine(beanFactory, serviceClass.getClassLoader());
        Map<String, Handler> handlers = new HashMap<>();
        for (Method method : serviceClass.getMethods()) {
            if (!Modifier.isAbstract(method.getModifiers())) {
                continue;
            }
            Method declared = ReflectionUtils.findMethod(serviceClass, method.getName(), method.getParameterTypes());
            handlers.put(key(method), createHandler(declared == null ? method : declared, engine));
        }

        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(serviceClass);
        enhancer.setClassLoader(serviceClass.getClassLoader());
        enhancer.setCallback(new ServiceInterceptor(handlers));
        Object instance = enhancer.create();
        beanFactory.autowireBean(instance);
        return beanFactory.initializeBean(instance, beanName == null ? serviceClass.getName() : beanName);
    }

    private static Handler createHandler(Method method, WorkflowEngine engine) {
        WorkflowOperation operation = method.getAnnotation(WorkflowOperation.class);
        if (operation != null) {
            if (!method.getReturnType().isAssignableFrom(OperationStartResult.class)) {
                throw new IllegalStateException(method + " must return " + OperationStartResult.class.getName());
            }
            Annotation[][] parameterAnnotations = method.getParameterAnnotations();
            Class<?>[] parameterTypes = method.getParameterTypes();
            String[] names = new String[parameterTypes.length];
            for (int i = 0; i < names.length; i++) {
                for (Annotation annotation : parameterAnnotations[i]) {
                    if (annotation instanceof WorkflowParam) {
                        names[i] = ((WorkflowParam) annotation).value();
                    }
                }
                if (names[i] == null) {
                    throw new IllegalStateException("Parameter " + i + " of " + method + " has no @WorkflowParam");
                }
            }
            String workflow = operation.value();
            return arguments -> {
                Map<String, Object> parameters = new LinkedHashMap<>();
                Map<String, Class<?>> types = new HashMap<>();
                for (int i = 0; i < names.length; i++) {
                    parameters.put(names[i], arguments[i]);
                    types.put(names[i], parameterTypes[i]);
                }
                return new OperationStartResult(engine.start(workflow, parameters, types));
            };
        }
        if (method.getName().startsWith("get") && method.getName().endsWith("Result")
                && Arrays.equals(method.getParameterTypes(), new Class<?>[] {String.class})
                && OperationResult.class.isAssignableFrom(method.getReturnType())) {
            Class<? extends OperationResult> resultType = method.getReturnType().asSubclass(OperationResult.class);
            return arguments -> engine.getResult((String) arguments[0], resultType);
        }
        return arguments -> {
            throw new UnsupportedOperationException(method + " is neither a workflow operation nor a result getter");
        };
    }

    private static String key(Method method) {
        return method.getName() + Arrays.toString(method.getParameterTypes());
    }

    private interface Handler {
        Object handle(Object[] arguments) throws Throwable;
    }

    private static final class ServiceInterceptor implements MethodInterceptor {
        private final Map<String, Handler> handlers;

        ServiceInterceptor(Map<String, Handler> handlers) {
            this.handlers = handlers;
        }

        @Override
        public Object intercept(Object object, Method method, Object[] arguments, MethodProxy proxy)
                throws Throwable {
            Handler handler = handlers.get(key(method));
            return handler == null ? proxy.invokeSuper(object, arguments) : handler.handle(arguments);
        }
    }
}
