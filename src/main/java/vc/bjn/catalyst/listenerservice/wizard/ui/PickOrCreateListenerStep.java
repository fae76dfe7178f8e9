/*
 * Lets the user pick an existing listener service or choose to create a new one, as one step of
 * the setup wizard. Before the form is built, onPreCreate fetches the services over REST behind a
 * waiting dialog, and an empty result skips straight to CreateListenerStep. The form is a radio
 * list with a synthetic "New" entry first, followed by the fetched services. On submit, the
 * checked entry becomes a ListenerInfo that is stored and used to route to either creation or the
 * encryption branch.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.AbstractListBox;
import com.googlecode.lanterna.gui2.Interactable;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.RadioBoxList;
import com.googlecode.lanterna.gui2.dialogs.WaitingDialog;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.ListenerService;
import vc.bjn.catalyst.listenerservice.wizard.UnexpectedWizardException;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ListenerInfo;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.FormLabelFactory;

@Component
@Profile("setup")
public class PickOrCreateListenerStep extends AbstractDialogStep<ListenerInfo> {
    private RadioBoxList<ListenerService> selectionList;
    /**
     * Filled by onPreCreate; getFormComponentPanel iterates it, so the form must not be built
     * before the fetch has run.
     */
    private List<ListenerService> listeners;
    /**
     * True only when the fetch returned at least one service; copied into every ListenerInfo built
     * from the form.
     */
    private boolean hasOtherListeners = false;

    private static final Logger LOGGER = LoggerFactory.getLogger(PickOrCreateListenerStep.class);

    @Override
    public FlowControl onPreCreate() {
        WaitingDialog waitingDialog = WaitingDialog.showDialog(textGUI, getString("title.wait"), getString("text.wait"));
        try {
            // The anonymous GenericType subclass keeps the List element type so the JSON body can
            // be read as ListenerService objects.
            listeners = getWebTarget("/listenerservices", configurationInfo.getLoginInfo())
                .request()
                .get(new GenericType<List<ListenerService>>() {});
            // With no existing services there is nothing to pick, so the wizard jumps directly to
            // the create step.
            if (listeners.isEmpty()) {
                return new FlowControl(FlowControl.Action.GO, CreateListenerStep.class);
            } else {
                hasOtherListeners = true;
            }
        } catch (WebApplicationException | ProcessingException e) {
            // Covers both error HTTP statuses and transport or parsing failures, reported under
            // one message key.
            throw new UnexpectedWizardException("exception.listener_fetch", e);
        }
        finally {
            // Runs on every path, including the early return and the rethrow, so the waiting
            // dialog never stays open.
            waitingDialog.close();
        }

        return null;
    }

    @Override
    protected Panel getFormComponentPanel() {
        Panel controlsPanel = new Panel();

        controlsPanel.addComponent(Panels.horizontal(
            FormLabelFactory.forResource("label.listener_service"),
            selectionList = new RadioBoxList<ListenerService>(new TerminalSize(20, 4)) {
                @Override
                public synchronized Result handleKeyStroke(KeyStroke keyStroke) {
                    // Enter or space checks the highlighted row and moves focus on, so one key
                    // both selects and advances.
                    if (keyStroke.getKeyType() == KeyType.Enter ||
                        (keyStroke.getKeyType() == KeyType.Character && keyStroke.getCharacter() == ' ')) {
                        setCheckedItemIndex(getSelectedIndex());
                        invalidate();
                        return Result.MOVE_FOCUS_NEXT;
                    } else if (keyStroke.getKeyType() == KeyType.ArrowDown) {
                        // Pressing Down on the last row, or on an empty list, leaves the list
                        // instead of stopping there; other keys get the default handling.
                        if (getItemCount() == 0 || getSelectedIndex() == getItemCount() - 1) {
                            return Result.MOVE_FOCUS_NEXT;
                        }
                    }
                    return super.handleKeyStroke(keyStroke);
                }
            }
        ));
        selectionList.setListItemRenderer(new AbstractListBox.ListItemRenderer<ListenerService, RadioBoxList<ListenerService>>() {
            @Override
            public String getLabel(RadioBoxList<ListenerService> listBox, int index, ListenerService item) {
                String check = " ";
                if (listBox.getCheckedItemIndex() == index) {
                    check = "*";
                }
                // For example, a checked service named Primary renders as "<*> Primary" and an
                // unchecked one as "< > Primary".
                return "<" + check + "> " + item.getName();
            }
        });
        // Placeholder at index 0 whose id "New" is what onSubmit tests to route to creation.
        ListenerService magicNewListener = new ListenerService();
        magicNewListener.setId("New");
        magicNewListener.setName(getString("value.new"));
        selectionList.addItem(magicNewListener);
        for (ListenerService listener : listeners) {
            selectionList.addItem(listener);
        }

        return controlsPanel;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.listener_pick";
    }

    @Override
    protected FlowControl onSubmit(ListenerInfo modelObject) {
        // Stored before routing so the following step can read the choice from configurationInfo.
        configurationInfo.setListenerInfo(modelObject);
        Class<? extends AbstractStep> nextStep;
        if (modelObject.getListenerServiceId().equals("New")) {
            nextStep = CreateListenerStep.class;
        } else {
            nextStep = EncryptionBranchStep.class;
        }
        return new FlowControl(FlowControl.Action.GO, nextStep);
    }

    @Override
    protected ListenerInfo populateModelFromForm() {
        ListenerService checkedItem = selectionList.getCheckedItem();
        // Nothing checked yields a null model, which validate turns into the required-listener
        // error.
        if (checkedItem == null) {
            return null;
        }

        ListenerInfo info = new ListenerInfo();
        info.setListenerServiceId(checkedItem.getId());
        info.setHasOtherListeners(hasOtherListeners);
        return info;
    }

    @Override
    protected void populateFormFromModel(ListenerInfo modelObject) {
        if (modelObject == null) {
            // Without a model given, falls back to the info saved by an earlier submit; with
            // neither, the list is left unchecked.
            if (configurationInfo.getListenerInfo() == null) {
                return;
            }
            modelObject = configurationInfo.getListenerInfo();
        }
        LOGGER.debug("listener:" + modelObject.getListenerServiceId() + ":" + modelObject.getListenerServiceName());

        int itemCount = selectionList.getItemCount();
        // Linear search by id that checks the first match; an id not in the list leaves the
        // current check unchanged.
        for (int i = 0; i < itemCount; ++i) {
            ListenerService listener = selectionList.getItemAt(i);
            if (listener.getId().equals(modelObject.getListenerServiceId())) {
                selectionList.setCheckedItemIndex(i);
                break;
            }
        }

    }

    @Override
    protected String[] validate(ListenerInfo modelObject) {
        if (modelObject == null) {
            return new String[] { getString("error.required.listener") };
        } else {
            // A null array signals that there are no validation errors.
            return null;
        }
    }

    @Override
    protected String getTitleResource() {
        return "title.listener_pick";
    }
}
