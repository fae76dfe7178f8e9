package vc.bjn.catalyst.listenerservice.wizard.ui.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.TextBox;

import java.util.regex.Pattern;

/**
 * A one-line text box that takes no more than a given number of characters.
 */
public class BoundedTextBox extends TextBox {

    public BoundedTextBox(TerminalSize preferredSize, String initialContent, int maxLength) {
        super(preferredSize, initialContent);
        setValidationPattern(Pattern.compile(".{0," + maxLength + "}"));
    }
}
