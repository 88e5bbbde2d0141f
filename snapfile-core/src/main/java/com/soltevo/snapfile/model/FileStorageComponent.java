/*
 * Base for storage components that stand for one File, keeping both the File and its absolute path
 * string. The File is transient, so after Java deserialization readResolve rebuilds it from the
 * saved path; the path string also serves as the absolute identifier and as toString. Equality and
 * hashing use the File, and isIdentifiedBy compares it with a File made from the given string.
 */
package com.soltevo.snapfile.model;

import com.soltevo.common.platform.FileSecurityDescriptor;

import java.io.File;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A {@code FileStorageComponent} is a convenience base class for {@link StorageComponent}s that correspond
 * to {@link File}s and have only one identifier.
 */
public abstract class FileStorageComponent implements StorageComponent
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private transient File file;
	private String absolutePath;
	private FileSecurityDescriptor fileSecurityDescriptor;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	protected Object readResolve()
	{
		// A component built with a null File has no saved path, so its File stays null after
		// deserialization too.
		if (this.absolutePath != null)
		{
			this.file = new File(this.absolutePath);
		}
		return this;
	}

	protected FileStorageComponent(File file)
	{
		// getAbsolutePath resolves a relative File against the working directory at this moment,
		// so the stored path is fixed at construction.
		this.file = file;
		if (this.file != null)
		{
			this.absolutePath = file.getAbsolutePath();
		}
	}

	protected FileStorageComponent(File file, FileSecurityDescriptor fileSecurity)
	{
		this.file = file;
		if (this.file != null)
		{
			this.absolutePath = file.getAbsolutePath();
		}
		this.fileSecurityDescriptor = fileSecurity;
	}

	public File getFile()
	{
		return file;
	}

	///////////////////////////////////////////////////////////////////////////
	//                             StorageComponent                          //
	///////////////////////////////////////////////////////////////////////////

	public String getAbsoluteIdentifier()
	{
		return absolutePath;
	}

	///////////////////////////////////////////////////////////////////////////
	//                            Standard Object Methods                    //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public String toString()
	{
		return this.absolutePath;
	}

	public FileSecurityDescriptor getFileSecurityDescriptor()
	{
		return fileSecurityDescriptor;
	}

	public void setFileSecurityDescriptor(FileSecurityDescriptor fileSecurity)
	{
		this.fileSecurityDescriptor = fileSecurity;
	}

	@Override
	public boolean isIdentifiedBy(String identifier)
	{
		// Needs a non-null file. File.equals compares path names without asking the file system,
		// so a relative identifier does not match the absolute File it would resolve to.
		return this.file.equals(new File(identifier));
	}

	@Override
	public int hashCode()
	{
		// Hashes the File, not the path string, in step with equals.
		return new HashCodeBuilder().
				append(file).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FileStorageComponent))
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}

		FileStorageComponent that = (FileStorageComponent) obj;
		return new EqualsBuilder().
				append(this.file, that.file).
				isEquals();
	}

	protected void setFile(File file)
	{
		// Only the File changes; absolutePath, and with it the absolute identifier and toString,
		// keep their old value.
		this.file = file;
	}
}
