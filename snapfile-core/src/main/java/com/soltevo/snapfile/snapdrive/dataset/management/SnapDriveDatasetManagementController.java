package com.soltevo.snapfile.snapdrive.dataset.management;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.StringUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfDatasetMemberInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfDatasetPolicyInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfMetadata;
import com.soltevo.snapdrive.dataset.v_1.ConformanceStatus;
import com.soltevo.snapdrive.dataset.v_1.DatasetInfo;
import com.soltevo.snapdrive.dataset.v_1.DatasetMemberInfo;
import com.soltevo.snapdrive.dataset.v_1.DatasetPolicyInfo;
import com.soltevo.snapdrive.dataset.v_1.Metadata;
import com.soltevo.snapdrive.dataset.v_1_1.SDDatasetV11;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.snapdrive.StorageResourceTranslator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Holder;

import org.springframework.stereotype.Component;

/**
 * SnapDriveDatasetManagementController is the controller responsible for managing snapdrive datasets.
 * 
 */
@Component
public class SnapDriveDatasetManagementController {
    private static final NALogger logger = NALogger.getLogger();
    
    @LazilyAutowired
    private SDDatasetV11 datasetClientV11;
    
    /**
     * Create a dataset.
     * @param datasetName the dataset name
     * @param datasetDescription the dataset description
     * @param applicationName the application name
     * @param applicationServerName the application server name
     * @param applicationVersion the application version
     */
    public void createDataset(String datasetName, 
            String datasetDescription, 
            String applicationName, 
            String applicationServerName, 
            String applicationVersion) {
        logger.info(MsgKey.DATASET_CREATE, new Object[] {datasetName});
        datasetClientV11.sdDatasetCreate(datasetName, 
                datasetDescription, 
                applicationName, 
                applicationServerName, 
                applicationVersion);
    }
    
    /**
     * Delete a dataset.
     * @param datasetName the dataset name
     */
    public void deleteDataset(String datasetName) {
        logger.info(MsgKey.DATASET_DELETE, new Object[] {datasetName});
        datasetClientV11.sdDatasetDelete(datasetName);
    }
    
    /**
     * Sync a dataset.
     * @param discoverySession the discovery session
     * @param datasetName the dataset name
     * @param snapDriveOperables A collection of the SnapDrive operables in this dataset.
     */
    public void syncDataset(DiscoverySession discoverySession, String datasetName, Collection<SnapDriveOperable> snapDriveOperables) {
        syncDataset(discoverySession, datasetName, snapDriveOperables, false);
    }
    
    /**
     * Sync a dataset.
     * @param discoverySession the discovery session
     * @param datasetName the dataset name
     * @param snapDriveOperables SnapDriveOperables A collection of the SnapDrive operables in this dataset 
     * @param isNewDataset indicates whether this is a new dataset (and shouldn't check for existing members)
     */
    private void syncDataset(DiscoverySession discoverySession, String datasetName, Collection<SnapDriveOperable> snapDriveOperables, boolean isNewDataset) {
        // Every live member carries exactly one access point, built from its operable.
        Collection<DatasetMemberInfo> liveDatasetMembers = translateSnapDriveOperablesIntoDatasetMembers(snapDriveOperables);
        logger.internal("Live members of dataset %s: %s", new Object[] {datasetName, datasetMembersToString(liveDatasetMembers)});
        
        Collection<DatasetMemberInfo> existingDatasetMembers;
        // The public overload passes false, so it always reads the existing members from the
        // server. With true, the existing set is empty and every live member is added.
        if (!isNewDataset) {
            existingDatasetMembers = retrieveExistingDatasetMembers(datasetName);
            logger.internal("Existing members of dataset %s: %s", new Object[] {datasetName, datasetMembersToString(existingDatasetMembers)});

            // Remove dataset members that no longer exist.
            Collection<DatasetMemberInfo> datasetMembersToRemove = extractDatasetMembers(existingDatasetMembers, liveDatasetMembers);
            if (!datasetMembersToRemove.isEmpty()) {
                attemptToRemoveDatasetMembers(discoverySession, datasetName, datasetMembersToRemove);
            }
        } else {
            existingDatasetMembers = Collections.<DatasetMemberInfo>emptyList();
        }
        
        // Add new dataset members.
        Collection<SDStorageResource> storageResourcesToAdd = extractStorageResources(liveDatasetMembers, existingDatasetMembers);
        if (!storageResourcesToAdd.isEmpty()) {
            addStorageResources(datasetName, storageResourcesToAdd);
        }
    }

    /**
     * Attempt to remove a set of dataset members.  Not removing any dataset member that still exists.
     * 
     * @param discoverySession the discovery session
     * @param datasetName the dataset name
     * @param datasetMembersToRemove the dataset members to remove
     */
    private void attemptToRemoveDatasetMembers(DiscoverySession discoverySession, 
                                       String datasetName,
                                       Collection<DatasetMemberInfo> datasetMembersToRemove) {
        Collection<SDStorageResource> storageResourcesToRemove = new ArrayList<SDStorageResource>();
        Collection<SDStorageResource> storageResourcesToNotRemove = new ArrayList<SDStorageResource>();
        for (DatasetMemberInfo datasetMemberInfo : datasetMembersToRemove) {
            // Existing members with no access points never match a live member in
            // findDatasetMember, so they always reach this list; they are skipped here rather than
            // removed.
            if (datasetMemberInfo.getDatasetAccessPoints() == null) {
                // A member without access points can't be verified, so skip it.
                continue;
            }
            boolean found = false;
            // Only the first access point whose type maps to a class decides the member; a member
            // with an empty access point list is treated like one with only unknown types.
            for (SDStorageResource storageResource : datasetMemberInfo.getDatasetAccessPoints().getSDStorageResource()) {
                // Verify this member doesn't still exist, then remove.
                // Ignore any storage resources SnapDriveOperable doesn't know about.
                Class<StorageComponent> storageComponentClass = (Class<StorageComponent>) StorageResourceTranslator.translateStorageResourceTypeToClass(storageResource.getResourceType());
                if (storageComponentClass == null) {
                    // As above, if it doesn't have a class, we can't verify it still exists.
                    // That means it isn't our responsibility, so skip it.
                    continue;
                }
                DefiniteIdentifier<StorageComponent> identifier = new DefiniteIdentifier<StorageComponent>(storageResource.getResourceName(), storageComponentClass);
                // A resource the discovery session still sees is kept even though it is no longer
                // live, and is reported in the warning below.
                if (discoverySession.exists(identifier)) {
                    // If it still exists, don't remove!
                    storageResourcesToNotRemove.add(storageResource);
                } else {
                    storageResourcesToRemove.add(storageResource);
                }
                found = true;
                break;  // Only the first known storage resource of a member is considered.
            }
            // If no access point of this member has a known type, the whole call fails here,
            // before any remove call is made, so one such member stops the removal of every other
            // member and, through syncDataset, the adds that would follow.
            if (!found) {
                throw new IllegalStateException(String.format("Unknown dataset member %s", datasetMembersToString(Collections.singleton(datasetMemberInfo))));
            }
        }
        if (!storageResourcesToRemove.isEmpty()) {
            removeStorageResources(datasetName, storageResourcesToRemove);
        }
        if (!storageResourcesToNotRemove.isEmpty()) {
            // Reported only after the removal call, and only when something was kept.
            logger.warn(MsgKey.DATASET_MEMBER_NOT_REMOVING, new Object[] {datasetName, storageResourcesToString(storageResourcesToNotRemove)});
        }
        
    }
    
    /**
     * Remove dataset members from a dataset.
     * @param datasetName the dataset name.
     * @param storageResources the dataset members to remove
     */
    private void removeStorageResources(String datasetName, Collection<SDStorageResource> storageResources) {
        logger.info( MsgKey.DATASET_MEMBER_REMOVE, new Object[] {datasetName, storageResourcesToString(storageResources)});
        ArrayOfSDStorageResource datasetAccessPoints = new ArrayOfSDStorageResource();
        datasetAccessPoints.getSDStorageResource().addAll(storageResources);
        // The two trailing arguments are always passed as null.
        datasetClientV11.sdDatasetMemberRemove(datasetName, datasetAccessPoints, null, null);
    }

    /**
     * Add dataset members to a dataset.
     * @param datasetName the dataset name.
     * @param storageResources the dataset members to add
     */
    private void addStorageResources(String datasetName, Collection<SDStorageResource> storageResources) {
        logger.info( MsgKey.DATASET_MEMBER_ADD, new Object[] {datasetName, storageResourcesToString(storageResources)});
        ArrayOfSDStorageResource datasetAccessPoints = new ArrayOfSDStorageResource();
        datasetAccessPoints.getSDStorageResource().addAll(storageResources);
        // The two trailing arguments are always passed as null.
        datasetClientV11.sdDatasetMemberAdd(datasetName, datasetAccessPoints, null, null);
    }

    private String datasetMembersToString(Collection<DatasetMemberInfo> datasetMembers) {
        return CollectionUtils.transform(datasetMembers, new ArrayList<String>(), new Transformer<DatasetMemberInfo, String>() {

            public String transform(DatasetMemberInfo datasetMemberInfo) {
                ArrayOfSDStorageResource datasetAccessPoints = datasetMemberInfo.getDatasetAccessPoints();
                // A member without access points is shown as empty brackets instead of failing.
                return String.format("[%s]", datasetAccessPoints == null ? "" : storageResourcesToString(datasetAccessPoints.getSDStorageResource()));
            }
        }).toString();
    }

    private String storageResourcesToString(Collection<SDStorageResource> storageResources) {
        return CollectionUtils.transform(storageResources, new ArrayList<String>(), new Transformer<SDStorageResource, String>() {
            public String transform(SDStorageResource storageResource) {
                return storageResource.getResourceName();
            }
        }).toString();
    }

    /**
     * Extract all SD storage resources from one set of dataset members that aren't present in another. 
     * @param datasetMembersA the first set of dataset members
     * @param datasetMembersB the second set of dataset members
     * @return the set of storage resources that are present in members A but not in members B.
     */
    private Collection<SDStorageResource> extractStorageResources(Collection<DatasetMemberInfo> datasetMembersA, Collection<DatasetMemberInfo> datasetMembersB) {
        Collection<SDStorageResource> storageResourcesToReturn = new ArrayList<SDStorageResource>();
        Collection<DatasetMemberInfo> datasetMembers = extractDatasetMembers(datasetMembersA, datasetMembersB);
        for (DatasetMemberInfo datasetMemberInfo : datasetMembers) {
            // The members come from the first argument, which must have non-null access points;
            // live members built by translateSnapDriveOperablesIntoDatasetMembers always do.
            storageResourcesToReturn.addAll(datasetMemberInfo.getDatasetAccessPoints().getSDStorageResource());
        }
        return storageResourcesToReturn;
    }

    /**
     * Extract all dataset members from one set of dataset members that aren't present in another. 
     * For now, there can only be one storage resource per datasetMember, but that may not always be the case.
     * @param datasetMembersA the first set of dataset members
     * @param datasetMembersB the second set of dataset members
     * @return the dataset members that are present in members A but not in members B.
     */
    private Collection<DatasetMemberInfo> extractDatasetMembers(Collection<DatasetMemberInfo> datasetMembersA, Collection<DatasetMemberInfo> datasetMembersB) {
        // Keeps the order of the first collection, and duplicates in it are all returned.
        Collection<DatasetMemberInfo> storageResourcesToReturn = new ArrayList<DatasetMemberInfo>();
        for (DatasetMemberInfo datasetMemberA : datasetMembersA) {
            DatasetMemberInfo datasetMemberB = findDatasetMember(datasetMembersB, datasetMemberA);
            if (datasetMemberB == null) {
                storageResourcesToReturn.add(datasetMemberA);
            } 

        }
        return storageResourcesToReturn;
    }

    /**
     * Find the matching dataset member in the collection of dataset members.  Return null if not found
     * For now, assume only one type of match.  If duplicates, only grab first match.
     * @param datasetMembers the dataset members to match against
     * @param datasetMember the dataset member to look for and match
     * @return the matching dataset member, null if not found.
     */
    protected DatasetMemberInfo findDatasetMember(Collection<DatasetMemberInfo> datasetMembers, DatasetMemberInfo datasetMember) {
        // A candidate matches when any access point of the sought member equals any of its own;
        // the first matching candidate is returned and later duplicates are ignored.
        for (DatasetMemberInfo testDatasetMember : datasetMembers) {
            ArrayOfSDStorageResource datasetAccessPoints = datasetMember.getDatasetAccessPoints();
            
            // Empty dataset member access point can't be matched, so we ignore it.
            if (datasetAccessPoints != null) {
                for (SDStorageResource storageResource : datasetAccessPoints.getSDStorageResource()) {
                    if (testDatasetMember.getDatasetAccessPoints() != null
                            && findStorageResource(testDatasetMember.getDatasetAccessPoints().getSDStorageResource(), storageResource) != null) {
                        return testDatasetMember;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find the matching {@link SDStorageResource} in the collection of {@link SDStorageResource}s.  Return null if not found
     * For now, assume only one identification key per resource.
     * @param storageResources the storage resources to match against
     * @param storageResource the storage resource to look for and match
     * @return the matching storage resource, null if not found.
     */
    protected SDStorageResource findStorageResource(Collection<SDStorageResource> storageResources, SDStorageResource storageResource) {
        for (SDStorageResource testStorageResource : storageResources) {
            // If the resource names match and the resource types match, we consider them to be semantically equal; hence, they are the same storage resource.
            if (testStorageResource.getResourceName().equals(storageResource.getResourceName()) &&
                    testStorageResource.getResourceType().equals(storageResource.getResourceType())) {
                return testStorageResource;
            }
        }
        return null;
    }
    
    /**
     * One member per operable, each with a single access point; duplicate operables give duplicate
     * members.
     */
    protected List<DatasetMemberInfo> translateSnapDriveOperablesIntoDatasetMembers(Collection<SnapDriveOperable> snapDriveOperables) {
        List<DatasetMemberInfo> datasetMembers = new ArrayList<DatasetMemberInfo>();
        // translate the snapDriveOperables into storage resources and add them.
        for (SnapDriveOperable snapDriveOperable : snapDriveOperables) {
                SDStorageResource storageResource;
                storageResource = StorageResourceTranslator.translateSnapDriveOperableToStorageResource(snapDriveOperable);
                
                ArrayOfSDStorageResource datasetAccessPoints = new ArrayOfSDStorageResource();
                datasetAccessPoints.getSDStorageResource().add(storageResource);
                
                DatasetMemberInfo datasetMemberInfo = new DatasetMemberInfo();
                datasetMemberInfo.setDatasetAccessPoints(datasetAccessPoints);
                
                datasetMembers.add(datasetMemberInfo);
        }
        return datasetMembers;
    }

    private Collection<DatasetMemberInfo> retrieveExistingDatasetMembers(String datasetName) {
        Collection<DatasetMemberInfo> existingDatasetMembers = new ArrayList<DatasetMemberInfo>();
        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<Integer> memberCountHolder = new Holder<Integer>();
        Holder<String> tagHolder = new Holder<String>();
        
        // The tag returned here identifies this iteration and is passed to every IterNext call and
        // to IterEnd.
        datasetClientV11.sdDatasetMemberIterStart(datasetName, messageHolder, memberCountHolder, tagHolder);
        retrieveExistingDatasetMembersIter(datasetName, existingDatasetMembers, memberCountHolder.value, tagHolder.value);
        datasetClientV11.sdDatasetMemberIterEnd(tagHolder.value);
        return existingDatasetMembers;
    }

    private void retrieveExistingDatasetMembersIter(String datasetName, Collection<DatasetMemberInfo> existingDatasetMembers, int memberCount, String tag) {
        // Each call asks only for the members still missing, e.g. with memberCount 7 and 3 already
        // collected it asks for 4. A memberCount of 0 makes no IterNext call at all.
        while (existingDatasetMembers.size() < memberCount) {
            Holder<SDMessage> messageHolder = new Holder<SDMessage>();
            Holder<ArrayOfDatasetMemberInfo> memberInfoHolder = new Holder<ArrayOfDatasetMemberInfo>();
            datasetClientV11.sdDatasetMemberIterNext(tag, memberCount - existingDatasetMembers.size(), messageHolder, memberInfoHolder);
            for (DatasetMemberInfo datasetMemberInfo : memberInfoHolder.value.getDatasetMemberInfo()) {
                existingDatasetMembers.add(datasetMemberInfo);
            }
        }
    }

    /**
     * Get the conformance status for a particular dataset.
     * @param datasetName the name of the dataset to check
     * @return the conformance status
     */
    public ConformanceStatus getDatasetConformanceStatus(String datasetName) {
        DatasetInfo datasetInfo = getDatasetInfo(datasetName);
        return datasetInfo.getConformanceStatus();
    }

    /**
     * Get information for a particular dataset.
     * @param datasetName the name of the dataset to check
     * @return the dataset information
     */
    private DatasetInfo getDatasetInfo(String datasetName) {
        Holder<SDMessage> sdMessageHolder = new Holder<SDMessage>();
        Holder<DatasetInfo> datasetInfoHolder = new Holder<DatasetInfo>();
        datasetClientV11.sdDatasetGetInfo(datasetName, sdMessageHolder, datasetInfoHolder);
        return datasetInfoHolder.value;
    }
    
    /**
     * Retrieve the metadata for a dataset.
     * @param datasetName the name of the dataset
     * @return a map of metadata name to metadata value
     */
    public Map<String, String> getDatasetMetadata(String datasetName) {
        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<ArrayOfMetadata> datasetMetadataHolder = new Holder<ArrayOfMetadata>();
        datasetClientV11.sdDatasetMetadataGet(datasetName, messageHolder, datasetMetadataHolder);
        
        Map<String, String> metadataMap = new HashMap<String, String>();
        // If the same field name appears twice, the later value replaces the earlier one.
        for (Metadata metadata : datasetMetadataHolder.value.getMetadata()) {
            metadataMap.put(metadata.getFieldName(), metadata.getFieldValue());
        }
        return metadataMap;
    }
    
    /**
     * Set the metadata for a dataset.
     * @param datasetName the name of the dataset
     * @param metadataMap a map of metadata name to metadata value
     */
    public void setDatasetMetadata(String datasetName, Map<String, String> metadataMap) {
        ArrayOfMetadata datasetMetadataArray = new ArrayOfMetadata();
        // The order of the metadata sent follows the map's iteration order.
        for (Map.Entry<String, String> entry : metadataMap.entrySet()) {
            Metadata metadata = new Metadata();
            metadata.setFieldName(entry.getKey());
            metadata.setFieldValue(entry.getValue());
            datasetMetadataArray.getMetadata().add(metadata);
        }
        datasetClientV11.sdDatasetMetadataSet(datasetName, datasetMetadataArray);
    }
    
    /**
     * Get the list of protection policies on the discovered appliance.
     * Only protection policies with the isModifiable() flag set are listed.
     * @return a collection of protection policy names
     */
    public List<String> getProtectionPolicyNames() {
        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<Integer> policyCountHolder = new Holder<Integer>();
        Holder<String> tagHolder = new Holder<String>();
        
        // The tag returned here identifies this iteration and is passed to every IterNext call and
        // to IterEnd.
        datasetClientV11.sdDatasetPolicyIterStart(messageHolder, policyCountHolder, tagHolder);
        List<String> protectionPolicyNames = new ArrayList<String>();
        policyIterNext(protectionPolicyNames, policyCountHolder.value, tagHolder.value);
        datasetClientV11.sdDatasetPolicyIterEnd(tagHolder.value);
        
        // Make the list unmodifiable since we are allowing access to the internal list.
        return Collections.unmodifiableList(protectionPolicyNames);
    }
    
    private void policyIterNext(List<String> protectionPolicyNames, int policyCount, String tag) {
        // Each call asks for up to 50 policies, so 120 policies need at least three calls.
        final int batchSize = 50;
        int policiesRetrievedCount = 0;
        // The count includes policies that are not modifiable, so the returned list can hold fewer
        // names than policyCount.
        while (policiesRetrievedCount < policyCount) {
            Holder<SDMessage> messageHolder = new Holder<SDMessage>();
            Holder<ArrayOfDatasetPolicyInfo> policyInfoHolder = new Holder<ArrayOfDatasetPolicyInfo>();
            datasetClientV11.sdDatasetPolicyIterNext(tag,  batchSize, messageHolder, policyInfoHolder);
            for (DatasetPolicyInfo policyInfo : policyInfoHolder.value.getDatasetPolicyInfo()) {
                // Add the protection policy, if we can modify it.
                if(Boolean.TRUE.equals(policyInfo.isIsModifiable())) {
                    protectionPolicyNames.add( policyInfo.getPolicyName());
                }
                ++policiesRetrievedCount;
            }
        }
    }

    /**
     * Get the dataset's protection policy.  Returns null if none is set.
     * @param datasetName the dataset's name
     * @return the dataset's protection policy name, null if none is set.
     */
    public String getDatasetProtectionPolicy(String datasetName) {
        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<String> policyNameHolder = new Holder<String>();
        datasetClientV11.sdDatasetProtectionPolicyGet(datasetName, messageHolder, policyNameHolder);
        return policyNameHolder.value;
    }
    
    /**
     * Set the dataset's protection policy.
     * @param datasetName the dataset's name
     * @param protectionPolicyName the protection policy's name
     */
    public void setDatasetProtectionPolicy(String datasetName, String protectionPolicyName) {
        // Checked first because equals is called on this value below.
        if (protectionPolicyName == null) {
            throw new IllegalArgumentException("Cannot set protection policy to null");
        }
        String existingProtectionPolicyName = getDatasetProtectionPolicy(datasetName);
        // Setting the same name again is a no-op and makes no server call.
        if (protectionPolicyName.equals(existingProtectionPolicyName)) {
            // Skip protection policy, it's already set.
            logger.internal("Not setting protection policy for dataset %s to '%s' because it is already '%s'.", new Object[] {datasetName, protectionPolicyName, existingProtectionPolicyName});
            return;
        }
        // The protection policy has already been set.  Since we don't support changing protection policies on the fly, alert the user.
        // A null or empty existingProtectionPolicyName means no protection policy is set.
        if (!StringUtils.isBlank(existingProtectionPolicyName)) {
            throw new ProtectionPolicyAlreadySetException(datasetName, existingProtectionPolicyName, protectionPolicyName);
        }
        
        logger.info(MsgKey.DATASET_PROTECTION_POLICY, new Object[] {datasetName, protectionPolicyName});
        datasetClientV11.sdDatasetProtectionPolicySet(datasetName, protectionPolicyName);
    }

    /**
     * Sets the client directly instead of through the lazy injection above.
     */
    public void setDatasetClientV11(SDDatasetV11 datasetSoapV11) {
        datasetClientV11 = datasetSoapV11;
    }
}
