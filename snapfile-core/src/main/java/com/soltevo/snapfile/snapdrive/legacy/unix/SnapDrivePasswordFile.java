package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.encryption.DES;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.snapdrive.SnapDriveException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Reads SnapDrive for UNIX password file, and stores credentials in a map by resource.
 * The file is located relative to the SnapDrive installation directory.
 */
abstract class SnapDrivePasswordFile {
	private static final Pattern LINE_PATTERN = Pattern.compile("^(\\S+)\\s+(\\S+)\\s+(\\S*)$");
	protected final Map<String, PasswordFileEntry> passwordFileEntries = new LinkedHashMap<String, PasswordFileEntry>();
	
	@Autowired
	private OperatingSystem operatingSystem;
	
	/**
	 * A single password file entry.
	 */
	public static class PasswordFileEntry {
		private String resource;
		private String userName;
		private String password;
		
		
		public PasswordFileEntry(String resource) {
			this.resource = resource;
		}
		
		private void setCredential(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}
		
		public String getResource() {
			return resource;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public String getPassword() {
			return password;
		}
	}
	
	/**
	 * @return Password file name, relative to installation directory.
	 */
	abstract String getFileName();
	
	@PostConstruct
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("DMI")
	public void init() {
		Assert.isTrue(operatingSystem.isUnix());
		
		File snapDriveSymlink = new File("/usr/sbin/snapdrive");
		File snapdriveExecutable;
		try {
			snapdriveExecutable = snapDriveSymlink.getCanonicalFile();
		} catch (IOException e) {
			throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_CANNOT_DETERMINE_INSTALLATION_DIRECTORY, "/usr/sbin/snapdrive"));
		}
		
		File passwordFile = new File(snapdriveExecutable.getParentFile().getParentFile(), getFileName());
		readPasswordFile(passwordFile);
	}
	
	
	void readPasswordFile(File passwordFile) {
		InputStream inputStream = null;
		
		try {
			inputStream = DES.getSnapdriveUnixCipher().decrypt(new FileInputStream(passwordFile));
			read(inputStream);
		} catch (IOException e) {
			throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_ERROR_READING_PASSWORD_FILE, passwordFile), e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// This space intentionally left blank.
				}
			}
		}
	}
	
	
	private void read(InputStream in) throws IOException {
		StringBuffer lineBuffer = new StringBuffer();

		// Lines end with a newline; a NUL byte ends the content.
		int value;
		while((value = in.read()) >= 0) {
			if (value == '\n' || value == '\0') {
				String line = lineBuffer.toString();
				
				Matcher matcher = LINE_PATTERN.matcher(line);
				if (matcher.find()) {
					String resource = matcher.group(1);
					String userName = matcher.group(2);
					String password = "";
					if (matcher.groupCount() == 3) {
						password = matcher.group(3);
					}
					
					PasswordFileEntry passwordFileEntry = passwordFileEntries.get(resource);
					if (passwordFileEntry == null) {
						passwordFileEntry = new PasswordFileEntry(resource);
						passwordFileEntries.put(resource, passwordFileEntry);
					}
					
					passwordFileEntry.setCredential(userName, password);
				}
				
				lineBuffer.setLength(0);
				if (value == '\0') {
					break;
				}
			} else {
				lineBuffer.append((char) value);
			}						
		}
	}
	
	PasswordFileEntry getPasswordFileEntry(String resource) {
		return passwordFileEntries.get(resource);
	}	
}
