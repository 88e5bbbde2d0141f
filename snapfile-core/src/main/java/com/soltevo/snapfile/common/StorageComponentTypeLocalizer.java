package com.soltevo.snapfile.common;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.MessageKey;
import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.model.StorageComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Looks up a localized string to represent a StorageComponent.
 */
@Component
public class StorageComponentTypeLocalizer {

    private static final NALogger logger = NALogger.getLogger(StorageComponentTypeLocalizer.class);
    /**
     * One parseKey method per MessageKey enum class, replaced on each call of the setter.
     */
    private Set<Method> parseMethods;

    /**
     * Takes all the {@link MessageKey} classes and collects their {@code parseKey(String)} methods.
     *
     * @param messageKeyEnumerationClasses required
     * @throws NoSuchMethodException if the method to parse a particular message key enumeration class can't be
     *         found. This indicates a bug in that class.
     */
    @Autowired
    public void setMessageKeyEnumerationClasses(Set<Class<? extends MessageKey>> messageKeyEnumerationClasses)
            throws NoSuchMethodException {

        // The method is looked up with getMethod, so parseKey must be public. It is invoked with a
        // null target, so it must also be static.
        parseMethods = new HashSet<Method>();

        for (Class<? extends MessageKey> messageKeyEnumClass : messageKeyEnumerationClasses) {

            // Get the parseKey method.
            Method parseMethod = messageKeyEnumClass.getMethod("parseKey", String.class);
            parseMethods.add(parseMethod);
        }

    }

    /**
     * Gets a localized string for the StorageComponent at the given class, or the class name if no message key
     * is found.
     *
     * @param storageComponentClass required
     * @return localized type name
     */
    public String localizeType(Class<? extends StorageComponent> storageComponentClass) {

        // For example, a class named a.b.Lun is looked up under the key
        // "storageComponentType.a.b.Lun".
        String messageKeyString = "storageComponentType." + storageComponentClass.getName();

        // The first parseKey that does not throw wins. The methods are held in a HashSet, so if
        // two enums accept the same key, which one is used is not fixed.
        for (Method parseMethod : parseMethods) {
            try {
                MessageKey messageKey = (MessageKey) parseMethod.invoke(null, messageKeyString);
                return MessageBundle.localizeMessage(messageKey);
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside parseKey arrive wrapped as InvocationTargetException
                // and are taken to mean that this enum does not have the key.
                continue;
            } catch (IllegalArgumentException e) {
                continue;
            } catch (IllegalAccessException e) {
                continue;
            }
        }

        logger.internal("No message key found for " + messageKeyString);
        // Falls back to the fully qualified class name, including when no enum classes were
        // injected.
        return storageComponentClass.getName();
    }

    /**
     * Gets localized names for the given StorageComponent classes, in order.
     *
     * @param storageComponentClasses required
     * @return collection of same size
     */
    public Collection<String> localizeTypes(
                              Collection<? extends Class<? extends StorageComponent>> storageComponentClasses) {

        // The result is an ArrayList, so it keeps the iteration order of the input.
        Collection<String> localizedTypes = new ArrayList<String>(storageComponentClasses.size());

        for (Class<? extends StorageComponent> storageComponentClass : storageComponentClasses) {
            localizedTypes.add(localizeType(storageComponentClass));
        }

        return localizedTypes;
    }
}
