package vc.bjn.helios.common.enums;

import vc.bjn.doc.annotations.DocComment;

/**
 * The Clusters accessible from the OSDK, and their address schemes
 * 
 */
public enum Cluster
{
    /* Prod clusters */
    @DocComment( "<code>meet.example</code> or <code>sip.meet.example</code>" )
    PROD(
    // @formatter:off
        "meet.example", // H323 Address
        "sip.meet.example", // SIP Address
        "api.videoco.example", // API server address
        "a2m.videoco.example",   // A2M server address (Primetime)
        "videoco.example", // Web client address
        "teams.meet.example" ), // Teams client address
    // @formatter:on

    /* Staging cluster */
    @DocComment( "<code>a.meet.example</code>" )
    STAGE(
    // @formatter:off
        "a.meet.example", // H323 Address
        "a.meet.example", // SIP Address
        "api.a.videoco.example", // API server address
        "a2m.a.videoco.example",   // A2M server address (Primetime)
        "a.videoco.example", // Web client address
        "teams-stage.meet.example" ), // Teams client address
    // @formatter:on

    /* QA cluster */
    @DocComment( "the VideoCo QA cluster" )
    QA(
    // @formatter:off
        "bl1.q1.videocodev.example", // H323 Address
        "bl1.q1.videocodev.example", // SIP Address
        "api.qa.videocodev.example", // API server address
        "a2m.qa.videocodev.example",   // A2M server address (Primetime)
        "qa.videocodev.example", // Web client address
        "teams-stage.meet.example" ), // Teams client address
    
    // @formatter:on
    ;

    private final String h323Address;
    private final String sipAddress;
    private final String apiAddress;
    private final String primetimeApiAddress;
    private final String webMeetingClientAddress;
    private final String teamsAddress;

    private Cluster( String h323Address, String sipAddress, String apiAddress, String primetimeApiAddress,
            String webMeetingClientAddress, String teamsAddress )
    {
        this.h323Address = h323Address;
        this.sipAddress = sipAddress;
        this.apiAddress = apiAddress;
        this.primetimeApiAddress = primetimeApiAddress;
        this.webMeetingClientAddress = webMeetingClientAddress;
        this.teamsAddress = teamsAddress;
    }

    public String getH323Address()
    {
        return h323Address;
    }

    public String getSipAddress()
    {
        return sipAddress;
    }

    public String getApiAddress()
    {
        return apiAddress;
    }

    public String getPrimetimeApiAddress()
    {
        return primetimeApiAddress;
    }

    public String getWebMeetingClientAddress()
    {
        return webMeetingClientAddress;
    }

    public String getTeamsAddress()
    {
        return teamsAddress;
    }
}
