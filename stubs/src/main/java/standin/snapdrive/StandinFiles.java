/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): where the stand-in keeps its install,
 * state and configuration, and the configuration that `snapdrive config show` reports.
 */
package standin.snapdrive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Locations of the stand-in's files and its configuration.
 * <ul>
 * <li>State directory: environment variable {@code SNAPDRIVE_STANDIN_STATE}, else {@value #DEFAULT_STATE_DIR}.</li>
 * <li>Configuration: {@value #CONFIG_FILE} in the state directory, lines {@code key=value} ({@code #} starts a
 * comment); the keys SnapFile reads are given defaults when missing.</li>
 * <li>Install directory (holds {@code .sdupw} and {@code .pwfile}): system property {@code standin.snapdrive.home},
 * else the grandparent of the canonical {@code /usr/sbin/snapdrive}, as SnapFile computes it.</li>
 * </ul>
 */
public final class StandinFiles {

    public static final String DEFAULT_STATE_DIR = "/var/lib/snapdrive-standin";
    public static final String STATE_DIR_VARIABLE = "SNAPDRIVE_STANDIN_STATE";
    public static final String CONFIG_FILE = "snapdrive-standin.conf";
    public static final String COMMAND = "/usr/sbin/snapdrive";
    public static final String DAEMON_HTTP_PORT_KEY = "contact-http-port-sdu-daemon";
    public static final int DEFAULT_DAEMON_HTTP_PORT = 4094;

    /** The keys SnapFile requires from `config show`, with their defaults. */
    private static final String[][] DEFAULTS = {
        { "rbac-method", "\"native\"" },
        { "use-https-to-sdu-daemon", "\"off\"" },
        { DAEMON_HTTP_PORT_KEY, Integer.toString(DEFAULT_DAEMON_HTTP_PORT) },
        { "contact-https-port-sdu-daemon", "4095" },
        { "use-https-to-filer", "\"off\"" },
        { "contact-http-port", "80" },
        { "contact-ssl-port", "443" },
    };

    private StandinFiles() {
    }

    public static File stateDir() {
        String dir = System.getenv(STATE_DIR_VARIABLE);
        return new File(dir == null || dir.isEmpty() ? DEFAULT_STATE_DIR : dir);
    }

    /**
     * SnapDrive for UNIX keeps snapdrive.conf in its install directory; this stub reads its
     * configuration from the state directory instead, so it does not follow installDir().
     */
    public static File configFile() {
        return new File(stateDir(), CONFIG_FILE);
    }

    public static File installDir() throws IOException {
        String home = System.getProperty("standin.snapdrive.home");
        if (home != null && !home.isEmpty()) {
            return new File(home);
        }
        File executable = new File(COMMAND).getCanonicalFile();
        return executable.getParentFile().getParentFile();
    }

    /**
     * @return the configuration as raw {@code key -> value} (a quoted value keeps its quotes), defaults included,
     *         in file order with missing defaults last
     */
    public static Map<String, String> readConfig() {
        Map<String, String> config = new LinkedHashMap<String, String>();
        File file = configFile();
        if (file.isFile()) {
            List<String> lines;
            try {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                        "cannot read configuration " + file + ": " + e.getMessage(), e);
            }
            for (String line : lines) {
                String text = line.trim();
                int eq = text.indexOf('=');
                if (text.isEmpty() || text.startsWith("#") || eq <= 0) {
                    continue;
                }
                String value = text.substring(eq + 1).trim();
                int end;
                if (value.startsWith("\"") && value.indexOf('"', 1) > 0) {
                    end = value.indexOf('"', 1) + 1;
                } else {
                    end = 0;
                    while (end < value.length() && !Character.isWhitespace(value.charAt(end)) && value.charAt(end) != '#') {
                        end++;
                    }
                }
                config.put(text.substring(0, eq).trim(), value.substring(0, end));
            }
        }
        // Only these seven keys get defaults here, while SnapDrive's config show lists every
        // setting with its default value.
        for (String[] entry : DEFAULTS) {
            config.putIfAbsent(entry[0], entry[1]);
        }
        return config;
    }

    /**
     * @return the port of the daemon's HTTP listener ({@value #DAEMON_HTTP_PORT_KEY})
     */
    public static int daemonHttpPort() {
        String value = unquote(readConfig().get(DAEMON_HTTP_PORT_KEY));
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                    "bad " + DAEMON_HTTP_PORT_KEY + " in " + configFile() + ": " + value, e);
        }
    }

    static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
