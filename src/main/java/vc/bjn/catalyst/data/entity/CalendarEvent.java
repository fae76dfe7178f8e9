package vc.bjn.catalyst.data.entity;

import org.joda.time.DateTime;

import lombok.Data;

/**
 * One calendar item read from an endpoint's mailbox on a calendar server (Exchange).
 */
@Data
public class CalendarEvent {
    private String id;
    private String subject;
    private DateTime start;
    private DateTime end;
    private String location;
    private String organizer;
}
