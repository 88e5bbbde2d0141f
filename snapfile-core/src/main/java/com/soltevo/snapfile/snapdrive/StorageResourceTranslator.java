/*
 * Maps between model storage classes and the SnapDrive ResourceType enum in both directions.
 * Outward, getResourceType walks an ordered class table with isInstance and takes the first match,
 * and translateSnapDriveOperableToStorageResource builds an SDStorageResource from that type,
 * rewriting the name for files and base devices. Inward, translateStorageResourceTypeToClass is a
 * plain table lookup. Both tables are built once in the static initializer and wrapped read-only.
 */
package com.soltevo.snapfile.snapdrive;

import com.soltevo.snapdrive.common.v_1.ResourceType;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StorageResourceTranslator
{
    /**
     * LinkedHashMap keeps insertion order, which getResourceType depends on; LUN appears only in
     * the reverse table.
     */
    private static final Map<Class<? extends SnapDriveOperable>, ResourceType> SNAPDRIVE_OPERABLE_TO_STORAGE_RESOURCE;
    /**
     * Adds SD_STORAGE_LUN_PATH to LUN, the type base devices are sent as.
     */
    private static final Map<ResourceType, Class<? extends StorageComponent>> STORAGE_RESOURCE_TO_STORAGE_COMPONENT;
    static
    {
        // NB: Order matters! In particular, HostMountedFileSystemFile MUST appear before
        // HostMountedFileSystem, or we will always map to ...File_SYSTEM.
        Map<Class<? extends SnapDriveOperable>, ResourceType> snapDriveOperableToStorageResource = new LinkedHashMap<Class<? extends SnapDriveOperable>, ResourceType>();

        snapDriveOperableToStorageResource.put(HostMountedFileSystemFile.class, ResourceType.SD_FILE);
        snapDriveOperableToStorageResource.put(HostMountedFileSystem.class, ResourceType.SD_FILE_SYSTEM);
        snapDriveOperableToStorageResource.put(HostVolume.class, ResourceType.SD_HOST_VOLUME);
        snapDriveOperableToStorageResource.put(HostVolumeGroup.class, ResourceType.SD_DISK_GROUP);
        snapDriveOperableToStorageResource.put(BaseDevice.class, ResourceType.SD_BASE_DEVICE);
        SNAPDRIVE_OPERABLE_TO_STORAGE_RESOURCE = Collections.unmodifiableMap(snapDriveOperableToStorageResource);

        Map<ResourceType, Class<? extends StorageComponent>> storageResourceToStorageComponent = new HashMap<ResourceType, Class<? extends StorageComponent>>();

        storageResourceToStorageComponent.put(ResourceType.SD_FILE, HostMountedFileSystemFile.class);
        storageResourceToStorageComponent.put(ResourceType.SD_FILE_SYSTEM, HostMountedFileSystem.class);
        storageResourceToStorageComponent.put(ResourceType.SD_HOST_VOLUME, HostVolume.class);
        storageResourceToStorageComponent.put(ResourceType.SD_DISK_GROUP, HostVolumeGroup.class);
        storageResourceToStorageComponent.put(ResourceType.SD_BASE_DEVICE, BaseDevice.class);
        storageResourceToStorageComponent.put(ResourceType.SD_STORAGE_LUN_PATH, LUN.class);

        STORAGE_RESOURCE_TO_STORAGE_COMPONENT = Collections.unmodifiableMap(storageResourceToStorageComponent);
    }

    private StorageResourceTranslator()
    {
        // Private constructor (this is a utility class)
    }

    public static SDStorageResource translateSnapDriveOperableToStorageResource(SnapDriveOperable snapDriveOperable)
    {
        SDStorageResource storageResource = new SDStorageResource();
        ResourceType resourceType = getResourceType(snapDriveOperable);
        storageResource.setResourceType(resourceType);

        // The absolute identifier is the default name; the two cases below overwrite it.
        storageResource.setResourceName(snapDriveOperable.getAbsoluteIdentifier());

        // resourceType is never null here, because getResourceType throws rather than return
        // without a match.
        switch (resourceType)
        {
            case SD_FILE:
                HostMountedFileSystemFile hostMountedFileSystemFile = (HostMountedFileSystemFile) snapDriveOperable;
                // This string MUST be the absolute path! It cannot be relative!
                storageResource.setResourceName(hostMountedFileSystemFile.getCanonicalFile().getAbsolutePath());
                break;

            case SD_BASE_DEVICE:
                // This is very weird.
                // This is a basedisk. It represents a LUN. So, we have to populate
                // the STORAGE_LUN_PATH field with the path format of the the LUN that it backs!
                storageResource.setResourceName(((BaseDevice) snapDriveOperable).getLUN().getAbsoluteIdentifier());
                // A BaseDevice therefore leaves this method typed SD_STORAGE_LUN_PATH, never
                // SD_BASE_DEVICE, and translateStorageResourceTypeToClass maps that type back to
                // LUN, not BaseDevice.
                storageResource.setResourceType(ResourceType.SD_STORAGE_LUN_PATH);
                break;

            default:
                break;
        }

        return storageResource;
    }

    public static ResourceType getResourceType(SnapDriveOperable snapDriveOperable)
    {
        for (Map.Entry<Class<? extends SnapDriveOperable>, ResourceType> entry : SNAPDRIVE_OPERABLE_TO_STORAGE_RESOURCE.entrySet())
        {
            // If a HostMountedFileSystemFile is also a HostMountedFileSystem, it matches the first
            // entry and yields SD_FILE, not SD_FILE_SYSTEM.
            if (entry.getKey().isInstance(snapDriveOperable))
            {
                return entry.getValue();
            }
        }
        // Null input also lands here, since isInstance(null) is false for every entry, giving the
        // message "Unable to translate null into a ...".
        throw new IllegalArgumentException("Unable to translate " + snapDriveOperable + " into a " + SDStorageResource.class);
    }

    public static Class<? extends StorageComponent> translateStorageResourceTypeToClass(ResourceType resourceType)
    {
        // Returns null for any type not among the six keys, and for a null type.
        return STORAGE_RESOURCE_TO_STORAGE_COMPONENT.get(resourceType);
    }
}
