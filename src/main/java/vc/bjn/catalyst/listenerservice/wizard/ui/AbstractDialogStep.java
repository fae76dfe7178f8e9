package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.InputDialog;

/**
 * A step shown as one dialog: a description, the step's form, and Back / Next / Cancel buttons.
 * Next validates the form and lets the step decide where to go; Cancel asks before quitting.
 *
 * @param <T> the model object the form fills in
 */
public abstract class AbstractDialogStep<T> extends AbstractStep {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDialogStep.class);

    protected InputDialog<T> input;

    protected FlowControl next;

    @Override
    public void onCreate() {
        next = null;
        input = new InputDialog<T>(textGUI, getTitleResource()) {
            @Override
            protected T populateModelObject() {
                return populateModelFromForm();
            }

            @Override
            public void populateFromModelObject() {
                populateFormFromModel(getModelObject());
            }

            @Override
            protected String[] onValidate(T modelObject) {
                return AbstractDialogStep.this.validate(modelObject);
            }

            @Override
            protected void onSubmit() {
                next = AbstractDialogStep.this.onSubmit(getModelObject());
            }

            @Override
            protected boolean onCancel() {
                if (getWindow().getTextGUI() == null) {
                    // the window was closed from outside (e.g. the emulator window): nothing to ask any more
                    next = new FlowControl(FlowControl.Action.QUIT);
                    return true;
                }
                MessageDialogButton answer = new MessageDialogBuilder()
                    .setTitle(getString("title.quit"))
                    .setText(wrapParagraphs(getString("text.quit"), dialogWidth))
                    .addButton(MessageDialogButton.Yes)
                    .addButton(MessageDialogButton.No)
                    .build()
                    .showDialog(textGUI);
                if (answer == MessageDialogButton.Yes) {
                    LOGGER.info("Setup cancelled by the user");
                    next = new FlowControl(FlowControl.Action.QUIT);
                    return true;
                }
                return false;
            }

            @Override
            protected void onBack() {
                next = new FlowControl(FlowControl.Action.BACK);
            }
        };
        input.addContent(new Label(wrapParagraphs(getString(getDescriptionResource()), dialogWidth)));
        input.addContent(new EmptySpace(TerminalSize.ONE));
        input.addContent(getFormComponentPanel());
        if (canGoBack()) {
            input.addBackButton("button.back");
        }
        if (canSubmit()) {
            input.addSubmitButton("button.next");
        }
        input.addCancelButton("button.cancel");
    }

    @Override
    public void onPostCreate() {
        input.populateFromModelObject();
    }

    @Override
    public void onStart() {
        super.onStart();
        input.show();
    }

    @Override
    public FlowControl getNextStep() {
        return next != null ? next : new FlowControl(FlowControl.Action.QUIT);
    }

    protected boolean canGoBack() {
        return true;
    }

    protected boolean canSubmit() {
        return true;
    }

    protected void setTextOrNull(TextBox textBox, String text) {
        textBox.setText(text != null ? text : "");
    }

    protected abstract Panel getFormComponentPanel();

    protected abstract String getTitleResource();

    protected abstract String getDescriptionResource();

    /**
     * @return where to go once the form is valid.
     */
    protected abstract FlowControl onSubmit(T modelObject);

    protected abstract T populateModelFromForm();

    /**
     * @param modelObject what to show, or null to show what the configuration already holds.
     */
    protected abstract void populateFormFromModel(T modelObject);

    /**
     * @return the messages to show, or null if the model is valid.
     */
    protected abstract String[] validate(T modelObject);
}
