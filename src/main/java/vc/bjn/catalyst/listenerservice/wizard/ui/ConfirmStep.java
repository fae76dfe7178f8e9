/*
 * Confirmation step of the setup wizard. Before the step is shown, it queues an action in
 * configurationInfo. When run, that action gets OAuth tokens for the listener service, writes them
 * encrypted to a credentials file, and writes a properties file with listener, calendar, proxy and
 * key settings. The panel shows the description of each queued action as a bullet line, and
 * submitting always moves on to PerformActions. Nothing is written until something calls
 * performAction on the queued action. The step has no model of its own, which is why it uses Void
 * and has empty populate and validate methods.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.client.Entity;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.credentials.CredentialsManagerImpl;
import vc.bjn.catalyst.listenerservice.credentials.DaemonCoreProperties;
import vc.bjn.catalyst.listenerservice.service.systemproxycheck.ProxyInfo;
import vc.bjn.catalyst.listenerservice.wizard.UnexpectedWizardException;
import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.helios.security.web.auth.oauth.ClientCredentialsOauthRequest;
import vc.bjn.helios.security.web.auth.oauth.OauthResponse;

@Component
@Profile("setup")
public class ConfirmStep extends AbstractDialogStep<Void> {

	/**
	 * Serializes the DaemonCoreProperties credentials object to the JSON text written to the
	 * credentials file.
	 */
	@Autowired
	private ObjectMapper objectMapper;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfirmStep.class);


	@Override
	public FlowControl onPreCreate() {
		// The action object holds the work; only its description is used by this step's panel.
		configurationInfo.addAction(
			new AbstractConfigurationAction(
				"Write new config.properties file", 
				configurationInfo
			) {

				@Override
				public ConfigurationInfo performAction() {
					// One encrypter is reused for the tokens, the calendar password and the proxy
					// password. Each call passes the UTF-8 bytes of a different string as its
					// second argument.
					AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();
					// Declared outside the try blocks so the finally block near the end can append
					// the trailing line and close the stream.
					FileOutputStream os = null;

					// Client-credentials request whose client id is the listener service id and
					// whose scope is listener_service.
					ClientCredentialsOauthRequest request = new ClientCredentialsOauthRequest();
					String listenerServiceId = configurationInfo.getListenerInfo().getListenerServiceId();
					request.setClientId(listenerServiceId);
					request.setScope("listener_service");

					// POSTs the request as JSON to /auth/oauth with the login info. Exceptions
					// from this call are not caught here and leave performAction before any file
					// is touched. The response is stored back into the login info.
					OauthResponse oauthResponse = getWebTarget("/auth/oauth", configurationInfo.getLoginInfo())
							.request()
							.post(Entity.json(request), OauthResponse.class);
					configurationInfo.getLoginInfo().setOauth(oauthResponse);

					try {
						Path newAuthFile;
						DaemonCoreProperties credentials = new DaemonCoreProperties();
						credentials.setAccessToken(encrypter.encrypt(oauthResponse.getAccessToken(), listenerServiceId.getBytes("UTF-8")));
						credentials.setRefreshToken(encrypter.encrypt(oauthResponse.getRefreshToken(), listenerServiceId.getBytes("UTF-8")));
						// Expiry is the current UTC time with milliseconds zeroed, plus expiresIn
						// seconds, as epoch millis. For example, 10:00:00.750 with expiresIn 3600
						// gives the millis for 11:00:00.000.
						credentials.setExpirationTimeMillis(new DateTime(DateTimeZone.UTC).withMillisOfSecond(0).plusSeconds(oauthResponse.getExpiresIn().intValue()).getMillis());

						File authFile = new File(CredentialsManagerImpl.DEFAULT_CREDENTIALS_FILENAME);

						// Files.createFile throws if the path already exists, so an existing
						// credentials file is first renamed to daemoncore-<current millis>.json.
						if (authFile.exists()) {
							authFile.renameTo(new File("daemoncore-" + System.currentTimeMillis() + ".json"));
						}

						try {
							// Creates the file readable and writable by the owner only. File
							// systems without POSIX attributes throw
							// UnsupportedOperationException, and the file is then created with
							// default permissions.
							final FileAttribute<Set<PosixFilePermission>> attribute = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
							newAuthFile = Files.createFile(authFile.toPath(), attribute);
						} catch (UnsupportedOperationException ex) {
							newAuthFile = Files.createFile(authFile.toPath());
						}

						Files.write(newAuthFile, objectMapper.writeValueAsString(credentials).getBytes("UTF-8"));
					} catch (JsonProcessingException | UnsupportedEncodingException | EncryptionException e) {
						throw new UnexpectedWizardException("exception.unexpected", e);
					} catch (IOException e) {
						throw new UnexpectedWizardException("exception.unexpected", e);
					}

					Properties properties = new Properties();
					properties.setProperty("listenerServiceId", listenerServiceId);
					// The AMQP user is the enterprise name from the login info, and the AMQP host
					// is the host part of the URI that getWebTarget gives for "/".
					properties.setProperty("amqp.username", configurationInfo.getLoginInfo().getEnterprise().getName());
					properties.setProperty("amqp.host", getWebTarget("/", null).getUri().getHost());

					// Calendar keys are written only when an ExchangeInfo was stored. Its password
					// is encrypted using the UTF-8 bytes of the calendar username.
					if (configurationInfo.getExchangeInfo() != null) {
						properties.setProperty("calendar.exchange.soapUri", configurationInfo.getExchangeInfo().getSoapUri().toString());
						properties.setProperty("calendar.exchange.username", configurationInfo.getExchangeInfo().getUsername());
						String exchangeEncrypted = null;
						try {
							exchangeEncrypted = encrypter.encrypt(configurationInfo.getExchangeInfo().getPassword(), configurationInfo.getExchangeInfo().getUsername().getBytes("UTF-8"));
						} catch (UnsupportedEncodingException e) {
							throw new UnexpectedWizardException("exception.unexpected", e);
						} catch (EncryptionException e) {
							throw new UnexpectedWizardException("exception.unexpected", e);
						}
						properties.setProperty("calendar.exchange.password", exchangeEncrypted);
						properties.setProperty("calendar.exchange.domain", configurationInfo.getExchangeInfo().getDomain());
					}

					ProxyInfo proxyInfo = configurationInfo.getProxyInfo();
					// Proxy keys are written only when a proxy URI is present and at least one of
					// the dispatchers, exchange or relay flags is set. StringUtils.isEmpty treats
					// null as empty.
					if (proxyInfo != null && !StringUtils.isEmpty(proxyInfo.getProxyUri())
						&&
						(proxyInfo.isProxyDispatchers() || proxyInfo.isProxyExchange() || proxyInfo.isProxyRelay())
					) {
						properties.setProperty("proxy.uri", proxyInfo.getProxyUri());
						properties.setProperty("proxy.username", proxyInfo.getProxyUsername());

						String encryptedProxyPassword;
						try {
							// An empty or null proxy password is stored as the empty string
							// instead of being encrypted.
							encryptedProxyPassword = (!StringUtils.isEmpty(proxyInfo.getProxyPassword()))
								? encrypter.encrypt(proxyInfo.getProxyPassword(), proxyInfo.getProxyUsername().getBytes("UTF-8"))
								: "";
						} catch (UnsupportedEncodingException|EncryptionException e) {
							encryptedProxyPassword = proxyInfo.getProxyPassword();
						}
						properties.setProperty("proxy.password", encryptedProxyPassword);

						properties.setProperty("proxy.relay", String.valueOf(proxyInfo.isProxyRelay()));
						properties.setProperty("proxy.exchange", String.valueOf(proxyInfo.isProxyExchange()));
						properties.setProperty("proxy.dispatchers", String.valueOf(proxyInfo.isProxyDispatchers()));
					}

					// The key file path is made canonical. If that throws, the key is left out,
					// and the placeholder line below is not written either because the file is
					// still non-null.
					if (configurationInfo.getPrivateKeyFile() != null) {
						try {
							properties.setProperty("encryption.private_key_file", configurationInfo.getPrivateKeyFile().getCanonicalPath());
						} catch (IOException ignore) { /* do nothing */ }
					}

					try {
						File configFile = ApplicationConfig.getActiveConfigFile();

						// The existing config file is renamed to its name plus "-<current millis>"
						// so the createFile below does not fail on an existing path.
						if (configFile.exists()) {
							configFile.renameTo(new File(configFile.getName() + "-" + System.currentTimeMillis()));
						}

						Path newConfigPath;
						try {
							final FileAttribute<Set<PosixFilePermission>> attribute = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
							newConfigPath = Files.createFile(configFile.toPath(), attribute);
						} catch (UnsupportedOperationException ex) {
							newConfigPath = Files.createFile(configFile.toPath());
						}

						os = new FileOutputStream(newConfigPath.toFile());
						// Properties.store writes the header comment, a timestamp comment and the
						// escaped entries in ISO-8859-1, and leaves the stream open.
						properties.store(os, "This file was generated by the Listener Service setup wizard.");
					} catch (IOException e) {
						throw new UnexpectedWizardException("exception.unexpected", e);
					} finally {
						// Runs after store, so the commented-out placeholder line lands after all
						// entries and only when no private key file was chosen. The stream is
						// closed only here.
						if (os != null) {
							try {
								if (configurationInfo.getPrivateKeyFile() == null) {
									os.write("#encryption.private_key_file=private.der".getBytes(Charset.forName("ISO-8859-1")));
								}
								os.close();
							} catch (IOException e) {
								throw new UnexpectedWizardException("exception.unexpected", e);
							}
						}
					}

					// Returns the same configurationInfo instance, which now also holds the OAuth
					// response in its login info.
					return configurationInfo;
				}

			}
		);
		
		return null;
	}

	@Override
	protected Panel getFormComponentPanel() {
		Panel stepsContent = new Panel();

		for (AbstractConfigurationAction action : configurationInfo.getActions()) {
			// Each description is wrapped four columns narrower than the dialog and shown with a
			// "* " prefix.
			stepsContent.addComponent(new Label("* " + wrapParagraphs(action.getDescription(), dialogWidth - 4)));
		}

		return stepsContent;
	}

	@Override
	protected String getDescriptionResource() {
		return "description.confirm";
	}

	@Override
	protected FlowControl onSubmit(Void modelObject) {
		return new FlowControl(FlowControl.Action.GO, PerformActions.class);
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
	protected String getTitleResource() {
		return "title.confirm";
	}

}
