package vc.bjn.catalyst.common.enums;

/**
 * Outcome of downloading one endpoint's calendar.
 */
public enum DownloadStatus {
    SUCCESS,
    FAIL
}
