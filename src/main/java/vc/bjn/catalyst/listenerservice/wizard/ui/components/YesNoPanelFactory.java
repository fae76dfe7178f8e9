/*
 * Builds a one-row grid with three columns: an empty cell that takes the spare width, then Yes and
 * No buttons. The button labels come from the messages bundle, and each button runs the callback
 * given for it.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Panel;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A row with a Yes and a No button, at the right of a row of the given width.
 */
public final class YesNoPanelFactory {

    private YesNoPanelFactory() {
    }

    public static Panel createYesNoPanel(int width, Runnable onYes, Runnable onNo) {
        ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());
        // No side margins, so the row spans exactly the given width; two columns of space separate
        // the cells.
        Panel panel = new Panel(new GridLayout(3).setHorizontalSpacing(2).setLeftMarginSize(0).setRightMarginSize(0));
        // Taking the extra horizontal space pushes both buttons to the right edge.
        panel.addComponent(new EmptySpace(TerminalSize.ONE),
            GridLayout.createLayoutData(GridLayout.Alignment.FILL, GridLayout.Alignment.CENTER, true, false));
        panel.addComponent(new Button(strings.getString("button.yes"), onYes));
        panel.addComponent(new Button(strings.getString("button.no"), onNo));
        panel.setPreferredSize(new TerminalSize(width, 1));
        return panel;
    }
}
