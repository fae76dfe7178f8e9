package vc.bjn.catalyst.listenerservice.wizard.ui;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * Where the setup wizard starts: it shows nothing and goes on to signing in to Relay.
 */
@Component
@Profile("setup")
public class FirstStep extends AbstractStep {

    private static final FlowControl START = new FlowControl(FlowControl.Action.GO, AuthenticationStep.class);

    @Override
    public FlowControl onPreCreate() {
        return START;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onPostCreate() {
    }

    @Override
    public FlowControl getNextStep() {
        return START;
    }
}
