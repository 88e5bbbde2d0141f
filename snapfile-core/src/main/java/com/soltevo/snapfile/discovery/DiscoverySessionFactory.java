/*
 * Hands out discovery sessions by looking up the discoverySession bean in the Spring context it
 * was given. That bean is prototype scoped, so every call yields a new session with empty caches.
 */
package com.soltevo.snapfile.discovery;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DiscoverySessionFactory implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    public DiscoverySession createDiscoverySession() {
        return (DiscoverySession) applicationContext.getBean("discoverySession");
    }
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

}
