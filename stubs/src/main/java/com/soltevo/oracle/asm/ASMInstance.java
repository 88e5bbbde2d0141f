/*
 * Stand-in for an Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An ASM instance. The stand-in has one instance, on this machine: its state that is not on the disks (parameters,
 * mounted disk groups) is kept in the stand-in's home directory (see {@link LocalASMInstance}).
 */
public class ASMInstance {

    /** @return the instance's SID, the parameter {@code instance_name} ({@code +ASM} by default) */
    public String getSID() {
        return StandInHome.locked(() -> StandInHome.parameter(StandInHome.INSTANCE_NAME));
    }

    /** @return the value of the instance parameter, null if there is no such parameter */
    public String queryParameter(String name) {
        return StandInHome.locked(() -> StandInHome.parameter(name));
    }

    /** Sets {@code asm_power_limit}. */
    public void setRebalancePowerLimit(int powerLimit) {
        StandInHome.locked(() -> {
            StandInHome.setParameter(StandInHome.ASM_POWER_LIMIT, Integer.toString(powerLimit));
            return null;
        });
    }

    /**
     * Mounts the disk group: its disks are found through the ASM disk string. Nothing happens if it is mounted
     * already.
     *
     * @throws IllegalStateException if its disks are not found, or one is missing or doubled
     */
    public void mountDiskGroup(ASMDiskGroupInfo asmDiskGroupInfo) {
        StandInHome.locked(() -> mount(asmDiskGroupInfo.getName()));
    }

    /** Dismounts the disk group; nothing happens if it is not mounted. */
    public void dismountDiskGroup(ASMDiskGroupInfo asmDiskGroupInfo) {
        StandInHome.locked(() -> {
            StandInHome.removeMount(ASMDiskHeader.checkName(asmDiskGroupInfo.getName()));
            return null;
        });
    }

    /* ------------------------------------------------------------------------------------------------------------
     * The instance's work, called holding the instance lock
     */

    /** @return the group number of the mounted disk group */
    static long mount(String diskGroupName) throws IOException {
        String name = ASMDiskHeader.checkName(diskGroupName);
        StandInDiskGroup group = mountedGroup(name);
        if (group != null) {
            return group.groupNumber;
        }
        List<DiskDiscovery.Disk> disks = dismountedDisks().get(name);
        if (disks == null) {
            throw new IllegalStateException("no disk of disk group " + name + " is found by asm_diskstring '"
                    + StandInHome.parameter(StandInHome.ASM_DISKSTRING) + "'");
        }
        group = StandInDiskGroup.assemble(name, nextGroupNumber(), disks);
        group.readDirectory();
        record(group);
        return group.groupNumber;
    }

    /** @return the lowest group number that no mounted disk group has */
    static long nextGroupNumber() throws IOException {
        Set<Long> numbers = new HashSet<Long>();
        for (StandInHome.MountRecord record : StandInHome.mountedDiskGroups().values()) {
            numbers.add(record.groupNumber);
        }
        long groupNumber = 1;
        while (numbers.contains(groupNumber)) {
            groupNumber++;
        }
        return groupNumber;
    }

    static void record(StandInDiskGroup group) throws IOException {
        Map<Integer, String> paths = new TreeMap<Integer, String>();
        for (DiskDiscovery.Disk disk : group.disks) {
            paths.put(disk.header.getDiskNumber(), disk.path);
        }
        StandInHome.recordMount(new StandInHome.MountRecord(group.name, group.groupNumber, paths));
    }

    /**
     * @return the mounted disk group, null if it is not mounted. A mounted disk group that lost a disk (its file is
     *         gone, or no longer carries the disk group's header) is dismounted, as ASM does.
     */
    static StandInDiskGroup mountedGroup(String name) throws IOException {
        StandInHome.MountRecord record = StandInHome.mountedDiskGroups().get(name);
        return record == null ? null : assemble(record);
    }

    /** @return the mounted disk groups by name */
    static Map<String, StandInDiskGroup> mountedGroups() throws IOException {
        Map<String, StandInDiskGroup> groups = new TreeMap<String, StandInDiskGroup>();
        for (StandInHome.MountRecord record : StandInHome.mountedDiskGroups().values()) {
            StandInDiskGroup group = assemble(record);
            if (group != null) {
                groups.put(group.name, group);
            }
        }
        return groups;
    }

    private static StandInDiskGroup assemble(StandInHome.MountRecord record) throws IOException {
        List<DiskDiscovery.Disk> disks = new ArrayList<DiskDiscovery.Disk>();
        for (Map.Entry<Integer, String> path : record.diskPaths.entrySet()) {
            DiskDiscovery.Disk disk = DiskDiscovery.disk(path.getValue());
            if (disk == null || !record.name.equals(disk.header.getDiskGroupName())
                    || disk.header.getDiskNumber() != path.getKey()) {
                StandInHome.removeMount(record.name);
                return null;
            }
            disks.add(disk);
        }
        try {
            return StandInDiskGroup.assemble(record.name, record.groupNumber, disks);
        } catch (IllegalStateException e) {
            StandInHome.removeMount(record.name);
            return null;
        }
    }

    /**
     * @return the disks that the ASM disk string finds and that no mounted disk group uses, by the name of the disk
     *         group in their headers
     */
    static Map<String, List<DiskDiscovery.Disk>> dismountedDisks() throws IOException {
        Set<Object> mountedDisks = new HashSet<Object>();
        for (StandInDiskGroup group : mountedGroups().values()) {
            for (DiskDiscovery.Disk disk : group.disks) {
                mountedDisks.add(disk.path);
                Object fileKey = DiskDiscovery.fileKey(disk.getDevice());
                if (fileKey != null) {
                    mountedDisks.add(fileKey);
                }
            }
        }
        Map<String, List<DiskDiscovery.Disk>> groups = new TreeMap<String, List<DiskDiscovery.Disk>>();
        for (DiskDiscovery.Disk disk : DiskDiscovery.discover(StandInHome.parameter(StandInHome.ASM_DISKSTRING))) {
            Object fileKey = DiskDiscovery.fileKey(disk.getDevice());
            if (!mountedDisks.contains(disk.path) && (fileKey == null || !mountedDisks.contains(fileKey))) {
                groups.computeIfAbsent(disk.header.getDiskGroupName(), name -> new ArrayList<DiskDiscovery.Disk>())
                        .add(disk);
            }
        }
        return groups;
    }
}
