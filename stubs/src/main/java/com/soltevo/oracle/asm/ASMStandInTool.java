/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library): the tester's tool.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.oracle.platform.asmlib.ASMLib;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tester's tool for the ASM stand-in: creates disk groups on disk files, puts files in them, and so on. Run
 * {@code java -cp <stubs classes> com.soltevo.oracle.asm.ASMStandInTool} without arguments for the commands. The
 * stand-in's home directory is taken from the system property {@code asm.standin.home} or the environment variable
 * {@code ASM_STANDIN_HOME}, as for the instance.
 */
public final class ASMStandInTool {

    private static final String USAGE = String.join(System.lineSeparator(),
            "usage: ASMStandInTool <command> [arguments]",
            "  create-diskgroup [-s <size>] [-a <AU size>] <DG> <disk file>...",
            "        creates the disk group on the disk files and mounts it; missing or empty disk files are",
            "        created with <size> (default 64M); AU size default 1M (a power of two, 64K..64M)",
            "  put [-t <type>] <+DG/path> <local file>   writes a file (type default DATAFILE)",
            "  get <+DG/path> <local file | ->          reads a file",
            "  rm <+DG/path>                            removes a file",
            "  extents <+DG/path>                       prints the file's extents (disk, byte offset, bytes)",
            "  list [<DG>]                              lists the disk groups, their disks and files",
            "  mount <DG> | dismount <DG> | drop <DG>   (drop erases the headers of the disk group's disks)",
            "  parameter [<name> [<value>]]             shows or sets asm_diskstring, asm_power_limit, instance_name",
            "  label <LABEL> <device> | unlabel <LABEL> | labels   ASMLib labels (ORCL:<LABEL>)",
            "home: " + StandInHome.home());

    private final PrintStream out;
    private final LocalASMInstance instance = new LocalASMInstance();

    private ASMStandInTool(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) {
        if (args.length == 0 || "-h".equals(args[0]) || "--help".equals(args[0]) || "help".equals(args[0])) {
            System.out.println(USAGE);
            System.exit(args.length == 0 ? 2 : 0);
        }
        try {
            new ASMStandInTool(System.out).run(args[0], new ArrayList<String>(Arrays.asList(args).subList(1, args.length)));
        } catch (UsageException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
        } catch (RuntimeException | IOException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    private void run(String command, List<String> args) throws IOException {
        switch (command) {
            case "create-diskgroup":
                createDiskGroup(args);
                break;
            case "put": {
                String type = option(args, "-t", OracleFileType.DATAFILE.name());
                arguments(args, 2);
                instance.putFile(asmFile(args.get(0)), OracleFileType.valueOf(type.toUpperCase(Locale.ROOT)),
                        new File(args.get(1)));
                break;
            }
            case "get":
                arguments(args, 2);
                get(asmFile(args.get(0)), args.get(1));
                break;
            case "rm":
                arguments(args, 1);
                instance.removeFile(asmFile(args.get(0)));
                break;
            case "extents":
                arguments(args, 1);
                extents(asmFile(args.get(0)));
                break;
            case "list":
                if (args.size() > 1) {
                    throw new UsageException("list takes at most one disk group");
                }
                list(args.isEmpty() ? null : new ASMFile(args.get(0)).getDiskGroupName());
                break;
            case "mount": {
                arguments(args, 1);
                String name = new ASMFile(args.get(0)).getDiskGroupName();
                long groupNumber = StandInHome.locked(() -> ASMInstance.mount(name));
                out.println("mounted +" + name + " as group " + groupNumber);
                break;
            }
            case "dismount":
                arguments(args, 1);
                instance.dismountDiskGroup(new ASMDiskGroupInfo(new ASMFile(args.get(0)).getDiskGroupName(), 0));
                break;
            case "drop":
                arguments(args, 1);
                instance.dropDiskGroup(new ASMDiskGroupInfo(new ASMFile(args.get(0)).getDiskGroupName(), 0));
                break;
            case "parameter":
                parameter(args);
                break;
            case "label":
                arguments(args, 2);
                new ASMLib().renameDisk(new File(args.get(1)), args.get(0));
                break;
            case "unlabel":
                arguments(args, 1);
                new ASMLib().deleteDisk(args.get(0));
                break;
            case "labels":
                arguments(args, 0);
                ASMLib asmLib = new ASMLib();
                for (String label : asmLib.listDisks()) {
                    out.println("ORCL:" + label + " " + asmLib.queryDisk(label));
                }
                break;
            default:
                throw new UsageException("unknown command " + command);
        }
    }

    private void createDiskGroup(List<String> args) {
        long size = parseSize(option(args, "-s", "64M"));
        long auSize = parseSize(option(args, "-a", Integer.toString(StandInDiskGroup.DEFAULT_AU_SIZE)));
        if (auSize < 64 * 1024 || auSize > 64 * 1024 * 1024 || Long.bitCount(auSize) != 1) {
            throw new UsageException("the AU size must be a power of two from 64K to 64M");
        }
        if (args.size() < 2) {
            throw new UsageException("create-diskgroup needs a disk group name and at least one disk");
        }
        List<File> disks = new ArrayList<File>();
        for (String disk : args.subList(1, args.size())) {
            disks.add(new File(disk));
        }
        List<String> undiscoverable = instance.createDiskGroup(args.get(0), disks, size, (int) auSize);
        out.println("created and mounted " + new ASMFile(args.get(0)).getDiskGroupName());
        for (String path : undiscoverable) {
            out.println("warning: asm_diskstring '" + instance.getASMDiskString() + "' does not match " + path
                    + ": once dismounted, the disk group cannot be found again");
        }
    }

    private void get(ASMFile asmFile, String localFile) throws IOException {
        if ("-".equals(localFile)) {
            instance.getFile(asmFile, out);
            return;
        }
        try (OutputStream file = Files.newOutputStream(new File(localFile).toPath())) {
            instance.getFile(asmFile, file);
        }
    }

    private void extents(ASMFile asmFile) {
        ASMFileSystemState state = instance.queryFileSystemState();
        ASMFileInfo info = state.getASMFileInfo(asmFile);
        if (info == null || info.isDirectory()) {
            throw new IllegalArgumentException(asmFile + " is not a file of a mounted disk group");
        }
        out.println(asmFile + ": file " + info.getFileNumber() + ", " + info.getType());
        for (ASMExtent extent : instance.queryExtentMap(state.getASMDiskGroupInfo(asmFile), info).getASMExtents()) {
            out.println("  disk " + extent.getDiskNumber() + " offset " + extent.getFirstByte() + " bytes "
                    + extent.getByteCount());
        }
    }

    private void list(String only) {
        StandInHome.locked(() -> {
            for (StandInDiskGroup group : ASMInstance.mountedGroups().values()) {
                if (only != null && !only.equals(group.name)) {
                    continue;
                }
                StandInDiskGroup.Directory directory = group.readDirectory();
                long[] space = group.space(directory);
                out.println("+" + group.name + ": mounted, group " + group.groupNumber + ", AU " + group.auSize
                        + " bytes, " + space[0] + " of " + space[1] + " AUs free");
                for (DiskDiscovery.Disk disk : group.disks) {
                    printDisk(group.groupNumber, disk);
                }
                for (StandInDiskGroup.FileEntry entry : directory.files.values()) {
                    out.println("  file " + entry.number + " " + entry.type + " " + entry.size + " bytes +"
                            + group.name + "/" + entry.path);
                }
            }
            for (Map.Entry<String, List<DiskDiscovery.Disk>> found : ASMInstance.dismountedDisks().entrySet()) {
                if (only != null && !only.equals(found.getKey())) {
                    continue;
                }
                String problem = "";
                try {
                    StandInDiskGroup.assemble(found.getKey(), 0, found.getValue());
                } catch (IllegalStateException e) {
                    problem = " (cannot be mounted: " + e.getMessage() + ")";
                }
                out.println("+" + found.getKey() + ": dismounted" + problem);
                for (DiskDiscovery.Disk disk : found.getValue()) {
                    printDisk(0, disk);
                }
            }
            return null;
        });
    }

    private void printDisk(long groupNumber, DiskDiscovery.Disk disk) {
        out.println("  disk " + disk.header.getDiskNumber() + " " + disk.header.getDiskName() + " compound index "
                + ((groupNumber << 24) | disk.header.getDiskNumber()) + " " + disk.path);
    }

    private void parameter(List<String> args) {
        if (args.size() > 2) {
            throw new UsageException("parameter takes a name and a value at most");
        }
        if (args.size() == 2) {
            StandInHome.locked(() -> {
                StandInHome.setParameter(args.get(0), args.get(1));
                return null;
            });
            return;
        }
        Map<String, String> parameters = StandInHome.locked(StandInHome::parameters);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (args.isEmpty() || parameter.getKey().equalsIgnoreCase(args.get(0))) {
                out.println(parameter.getKey() + "=" + parameter.getValue());
            }
        }
    }

    private static ASMFile asmFile(String path) {
        if (!path.startsWith("+")) {
            throw new UsageException("not an ASM path (+DG/...): " + path);
        }
        return new ASMFile(path);
    }

    private static String option(List<String> args, String name, String defaultValue) {
        int index = args.indexOf(name);
        if (index < 0) {
            return defaultValue;
        }
        if (index + 1 >= args.size()) {
            throw new UsageException(name + " needs a value");
        }
        String value = args.get(index + 1);
        args.remove(index + 1);
        args.remove(index);
        return value;
    }

    private static void arguments(List<String> args, int count) {
        if (args.size() != count) {
            throw new UsageException("expected " + count + " argument(s), got " + args.size());
        }
    }

    private static long parseSize(String size) {
        String text = size.trim().toUpperCase(Locale.ROOT);
        long factor = 1;
        if (text.endsWith("K") || text.endsWith("M") || text.endsWith("G")) {
            factor = text.endsWith("K") ? 1L << 10 : text.endsWith("M") ? 1L << 20 : 1L << 30;
            text = text.substring(0, text.length() - 1);
        }
        try {
            return Long.parseLong(text) * factor;
        } catch (NumberFormatException e) {
            throw new UsageException("not a size: " + size);
        }
    }

    private static final class UsageException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        UsageException(String message) {
            super(message);
        }
    }
}
