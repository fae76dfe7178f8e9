/*
 * Runs a modal Lanterna input dialog for a wizard step. Callers add content and buttons before
 * show(), which puts the buttons in one row under the content, opens the window and blocks until
 * it closes. Submitting reads the form into a model object with populateModelObject, checks it
 * with onValidate, stores it, calls onSubmit and closes the window. The cancel, back, submit and
 * dismiss paths set normalClose before closing, so show() calls onCancel only when the window
 * closed some other way.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Interactable;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.wizard.ui.AbstractStep;

public abstract class InputDialog<T> {

    protected String title;
    protected MultiWindowTextGUI textGUI;
    protected InputDialogWindow window;
    protected ResourceBundle strings;
    protected Panel submitButtonPanel;
    protected Panel content;

    protected List<Button> submitButtons = new ArrayList<Button>();
    protected Button backButton;
    /**
     * show() reads this after the window closes and calls onCancel while it is still false.
     */
    protected boolean normalClose = false;

    protected T modelObject;

    private static final Logger LOGGER = LoggerFactory.getLogger(InputDialog.class);

    public InputDialog(MultiWindowTextGUI textGUI, String titleResource) {
        this.textGUI = textGUI;
        this.strings = ResourceBundle.getBundle("messages", Locale.getDefault());

        title = strings.getString(titleResource);

        window = new InputDialogWindow(title);

        submitButtonPanel = new Panel() {

            @Override
            public Interactable nextFocus(Interactable fromThis) {
                if (fromThis == null) {
                    Interactable firstFocus = super.nextFocus(fromThis);
                    if (firstFocus != null && firstFocus instanceof Button) {
                        if (firstFocus == backButton) {
                            return super.nextFocus(firstFocus);
                        }
                    }
                    return firstFocus;
                }
                return super.nextFocus(fromThis);
            }
        };
        content = new Panel();
        content.setLayoutManager(new GridLayout(1).setLeftMarginSize(2).setRightMarginSize(2).setTopMarginSize(1));
    }

    public InputDialog<T> addContent(Component component) {
        content.addComponent(component);
        return this;
    }

    /**
     * Submit and cancel buttons share submitButtons, so they appear in the order they were added,
     * after the back button.
     */
    public InputDialog<T> addSubmitButton(String buttonTextResource) {
        submitButtons.add(new Button(strings.getString(buttonTextResource), new Runnable() {
            @Override
            public void run() {
                InputDialog.this.submit();
            }
        }));
        return this;
    }

    public InputDialog<T> addCancelButton(String buttonTextResource) {
        submitButtons.add(new Button(strings.getString(buttonTextResource), new Runnable() {
            @Override
            public void run() {
                InputDialog.this.cancel();
            }
        }));
        return this;
    }

    /**
     * Only one back button is kept, and a later call replaces it; show() places it before the
     * other buttons.
     */
    public void addBackButton(String buttonTextResource) {
        backButton = new Button(strings.getString(buttonTextResource), new Runnable() {
            @Override
            public void run() {
                InputDialog.this.back();
            }
        });
    }

    public void show() {
        // The button row is built only when at least one submit or cancel button exists, so a back
        // button on its own is never shown.
        if (!submitButtons.isEmpty()) {
            // Each button gets one grid column so they sit in a single row; two submit buttons
            // plus a back button give three columns.
            int size = submitButtons.size();
            if (backButton != null) {
                ++size;
            }
            submitButtonPanel.setLayoutManager(new GridLayout(size).setHorizontalSpacing(2));
            if (backButton != null) {
                submitButtonPanel.addComponent(backButton);
            }
            for (Button button : submitButtons) {
                submitButtonPanel.addComponent(button);
            }
            content.addComponent(new EmptySpace(TerminalSize.ONE)); // Empty space underneath labels
            submitButtonPanel.setLayoutData(GridLayout.createLayoutData(
                    GridLayout.Alignment.END,
                    GridLayout.Alignment.CENTER,
                    false,
                    false));
            content.addComponent(submitButtonPanel);
        }

        window.setComponent(content);

        textGUI.addWindow(window);
        // Blocks until the window is closed by one of the close paths below or by other code.
        textGUI.waitForWindowToClose(window);

        if (!normalClose) {
            LOGGER.debug("Window was abnormally closed, running onCancel");
            onCancel();
        }
    }

    public Window getWindow() {
        return window;
    }

    public void submit() {
        // The work runs on a new thread so the button callback returns at once; closing the window
        // is handed back to the GUI thread through invokeAndWait.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LOGGER.debug("submit()");
                T modelObject = populateModelObject();
                // If validation fails, the window stays open and the stored modelObject is left
                // unchanged.
                if (validate(modelObject)) {
                    InputDialog.this.modelObject = modelObject;
                    onSubmit();
                    // This must be set before the window closes so that show(), once woken, does
                    // not run onCancel.
                    normalClose = true;
                    try {
                        textGUI.getGUIThread().invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                window.close();
                            }
                        });
                    } catch (IllegalStateException | InterruptedException e) {
                        LOGGER.error("Well that was unexpected", e);
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    protected void cancel() {
        // The window closes only when onCancel agrees; otherwise the dialog stays on screen.
        if (onCancel()) {
            normalClose = true;
            window.close();
        }
    }

    protected void back() {
        onBack();
        normalClose = true;
        window.close();
    }

    public void dismiss() {
        normalClose = true;
        window.close();
    }

    /**
     * A null array from onValidate means the object is valid; any non-null array, even an empty
     * one, counts as a failure.
     */
    public boolean validate(T modelObject) {
        LOGGER.debug("validate");
        String[] validationErrors = onValidate(modelObject);
        if (validationErrors != null) {
            onValidationFailed(validationErrors);
            return false;
        }
        return true;
    }

    public void onValidationFailed(String[] validationErrors) {
        StringBuilder builder = new StringBuilder();
        for (String error : validationErrors) {
            builder.append("* ");
            // Each error is bulleted and wrapped to two-thirds of the active window's width,
            // truncated. A 60-column window wraps at 40, since 40.2 becomes 40.
            builder.append(AbstractStep.wrapParagraphs(error, (int) (textGUI.getActiveWindow().getSize().getColumns() * 0.67)));
            builder.append("\n");
        }

        MessageDialog dialog = new MessageDialogBuilder()
                .setTitle(strings.getString("title.error"))
                .setText(builder.toString())
                .addButton(MessageDialogButton.OK)
                .build();
        // Blocks until the error dialog's OK is pressed, and the input window then stays open.
        textGUI.addWindowAndWait(dialog);
    }

    protected T getModelObject() {
        return modelObject;
    }

    /**
     * These are the subclass hooks. The boolean from onCancel decides whether cancel() closes the
     * window.
     */
    protected abstract T populateModelObject();
    public abstract void populateFromModelObject();
    protected abstract String[] onValidate(T modelObject);
    protected abstract void onSubmit();
    protected abstract boolean onCancel();
    protected abstract void onBack();

    /**
     * A basic window that is always centred and ignores the Escape key.
     */
    public static class InputDialogWindow extends BasicWindow {
        public InputDialogWindow(String title) {
            super(title);
        }

        @Override
        public boolean handleInput(KeyStroke key) {
            // Escape is reported as handled and is not passed to the base window, so it has no
            // effect.
            if (key.getKeyType() == KeyType.Escape) {
                return true;
            }
            return super.handleInput(key);
        }

        @Override
        public Set<Hint> getHints() {
            // A new set is built on each call, holding only the CENTERED hint.
            return new HashSet<Hint>(Arrays.asList(Hint.CENTERED));
        }
    }
}
