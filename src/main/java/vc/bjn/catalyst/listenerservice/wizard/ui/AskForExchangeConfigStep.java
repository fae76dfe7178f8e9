/*
 * Shows a Yes/No question instead of a form. Each button stores the next step in the inherited
 * next field and dismisses the dialog, so the pressed button decides where the wizard goes. The
 * step has no model (Void), so the form hooks below do nothing.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.googlecode.lanterna.gui2.Panel;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.YesNoPanelFactory;

/**
 * Asks whether room calendars are read from Exchange: Yes goes to the Exchange settings, No leaves Exchange out.
 */
@Component
@Profile("setup")
public class AskForExchangeConfigStep extends AbstractDialogStep<Void> {

    @Override
    protected Panel getFormComponentPanel() {
        return YesNoPanelFactory.createYesNoPanel(dialogWidth, new Runnable() {
            @Override
            public void run() {
                next = new FlowControl(FlowControl.Action.GO, ExchangeConfigSetupStep.class);
                input.dismiss();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Clears any Exchange settings already in the configuration, so an earlier answer
                // leaves none behind, then goes straight to confirmation.
                configurationInfo.setExchangeInfo(null);
                next = new FlowControl(FlowControl.Action.GO, ConfirmStep.class);
                input.dismiss();
            }
        });
    }

    @Override
    protected FlowControl onSubmit(Void modelObject) {
        return null;
    }

    @Override
    protected Void populateModelFromForm() {
        return null;
    }

    @Override
    protected void populateFormFromModel(Void modelObject) {
    }

    @Override
    protected String[] validate(Void modelObject) {
        return null;
    }

    @Override
    protected boolean canSubmit() {
        // Always false: the two buttons above are how this step moves on.
        return false;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.ask_for_exchange_config";
    }

    @Override
    protected String getTitleResource() {
        return "title.ask_for_exchange_config";
    }
}
