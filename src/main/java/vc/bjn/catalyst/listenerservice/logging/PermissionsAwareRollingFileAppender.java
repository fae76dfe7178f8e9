package vc.bjn.catalyst.listenerservice.logging;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

/**
 * A log4j {@link RollingFileAppender} that gives the log file the configured POSIX permissions, owner and group,
 * and gives them again to each new file after a roll-over. Where the file system has no POSIX attributes
 * (Windows), nothing is changed. Each setting may also be given in log4j.properties
 * ({@code FilePermissions=rw-rw-r--}, {@code FileOwner}, {@code FileGroup}).
 */
public class PermissionsAwareRollingFileAppender extends RollingFileAppender {

    private String filePermissions;
    private String fileOwner;
    private String fileGroup;

    public void setFilePermissions(String filePermissions) {
        this.filePermissions = filePermissions;
    }

    public void setFileOwner(String fileOwner) {
        this.fileOwner = fileOwner;
    }

    public void setFileGroup(String fileGroup) {
        this.fileGroup = fileGroup;
    }

    @Override
    public void activateOptions() {
        super.activateOptions();
        applyPermissionsToCurrentLogFile();
    }

    @Override
    public void rollOver() {
        super.rollOver();
        applyPermissionsToCurrentLogFile();
    }

    /**
     * Applies the configured permissions, owner and group to the file currently logged to.
     */
    public void applyPermissionsToCurrentLogFile() {
        if (getFile() == null) {
            return;
        }
        Path path = Paths.get(getFile());
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (view == null || !Files.exists(path)) {
            return;
        }
        UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
        try {
            if (filePermissions != null && !filePermissions.isEmpty()) {
                view.setPermissions(PosixFilePermissions.fromString(filePermissions));
            }
            if (fileOwner != null && !fileOwner.isEmpty()) {
                view.setOwner(lookupService.lookupPrincipalByName(fileOwner));
            }
            if (fileGroup != null && !fileGroup.isEmpty()) {
                view.setGroup(lookupService.lookupPrincipalByGroupName(fileGroup));
            }
        } catch (IOException | IllegalArgumentException | UnsupportedOperationException e) {
            LogLog.warn("Unable to set permissions/owner/group of log file " + path, e);
        }
    }
}
