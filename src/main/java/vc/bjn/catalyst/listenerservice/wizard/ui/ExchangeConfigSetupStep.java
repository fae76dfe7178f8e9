/*
 * Wizard step that collects calendar connection settings: service version, username, password,
 * domain and SOAP URI. Choosing OFFICE365 locks the domain and URI boxes to fixed values. Choosing
 * EXCHANGE20XX restores them from mostRecentModelObject, the model last loaded into the form. Two
 * buttons start background threads. Autodiscover fills in username, domain and URI from the
 * discovery service, and test connection tries the entered settings. Both show a waiting dialog
 * and report problems through input.onValidationFailed. On submit, the form's ExchangeInfo is
 * stored in configurationInfo and the flow goes to ConfirmStep.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.RadioBoxList;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.gui2.dialogs.WaitingDialog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryResult;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryService;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ExchangeInfo;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.ui.components.FormLabelFactory;

@Component
@Profile("setup")
public class ExchangeConfigSetupStep extends AbstractDialogStep<ExchangeInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeConfigSetupStep.class);

	@Autowired
	private ExchangeDiscoveryService exchangeDiscoveryService;

	/**
	 * The form components are created in getFormComponentPanel and are null until it runs. The
	 * other methods here use them directly.
	 */
	private TextBox uri;
	private TextBox username;
	private TextBox password;
	private TextBox domain;
	private RadioBoxList<ExchangeInfo.ServiceVersion> serviceVersionRadioList;
	private Button autodiscoverButton;
	private Label usernameLabel;

	/**
	 * Marker for URI text that could not be parsed. Callers compare against it with equals to tell
	 * "unparsable" apart from "empty", which is represented by null.
	 */
	private static final URI INVALID_URI = URI.create("derp:invalid");

	/**
	 * Starts as an empty ExchangeInfo so the EXCHANGE20XX branch of onServiceVersionChanged has an
	 * object to read before any model is loaded.
	 */
	private ExchangeInfo mostRecentModelObject = new ExchangeInfo();

	@Override
	public void init() {
		super.init();
		// Sets a 59-column dialog after the base initialization has run.
		this.dialogWidth = 59;
	}

	@Override
	protected Panel getFormComponentPanel() {
		Panel textBoxPanel = new Panel();

		textBoxPanel.addComponent(
			Panels.horizontal(
				FormLabelFactory.forResource("label.service_version"),
				(serviceVersionRadioList = new RadioBoxList<ExchangeInfo.ServiceVersion>())
			)
		);
		
		// Each selection change passes the newly checked item to onServiceVersionChanged.
		this.serviceVersionRadioList.addListener(
			new RadioBoxList.Listener() {
				@Override
				public void onSelectionChanged(int selectedIndex, int previousSelection) {
					onServiceVersionChanged(serviceVersionRadioList.getCheckedItem());
				}
			}
		);
		// Item order is relied on elsewhere: index 0 is EXCHANGE20XX and index 1 is OFFICE365, as
		// populateFormFromModel assumes.
		this.serviceVersionRadioList.addItem(ExchangeInfo.ServiceVersion.EXCHANGE20XX);
		this.serviceVersionRadioList.addItem(ExchangeInfo.ServiceVersion.OFFICE365);

		int textBoxColumns = 40;

		textBoxPanel.addComponent(
			Panels.horizontal(
				(usernameLabel = FormLabelFactory.forResource("label.username")),
				(username = new BoundedTextBox(new TerminalSize(textBoxColumns, 1), "", 80))
			)	
		);

		textBoxPanel.addComponent(
			Panels.horizontal(
				FormLabelFactory.forResource("label.password"),
				(password = new BoundedTextBox(new TerminalSize(textBoxColumns, 1), "", 80).setMask('*'))
			)
		);

		textBoxPanel.addComponent(
			Panels.horizontal(
				FormLabelFactory.forResource("label.domain"),
				(domain = new BoundedTextBox(new TerminalSize(textBoxColumns, 1), "", 40))
			)
		);

		autodiscoverButton = new Button(
			strings.getString("label.autodiscover"),
			new Runnable() {
				@Override
				public void run() {
					autodiscover();
				}
			}
			
		);

		// The URI box is narrowed by the label length plus two so the box and the autodiscover
		// button share the row. For example, an 8-character label leaves 40 - 10 = 30 columns.
		textBoxPanel.addComponent(
			Panels.horizontal(
				FormLabelFactory.forResource("label.soap_uri"),
				(uri = new BoundedTextBox(new TerminalSize(textBoxColumns - (getString("label.soap_uri").length() + 2), 1), "", 160)),
				autodiscoverButton
			)
		);

		textBoxPanel.addComponent(new EmptySpace(TerminalSize.ONE));

		textBoxPanel.addComponent(
			Panels.horizontal(
				new Button(strings.getString("label.test_connection"), 
					new Runnable() {
						@Override
						public void run() {
							testConnection();
						}
					}
				)
			)
			.setLayoutData(LinearLayout.createLayoutData(LinearLayout.Alignment.End))
		);

		return textBoxPanel;
	}

	@Override
	protected String getDescriptionResource() {
		return "description.exchange_setup";
	}

	@Override
	protected FlowControl onSubmit(ExchangeInfo modelObject) {
		configurationInfo.setExchangeInfo(modelObject);
			
		return new FlowControl(FlowControl.Action.GO, ConfirmStep.class);
	}

	@Override
	protected ExchangeInfo populateModelFromForm() {
		ExchangeInfo info = new ExchangeInfo();

		info.setServiceVersion(this.serviceVersionRadioList.getCheckedItem());

		// Username, domain and URI are trimmed, but the password is kept exactly as typed.
		info.setUsername(username.getText().trim());
		info.setPassword(password.getText());

		// For OFFICE365 the domain box holds placeholder text, so the model gets an empty domain
		// instead.
		if (!ExchangeInfo.ServiceVersion.OFFICE365.equals(info.getServiceVersion())) {
			info.setDomain(domain.getText().trim());
		}
		else {
			info.setDomain("");
		}

		try {
			if (uri.getText().trim().isEmpty()) {
				info.setSoapUri(null);
			}
			else {
				info.setSoapUri(new URI(uri.getText().trim()));
			}
		} catch (URISyntaxException e) {
			info.setSoapUri(INVALID_URI);
		}

		return info;
	}

	@Override
	protected void populateFormFromModel(ExchangeInfo modelObject) {
		// With no model passed in, the form falls back to the ExchangeInfo already saved in
		// configurationInfo. If there is none, it only selects the first version and leaves the
		// text boxes as they are.
		if (modelObject == null) {
			if (configurationInfo.getExchangeInfo() == null) {
				this.serviceVersionRadioList.setCheckedItemIndex(0);
				return;
			}
			else {
				modelObject = configurationInfo.getExchangeInfo();
			}
		}

		// Remembered so that switching back to EXCHANGE20XX can restore this model's domain and
		// URI.
		this.mostRecentModelObject = modelObject;

		setTextOrNull(domain, modelObject.getDomain());
		setTextOrNull(username, modelObject.getUsername());
		setTextOrNull(password, modelObject.getPassword());
		setTextOrNull(uri, (modelObject.getSoapUri() != null) ? modelObject.getSoapUri().toString() : null);

		// Selects index 1 only for OFFICE365; any other version, including null, selects index 0.
		this.serviceVersionRadioList.setCheckedItemIndex(
				(ExchangeInfo.ServiceVersion.OFFICE365.equals(modelObject.getServiceVersion()))
				? 1
				: 0
			);
	}

	protected void onServiceVersionChanged(ExchangeInfo.ServiceVersion checkedItem) {
		if (checkedItem != null) {
			switch (checkedItem) {
				// OFFICE365 relabels the username as an e-mail address and makes the domain and
				// URI read-only, filled with a placeholder and the version's default URI.
				case OFFICE365:
					usernameLabel.setText(getString("label.email"));
					domain.setReadOnly(true);
					domain.setText(getString("value.unused_office_365"));

					uri.setReadOnly(true);
					uri.setText(ExchangeInfo.ServiceVersion.OFFICE365.getDefaultServiceUri().toString());
					break;
				// Restores the domain and URI from the last loaded model, or the default URI if
				// that model has none. Text typed before switching away is not kept.
				case EXCHANGE20XX:
					usernameLabel.setText(getString("label.username"));
					domain.setReadOnly(false);
					setTextOrNull(domain, mostRecentModelObject.getDomain());

					uri.setReadOnly(false);
					setTextOrNull(uri, (mostRecentModelObject.getSoapUri() != null)
							? mostRecentModelObject.getSoapUri().toString()
							: checkedItem.getDefaultServiceUri().toString()
					);
					break;
				default:
					// do nothing
					break;
			}
		}
	}

	protected void autodiscover() {
		List<String> errors = new ArrayList<>();
		// Autodiscover is allowed only for EXCHANGE20XX. Any other choice reports a single error
		// and returns.
		if (!ExchangeInfo.ServiceVersion.EXCHANGE20XX.equals(this.serviceVersionRadioList.getCheckedItem())) {
			errors.add(getString("error.autodiscover_not_needed_for_office_365"));
			if (!errors.isEmpty()) {
				this.input.onValidationFailed(errors.toArray(new String[0]));
			}
			return;
		}

		
		// Autodiscover needs a non-empty username containing "@" and a non-empty password. The
		// domain is sent as read from the form.
		final ExchangeInfo userData = populateModelFromForm();
		boolean isUsernameValid = false;
		boolean isPasswordValid = false;

		if (userData.getUsername().isEmpty()) {
			errors.add(getString("error.required.username.autodiscover"));
		}
		else if (!userData.getUsername().contains("@")) {
			// autodiscover needs a full e-mail address
			errors.add(getString("error.invalid.username.autodiscover"));
		}
		else {
			isUsernameValid = true;
		}

		if (userData.getPassword().isEmpty()) {
			errors.add(getString("error.required.password.autodiscover"));
		}
		else {
			isPasswordValid = true;
		}

		if (isUsernameValid && isPasswordValid) {

			final WaitingDialog waitingDialog = WaitingDialog.showDialog(this.textGUI, getString("title.autodiscover_progress"), getString("text.autodiscover_progress"));

			// Discovery runs on a new thread while the waiting dialog is shown, and the thread
			// writes its results straight into the text boxes.
			Thread discoveryThread = new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								ExchangeDiscoveryResult autodiscoverResult = exchangeDiscoveryService.autodiscoverSoapUri(
										userData.getUsername(), 
										userData.getPassword(), 
										userData.getDomain()
								);

								username.setText(autodiscoverResult.getUsername());
								domain.setText(autodiscoverResult.getDomain());
								uri.setText(autodiscoverResult.getSoapUri().toString());
							} catch (ListenerServiceException.ExchangeDiscoveryException e) {
								// The captured errors list is empty at this point, because both
								// checks passed. The only error that can be reported from the
								// thread is this discovery failure.
								errors.add(getString("error.autodiscover_failed"));
	
								LOGGER.error("Autodiscover failed", e);
							} catch (EncryptionException e) {
								// something went terribly wrong if we can't encrypt these
								throw new RuntimeException(e);
							}
							finally {
								// Closes the waiting dialog on every outcome, including the
								// rethrown EncryptionException, before reporting any errors.
								waitingDialog.close();
	
								if (!errors.isEmpty()) {
									input.onValidationFailed(errors.toArray(new String[0]));
								}
							}
						}
				}
			);

			discoveryThread.start();
		}
		else {
			// Invalid input is reported at once, and no thread is started.
			this.input.onValidationFailed(errors.toArray(new String[0]));
		}
	}

	protected void testConnection() {
		List<String> errors = new ArrayList<>();
		
		// Requires a username, a password and a SOAP URI that parsed. Unlike autodiscover, it does
		// not require "@" and does not check the service version.
		final ExchangeInfo userData = populateModelFromForm();
		boolean isUsernameValid = false;
		boolean isPasswordValid = false;
		boolean isServiceUrlValid = false;

		if (userData.getUsername().isEmpty()) {
			errors.add(getString("error.required.username.test_connection"));
		}
		else {
			isUsernameValid = true;
		}

		if (userData.getPassword().isEmpty()) {
			errors.add(getString("error.required.password.test_connection"));
		}
		else {
			isPasswordValid = true;
		}

		if (userData.getSoapUri() == null) {
			errors.add(getString("error.required.soap_uri.test_connection"));
		} 
		else if (INVALID_URI.equals(userData.getSoapUri())) {
			errors.add(getString("error.bad_soap_uri"));
		}
		else {
			isServiceUrlValid = true;
		}


		if (isUsernameValid && isPasswordValid && isServiceUrlValid) {
			
			final WaitingDialog waitingDialog = WaitingDialog.showDialog(this.textGUI, getString("title.test_connection_progress"), getString("text.test_connection_progress"));

			Thread connectionTestThread = new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								// On success, a message dialog is shown from the worker thread,
								// and addWindowAndWait blocks that thread until the dialog is
								// dismissed.
								exchangeDiscoveryService.testExchangeClient(
										userData.getUsername(),
										userData.getPassword(),
										userData.getDomain(),
										userData.getSoapUri()
								);
								MessageDialog dialog = new MessageDialogBuilder()
												.setTitle(getString("title.test_connection_progress"))
												.setText(getString("info.test_connection_succeeded"))
												.addButton(MessageDialogButton.OK)
												.build();
								textGUI.addWindowAndWait(dialog);

							} catch (ListenerServiceException.ExchangeDiscoveryException e) {
								// The failure message is chosen by service version: OFFICE365 gets
								// its own key, and anything else gets the EXCHANGE20XX message.
								String errorMessageKey = (userData.getServiceVersion() == ExchangeInfo.ServiceVersion.OFFICE365)
										? "error.test_connection_failed_for_office_365"
										: "error.test_connection_failed_for_exchange_20xx"
								;
								errors.add(getString(errorMessageKey));
	
								LOGGER.error("Exchange connection test failed", e);
							}
							finally {
								waitingDialog.close();
	
								if (!errors.isEmpty()) {
									input.onValidationFailed(errors.toArray(new String[0]));
								}
							}
						}
					}
				);

			connectionTestThread.start();
		}
		else {
			this.input.onValidationFailed(errors.toArray(new String[0]));
		}
	}

	@Override
	protected String[] validate(ExchangeInfo modelObject) {

		List<String> errors = new ArrayList<>();

		if (modelObject.getUsername().isEmpty()) {
			errors.add(getString("error.required.username"));
		}
		if (modelObject.getPassword().isEmpty()) {
			errors.add(getString("error.required.password"));
		}

		if (modelObject.getSoapUri() == null) {
			errors.add(getString("error.required.soap_uri"));
		} 
		else if (modelObject.getSoapUri().equals(INVALID_URI)) {
			errors.add(getString("error.bad_soap_uri"));
		}


		// Returns null rather than an empty array when there are no errors.
		if (!errors.isEmpty()) {
			return errors.toArray(new String[0]);
		}
		else {
			return null;
		}
	}

	@Override
	protected String getTitleResource() {
		return "title.exchange_setup";
	}

}
