package vc.bjn.catalyst.listenerservice.wizard.model;

import java.net.URI;

import lombok.Data;
import lombok.ToString;

/**
 * The Exchange server (and account) whose calendars the Listener Service reads.
 */
@Data
public class ExchangeInfo {
    private ServiceVersion serviceVersion;
    private String username;
    @ToString.Exclude
    private String password;
    private String domain;
    private URI soapUri;

    /**
     * The kind of Exchange server; the label is what the wizard shows.
     */
    public enum ServiceVersion {
        /** an on-premises server; its default URI is only a template for the user to edit */
        EXCHANGE20XX("Exchange 2010 or later", "https://mail.example.com/EWS/Exchange.asmx"),
        OFFICE365("Office 365", "https://outlook.office365.com/EWS/Exchange.asmx");

        private final String label;
        private final URI defaultServiceUri;

        ServiceVersion(String label, String defaultServiceUri) {
            this.label = label;
            this.defaultServiceUri = URI.create(defaultServiceUri);
        }

        public URI getDefaultServiceUri() {
            return defaultServiceUri;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
