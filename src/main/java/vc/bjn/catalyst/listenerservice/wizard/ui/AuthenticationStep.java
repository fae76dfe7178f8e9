/*
 * Runs an OAuth authorization-code login during setup. Before the dialog is shown, it fetches a
 * client id for the listener_setup scope and builds the authorize URIs. The form shows the URL and
 * client id, offers a browser button when possible, and takes a five-character code. The code is
 * either typed by the user or pushed through an AuthCodeReceivedEvent, which fills the box and
 * submits. Validation exchanges the code for an OAuth response, fetches the caller's enterprise
 * with it and stores both as LoginInfo in configurationInfo; submit then goes to
 * PickOrCreateListenerStep.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.gui2.dialogs.WaitingDialog;

import java.awt.AWTError;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.listenerservice.service.authentication.AuthCodeReceivedEvent;
import vc.bjn.catalyst.listenerservice.wizard.UnexpectedWizardException;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.LoginInfo;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.FormLabelFactory;
import vc.bjn.helios.security.web.auth.oauth.AuthorizationCodeOauthRequest;
import vc.bjn.helios.security.web.auth.oauth.OauthResponse;

@Component
@Profile("setup")
public class AuthenticationStep extends AbstractDialogStep<String> {
  private TextBox code;
  private String clientId;
  private String authCode = "";

  private URI authUri;
  private URI browserAuthUri;

  private static final int AUTH_CODE_LENGTH = 5;
  private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationStep.class);

  /**
   * Ensures only one pushed code is handled each time the step is prepared; the flag is reset in
   * onPreCreate.
   */
  private boolean gotACode = false;

  @EventListener
  public void onCodeReceived(final AuthCodeReceivedEvent event) {
    // The event can arrive before the form panel has built the text box, and such codes are
    // dropped.
    if (code == null) {
      return;
    }

    // Only the first code received while this step is active is used; later codes, or codes
    // received while the step is inactive, are only logged.
    if (!gotACode && isActive()) {
      gotACode = true;
      code.setText(event.getCode());
      input.submit();
    } else {
      LOGGER.info("Got a spurious code. Ignoring.");
    }
  }

  @Override
  protected boolean canGoBack() {
    return false;
  }

  @Override
  public FlowControl onPreCreate() {
    try {
      clientId = getWebTarget("/auth/oauth/client_id", null).queryParam("scope", "listener_setup").request().get(String.class);
    } catch (ProcessingException e) {
      throw new UnexpectedWizardException("error.network", e);
    }
    // Both URIs resolve an absolute path against apiRoot, so apiRoot's own path is replaced and
    // only its scheme and authority are kept. The browser URI carries the client id, while the
    // displayed one does not because the client id is shown separately as the code.
    authUri = URI.create(apiRoot).resolve(URI.create("/#authorize"));
    browserAuthUri = URI.create(apiRoot).resolve(URI.create("/#authorize/" + clientId));
    gotACode = false;
    return null;
  }

  @Override
  protected Panel getFormComponentPanel() {
    Panel textBoxPanel = new Panel();

    final Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("url", authUri);
    parameters.put("code", clientId);

    textBoxPanel.addComponent(Panels.horizontal(new Label(wrapParagraphs(renderString("text.open_url", parameters), dialogWidth))));
    // Desktop.getDesktop throws HeadlessException, which is an UnsupportedOperationException, when
    // no display is available. In that case, or on AWTError, the browser button is left out and
    // only the URL text remains.
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        textBoxPanel.addComponent(Panels.horizontal(new Button(getString("button.open_in_browser"), new Runnable() {
          @Override
          public void run() {
            try {
              Desktop.getDesktop().browse(browserAuthUri);
            } catch (IOException | UnsupportedOperationException | AWTError e) {
              // A failed browser launch shows a modal error and leaves the form unchanged, so the
              // user can still open the URL by hand.
              MessageDialog dialog = new MessageDialogBuilder()
                  .setTitle(strings.getString("title.error"))
                  .setText(wrapParagraphs(strings.getString("error.open_url_browser"), dialogWidth))
                  .addButton(MessageDialogButton.Close).build();
              textGUI.addWindowAndWait(dialog);
            }
          }
        })));
      }
    } catch (AWTError | UnsupportedOperationException e) {
      LOGGER.info("Couldn't inquire about the availability of Desktop services, so no browser launch button for you!");
    }

    // The box accepts at most AUTH_CODE_LENGTH (5) characters.
    textBoxPanel.addComponent(Panels.horizontal(
        FormLabelFactory.forResource("label.code"),
        code = new BoundedTextBox(new TerminalSize(6, 1), "", AUTH_CODE_LENGTH)));
    return textBoxPanel;
  }

  @Override
  protected String getDescriptionResource() {
    return "description.authenticate";
  }

  @Override
  protected String getTitleResource() {
    return "title.authenticate";
  }

  @Override
  protected FlowControl onSubmit(String modelObject) {
    return new FlowControl(FlowControl.Action.GO, PickOrCreateListenerStep.class);
  }

  @Override
  protected String populateModelFromForm() {
    // The code is also kept in authCode, which validate sends instead of its parameter.
    authCode = code.getText().trim();
    return authCode;
  }

  @Override
  protected void populateFormFromModel(String modelObject) {
    if (modelObject == null) {
      modelObject = "";
    }
    setTextOrNull(code, modelObject);
  }


  @Override
  protected String[] validate(String modelObject) {
    List<String> errors = new ArrayList<>();
    if (modelObject.isEmpty()) {
      errors.add("Code is required");
    }

    // Validation also performs the login: a non-empty code is exchanged here, so a validate call
    // that passes has already set LoginInfo on configurationInfo.
    if (!modelObject.isEmpty()) {
      WaitingDialog waitingDialog = WaitingDialog.showDialog(textGUI, getString("title.logging_in"), getString("text.logging_in"));
      try {
        AuthorizationCodeOauthRequest request = new AuthorizationCodeOauthRequest();
        // The first character of the client id is dropped before it is sent.
        request.setClientId(clientId.substring(1));
        request.setCode(authCode);
        OauthResponse response =
            getWebTarget("/auth/oauth", null)
                .request()
                .post(Entity.json(request), OauthResponse.class);
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setOauth(response);
        Enterprise enterprise = getWebTarget("/enterprises/self", loginInfo).request().get(Enterprise.class);
        loginInfo.setEnterprise(enterprise);
        configurationInfo.setLoginInfo(loginInfo);
      } catch (WebApplicationException e) {
        // A 4xx answer is reported as an invalid login. Any other HTTP failure, and the connection
        // failures caught below, are reported as network errors, and anything else as unexpected.
        if (e.getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.CLIENT_ERROR)) {
          errors.add(getString("error.invalid_login"));
        } else {
          errors.add(getString("error.network"));
        }
      } catch (ProcessingException e ) {
        errors.add(getString("error.network"));
        LOGGER.error("Unable to fetch enterprise!", e);
      } catch (Throwable e) {
        errors.add(getString("exception.unexpected"));
        LOGGER.error("Unexpected exception", e);
      } finally {
        // The waiting dialog is closed on every path, whether the requests succeed or throw.
        waitingDialog.close();
      }
    }

    // Null means the code is valid; otherwise the collected messages are returned.
    if (!errors.isEmpty()) {
      return errors.toArray(new String[0]);
    }
    return null;
  }
}
