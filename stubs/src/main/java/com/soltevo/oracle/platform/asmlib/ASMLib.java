/*
 * Stand-in for Oracle ASMLib on Linux (the oracleasm driver and tool), written from the project's callers.
 */
package com.soltevo.oracle.platform.asmlib;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.oracle.logging.MsgKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * ASMLib disks ({@code ORCL:<label>}). The stand-in keeps the labels as symbolic links
 * {@code <home>/oracleasm/disks/<LABEL>} to the devices (or files) they name, where home is the ASM stand-in's home
 * (system property {@code asm.standin.home}, else environment variable {@code ASM_STANDIN_HOME}, else
 * {@code /var/lib/asm-standin}).
 */
public class ASMLib {

    private static final String PREFIX = "ORCL:";
    private static final Pattern LABEL_PATTERN = Pattern.compile("[A-Z][A-Z0-9_]*");

    public boolean isASMLibIdentifier(String identifier) {
        return identifier != null && identifier.startsWith(PREFIX);
    }

    /** @return the label of an {@code ORCL:<label>} identifier */
    public String extractASMLibDiskName(String identifier) {
        return isASMLibIdentifier(identifier) ? identifier.substring(PREFIX.length()) : identifier;
    }

    /**
     * @return the device (or file) that the label names
     * @throws ASMLibException if there is no such label
     */
    public File queryDisk(String label) {
        Path link = labelPath(label);
        if (!Files.isSymbolicLink(link)) {
            throw unknownDisk(label);
        }
        return target(link).toFile();
    }

    /** Gives the device the label, replacing the device's former label. */
    public void renameDisk(File device, String newLabel) {
        String label = checkLabel(newLabel);
        Path devicePath = device.toPath().toAbsolutePath().normalize();
        Path link = labelPath(label);
        try {
            if (Files.isSymbolicLink(link)) {
                if (samePath(target(link), devicePath)) {
                    return;
                }
                throw new ASMLibException("ASMLib label " + label + " already names " + target(link));
            }
            for (String other : listDisks()) {
                Path otherLink = labelPath(other);
                if (samePath(target(otherLink), devicePath)) {
                    Files.delete(otherLink);
                }
            }
            Files.createDirectories(link.getParent());
            Files.createSymbolicLink(link, devicePath);
        } catch (IOException e) {
            throw new ASMLibException("cannot label " + device + " as " + label + ": " + e.getMessage(), e);
        }
    }

    /** Removes the label. */
    public void deleteDisk(String label) {
        Path link = labelPath(label);
        if (!Files.isSymbolicLink(link)) {
            throw unknownDisk(label);
        }
        try {
            Files.delete(link);
        } catch (IOException e) {
            throw new ASMLibException("cannot delete ASMLib disk " + label + ": " + e.getMessage(), e);
        }
    }

    /** @return the labels, sorted */
    public List<String> listDisks() {
        List<String> labels = new ArrayList<String>();
        Path directory = disksDirectory();
        if (!Files.isDirectory(directory)) {
            return labels;
        }
        try (DirectoryStream<Path> links = Files.newDirectoryStream(directory)) {
            for (Path link : links) {
                if (Files.isSymbolicLink(link)) {
                    labels.add(link.getFileName().toString());
                }
            }
        } catch (IOException e) {
            throw new ASMLibException("cannot list ASMLib disks in " + directory + ": " + e.getMessage(), e);
        }
        Collections.sort(labels);
        return labels;
    }

    private static ASMLibException unknownDisk(String label) {
        return new ASMLibException(MessageBundle.localizeMessage(MsgKey.ASMLIB_UNKNOWN_A_S_M_LIB_DISK, label));
    }

    private static String checkLabel(String label) {
        String upper = label == null ? "" : label.trim().toUpperCase(Locale.ROOT);
        if (!LABEL_PATTERN.matcher(upper).matches()) {
            throw new ASMLibException("invalid ASMLib label (a letter, then letters, digits or _): " + label);
        }
        return upper;
    }

    private static Path labelPath(String label) {
        String upper = label == null ? "" : label.trim().toUpperCase(Locale.ROOT);
        if (!LABEL_PATTERN.matcher(upper).matches()) {
            throw unknownDisk(label);
        }
        return disksDirectory().resolve(upper);
    }

    private static Path disksDirectory() {
        String home = System.getProperty("asm.standin.home");
        if (home == null || home.trim().isEmpty()) {
            home = System.getenv("ASM_STANDIN_HOME");
        }
        if (home == null || home.trim().isEmpty()) {
            home = "/var/lib/asm-standin";
        }
        return Paths.get(home.trim()).toAbsolutePath().resolve("oracleasm").resolve("disks");
    }

    /** @return the link's target: its real path when it exists, else the path the link names */
    private static Path target(Path link) {
        try {
            Path target = link.getParent().resolve(Files.readSymbolicLink(link)).normalize();
            return Files.exists(target) ? target.toRealPath() : target;
        } catch (IOException e) {
            throw new ASMLibException("cannot read ASMLib disk " + link.getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static boolean samePath(Path a, Path b) {
        try {
            if (Files.exists(a) && Files.exists(b, LinkOption.NOFOLLOW_LINKS)) {
                return Files.isSameFile(a, b);
            }
        } catch (IOException e) {
            // compare the names below
        }
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }
}
