package vc.bjn.catalyst.listenerservice.wizard.action;

import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

/**
 * A unit of work the setup wizard performs at its end (e.g. writing the configuration), with a description shown to the user.
 */
public abstract class AbstractConfigurationAction {

    private final String description;

    /** @param configurationInfo the configuration that the subclass's {@link #performAction()} changes and returns */
    public AbstractConfigurationAction(String description, ConfigurationInfo configurationInfo) {
        this.description = description;
    }

    /**
     * Does the work.
     *
     * @return the configuration, as changed by the action
     */
    public abstract ConfigurationInfo performAction();

    public String getDescription() {
        return description;
    }
}
