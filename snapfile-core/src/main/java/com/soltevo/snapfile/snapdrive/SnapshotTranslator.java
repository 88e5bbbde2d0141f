/*
 * Converts model Snapshot objects into SnapDrive SnapshotLocator records, one per snapshot,
 * holding the snapshot name plus the names of its volume and that volume's storage system. The
 * volume and storage-system names go in JAXBElement wrappers, whose element QNames are read at run
 * time from the XmlElementRef annotations on SnapshotLocator's fields.
 */
package com.soltevo.snapfile.snapdrive;

import com.soltevo.snapdrive.common.v_1.ArrayOfSnapshotLocator;
import com.soltevo.snapdrive.common.v_1.SnapshotLocator;
import com.soltevo.snapfile.model.Snapshot;

import java.lang.reflect.Field;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.namespace.QName;

import org.springframework.stereotype.Component;

@Component
public class SnapshotTranslator
{
    private SnapshotTranslator()
    {
        // Private constructor (this is a utility class)
    }

    public static ArrayOfSnapshotLocator translateSnapshotsToSnapshotLocators(Set<? extends Snapshot> snapshots)
    {
        ArrayOfSnapshotLocator snapshotLocators = new ArrayOfSnapshotLocator();

        // Locators are added in the set's iteration order; an empty set gives an empty
        // ArrayOfSnapshotLocator.
        for (Snapshot snapshot : snapshots)
        {
            SnapshotLocator snapshotLocator = translateSnapshotToSnapshotLocator(snapshot);
            snapshotLocators.getSnapshotLocator().add(snapshotLocator);
        }
        return snapshotLocators;
    }

    public static SnapshotLocator translateSnapshotToSnapshotLocator(Snapshot snapshot)
    {
        SnapshotLocator snapshotLocator = new SnapshotLocator();
        snapshotLocator.setSnapshotName(snapshot.getName());
        // The snapshot's volume and that volume's storage system must be non-null, or these
        // chained calls throw NullPointerException.
        snapshotLocator.setStorageVolumeName(new JAXBElement<String>(createQName(SnapshotLocator.class, "storageVolumeName"), String.class, snapshot.getVolume()
                .getName()));
        snapshotLocator.setStorageSystemName(new JAXBElement<String>(createQName(SnapshotLocator.class, "storageSystemName"), String.class, snapshot.getVolume()
                .getStorageSystem().getName()));
        return snapshotLocator;
    }

    public static QName createQName(Class clazz, String fieldName)
    {
        try
        {
            // getDeclaredField sees only fields declared on clazz itself, not inherited ones; a
            // wrong name becomes a SnapDriveException, and a field lacking @XmlElementRef gives
            // null here, so the next line throws NullPointerException.
            Field field = clazz.getDeclaredField(fieldName);
            XmlElementRef xmlElementRef = field.getAnnotation(XmlElementRef.class);
            return new QName(xmlElementRef.namespace(), xmlElementRef.name());
        }
        catch (NoSuchFieldException e)
        {
            throw new SnapDriveException(e);
        }
    }
}
