package vc.bjn.catalyst.listenerservice.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;

import standin.ExchangeStandIn;
import standin.RelayStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;

/**
 * The setup wizard as --setup runs it (ApplicationConfig, profile "setup"), on a virtual terminal instead of the real one,
 * against the Relay and Exchange stand-ins; the auth-code receiver is moved from 49374 to a free port. Keys are typed as a user would.
 * The wizard writes daemoncore.json and private.der into the working folder (as the program does), so those are removed.
 */
public class SetupWizardTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final DefaultVirtualTerminal terminal = new DefaultVirtualTerminal(new TerminalSize(132, 43));
    private RelayStandIn relay;
    private final ExchangeStandIn exchange = new ExchangeStandIn().addUser("svc@corp.example", "Secret1");
    private int exchangePort;
    /**
     * Assigned on the wizard thread and read by stop() on the test thread.
     */
    private volatile AnnotationConfigApplicationContext context;
    private Thread wizard;
    private File configFile;

    @Before
    public void start() throws Exception {
        // The wizard writes into the working folder and stop() deletes daemoncore.json and the
        // .der files there. Skipping the test keeps it from overwriting or deleting files it did
        // not create.
        assumeFalse("the working folder already has setup output", new File("daemoncore.json").exists() || new File("private.der").exists());
        int codePort;
        // Binding port 0 yields a free port. The socket is closed again so that the wizard's code
        // receiver can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            codePort = socket.getLocalPort();
        }
        relay = new RelayStandIn(0, "acme", "secret").setCodeReceiver("http://127.0.0.1:" + codePort + "/c0de/");
        configFile = new File(dir.getRoot(), "config.properties");
        // These properties must be set before context.refresh() runs on the wizard thread. stop()
        // clears them again.
        System.setProperty(ApplicationConfig.CONFIG_PROPERTY, configFile.getPath());
        System.setProperty("api.uri", relay.apiUri());
        exchangePort = exchange.start(0);
        System.setProperty("calendar.exchange.autodiscoverUri", "http://127.0.0.1:" + exchangePort + "/autodiscover/autodiscover.xml");

        HttpServerConfig.HttpListenerSettings codeReceiver = new HttpServerConfig.HttpListenerSettings();
        codeReceiver.setName("code-receiver-test");
        codeReceiver.setHost("127.0.0.1");
        codeReceiver.setPort(codePort);
        // as in ListenerServiceMain.setup(): the thread that creates the text GUI runs it
        wizard = new Thread(() -> {
            context = new AnnotationConfigApplicationContext();
            context.getEnvironment().setActiveProfiles("setup");
            context.register(ApplicationConfig.class);
            // Runs during refresh, before singletons are created. The definition is removed first
            // so that the ready-made object can take its bean name.
            context.addBeanFactoryPostProcessor(beanFactory -> {
                BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;
                registry.removeBeanDefinition("getLanternaTerminal");
                beanFactory.registerSingleton("getLanternaTerminal", terminal);
                registry.removeBeanDefinition("setupHttpListenerSettings");
                beanFactory.registerSingleton("setupHttpListenerSettings", codeReceiver);
            });
            context.refresh();
            context.getBean(SetupWizard.class).start();
        });
        wizard.start();
    }

    @After
    public void stop() throws Exception {
        // If the assumption in start() failed, nothing was started. Returning here also keeps the
        // existing setup files in place.
        if (relay == null) {
            return;
        }
        // Waits at most 20 s. A wizard that never finishes leaves the test to fail on its own
        // assertions, not to hang.
        wizard.join(20000);
        if (context != null) {
            context.close();
        }
        relay.close();
        exchange.stop();
        System.clearProperty(ApplicationConfig.CONFIG_PROPERTY);
        System.clearProperty("api.uri");
        System.clearProperty("calendar.exchange.autodiscoverUri");
        new File("daemoncore.json").delete();
        new File("private.der").delete();
        // A second key file would mean encryption was provisioned twice. The first test asserts
        // that it is absent.
        new File("private1.der").delete();
    }

    @Test
    public void newListenerWithEncryptionIsSetUpOnceAfterGoingBack() throws Exception {
        // login: a wrong code is refused and the screen stays; the code from Relay's approval signs in
        String clientId = await("Sign in to Relay", "code (L\\w+)\\.");
        type("ZZZZZ");
        keys(KeyType.Tab, KeyType.Enter);
        await("not accepted", null);
        keys(KeyType.Enter);
        // After the error is dismissed, the login screen still holds the refused code.
        await("Authorization code: ZZZZZ", null);
        relay.approve(clientId);

        // Relay has no listener yet: a new one, whose name is required
        await("Create a Listener Service", null);
        keys(KeyType.Tab, KeyType.Enter);
        await("A name is required", null);
        keys(KeyType.Enter);
        await("Create a Listener Service", null);
        // Focus goes back from the button to the name field.
        keys(KeyType.ReverseTab, KeyType.ReverseTab);
        type("Lab listener");
        keys(KeyType.Tab, KeyType.Enter);

        // encryption Yes, Exchange: Back, encryption Yes again, Exchange No
        await("Enhanced encryption", null);
        keys(KeyType.Enter);
        await("Exchange calendars", null);
        keys(KeyType.Tab, KeyType.Tab, KeyType.ReverseTab, KeyType.Enter);
        await("Enhanced encryption", null);
        keys(KeyType.Enter);
        await("Exchange calendars", null);
        keys(KeyType.Tab, KeyType.Enter);

        // Confirm lists each action once
        String confirm = await("Confirm", null);
        // Going back and choosing again must replace the earlier answers, not add to them. Each
        // action therefore appears exactly once.
        assertEquals(1, count(confirm, "Create the Listener Service \"Lab listener\""));
        assertEquals(1, count(confirm, "Provision Enhanced Encryption"));
        assertEquals(1, count(confirm, "Write new config.properties file"));
        keys(KeyType.Enter);
        await("Setup complete", null);
        keys(KeyType.Enter);
        wizard.join(20000);
        assertFalse(wizard.isAlive());

        // Relay: one listener created, one public key sent; on disk: one key, the config and the credentials
        assertEquals(1, relay.listenerServices().size());
        String listenerServiceId = relay.listenerServices().get(0).get("id").asText();
        assertEquals("Lab listener", relay.listenerServices().get(0).get("name").asText());
        // Exactly one PATCH means the public key was sent once despite the second pass through
        // encryption.
        assertEquals(1, relay.received().stream().filter(r -> r.method.equals("PATCH")).count());
        assertTrue(relay.getPublicKey() != null);
        assertFalse(new File("private1.der").exists());

        Properties config = new Properties();
        try (Reader reader = new FileReader(configFile)) {
            config.load(reader);
        }
        assertEquals(listenerServiceId, config.getProperty("listenerServiceId"));
        assertEquals("acme", config.getProperty("amqp.username"));
        assertEquals("127.0.0.1", config.getProperty("amqp.host"));
        // The config stores the canonical path of the key in the working folder.
        assertEquals(new File("private.der").getCanonicalPath(), config.getProperty("encryption.private_key_file"));

        // the listener's own token (client-credentials grant) works against Relay
        JsonNode credentials = RelayStandIn.MAPPER.readTree(new File("daemoncore.json"));
        // The token is decrypted with the listener id's UTF-8 bytes. It therefore only opens with
        // the id Relay assigned.
        String accessToken = new AesSecretKeyPasswordEncrypter().decrypt(credentials.get("accessToken").asText(),
            listenerServiceId.getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(relay.apiUri() + "listenerservices/" + listenerServiceId + "/config"))
            .header("Authorization", "Bearer " + accessToken).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
    }

    @Test
    public void existingListenerWithExchangeFoundByAutodiscover() throws Exception {
        relay.putListenerService("ls-1", "Front desk");
        relay.approve(await("Sign in to Relay", "code (L\\w+)\\."));
        // an empty choice is refused; then the existing listener, no encryption, Exchange
        await("Choose a Listener Service", null);
        keys(KeyType.Tab, KeyType.Enter);
        await("Please choose a Listener Service", null);
        // Enter closes the message. The rest moves back to the list, picks the second entry and
        // continues.
        keys(KeyType.Enter, KeyType.ReverseTab, KeyType.ReverseTab, KeyType.ArrowDown, KeyType.Enter, KeyType.Enter);
        await("Enhanced encryption", null);
        keys(KeyType.Tab, KeyType.Enter);
        await("Exchange calendars", null);
        keys(KeyType.Enter);
        await("Exchange settings", null);
        keys(KeyType.Tab);
        type("svc@corp.example");
        keys(KeyType.Tab);
        type("Secret1");
        keys(KeyType.Tab);
        type("CORP");
        keys(KeyType.Tab, KeyType.Tab, KeyType.Enter);
        // Autodiscover has resolved the EWS URL to the Exchange server on exchangePort.
        await("EWS URL: http://127.0.0.1:" + exchangePort, null);
        keys(KeyType.Tab, KeyType.Enter);
        await("The connection to Exchange works.", null);
        keys(KeyType.Enter, KeyType.Tab, KeyType.Enter);
        await("Confirm", null);
        keys(KeyType.Enter);
        await("Setup complete", null);
        keys(KeyType.Enter);
        wizard.join(20000);

        Properties config = new Properties();
        try (Reader reader = new FileReader(configFile)) {
            config.load(reader);
        }
        assertEquals("ls-1", config.getProperty("listenerServiceId"));
        // soapUri comes from autodiscover, not from typed input.
        assertEquals("http://127.0.0.1:" + exchangePort + "/EWS/Exchange.asmx", config.getProperty("calendar.exchange.soapUri"));
        assertEquals("svc@corp.example", config.getProperty("calendar.exchange.username"));
        assertEquals("CORP", config.getProperty("calendar.exchange.domain"));
        // The password is stored encrypted, keyed by the user name's UTF-8 bytes.
        assertEquals("Secret1", new AesSecretKeyPasswordEncrypter().decrypt(config.getProperty("calendar.exchange.password"),
            "svc@corp.example".getBytes(StandardCharsets.UTF_8)));
        // Encryption was declined, so no key path is written.
        assertFalse(config.containsKey("encryption.private_key_file"));
    }

    @Test
    public void cancelAtConfirmWritesNothing() throws Exception {
        relay.putListenerService("ls-1", "Front desk");
        toConfirmWithEncryptionWithoutExchange();
        keys(KeyType.Tab, KeyType.Enter);
        await("Quit setup?", null);
        keys(KeyType.Enter);
        wizard.join(20000);
        assertFalse(wizard.isAlive());
        assertFalse(configFile.exists());
        assertFalse(new File("daemoncore.json").exists());
        assertFalse(new File("private.der").exists());
        // Nothing reaches Relay before Confirm is accepted.
        assertEquals(0, relay.received().stream().filter(r -> r.method.equals("PATCH")).count());
    }

    @Test
    public void publicKeyRefusedByRelayEndsSetup() throws Exception {
        // the login token expires while the Confirm screen is open, so Relay refuses the public key (401)
        relay.putListenerService("ls-1", "Front desk").setTokenLifetimeSeconds(3);
        toConfirmWithEncryptionWithoutExchange();
        // 3 s plus the time already spent reaching Confirm places the PATCH after expiry.
        Thread.sleep(3000);
        keys(KeyType.Enter);
        await("Unable to set up enhanced encryption.", null);
        keys(KeyType.Enter);
        wizard.join(20000);
        // The refused PATCH is the last request, so nothing is sent after the failure.
        assertEquals("PATCH", relay.received().get(relay.received().size() - 1).method);
        assertFalse(configFile.exists());
    }

    private void toConfirmWithEncryptionWithoutExchange() throws InterruptedException {
        relay.approve(await("Sign in to Relay", "code (L\\w+)\\."));
        await("Choose a Listener Service", null);
        keys(KeyType.ArrowDown, KeyType.Enter, KeyType.Enter);
        await("Enhanced encryption", null);
        keys(KeyType.Enter);
        await("Exchange calendars", null);
        keys(KeyType.Tab, KeyType.Enter);
        await("Confirm", null);
    }

    private void keys(KeyType... keyTypes) throws InterruptedException {
        for (KeyType keyType : keyTypes) {
            terminal.addInput(new KeyStroke(keyType));
            // The pause lets the GUI handle each key, such as a focus change, before the next one.
            // type() sends characters without pausing.
            Thread.sleep(100);
        }
    }

    private void type(String text) {
        for (char c : text.toCharArray()) {
            terminal.addInput(new KeyStroke(c, false, false));
        }
    }

    /**
     * Waits until the screen shows the text; returns the screen, or the first group of the pattern if one is given.
     */
    private String await(String text, String pattern) throws InterruptedException {
        // The text is matched literally. DOTALL lets the optional pattern follow it anywhere later
        // on the screen.
        Pattern regex = Pattern.compile(Pattern.quote(text) + (pattern == null ? "" : ".*" + pattern), Pattern.DOTALL);
        // With an empty text and no pattern, this empty start already matches and no wait happens.
        String screen = "";
        Matcher matcher = regex.matcher(screen);
        // 400 polls of 50 ms give a limit of about 20 s.
        for (int i = 0; i < 400 && !matcher.find(); i++) {
            Thread.sleep(50);
            screen = screen();
            // Runs of whitespace and box borders collapse to one space, so text wrapped across
            // lines or boxes still matches.
            matcher = regex.matcher(screen.replaceAll("[\\s│]+", " "));
        }
        // find(0) searches again from the start. On failure the raw screen is printed.
        assertTrue("not on screen: " + text + "\n" + screen, matcher.find(0));
        // Gives the GUI time after drawing before the test sends keys.
        Thread.sleep(200);
        // The returned screen is the raw one, with line breaks and borders, not the collapsed
        // text.
        return pattern == null ? screen : matcher.group(1);
    }

    private String screen() {
        StringBuilder screen = new StringBuilder();
        TerminalSize size = terminal.getTerminalSize();
        for (int row = 0; row < size.getRows(); row++) {
            for (int column = 0; column < size.getColumns(); column++) {
                screen.append(terminal.getCharacter(column, row).getCharacterString());
            }
            screen.append('\n');
        }
        return screen.toString();
    }

    private static int count(String text, String part) {
        // The -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "a,b," split on "," gives 3 pieces, which is 2 matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
