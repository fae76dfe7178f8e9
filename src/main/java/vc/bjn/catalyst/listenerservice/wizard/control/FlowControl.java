package vc.bjn.catalyst.listenerservice.wizard.control;

import vc.bjn.catalyst.listenerservice.wizard.ui.AbstractStep;

/**
 * What the setup wizard does after a step: go on to a given step, go back to the previous one, or quit.
 */
public class FlowControl {

    /**
     * GO and NEXT both go on to the given step (steps use GO); BACK re-runs the previous step; QUIT ends the wizard.
     */
    public enum Action {
        GO, NEXT, BACK, QUIT
    }

    private final Action action;
    private final Class<? extends AbstractStep> nextStep;

    public FlowControl(Action action, Class<? extends AbstractStep> nextStep) {
        this.action = action;
        this.nextStep = nextStep;
    }

    public FlowControl(Action action) {
        this(action, null);
    }

    public Action getAction() {
        return action;
    }

    public Class<? extends AbstractStep> getNextStep() {
        return nextStep;
    }
}
