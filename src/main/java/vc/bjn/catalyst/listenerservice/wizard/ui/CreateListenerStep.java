/*
 * Collects a Listener Service name. On submit it stores the model, queues an action that creates
 * the service in Relay, and goes on to the encryption branch. Until the action runs, the model's
 * id is the placeholder "New". The action replaces it with the id Relay returns, on the
 * ListenerInfo handed to the configuration. A failure surfaces only when the queued actions are
 * performed.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.TextBox;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.ListenerService;
import vc.bjn.catalyst.listenerservice.wizard.UnexpectedWizardException;
import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.listenerservice.wizard.model.ListenerInfo;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.FormLabelFactory;

/**
 * Asks for the name of a new Listener Service; creating it in Relay (POST listenerservices) is queued as an action, so
 * that it happens only when the user confirms, before the configuration that needs its id is written.
 */
@Component
@Profile("setup")
public class CreateListenerStep extends AbstractDialogStep<ListenerInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateListenerStep.class);

    /**
     * Longest name accepted; the text box refuses input longer than 64 characters.
     */
    private static final int NAME_LENGTH = 64;

    private TextBox name;

    @Override
    protected Panel getFormComponentPanel() {
        Panel controlsPanel = new Panel();
        controlsPanel.addComponent(Panels.horizontal(
            FormLabelFactory.forResource("label.listener_name"),
            name = new BoundedTextBox(new TerminalSize(40, 1), "", NAME_LENGTH)));
        return controlsPanel;
    }

    @Override
    protected FlowControl onSubmit(final ListenerInfo modelObject) {
        configurationInfo.setListenerInfo(modelObject);
        // The action closes over modelObject, so it creates the service with the name from this
        // submit and writes Relay's id back into that same object.
        configurationInfo.addAction(new AbstractConfigurationAction(
            "Create the Listener Service \"" + modelObject.getListenerServiceName() + "\"", configurationInfo) {
            @Override
            public ConfigurationInfo performAction() {
                ListenerService listenerService = new ListenerService();
                listenerService.setName(modelObject.getListenerServiceName());
                try {
                    // POSTs the ListenerService as JSON to the Relay root given by the login info.
                    // An HTTP error status (WebApplicationException) or a connection or reading
                    // failure (ProcessingException) becomes an UnexpectedWizardException with the
                    // listener_create message.
                    ListenerService created = getWebTarget("/listenerservices", configurationInfo.getLoginInfo())
                        .request()
                        .post(Entity.json(listenerService), ListenerService.class);
                    LOGGER.info("Created Listener Service {} ({})", created.getName(), created.getId());
                    modelObject.setListenerServiceId(created.getId());
                } catch (WebApplicationException | ProcessingException e) {
                    throw new UnexpectedWizardException("exception.listener_create", e);
                }
                return configurationInfo;
            }
        });
        return new FlowControl(FlowControl.Action.GO, EncryptionBranchStep.class);
    }

    @Override
    protected ListenerInfo populateModelFromForm() {
        ListenerInfo info = new ListenerInfo();
        // Placeholder until the queued action sets the id from Relay's answer.
        info.setListenerServiceId("New");
        info.setListenerServiceName(name.getText().trim());
        // Carries over hasOtherListeners from an earlier ListenerInfo, or false if there is none,
        // because the form has no field for it. EncryptionBranchStep reads this flag.
        info.setHasOtherListeners(configurationInfo.getListenerInfo() != null && configurationInfo.getListenerInfo().isHasOtherListeners());
        return info;
    }

    @Override
    protected void populateFormFromModel(ListenerInfo modelObject) {
        // With no model given, the form is filled from the stored ListenerInfo, so coming back
        // shows the name entered before.
        if (modelObject == null) {
            modelObject = configurationInfo.getListenerInfo();
        }
        setTextOrNull(name, modelObject != null ? modelObject.getListenerServiceName() : null);
    }

    @Override
    protected String[] validate(ListenerInfo modelObject) {
        // The name was trimmed in populateModelFromForm, so a name of only spaces counts as empty
        // and is refused.
        if (modelObject.getListenerServiceName().isEmpty()) {
            return new String[] { getString("error.required.listener_name") };
        }
        return null;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.create_listener";
    }

    @Override
    protected String getTitleResource() {
        return "title.create_listener";
    }
}
