package vc.bjn.catalyst.data.message.result;

import java.util.List;

import lombok.Data;
import vc.bjn.catalyst.common.enums.DownloadStatus;
import vc.bjn.catalyst.data.entity.CalendarEvent;

/**
 * The calendar events read for one endpoint, or the error that prevented it.
 */
@Data
public class CalendarDownloadResult implements RemoteResult {
    private DownloadStatus status;
    private List<CalendarEvent> events;
    private ErrorResult errorResult;
}
