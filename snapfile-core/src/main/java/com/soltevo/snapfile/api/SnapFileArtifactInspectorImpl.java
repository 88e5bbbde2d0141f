/*
 * Decodes artifacts back into model objects and turns them into info views. Each artifact's opaque
 * string is read by the injected ObjectSerializer and cast to the expected model type. Snap points
 * become a SnapPointInfo built from their root storage components and snapshots. Groups become a
 * set of those infos, plus dataset and backup details when the group is protected, and connections
 * become a map of storage component infos. getArtifactsFromSnapPointGroup runs the serializer the
 * other way, writing each member snap point back out as its own artifact.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.common.StorageComponentInfoBuilder;
import com.soltevo.snapfile.model.Connection;
import com.soltevo.snapfile.model.ProtectedSnapPointGroup;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.serialization.ObjectSerializer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SnapFileArtifactInspectorImpl implements SnapFileArtifactInspector {

    /**
     * Set by Spring injection and used by every method except the SnapPoint overload of
     * inspectSnapPoint. An instance made with new outside Spring leaves it null, and those methods
     * would then throw NullPointerException.
     */
    @Autowired
    ObjectSerializer objectSerializer;

    /**
     * Decodes the artifact and delegates to the SnapPoint overload. A payload of another model
     * type fails the cast with ClassCastException.
     */
    @Override
    public SnapPointInfo inspectSnapPoint (SnapPointArtifact snapPointArtifact) {
        // Read the SnapPoint out from the blob.
        SnapPoint snapPoint = (SnapPoint) objectSerializer
                .read (snapPointArtifact.getOpaque ());
        return inspectSnapPoint (snapPoint);
    }

    /**
     * One StorageComponentInfoBuilder, created per call, builds both the root component infos and
     * the info of every snapshot volume.
     */
    @Override
    public SnapPointInfo inspectSnapPoint (SnapPoint snapPoint) {

        // Declared final so the anonymous Transformer below can capture it.
        final StorageComponentInfoBuilder storageComponentInfoBuilder = new StorageComponentInfoBuilder ();
        Set<StorageComponentInfo> storageComponentInfos = storageComponentInfoBuilder
                .buildStorageComponentInfos (snapPoint
                        .getRootStorageComponents ());

        // Each Snapshot becomes a SnapshotInfo holding its name and its volume's info. The results
        // are collected in a HashSet, so infos that compare equal collapse into one.
        Set<SnapshotInfo> snapshotInfos = CollectionUtils.transform (
                snapPoint.getSnapshots (), new HashSet<SnapshotInfo> (),
                new Transformer<Snapshot, SnapshotInfo> () {

                    @Override
                    public SnapshotInfo transform (Snapshot snapshot) {
                        return new SnapshotInfo (snapshot.getName (),
                                storageComponentInfoBuilder
                                        .buildStorageComponentInfo (snapshot
                                            .getVolume ()));
                    }
                });

        // The constructor takes the snapshot infos first, then the root component infos.
        return new SnapPointInfo (snapshotInfos, storageComponentInfos);
    }

    /**
     * Decodes the group and inspects every member snap point through the same path as the single
     * snap point overload.
     */
    @Override
    public SnapPointGroupInfo inspectSnapPointGroup (
            SnapPointGroupArtifact snapPointGroupArtifact) {
        SnapPointGroup snapPointGroup = (SnapPointGroup) objectSerializer
                .read (snapPointGroupArtifact.getOpaque ());
        Set<SnapPointInfo> snapPointInfos = CollectionUtils.transform (
                snapPointGroup
                .getSnapPoints (),
                new HashSet<SnapPointInfo> (),
                new Transformer<SnapPoint, SnapPointInfo> () {

                    @Override
                    public SnapPointInfo transform (SnapPoint snapPoint) {
                        // Resolves to the enclosing inspector's SnapPoint overload, not to a
                        // Transformer method.
                        return inspectSnapPoint (snapPoint);
                    }
                });
        // A protected group also reports its dataset name and backup version. A plain group uses
        // the two-argument constructor without them.
        if (snapPointGroup instanceof ProtectedSnapPointGroup) {
            ProtectedSnapPointGroup protectedSnapPointGroup = (ProtectedSnapPointGroup) snapPointGroup;
            return new SnapPointGroupInfo (snapPointGroup.getDescription (),
                    snapPointInfos, protectedSnapPointGroup.getDatasetName (),
                    protectedSnapPointGroup.getBackupVersion ());
        } else {
            return new SnapPointGroupInfo (snapPointGroup.getDescription (),
                    snapPointInfos);
        }
    }

    /**
     * Serializes each member snap point again, so the caller gets one artifact per snap point. A
     * group of three snap points yields up to three artifacts, fewer if any of them compare equal
     * in the HashSet.
     */
    @Override
    public Set<SnapPointArtifact> getArtifactsFromSnapPointGroup (
            SnapPointGroupArtifact snapPointGroupArtifact) {
        SnapPointGroup snapPointGroup = (SnapPointGroup) objectSerializer
                .read (snapPointGroupArtifact.getOpaque ());
        Set<SnapPointArtifact> snapPointArtifacts = CollectionUtils.transform (
                snapPointGroup.getSnapPoints (),
                new HashSet<SnapPointArtifact> (),
                new Transformer<SnapPoint, SnapPointArtifact> () {

                    @Override
                    public SnapPointArtifact transform (SnapPoint snapPoint) {
                        return new SnapPointArtifact (
                                objectSerializer.write (snapPoint));
                    }
                });
        return snapPointArtifacts;
    }

    @Override
    public ConnectionInfo inspectConnection (ConnectionArtifact artifact) {
        // Decodes like the other methods: a payload that is not a Connection fails the cast.
        Connection connection = (Connection) objectSerializer.read (artifact.getOpaque ());
        // A single builder converts both the keys and the values of the root component map.
        final StorageComponentInfoBuilder storageComponentInfoBuilder = new StorageComponentInfoBuilder ();
        Transformer<StorageComponent, StorageComponentInfo> storageComponentInfoTransformer = new Transformer<StorageComponent, StorageComponentInfo> () {

            @Override
            public StorageComponentInfo transform (
                    StorageComponent storageComponent) {
                return storageComponentInfoBuilder
                        .buildStorageComponentInfo (storageComponent);
            }
        };
        // The same transformer is passed for keys and for values, so each mapped pair of root
        // storage components becomes a pair of infos.
        Map<StorageComponentInfo, StorageComponentInfo> storageComponentInfoMap = CollectionUtils
                .transform (connection.getRootStorageComponentMap (),
                        storageComponentInfoTransformer,
                        storageComponentInfoTransformer);
        // The connection's backup copy id is passed through next to the map.
        return new ConnectionInfo (storageComponentInfoMap,
                connection.getBackupCopyId ());
    }

}
