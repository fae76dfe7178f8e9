/*
 * Runs the text-based setup wizard as a loop over step beans. Each step class is fetched from the
 * Spring context and taken through its lifecycle callbacks. Its FlowControl result then picks the
 * next step, a return to the previous one, or the end. A back stack of visited step classes,
 * together with a count of configuration actions recorded before each step, lets BACK undo both
 * the navigation and the actions queued since. A failure inside a step shows an error dialog and
 * ends the loop. The screen is stopped on every exit path.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.screen.Screen;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.listenerservice.wizard.ui.AbstractStep;
import vc.bjn.catalyst.listenerservice.wizard.ui.FirstStep;

@Component
@Profile("setup")
public class SetupWizard {
    private static final Logger LOGGER = LoggerFactory.getLogger(SetupWizard.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private Screen screen;

    @Autowired
    private MultiWindowTextGUI textGUI;

    @Autowired
    private ConfigurationInfo configurationInfo;

    /**
     * Supplies the exception.unexpected and title.unexpected texts for the default locale.
     */
    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

    public void start() {
        // The head of the deque is the step now running; earlier steps lie beneath it.
        Deque<Class<? extends AbstractStep>> backStack = new ArrayDeque<>();
        Class<? extends AbstractStep> nextStepClass = FirstStep.class;
        // Revisiting a step overwrites its entry with the current action count.
        Map<Class<? extends AbstractStep>, Integer> actionsBeforeStep = new HashMap<>();

        try {
            while (nextStepClass != null) {
                try {
                    // Pushed before the step runs so that BACK can pop it and then reach the step
                    // below.
                    backStack.push(nextStepClass);
                    // Example: if 3 actions exist when this step starts, a later BACK to it
                    // truncates the list back to 3.
                    actionsBeforeStep.put(nextStepClass, configurationInfo.getActions().size());
                    LOGGER.debug("nextStepClass: " + nextStepClass.getSimpleName());
                    LOGGER.debug("backStack: " + StringUtils.join(backStack, ", "));

                    AbstractStep nextStep = applicationContext.getBean(nextStepClass);

                    // A non-null result skips the step's UI entirely; on NEXT the step is popped
                    // so that BACK never lands on a skipped step.
                    FlowControl preFlow = nextStep.onPreCreate();
                    if (preFlow != null) {
                        switch (preFlow.getAction()) {
                            case QUIT:
                                nextStepClass = null;
                                break;
                            case NEXT:
                            default:
                                backStack.pop();
                                nextStepClass = preFlow.getNextStep();
                                break;
                        }
                        continue;
                    }

                    // The callbacks always run in this order, and the result is read before
                    // onStop.
                    nextStep.onCreate();
                    nextStep.onPostCreate();
                    nextStep.onStart();

                    // A null result would throw at the switch below, and the Throwable handler
                    // turns that into the generic error dialog.
                    FlowControl control = nextStep.getNextStep();

                    nextStep.onStop();

                    switch (control.getAction()) {
                        case QUIT:
                            nextStepClass = null;
                            break;

                        case BACK:
                            // Pops the current step, then the previous one, which the next
                            // iteration pushes again; for example, stack [C, B, A] becomes [A] and
                            // B runs next. With only one entry, the second pop throws
                            // NoSuchElementException and ends in the error dialog.
                            backStack.pop();
                            nextStepClass = backStack.pop();
                            // the previous step runs again: drop the actions queued since it ran
                            configurationInfo.getActions().subList(actionsBeforeStep.get(nextStepClass), configurationInfo.getActions().size()).clear();
                            break;

                        case NEXT:
                        default:
                            nextStepClass = control.getNextStep();
                            break;
                    }

                } catch (UnexpectedWizardException e) {
                    LOGGER.error("Unexpected error; please contact support.", e);

                    // The exception's own message is shown to the user.
                    unexpectedError(e.getMessage());
                    nextStepClass = null;
                } catch (Throwable e) {
                    LOGGER.error("Unexpected error; please contact support.", e);

                    // Any other failure shows only the generic localized text; the details go to
                    // the log.
                    unexpectedError(strings.getString("exception.unexpected"));
                    nextStepClass = null;
                }
            }
        } catch (Throwable e) {
            // Reached only by failures outside the per-step handlers, such as one thrown while
            // showing the error dialog.
            LOGGER.error("Unable to launch the setup wizard. Please contact support and include the following text", e);
        } finally {
            try {
                // Runs on every exit, normal or not, so the terminal is restored.
                screen.stopScreen();
            } catch (IOException e) {
                LOGGER.error("Error stopping screen", e);
            }
        }
    }


    private void unexpectedError(String message) {
        Window activeWindow = textGUI.getActiveWindow();

        // The text is wrapped to 60% of the terminal width, or 67% of the active window if there
        // is one: a 100-column terminal gives 60, and a 90-column window gives 60 (60.3
        // truncated).
        int size = (int) (screen.getTerminalSize().getColumns() * 0.6);
        if (activeWindow != null) {
            size = (int) (activeWindow.getSize().getColumns() * 0.67);
        }

        message = AbstractStep.wrapParagraphs(message, size);

        MessageDialog dialog = new MessageDialogBuilder()
                .setTitle(strings.getString("title.unexpected"))
                .setText(message)
                .addButton(MessageDialogButton.Close)
                .build();

        // Blocks until the user presses Close.
        textGUI.addWindowAndWait(dialog);
    }
}
