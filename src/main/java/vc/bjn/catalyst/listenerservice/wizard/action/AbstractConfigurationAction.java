package vc.bjn.catalyst.listenerservice.wizard.action;

import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

/**
 * A unit of work the setup wizard performs at its end (e.g. writing the configuration), with a description shown to the user.
 */
public abstract class AbstractConfigurationAction {

    private final String description;
    private final ConfigurationInfo configurationInfo;

    public AbstractConfigurationAction(String description, ConfigurationInfo configurationInfo) {
        this.description = description;
        this.configurationInfo = configurationInfo;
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

    public ConfigurationInfo getConfigurationInfo() {
        return configurationInfo;
    }
}
