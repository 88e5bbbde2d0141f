/*
 * Keeps one name-to-bean map per operation, chosen by TaskUtils.currentOperationId(). get finds or
 * creates the current operation's context, then returns the bean cached under that name or builds
 * it from the factory and caches it. Contexts sit in a weak-keyed map, so a context can disappear
 * once its operation id is no longer referenced elsewhere.
 */
package com.soltevo.common.spring;

import com.soltevo.common.flow.OperationId;
import com.soltevo.common.flow.TaskUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * A custom scope for Spring that we can enter based on the current operation
 * ID.  Useful for scoping Spring autowired members to an operation.
 *
 */
public class OperationScope implements Scope{
   private Map<OperationId, OperationContext> operationContexts = new WeakHashMap<OperationId, OperationContext>();

   /**
    * Synchronized because both maps are plain, non-thread-safe maps shared by all callers.
    */
   public synchronized Object get(String name, ObjectFactory objectFactory) {
      OperationContext operationContext = lookupOperationContext();
      Object object = operationContext.get(name);
      // A factory that returns null is called again on every lookup, since null is treated as
      // absent.
      if(object == null) {
         object = objectFactory.getObject();
         operationContext.put(name, object);
      }
      return object;
   }

   private OperationContext lookupOperationContext() {
      OperationContext operationContext = operationContexts.get(TaskUtils.currentOperationId());
      if(operationContext == null) {
         operationContext = new OperationContext();
         operationContexts.put(TaskUtils.currentOperationId(), operationContext);
      }
      return operationContext;
   }

   public String getConversationId() {
      return TaskUtils.currentOperationId().getId();
   }

   /**
    * Callbacks are dropped, so scoped beans receive no destruction notice.
    */
   public void registerDestructionCallback(String name, Runnable callback) {
   }

   public Object resolveContextualObject(String key) {
      return null;
   }

   /**
    * Creates an empty context first if the current operation has none.
    */
   public synchronized Object remove(String name) {
      return lookupOperationContext().remove(name);
   }

   private static class OperationContext {
      private Map<String, Object> objectMap = new HashMap<String, Object>();

      OperationContext(){
      }

      Object get(String name) {
         return objectMap.get(name);
      }

      Object remove(String name) {
         return objectMap.remove(name);
      }

      void put(String name, Object object) {
         objectMap.put(name, object);
      }
   }
}
