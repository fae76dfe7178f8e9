/*
 * onStart shows a waiting dialog, performs every queued configuration action in list order, closes
 * the dialog and shows the done message. getNextStep then quits. An exception from an action
 * propagates out of onStart after the dialog is closed. When that happens, later actions do not
 * run and the done message is not shown.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.gui2.dialogs.WaitingDialog;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * The last step: performs the queued actions in order (a failure ends the wizard with its message), says that setup
 * is done, and quits.
 */
@Component
@Profile("setup")
public class PerformActions extends AbstractStep {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerformActions.class);

    @Override
    public void onCreate() {
    }

    @Override
    public void onPostCreate() {
    }

    @Override
    public void onStart() {
        super.onStart();
        WaitingDialog waitingDialog = WaitingDialog.showDialog(textGUI, getString("title.perform_actions"), getString("text.perform_actions"));
        try {
            // Draws the screen now so the waiting dialog is visible before the actions start; a
            // drawing failure is only logged at debug level.
            textGUI.updateScreen();
        } catch (IOException e) {
            LOGGER.debug("Unable to draw the screen", e);
        }
        try {
            for (AbstractConfigurationAction action : configurationInfo.getActions()) {
                LOGGER.info("Performing: {}", action.getDescription());
                action.performAction();
            }
        } finally {
            // Runs whether the actions finish or throw, so the waiting dialog never stays open.
            waitingDialog.close();
        }
        new MessageDialogBuilder()
            .setTitle(getString("title.done"))
            .setText(wrapParagraphs(getString("text.done"), dialogWidth))
            .addButton(MessageDialogButton.OK)
            .build()
            .showDialog(textGUI);
    }

    @Override
    public FlowControl getNextStep() {
        return new FlowControl(FlowControl.Action.QUIT);
    }
}
