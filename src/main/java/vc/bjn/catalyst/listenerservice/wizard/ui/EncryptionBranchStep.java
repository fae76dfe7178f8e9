package vc.bjn.catalyst.listenerservice.wizard.ui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * Shows nothing: offers enhanced encryption unless the enterprise already has a public key that other Listener Services
 * decrypt with (a new key pair would lock them out), in which case it goes on to the Exchange question.
 */
@Component
@Profile("setup")
public class EncryptionBranchStep extends AbstractStep {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionBranchStep.class);

    @Override
    public FlowControl onPreCreate() {
        return getNextStep();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onPostCreate() {
    }

    @Override
    public FlowControl getNextStep() {
        boolean enterpriseHasKey = configurationInfo.getLoginInfo().getEnterprise().getPublicKey() != null;
        if (enterpriseHasKey && configurationInfo.getListenerInfo().isHasOtherListeners()) {
            LOGGER.info("The enterprise already has a public key used by other Listener Services; not offering a new key pair.");
            return new FlowControl(FlowControl.Action.GO, AskForExchangeConfigStep.class);
        }
        return new FlowControl(FlowControl.Action.GO, AskForEncryptionStep.class);
    }
}
