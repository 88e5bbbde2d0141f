/*
 * Represents a file reached through a host mount point, holding its file system, the File as given
 * and a canonical File. The canonical form gives the path inside the file system, which is also
 * the relative identifier, by cutting the mount point's absolute path off its front. Visiting and
 * the diskward view both lead from the file to its file system. The canonical File is transient
 * like the parent's File and is rebuilt from a saved path after deserialization; equals and
 * hashCode add the file system to the inherited File comparison.
 */
package com.soltevo.snapfile.model;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.platform.FileSecurityDescriptor;
import com.soltevo.snapfile.api.StorageComponentType;
import com.soltevo.snapfile.logging.MsgKey;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A {@code HostMountedFileSystemFile} is a {@link FileSystemFile} within a {@link HostMountedFileSystem}.
 */
public class HostMountedFileSystemFile extends FileStorageComponent implements FileSystemFile<HostMountedFileSystem>,
																			   SnapDriveOperable
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private HostMountedFileSystem fileSystem;
	private transient File canonicalFile;
	private String canonicalPath;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public HostMountedFileSystemFile(File file, File canonicalFile, FileSecurityDescriptor fileSecurityDescriptor, HostMountedFileSystem fileSystem)
	{
		// The caller's canonical File is taken without checking it against file; it must be
		// non-null, since its path is read right away.
		super(file, fileSecurityDescriptor);
		this.fileSystem = fileSystem;
		this.canonicalFile = canonicalFile;
		this.canonicalPath = this.canonicalFile.getAbsolutePath();
	}

	public HostMountedFileSystemFile(File file, FileSecurityDescriptor fileSecurityDescriptor, HostMountedFileSystem fileSystem)
	{
		super(file, fileSecurityDescriptor);
		this.fileSystem = fileSystem;
		// With a null file no canonical form is computed, so canonicalFile and canonicalPath stay
		// null; getPathWithinFileSystem and readResolve need them set.
		if (getFile() != null)
		{
			try
			{
				// getCanonicalFile may consult the file system and can throw IOException, which is
				// rethrown unchecked with a localized message naming the file.
				this.canonicalFile = getFile().getCanonicalFile();
				this.canonicalPath = this.canonicalFile.getAbsolutePath();
			}
			catch (IOException e)
			{
				throw new IllegalStateException(
						MessageBundle.localizeMessage(MsgKey.MODEL_UNABLE_TO_DETERMINE_CANONICAL_PATH, getFile(), e.getLocalizedMessage()), e);
			}
		}
	}

	public HostMountedFileSystemFile(File file, HostMountedFileSystem fileSystem)
	{
		// No security descriptor; the canonical File is worked out from the file.
		this(file, null, fileSystem);
	}

	public HostMountedFileSystemFile(String pathWithinFileSystem, HostMountedFileSystem fileSystem)
	{
		this(new File(fileSystem.getMountpoint(), pathWithinFileSystem), fileSystem);
	}

	protected Object readResolve()
	{
		// The parent restores its File first; then the canonical File is rebuilt from its saved
		// path, which must be non-null here.
		super.readResolve();
		this.canonicalFile = new File(this.canonicalPath);
		return this;
	}

	///////////////////////////////////////////////////////////////////////////
	//                         FileSystem File                               //
	///////////////////////////////////////////////////////////////////////////

	public HostMountedFileSystem getFileSystem()
	{
		return fileSystem;
	}

	public File getCanonicalFile()
	{
		return canonicalFile;
	}

	public String getPathWithinFileSystem()
	{
		File fileSystemMountpoint = fileSystem.getMountpoint();
		String fileSystemMountpointAbsolutePath = fileSystemMountpoint.getAbsolutePath();
		// A trailing separator is cut so the length below covers only the mount point itself, e.g.
		// a root mount point / becomes the empty string.
		if (fileSystemMountpointAbsolutePath.endsWith(File.separator))
		{
			fileSystemMountpointAbsolutePath = fileSystemMountpointAbsolutePath.substring(0,
					fileSystemMountpointAbsolutePath.length() - File.separator.length());
		}
		// Only the length of the mount path is used; the canonical path is expected to begin with
		// it. Example: mount /mnt/data (9 characters) and canonical /mnt/data/docs/a.txt give
		// /docs/a.txt.
		String pathWithinFileSystem = canonicalFile.getAbsolutePath().substring(fileSystemMountpointAbsolutePath.length());
		// A separator is prepended when missing, so a file equal to the mount point yields the
		// separator alone rather than an empty string.
		if (!pathWithinFileSystem.startsWith(File.separator))
		{
			pathWithinFileSystem = File.separator + pathWithinFileSystem;
		}
		return pathWithinFileSystem;
	}

	///////////////////////////////////////////////////////////////////////////
	//                      FileSystem Derived: FileStorageComponent         //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public String getRelativeIdentifier()
	{
		return getPathWithinFileSystem();
	}

	///////////////////////////////////////////////////////////////////////////
	//                                 Visitable                             //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void accept(Visitor visitor)
	{
		if (visitor.visitHostMountedFileSystemFile(this))
		{
			// The walk goes on to the file system, whose accept in HostMountedFileSystem moves on
			// to its store when the visitor allows it.
			fileSystem.accept(visitor);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//                            DiskwardGraph                              //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public Set<? extends StorageComponent> getDiskwardComponents()
	{
		return Collections.singleton(fileSystem);
	}

	///////////////////////////////////////////////////////////////////////////
	//                     Derived: SnapDriveOperable                        //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public StorageComponentType getType()
	{
		return StorageComponentType.FILE;
	}

	///////////////////////////////////////////////////////////////////////////
	//                            Standard Object Methods                    //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int hashCode()
	{
		// Adds the file system to the parent's File-based hash; the canonical File is not part of
		// identity.
		return new HashCodeBuilder().
				append(fileSystem).
				appendSuper(super.hashCode()).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof HostMountedFileSystemFile))
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}

		HostMountedFileSystemFile that = (HostMountedFileSystemFile) obj;

		// Equal only when both the File and the file system match; the canonical File is not
		// compared.
		return new EqualsBuilder().
				appendSuper(super.equals(obj)).
				append(this.fileSystem, that.fileSystem).
				isEquals();
	}
}
