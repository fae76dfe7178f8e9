package vc.bjn.catalyst.listenerservice.wizard.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import vc.bjn.catalyst.listenerservice.service.systemproxycheck.ProxyInfo;
import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;

/**
 * What the setup wizard has gathered so far, and the actions to perform at its end, in the order they were added.
 */
@Data
public class ConfigurationInfo {
    private LoginInfo loginInfo;
    private ListenerInfo listenerInfo;
    private ExchangeInfo exchangeInfo;
    private ProxyInfo proxyInfo;
    private File privateKeyFile;
    private final List<AbstractConfigurationAction> actions = new ArrayList<>();

    public void addAction(AbstractConfigurationAction action) {
        actions.add(action);
    }
}
