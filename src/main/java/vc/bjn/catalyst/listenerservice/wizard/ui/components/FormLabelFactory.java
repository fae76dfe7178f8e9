package vc.bjn.catalyst.listenerservice.wizard.ui.components;

import com.googlecode.lanterna.gui2.Label;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Labels for form fields, from the "messages" bundle: the text and a colon, padded so that the fields line up
 * (also when the text is changed later).
 */
public final class FormLabelFactory {

    private static final int LABEL_WIDTH = 10;

    private FormLabelFactory() {
    }

    public static Label forResource(String resource) {
        return new Label(ResourceBundle.getBundle("messages", Locale.getDefault()).getString(resource)) {
            @Override
            public synchronized void setText(String text) {
                super.setText(String.format("%-" + LABEL_WIDTH + "s", text + ":"));
            }
        };
    }
}
