/*
 * Finds a meet.lync.com join URL anywhere in a meeting's description and turns it into a SIP-style
 * dial string that an endpoint can call. getSkypeForBusinessMeeting builds the meeting object
 * through parseMeeting, which extracts the URL and then re-matches it once for each named group,
 * and then passes the parsed fields to generateSkypeForBusinessDialString. A missing piece yields
 * empty strings rather than null, so a description with no matching URL gives a meeting whose URL,
 * fields and dial string are all empty.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.skypeforbusiness;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Meeting;

@Component
@Profile("default")
public class SkypeForBusinessMeetingJoinInfoGeneratorImpl implements SkypeForBusinessMeetingJoinInfoGenerator {

    private static final Pattern SKYPE_FOR_BUSINESS_URL_PATTERN = Pattern.compile("(?i)https:\\/\\/meet\\.lync\\.com\\/(?<enterpriseName>[\\w.-]+)\\/(?<username>[\\w-]+)\\/(?<meetingId>\\w+)");

    @Override
    public SkypeForBusinessMeeting getSkypeForBusinessMeeting(Meeting meeting){
        // Parsing must come first because the dial string is built only from the fields that
        // parseMeeting sets.
        SkypeForBusinessMeeting s4bm = parseMeeting(meeting);
        String bareDialString = generateSkypeForBusinessDialString(s4bm);
        s4bm.setBareDialString(bareDialString);
        return s4bm;
    }


    /**
     * find() accepts a match anywhere in the text, and group() returns only the matched URL, not
     * the whole description; a null description yields "".
     */
    private String getSkypeForBusinessURL(Meeting meeting){
        if (meeting.getDescription() != null) {
            Matcher matchSkypeForBusiness = SKYPE_FOR_BUSINESS_URL_PATTERN.matcher(meeting.getDescription());
            boolean isSkypeForBusinessMeeting = matchSkypeForBusiness.find();
            if (isSkypeForBusinessMeeting) {return matchSkypeForBusiness.group();}
        }
        return "";
    }

    private String generateSkypeForBusinessDialString(SkypeForBusinessMeeting s4bm){
        String enterpriseName = s4bm.getEnterpriseName();
        String meetingId = s4bm.getMeetingId();
        String username = s4bm.getUsername();

        if (enterpriseName.isEmpty() || username.isEmpty() || meetingId.isEmpty()) {return "";}

        if (enterpriseName.contains(".")) {
            return username + "@" +  enterpriseName + ";gruu;opaque=app:conf:focus:id:" + meetingId;
        } else {
            return username + "@" + enterpriseName + ".onmicrosoft.com;gruu;opaque=app:conf:focus:id:" + meetingId;
        }
    }

    private SkypeForBusinessMeeting parseMeeting(Meeting meeting){
        SkypeForBusinessMeeting s4bm = new SkypeForBusinessMeeting();
        String url = getSkypeForBusinessURL(meeting);
        s4bm.setEnterpriseName(getEnterpriseNameFromSkypeForBusinessURL(url));
        s4bm.setMeetingId(getMeetingIdFromSkypeForBusinessURL(url));
        s4bm.setUsername(getUsernameFromSkypeForBusinessURL(url));
        s4bm.setUrl(url);
        return s4bm;
    }

    /**
     * The input is already a full match of the same pattern, so find succeeds and the named group
     * is always present; empty input skips matching and returns "".
     */
    private String getMeetingIdFromSkypeForBusinessURL(String skypeForBusinessURL) {
        if (!skypeForBusinessURL.isEmpty()) {
            Matcher matcher = SKYPE_FOR_BUSINESS_URL_PATTERN.matcher(skypeForBusinessURL);
            if (matcher.find()) {return matcher.group("meetingId");}
        }
        return "";
    }

    private String getEnterpriseNameFromSkypeForBusinessURL(String skypeForBusinessURL) {
        if (!skypeForBusinessURL.isEmpty()) {
            Matcher matcher = SKYPE_FOR_BUSINESS_URL_PATTERN.matcher(skypeForBusinessURL);
            if (matcher.find()) {return matcher.group("enterpriseName");}
        }
        return "";
    }

    private String getUsernameFromSkypeForBusinessURL(String skypeForBusinessURL){
        if (!skypeForBusinessURL.isEmpty()) {
            Matcher matcher = SKYPE_FOR_BUSINESS_URL_PATTERN.matcher(skypeForBusinessURL);
            if (matcher.find()) {return matcher.group("username");}
        }
        return "";
    }
}
