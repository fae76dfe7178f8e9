package vc.bjn.catalyst.data.message.result;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The reply to pollForUpdates: the calendar download result of each endpoint, by endpoint id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalendarPollResult implements RemoteResult {
    private Map<String, CalendarDownloadResult> results;
}
