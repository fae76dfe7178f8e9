/*
 * Enumerates the kinds of meeting id, each pairing a regular expression for ids of that kind with
 * an optional OAuth role name. The three Primetime constants share one pattern and MEETME and
 * TEAMS share another, so a pattern alone cannot tell those constants apart; forPrimetimeRoleName
 * selects a Primetime constant from a role name instead.
 */
package vc.bjn.helios.common.enums;

import vc.bjn.doc.annotations.DocComment;

/**
 * Represents a type of meeting id.
 * 
 */
public enum MeetingType
{
    @DocComment( "a normal VideoCo meeting" )
    MEETME( "\\d{5,}", null ),
    
    @DocComment( "a Presenter in a VideoCo Primetime event" )
    PRIMETIME_ATTENDEE( "(?i)[a-z]{2}\\d{5,}", "attendee" ),
    
    @DocComment( "an Attendee in a VideoCo Primetime event" )
    PRIMETIME_PANELIST( "(?i)[a-z]{2}\\d{5,}", "panelist" ),
    
    @DocComment( "a Moderator in a VideoCo Primetime event" )
    PRIMETIME_MODERATOR( "(?i)[a-z]{2}\\d{5,}", "moderator" ),
    
    @DocComment( "a VideoCo for Teams meeting" )
    TEAMS( "\\d{5,}", null ),
    
    ;

    private final String pattern;
    private final String oauthRole;

    private MeetingType( String pattern, String oauthRole )
    {
        this.pattern = pattern;
        this.oauthRole = oauthRole;
    }

    public String getPattern()
    {
        return pattern;
    }

    public String getOauthRole()
    {
        return oauthRole;
    }

    public static MeetingType forPrimetimeRoleName( String name )
    {
        if( name == null || name.isEmpty() ) {
            return null;
        }

        // Lowercasing lets "Panelist" or "PANELIST" map to PRIMETIME_PANELIST.
        name = name.toLowerCase();

        if( "panelist".equals( name ) )
            return PRIMETIME_PANELIST;
        if( "moderator".equals( name ) )
            return PRIMETIME_MODERATOR;
        if( "attendee".equals( name ) )
            return PRIMETIME_ATTENDEE;

        // Unrecognised names, like null or empty input, yield null, so callers must check the
        // result.
        return null;
    }
}
