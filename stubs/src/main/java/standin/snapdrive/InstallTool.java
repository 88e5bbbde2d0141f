/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the install step that writes its
 * password files (run by the stand-in's install script).
 */
package standin.snapdrive;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * {@code InstallTool <install-dir>}: makes sure {@code .sdupw} holds a daemon entry
 * {@code SDU_DAEMON root <password>} (a readable one is kept, else a new password is generated) and that
 * {@code .pwfile} exists (written with no storage system entry when missing or unreadable).
 */
public final class InstallTool {

    private InstallTool() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: InstallTool <install-dir>");
            System.exit(2);
        }
        File installDir = new File(args[0]);
        File daemonFile = new File(installDir, PasswordFiles.DAEMON_FILE);
        boolean keep;
        try {
            PasswordFiles.readDaemonPassword(installDir);
            keep = true;
        } catch (IOException e) {
            keep = false;
        }
        if (keep) {
            System.out.println("kept the daemon password in " + daemonFile);
        } else {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            List<String[]> entries = new ArrayList<String[]>();
            entries.add(new String[] { PasswordFiles.DAEMON_RESOURCE, "root", HexFormat.of().formatHex(random) });
            PasswordFiles.write(daemonFile, entries);
            System.out.println("wrote a new daemon password to " + daemonFile);
        }
        File filerFile = new File(installDir, PasswordFiles.FILER_FILE);
        boolean readable;
        try {
            PasswordFiles.read(filerFile);
            readable = true;
        } catch (IOException e) {
            readable = false;
        }
        if (!readable) {
            PasswordFiles.write(filerFile, new ArrayList<String[]>());
            System.out.println("wrote " + filerFile + " with no storage system entry");
        }
    }
}
