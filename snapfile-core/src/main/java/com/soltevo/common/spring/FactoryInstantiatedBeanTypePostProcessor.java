package com.soltevo.common.spring;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Added to the Spring container to allow factory methods that have a general
 * return type such as Object instead of the actual type.  Without it, a bean
 * autowired by the type that it "should be" cannot be resolved when its
 * factory returns a more general type.
 *
 */
public class FactoryInstantiatedBeanTypePostProcessor extends InstantiationAwareBeanPostProcessorAdapter implements
      BeanFactoryAware {
   private BeanFactory beanFactory;

   @Override
   @SuppressWarnings("unchecked")
   public Class predictBeanType(Class beanClass, String beanName) {

      // Only a prediction of exactly Object is rewritten; any narrower type Spring already
      // predicted is kept as is.
      if (Object.class.equals(beanClass)) {
         if (beanFactory instanceof DefaultListableBeanFactory) {
            BeanDefinition beanDefinition =
                  ((DefaultListableBeanFactory) beanFactory).getMergedBeanDefinition(beanName);
            // The class named on the definition is taken as the real type, so this relies on it
            // being what the factory method returns.
            if (beanDefinition.getFactoryMethodName() != null && beanDefinition.getBeanClassName() != null) {
               //uh oh.  Spring is going to report that this is an Object and not the actual
               //return type of the factory method.  Fix it now.
               try {
                  // A class that cannot be loaded falls through to the default prediction below.
                  return Class.forName(beanDefinition.getBeanClassName());
               } catch (ClassNotFoundException e) {
                  //Fall back to the default behavior.
               }
            }
         }
      }

      return super.predictBeanType(beanClass, beanName);
   }

   /**
    * If this is never set, the instanceof check above fails and prediction always uses the
    * default.
    */
   public void setBeanFactory(BeanFactory beanFactory) {
      this.beanFactory = beanFactory;
   }
}
