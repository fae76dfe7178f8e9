package vc.bjn.catalyst.listenerservice.wizard;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A failure that ends the setup wizard; its message (resolved from a key of the "messages" bundle) is shown to the user.
 */
public class UnexpectedWizardException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnexpectedWizardException(String messageKey, Throwable cause) {
        super(resolve(messageKey), cause);
    }

    private static String resolve(String messageKey) {
        try {
            return ResourceBundle.getBundle("messages", Locale.getDefault()).getString(messageKey);
        } catch (MissingResourceException e) {
            return messageKey;
        }
    }
}
