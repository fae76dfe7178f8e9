/*
 * Role name constants kept in two forms: each top-level constant is ROLE followed by the matching
 * name in SpringSecurity, so ADMIN "ROLE_ADMIN" pairs with SpringSecurity.ADMIN "ADMIN".
 */
package vc.bjn.catalyst.common.enums;

public interface SecurityRoles {
    String ROLE= "ROLE_";

    String ADMIN = "ROLE_ADMIN";
    String READWRITE = "ROLE_READWRITE";
    String READONLY = "ROLE_READONLY";
    String READMEETINGWRITE = "ROLE_READMEETINGWRITE";
    String SUPERDIAL = "ROLE_FEATURE_SUPERDIAL";
    String LISTENER_SERVICE = "ROLE_LISTENER_SERVICE";
    String LISTENER_SETUP = "ROLE_LISTENER_SETUP";

    /**
     * Same role names without the ROLE prefix; a role added above needs its twin here to keep the
     * pairs matching.
     */
    interface SpringSecurity {
        String ADMIN = "ADMIN";
        String READWRITE = "READWRITE";
        String READONLY = "READONLY";
        String READMEETINGWRITE = "READMEETINGWRITE";
        String SUPERDIAL = "FEATURE_SUPERDIAL";
        String LISTENER_SERVICE = "LISTENER_SERVICE";
        String LISTENER_SETUP = "LISTENER_SETUP";
    }
}
