/*
 * Offers a two-option choice about enhanced encryption during setup, and either option moves on to
 * AskForExchangeConfigStep and dismisses the dialog. The first option also queues a configuration
 * action. When that action is performed, it generates an RSA key pair for the next free
 * private*.der file, records that file in configurationInfo and PATCHes the public key to the
 * enterprise in the stored login info. The action relies on configurationInfo already holding
 * login info with an enterprise and its id.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.googlecode.lanterna.gui2.Panel;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.service.encryption.RSAKeyPairService;
import vc.bjn.catalyst.listenerservice.wizard.UnexpectedWizardException;
import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.YesNoPanelFactory;

@Component
@Profile("setup")
public class AskForEncryptionStep extends AbstractDialogStep<Void> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AskForEncryptionStep.class);

  @Autowired
  private RSAKeyPairService keyPairService;

  @Override
  protected Panel getFormComponentPanel() {
    return YesNoPanelFactory.createYesNoPanel(dialogWidth, new Runnable() {
      @Override
      public void run() {
        // The work is only registered here and runs when performAction is called on the queued
        // action, so choosing this option makes no key file or network call by itself.
        configurationInfo.addAction(new AbstractConfigurationAction("Provision Enhanced Encryption", configurationInfo) {
          @Override
          public ConfigurationInfo performAction() {
            try {
              File privateKeyFile = getNextSequentialPrivateKeyFile();
              // The chosen file goes to the key pair service, and the returned bytes are both
              // stored on the enterprise model and sent as the publicKey field.
              byte[] publicKey = keyPairService.createKeyPair(privateKeyFile);
              configurationInfo.setPrivateKeyFile(privateKeyFile);
              WebTarget webTarget = getWebTarget("/enterprises/", configurationInfo.getLoginInfo());
              configurationInfo.getLoginInfo().getEnterprise().setPublicKey(publicKey);
              Map<String, byte[]> entity = new HashMap<>();
              entity.put("publicKey", publicKey);
              Response response = webTarget.path(configurationInfo.getLoginInfo().getEnterprise().getId())
                  .request().method("PATCH", Entity.json(entity), Response.class);
              LOGGER.debug("provisioning public key returned {}", response);
              response.close();
              // Any status outside 2xx, such as 403 or 500, becomes an UnexpectedWizardException
              // wrapping the response. Key-generation and I/O failures caught below are wrapped
              // the same way.
              if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new UnexpectedWizardException("exception.encryption_setup", new WebApplicationException(response));
              }
            } catch (NoSuchAlgorithmException | IOException | InvalidKeyException e) {
              throw new UnexpectedWizardException("exception.encryption_setup", e);
            }
            return configurationInfo;
          }
        });
        next = new FlowControl(FlowControl.Action.GO, AskForExchangeConfigStep.class);
        input.dismiss();
      }

    }, new Runnable() {
      @Override
      public void run() {
        next = new FlowControl(FlowControl.Action.GO, AskForExchangeConfigStep.class);
        input.dismiss();
      }
    });
  }

  /**
   * Picks the first name not yet taken in the working directory: private.der, then private1.der,
   * private2.der and so on. With private.der and private1.der present, the loop tries private1.der
   * (taken), then private2.der (free) and returns it. The name is only checked here, not created.
   */
  private File getNextSequentialPrivateKeyFile() {
    File privateKeyFile = new File("private.der");
    if (!privateKeyFile.exists()) {
      return privateKeyFile;
    }
    int i = 1;
    while (privateKeyFile.exists()) {
      privateKeyFile = new File("private" + i + ".der");
      i++;
    }
    return privateKeyFile;
  }


  /**
   * The step has no form model because navigation is set by the two callbacks above, so these
   * hooks return empty values.
   */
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
    return false;
  }

  @Override
  protected String getDescriptionResource() {
    return "description.ask_for_encryption";
  }

  @Override
  protected String getTitleResource() {
    return "title.ask_for_encryption";
  }
}
