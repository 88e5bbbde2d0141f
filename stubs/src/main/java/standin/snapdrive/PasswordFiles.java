/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): its password files .sdupw (the daemon's
 * password) and .pwfile (storage system logins), encrypted with the SnapDrive for UNIX cipher of
 * com.soltevo.common.encryption.DES.
 */
package standin.snapdrive;

import com.soltevo.common.encryption.DES;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes SnapDrive's password files in the install directory. Each decrypted line is
 * {@code <resource> <user> <password>} ended by a newline; the daemon's entry has the resource {@value #DAEMON_RESOURCE}.
 */
public final class PasswordFiles {

    public static final String DAEMON_FILE = ".sdupw";
    public static final String FILER_FILE = ".pwfile";
    public static final String DAEMON_RESOURCE = "SDU_DAEMON";

    private static final Pattern LINE = Pattern.compile("^(\\S+)\\s+(\\S+)\\s+(\\S*)$");

    private PasswordFiles() {
    }

    /**
     * @return the daemon's password, from {@code .sdupw} in the install directory
     * @throws IOException when the file cannot be read or has no daemon entry
     */
    public static String readDaemonPassword() throws IOException {
        return readDaemonPassword(StandinFiles.installDir());
    }

    public static String readDaemonPassword(File installDir) throws IOException {
        File file = new File(installDir, DAEMON_FILE);
        for (String[] entry : read(file)) {
            if (DAEMON_RESOURCE.equals(entry[0])) {
                return entry[2];
            }
        }
        throw new IOException("no " + DAEMON_RESOURCE + " entry in " + file);
    }

    /**
     * @return the entries of a password file, each {resource, user, password}
     */
    public static List<String[]> read(File file) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream in = DES.getSnapdriveUnixCipher().decrypt(new FileInputStream(file))) {
            in.transferTo(plain);
        }
        List<String[]> entries = new ArrayList<String[]>();
        String content = plain.toString(StandardCharsets.UTF_8);
        int nul = content.indexOf('\0');
        if (nul >= 0) {
            content = content.substring(0, nul + 1);
        }
        int start = 0;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '\n' || c == '\0') {
                Matcher matcher = LINE.matcher(content.substring(start, i));
                if (matcher.find()) {
                    entries.add(new String[] { matcher.group(1), matcher.group(2), matcher.group(3) });
                }
                start = i + 1;
            }
        }
        return entries;
    }

    /**
     * Writes a password file (mode 600) with the given entries, each {resource, user, password}.
     */
    public static void write(File file, List<String[]> entries) throws IOException {
        StringBuilder plain = new StringBuilder();
        for (String[] entry : entries) {
            plain.append(entry[0]).append(' ').append(entry[1]).append(' ').append(entry[2]).append('\n');
        }
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.deleteIfExists(temp.toPath());
        Files.createFile(temp.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        try (OutputStream out = DES.getSnapdriveUnixCipher().encrypt(Files.newOutputStream(temp.toPath()))) {
            out.write(plain.toString().getBytes(StandardCharsets.UTF_8));
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
