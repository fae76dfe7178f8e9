package vc.bjn.catalyst.listenerservice.service.authentication;

import org.springframework.context.ApplicationEvent;

/**
 * Published when the browser hands back the authorization code from Relay's setup login page.
 */
public class AuthCodeReceivedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final String code;

    public AuthCodeReceivedEvent(Object source, String code) {
        super(source);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
