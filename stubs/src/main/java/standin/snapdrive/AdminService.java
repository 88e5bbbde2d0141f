/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): its daemon's administration services
 * (SDAdminV10: AutoSupport events logged on a storage system; SDAdmin: what the daemon is and serves).
 */
package standin.snapdrive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.ws.Holder;

import com.soltevo.snapdrive.admin.v_1.ArrayOfWebServiceInfo;
import com.soltevo.snapdrive.admin.v_1.SDAdmin;
import com.soltevo.snapdrive.admin.v_1.SDAdminV10;
import com.soltevo.snapdrive.admin.v_1.WebServiceInfo;
import com.soltevo.snapdrive.common.v_1.AutosupportMessage;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.VersionInfo;

/**
 * {@code SDAdminSendAutosupport} appends the event as one line to the storage system's event log
 * {@code <state>/ems/<system>.log}:
 * <pre>
 * &lt;time, ISO 8601&gt; host="…" event-source="…" app-version="…" category="…" event-id=&lt;n&gt; log-level=&lt;n&gt;
 *     auto-support=true|false event-description="…"
 * </pre>
 * (values quoted, with {@code \}, {@code "} and line breaks escaped by {@code \}). A storage system that the state
 * does not know (compared as the snapshot service does) answers {@value DaemonMessages#UNKNOWN_STORAGE_SYSTEM}.
 * {@code SDAdminGetWebServicesInfo} answers the stand-in's version and the services the daemon serves.
 */
final class AdminService implements SDAdminV10, SDAdmin {

    static final String EMS_DIR = "ems";

    private static final String SEND = "SDAdminSendAutosupport";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final Supplier<List<WebServiceInfo>> served;

    AdminService(Supplier<List<WebServiceInfo>> served) {
        this.served = served;
    }

    @Override
    public SDMessage sdAdminSendAutosupport(AutosupportMessage message, String storageSystemName, String hostName) {
        if (message == null || storageSystemName == null || storageSystemName.trim().isEmpty()) {
            return DaemonMessages.error(DaemonMessages.BAD_REQUEST, DaemonMessages.REQUEST, SEND,
                    message == null ? "no AutoSupport message" : "no storage system name");
        }
        String requested = storageSystemName.trim();
        try (StateLock lock = StateLock.acquire()) {
            State state = State.load();
            String system = SnapshotService.storageSystem(state, requested);
            if (!state.getStorageSystems().contains(system)) {
                return DaemonMessages.error(DaemonMessages.UNKNOWN_STORAGE_SYSTEM, DaemonMessages.STORAGE, SEND,
                        "storage system " + requested + " is not known to SnapDrive");
            }
            String line = OffsetDateTime.now().format(TIME)
                    + " host=" + quote(hostName == null || hostName.isEmpty() ? HostFs.hostName() : hostName)
                    + " event-source=" + quote(message.getEventSource())
                    + " app-version=" + quote(message.getAppVersion())
                    + " category=" + quote(message.getCategory())
                    + " event-id=" + message.getEventID()
                    + " log-level=" + message.getLogLevel()
                    + " auto-support=" + message.isMessageGenerated()
                    + " event-description=" + quote(message.getEventDesc()) + "\n";
            File log = new File(new File(StandinFiles.stateDir(), EMS_DIR), system + ".log");
            try {
                Files.createDirectories(log.getParentFile().toPath());
                Files.write(log.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException e) {
                return DaemonMessages.error(new SnapDriveError(SnapDriveError.HOST_FAILURE, SnapDriveError.EXIT_FAILURE,
                        "cannot write the event log " + log + ": " + e.getMessage(), e), SEND);
            }
            return DaemonMessages.success(SEND, "AutoSupport event " + message.getEventID() + " logged on " + system);
        } catch (SnapDriveError e) {
            return DaemonMessages.error(e, SEND);
        }
    }

    private static String quote(String value) {
        if (value == null) {
            return "\"\"";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
    }

    @Override
    public void sdAdminGetWebServicesInfo(Holder<VersionInfo> versionInfo, Holder<ArrayOfWebServiceInfo> webServicesInfo) {
        VersionInfo version = new VersionInfo();
        version.setBuildName(SnapDriveCommand.VERSION);
        versionInfo.value = version;
        ArrayOfWebServiceInfo services = new ArrayOfWebServiceInfo();
        services.getWebServiceInfo().addAll(served.get());
        webServicesInfo.value = services;
    }
}
