package com.soltevo.common.spring;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

/**
 * Bean name generator that uses the fully qualified class name as the
 * default bean name, so that classes with the same simple name do not clash.
 *
 */
public class FullyQualifiedAnnotationBeanNameGenerator extends AnnotationBeanNameGenerator {
   @Override
   protected String buildDefaultBeanName(BeanDefinition beanDefinition) {
      // Used only when no explicit name is given, so a.b.Widget is named a.b.Widget instead of
      // widget.
      return beanDefinition.getBeanClassName();
   }
}
