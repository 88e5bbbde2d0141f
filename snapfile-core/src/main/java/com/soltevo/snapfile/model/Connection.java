/*
 * Pairs each source root storage component with the root component it was connected as, and
 * records which backup copy, if any, the connection came from. A null backup copy id means the
 * connection is from primary storage, which is what isFromPrimary checks; setting an id later
 * changes that answer. The map passed in is kept as is, not copied, so changes through the
 * caller's reference or through getRootStorageComponentMap show here.
 */
package com.soltevo.snapfile.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@code Connection} keeps track of the individual root {@link StorageComponent}s
 * that are connected.
 */
public class Connection
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private Map<StorageComponent, StorageComponent> rootStorageComponentMap;
	private Integer backupCopyId;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public Connection(Map<StorageComponent, StorageComponent> rootStorageComponentMap, Integer backupCopyId)
	{
		this.rootStorageComponentMap = rootStorageComponentMap;
		this.backupCopyId = backupCopyId;
	}

	public Map<StorageComponent, StorageComponent> getRootStorageComponentMap()
	{
		return this.rootStorageComponentMap;
	}

	public Set<StorageComponent> getSourceRootStorageComponents()
	{
		// A key-set view backed by the map, so removing from it removes the mapping.
		return this.rootStorageComponentMap.keySet();
	}

	public Set<StorageComponent> getConnectedRootStorageComponents()
	{
		// Copied into a new set, so connected roots that are equal collapse into one and edits to
		// the result do not reach the map.
		return new HashSet<StorageComponent>(this.rootStorageComponentMap.values());
	}

	public boolean isFromPrimary()
	{
		return this.backupCopyId == null;
	}

	public Integer getBackupCopyId()
	{
		return this.backupCopyId;
	}

	public void setBackupCopyId(Integer backupCopyId)
	{
		this.backupCopyId = backupCopyId;
	}
}
