/*
 * Serves as the command-line entry point and picks one mode from the parsed options or from -D
 * system properties: help, version, password encryption, log upload, setup wizard, key pair
 * generation, version check, mail server discovery or connection test, proxy detection, auth code
 * wait, or the default long-running listener. Most modes set up logging, then build the shared
 * Spring context with a mode-specific profile, fetch one bean, print a result and exit. The
 * listener mode reads the active config file, pushes proxy settings and a password decryption
 * service into CustomContainerProvider, starts the listener, then parks the main thread on a
 * monitor until interrupt() or shutdown() wakes it. On wake-up it closes the connection holders,
 * interrupts the remaining non-daemon threads, closes the context and exits with the code that
 * shutdown() may have stored.
 */
package vc.bjn.catalyst.listenerservice;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.FileAlreadyExistsException;
import java.security.CodeSource;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.CustomContainerProvider;
import vc.bjn.catalyst.listenerservice.logging.LogSender;
import vc.bjn.catalyst.listenerservice.logging.PermissionsAwareRollingFileAppender;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryResult;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryService;
import vc.bjn.catalyst.listenerservice.service.authentication.AuthCodeReceiverService;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.service.encryption.RSAKeyPairService;
import vc.bjn.catalyst.listenerservice.service.systemproxycheck.ProxyInfo;
import vc.bjn.catalyst.listenerservice.service.systemproxycheck.SystemProxyCheckService;
import vc.bjn.catalyst.listenerservice.service.userswitcher.JnaUserSwitcherService;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherException;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherService;
import vc.bjn.catalyst.listenerservice.service.versioncheck.VersionCheckService;
import vc.bjn.catalyst.listenerservice.wizard.SetupWizard;
import vc.bjn.catalyst.remote.CloseableResourceHolder;

/**
 * Entry point for Listener Service.
 *
 */
@SuppressWarnings("PMD.GodClass")
public class ListenerServiceMain {

    static {
        // Set in the static initializer so the JVM is told to use the OS proxy settings before
        // main or any bean opens a network connection.
        System.setProperty("java.net.useSystemProxies", "true");
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerServiceMain.class);

    /**
     * The one shared Spring context, built by the first createSpringContext call; it stays null in
     * modes that never create one, such as help, version and log upload.
     */
    public static ConfigurableApplicationContext context;

    /**
     * Kept after parsing so showHelp can print the same option set that parseArgs registered.
     */
    private static Options options;

    private static CommandLine commandLine;

    /**
     * Set by interrupt() and checked by the wait loop in listen(), so a wake-up that comes before
     * or apart from notify still ends the wait.
     */
    private static boolean interrupted;

    /**
     * Defaults to 0; shutdown() overwrites it before waking listen(), which passes it to
     * System.exit.
     */
    private static int exitCode;

    /**
     * Monitor that the main thread waits on in listen() and that interrupt() notifies.
     */
    private static final Object WAITER = new Object();

    /**
     * Matches any os.name that contains "windows" once lower-cased; it controls the help layout
     * and whether log file ownership is changed.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");

    /**
     * Set only once listen() has started the listener, so an interrupt() that comes earlier sets
     * just the flag and the notify.
     */
    private static Thread mainThread;

    /**
     * Checks are made in this order and only the first match runs, so "--version -DcheckVersion"
     * only prints the version. Command-line options are tested before the -D system properties,
     * and the listener starts only when none of them is present.
     */
    public static void main(String[] args) {
        commandLine = parseArgs(args);

        Properties systemProperties = System.getProperties();

        // Commons CLI matches hasOption against both the short and long names, so "-h" and
        // "--help" both land here.
        if (commandLine.hasOption("help")) {
            showHelp();
        } else if (commandLine.hasOption("version")) {
            showVersion();
        } else if (commandLine.hasOption("encrypt-password")) {
            doEncryptPassword();
        } else if (commandLine.hasOption("upload-logs")) {
            doUploadLogs();
        } else if (commandLine.hasOption("setup")) {
            setup();
        } else if (systemProperties.containsKey("generateKeyPair")) {
            generateKeypair();
        } else if (systemProperties.containsKey("checkVersion")) {
            checkLatestVersion();
        } else if (systemProperties.containsKey("autodiscoverExchange")) {
            autodiscoverExchange();
        } else if (systemProperties.containsKey("testExchange")) {
            testExchange();
        } else if (systemProperties.containsKey("detectProxy")) {
            detectProxy();
        } else if (systemProperties.containsKey("waitForCode")) {
            waitForCode();
        } else {
            start();
        }
    }

    /**
     * Runs the interactive wizard under the SETUP profile with setup logging, then exits 0 once
     * wizard.start() returns.
     */
    protected static void setup() {
        initLogging("setup");
        createSpringContext(Profiles.SETUP);
        SetupWizard wizard = context.getBean(SetupWizard.class);
        wizard.start();
        System.exit(0);
    }

    /**
     * Exits with status 1 if the active config file is missing or cannot be read or parsed.
     * Otherwise it builds the context with the DEFAULT profile plus one transport profile and
     * hands over to listen(), which does not return.
     */
    protected static void start() {
        // check for configuration file presence
        if (!ApplicationConfig.getActiveConfigFile().exists()) {
            printSetupHelp();
            System.exit(1);
        }

        // A null profile makes initLogging load the "default" log4j overlay.
        initLogging(null);
        String version = BuildVersion.get().getVersion();
        LOGGER.info("Blue Jeans Relay Listener Service {} starting.", (version == null ? "dev" : version));

        // AMQP stays the transport unless the file's transport property, once trimmed, equals the
        // WEBSTOMP profile name exactly. Any other value, or none, keeps AMQP.
        String transport = Profiles.AMQP;
        // propagate Relay proxy setup to Websocket client config
        File activeConfigFile = ApplicationConfig.getActiveConfigFile();
        try (InputStream is = new FileInputStream(activeConfigFile)) {
            Properties properties = new Properties();
            properties.load(is);
            String propFileTransport = properties.getProperty("transport", "").trim();
            if (Profiles.WEBSTOMP.equals(propFileTransport)) {
                transport = Profiles.WEBSTOMP;
            }
            // A malformed proxy.uri throws URISyntaxException here, which the catch below turns
            // into exit status 1 before any context is built.
            initSPIproxySettings(properties);
        } catch (IOException | URISyntaxException e) {
            LOGGER.warn("Failed to process {}. Please fix errors to continue.", activeConfigFile, e);
            System.exit(1);
        }

        LOGGER.info("Using transport {}", transport);
        // Both profiles are active together, so beans for the default profile and for the chosen
        // transport are all created.
        createSpringContext(Profiles.DEFAULT, transport);
        LOGGER.debug("Initializing SPI");
        // Must happen before listen() so the websocket container provider can decrypt the stored
        // proxy or Relay password when it first connects.
        CustomContainerProvider.setPasswordDecryptionService(context.getBean(PasswordDecryptionService.class));
        LOGGER.debug("Starting listener.");
        listen();
    }

    /**
     * Copies the proxy.* properties from the config file into the static fields of
     * CustomContainerProvider, which the websocket client reads when it connects. proxy.uri,
     * proxy.username and proxy.relay are trimmed, but the password is kept as written.
     * Boolean.valueOf makes proxy.relay true only for "true" in any letter case; every other value
     * gives false.
     */
    private static void initSPIproxySettings(Properties properties) throws URISyntaxException {
        String proxyUri = properties.getProperty("proxy.uri", "").trim();
        // explicitly check that the proxy is valid; if so, log and use
        if (!StringUtils.isEmpty(proxyUri)) {
            // Only done to raise URISyntaxException early for a non-blank but malformed value; the
            // parsed result is thrown away.
            new URI(proxyUri); // just check it parses
        }
        boolean proxyRelay = Boolean.valueOf(properties.getProperty("proxy.relay", "false").trim());
        String proxyUsername = properties.getProperty("proxy.username", "").trim();
        String proxyPassword = properties.getProperty("proxy.password", "");
        if (proxyUri != null) {
            LOGGER.info("Configuring Websocket proxy settings");
            CustomContainerProvider.setShouldUseProxy(proxyRelay);
            CustomContainerProvider.setProxyUri(new URI(proxyUri));
            CustomContainerProvider.setProxyUsername(proxyUsername);
            CustomContainerProvider.setProxyPassword(proxyPassword);
        }
    }

    /**
     * Prints the resolved config path and the raw config.file property, so a user can see which
     * file was expected and why it was not found.
     */
    private static void printSetupHelp() {
        // see if we can anticipate the jar name
        System.out.println("Property file is " + ApplicationConfig.getActiveConfigFile());
        System.out.println("File property is " + System.getProperty(ApplicationConfig.CONFIG_PROPERTY));
        System.out.println("No " + ApplicationConfig.getActiveConfigFile().getName() + " file was found. ");
        try {
            // The code source location is the jar or class directory this class was loaded from.
            // It can be null under some class loaders, and then only the first three lines are
            // printed.
            CodeSource codeSource = ListenerServiceMain.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return;
            }
            String path = codeSource.getLocation().getPath();
            // The location path is URL-encoded, so for example %20 becomes a space here before
            // File.getName takes the last path segment.
            path = URLDecoder.decode(path, "UTF-8");
            path = new File(path).getName();
            // When running from a class directory rather than a jar, the name does not end in .jar
            // and no wizard hint is printed.
            if (path.endsWith(".jar")) {
                System.out.println("You can run  java -jar " + path + " --setup  to run the setup wizard.");
            }
        } catch (UnsupportedEncodingException e) {
            // if this throws then there are huge problems elsewhere
            return;
        }

        return;
    }

    /**
     * Registers every option, keeping them in the static field for showHelp, and parses args with
     * the POSIX parser. An unknown option prints the parser's message and exits with status 1; any
     * other parse error is rethrown unchecked.
     */
    protected static CommandLine parseArgs(String[] args) {
        options = new Options();
        // Takes zero to two optional values. doEncryptPassword uses them only when there are
        // exactly two; otherwise it prompts on the console.
        options.addOption(OptionBuilder.withArgName("username> <password").hasOptionalArgs(2).withDescription("encrypt Relay password to store in config.properties").withLongOpt("encrypt-password").create("e"));
        options.addOption("u", "upload-logs", false, "upload recent log files and config data for analysis");
        options.addOption("s", "setup", false, "run the first-time setup wizard");
        options.addOption("v", "version", false, "show version information");
        options.addOption("h", "help", false, "show this help");
        // Has a long name only and takes up to three optional values: username, password and an
        // optional domain.
        options.addOption(OptionBuilder.withLongOpt("autodiscover-exchange").hasOptionalArgs(3).withDescription("with -DautodiscoverExchange: find the Exchange Web Services URL for <username> <password> [domain]").create());

        try {
            return new PosixParser().parse(options, args);
        } catch (UnrecognizedOptionException e) {
            System.out.println(e.getLocalizedMessage());
            System.exit(1);
            // unreachable, but the method still needs to return or throw here
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints the encrypted password to stdout. For example "-e u p" gives optionValues of length
     * 2, so "u" is the username and "p" the password. "-e u" gives length 1 and falls through to
     * the console prompts.
     */
    protected static void doEncryptPassword() {
        String[] optionValues = commandLine.getOptionValues("encrypt-password");
        String username;
        String password;
        if (optionValues != null && optionValues.length == 2) {
            password = optionValues[1];
            username = optionValues[0];
        } else {
            Console console = System.console();
            // System.console() is null when stdin or stdout is not a terminal, such as under a
            // pipe or a service manager; in that case help is shown and the process exits with
            // status 1.
            if (console == null) {
                showHelp();
                System.exit(1);
            }
            console.printf("username: ");
            username = console.readLine();
            console.printf("password: ");
            // readPassword does not echo the typed characters.
            password = new String(console.readPassword());
        }

        try {
            // The username's UTF-8 bytes go to the encrypter together with the password, so the
            // output is tied to that username. An encryption failure is only logged, and nothing
            // is printed to stdout.
            String encrypted = new AesSecretKeyPasswordEncrypter().encrypt(password, username.getBytes("UTF-8"));
            System.out.println(encrypted);
        } catch (EncryptionException | UnsupportedEncodingException e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    protected static void doUploadLogs() {
        new LogSender().readEmailAndSendLogs();
    }

    /**
     * Writes the private key to the file named by -DprivateKeyDestination, or to private.der in
     * the working directory, and prints the public key. The exit status tells the outcome: 0
     * success, 1 weak crypto policy, 2 file already exists, 3 algorithm missing, 4 any other I/O
     * error.
     */
    protected static void generateKeypair() {
        initLogging("setup");
        createSpringContext(Profiles.KEYPAIR);

        RSAKeyPairService service = context.getBean(RSAKeyPairService.class);
        String cmdLinePath = System.getProperty("privateKeyDestination", "private.der");
        File privateKeyFile = new File(cmdLinePath);

        try {
            byte[] publicKey = service.createKeyPair(privateKeyFile);
            // The MIME variant without line feeds prints the whole public key as one base64 line.
            String encodedPublicKey = Base64Variants.MIME_NO_LINEFEEDS.encode(publicKey);
            System.out.println(encodedPublicKey);
            System.exit(0);
        } catch (InvalidKeyException e) {
            System.out.println("Crypto strength is insufficient. Please install the unlimited strength crypto policy files.");
            System.exit(1);
        } catch (FileAlreadyExistsException e) {
            System.out.println("File already exists.");
            System.exit(2);
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Crypto algorithm is not supported with this installation of Java; key pair generation is unavailable.");
            System.exit(3);
        } catch (IOException e) {
            System.out.println(e.getLocalizedMessage());
            System.exit(4);
        }
    }

    /**
     * Maps the service's comparison to a word on stdout: -1 prints BEHIND, 0 CURRENT and 1 AHEAD.
     * A VersionCheckException prints the error and exits with status 1.
     */
    protected static void checkLatestVersion() {
        // Loads the "none" log4j overlay, keeping this mode's output to the result line.
        initLogging("none");
        createSpringContext(Profiles.VERSIONCHECK);

        VersionCheckService versionCheckService = context.getBean(VersionCheckService.class);
        try {
            int comparison = versionCheckService.compareSelfToLatestVersion();
            String result = null;
            switch (comparison) {
                case -1:
                    result = "BEHIND";
                    break;
                case 0:
                    result = "CURRENT";
                    break;
                case 1:
                    result = "AHEAD";
                    break;
            }
            System.out.println(result);

        } catch (ListenerServiceException.VersionCheckException e) {
            System.out.println("Error: " + e.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
     * Checks that at least a username and password were given, runs discovery and writes the
     * result to stdout as JSON through the context's ObjectMapper. For example two values "u p"
     * give domain "", and a third value is used as the domain.
     */
    protected static void autodiscoverExchange() {
        initLogging("none");
        createSpringContext(Profiles.EXCHANGE_AUTODISCOVER);

        String[] optionValues = commandLine.getOptionValues("autodiscover-exchange");
        String username;
        String password;
        String domain;

        String exampleMinimalUsage = "e.g. java -jar listenerservice.jar --autodiscover-exchange user@corp.com Password123";

        if (optionValues == null || optionValues.length == 0) {
            System.out.println("Error: username and password are required, " + exampleMinimalUsage);
            System.exit(1);
            // The return after System.exit only lets the compiler treat username and password as
            // assigned on every path below.
            return;
        } else if (optionValues.length == 1) {
            System.out.println("Error: password is required, " + exampleMinimalUsage);
            System.exit(1);
            return;
        } else {
            username = optionValues[0];
            password = optionValues[1];
            domain = optionValues.length >= 3 ? optionValues[2] : "";
        }

        ExchangeDiscoveryService exchangeDiscoveryService = context.getBean(ExchangeDiscoveryService.class);
        try {
            ExchangeDiscoveryResult discoveryResult = exchangeDiscoveryService.autodiscoverSoapUri(username, password, domain);
            context.getBean(ObjectMapper.class).writeValue(System.out, discoveryResult);
        } catch (ListenerServiceException.ExchangeDiscoveryException e) {
            System.out.println("Error: unable to autodiscover Exchange server");
            System.exit(1);
        } catch (IOException | EncryptionException e) {
            // Serialization or encryption failures are rethrown unchecked, ending the run with a
            // stack trace rather than the short error line.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads username, password, optional domain and soapUri from -D properties and runs a client
     * connection test. The process exits with status 1 if a required value is missing or the test
     * fails; on success nothing is printed.
     */
    protected static void testExchange() {
        initLogging("none");
        createSpringContext(Profiles.EXCHANGE_AUTODISCOVER);

        String username;
        String password;
        String domain;

        URI soapUri;

        String exampleMinimalUsage = "e.g. java -DtestExchange -Dusername=user@corp.com -Dpassword=Password123 -DsoapUri=https://mail.corp.com/EWS/Exchange.asmx -jar listenerservice.jar";

        username = System.getProperty("username");
        password = System.getProperty("password");
        // A blank -Ddomain= becomes null here, whereas autodiscoverExchange passes "" when no
        // domain is given.
        domain = Strings.emptyToNull(System.getProperty("domain"));

        try {
            // A missing soapUri defaults to "", which parses as an empty URI, so
            // URISyntaxException only catches malformed values. The empty case is caught by the
            // hasText check on soapUri.toString() below.
            soapUri = new URI(System.getProperty("soapUri", ""));
        } catch (URISyntaxException e) {
            System.out.println("Error: soapUri is required, " + exampleMinimalUsage);
            System.exit(1);
            return;
        }

        if (!StringUtils.hasText(username)) {
            System.out.println("Error: username is required, " + exampleMinimalUsage);
            System.exit(1);
        } else if (!StringUtils.hasText(password)) {
            System.out.println("Error: password is required, " + exampleMinimalUsage);
            System.exit(1);
        } else if (!StringUtils.hasText(soapUri.toString())) {
            System.out.println("Error: soapUri is required, " + exampleMinimalUsage);
            System.exit(1);
        } else {


            ExchangeDiscoveryService exchangeDiscoveryService = context.getBean(ExchangeDiscoveryService.class);
            try {
                exchangeDiscoveryService.testExchangeClient(username, password, domain, soapUri);
            } catch (ListenerServiceException.ExchangeDiscoveryException e) {
                System.out.println("Error: Exchange server connection test failed");
                System.exit(1);
            }
        }
    }

    /**
     * Prints the detected OS proxy settings as JSON. When the service finds nothing, a fresh
     * ProxyInfo with proxyRelay false is printed instead.
     */
    protected static void detectProxy() {
        initLogging("none");
        createSpringContext(Profiles.PROXYCHECK);

        SystemProxyCheckService systemProxyCheckService = context.getBean(SystemProxyCheckService.class);
        ProxyInfo proxyInfo = systemProxyCheckService.getSystemProxyInfo();
        if (proxyInfo == null) {
            proxyInfo = new ProxyInfo();
            proxyInfo.setProxyRelay(false);
        }

        try {
            context.getBean(ObjectMapper.class).writeValue(System.out, proxyInfo);
        } catch (BeansException | IOException e) {
            // Prints the literal "null" so a caller reading stdout still gets one parseable JSON
            // token.
            System.out.println("null");
        }
    }

    /**
     * Blocks inside the service until it receives an auth code; an I/O error is logged and the
     * method returns normally.
     */
    protected static void waitForCode() {
        initLogging("setup");
        createSpringContext(Profiles.CODE_RECEIVE);

        AuthCodeReceiverService service = context.getBean(AuthCodeReceiverService.class);

        try {
            service.waitForCode();
        } catch (IOException e) {
            LOGGER.error("Unable to wait for code due to error", e);
        }
    }

    protected static void showVersion() {
        BuildVersion buildVersion = BuildVersion.get();
        // May be null; the ternary then prints "null", and otherwise prints the build date shifted
        // into the America/Los_Angeles zone.
        DateTime date = buildVersion.getDate();
        System.out.println("Blue Jeans Relay Listener Service");
        System.out.println("version:   " + buildVersion.getVersion());
        System.out.println("revision:  " + buildVersion.getRevision());
        System.out.println("build:     " + buildVersion.getBuild());
        // noinspection ConstantConditions
        System.out.println("date:      " + (date == null ? date : date.withZone(DateTimeZone.forID("America/Los_Angeles"))));
    }

    /**
     * Prints usage for the registered options, wrapped at 78 columns, using a fixed jar name
     * instead of the real one.
     */
    protected static void showHelp() {
        // silly newline so we consume a line when no 'options:' line is printed
        String forceNewline = IS_WINDOWS ? "" : "\u00a0\n";
        // silly nbsp so the usage call wraps properly under Windows?

        String jarFilename = "listenerservice.jar";
        // HelpFormatter prints this as the usage line before the header text.
        String cmdLineSyntax = "java -jar " + jarFilename;
        String header = "\n" +
                "With no additional options, the Listener Service will connect to Relay and listen for commands.\n" +
                forceNewline +
                "options:\n" +
                forceNewline;
        String footer = "\n" +
                "Configuration settings will be read from config.properties in the same directory as the JAR.\n" +
                "An alternate path to config.properties may be specified with\n" +
                "java -Dconfig.file=../myconfig.properties -jar " + jarFilename;
        new HelpFormatter().printHelp(78, cmdLineSyntax, header, options, footer);
    }

    /**
     * Synchronized and guarded by the null check, so only the first call builds the context and
     * any later call, whatever its profiles, reuses it. The profiles must be set before register
     * and refresh, which is why the context is created empty and refreshed by hand.
     */
    private static synchronized void createSpringContext(String... profile) {
        if (context == null) {
            try {
                context = new AnnotationConfigApplicationContext();
                if (profile != null) {
                    context.getEnvironment().setActiveProfiles(profile);
                }
                // register it explicitly
                ((AnnotationConfigApplicationContext) context).register(ApplicationConfig.class);
                // manually refresh so profile can be set
                context.refresh();
                // and add a shutdown hook to cleanly shut down
                context.registerShutdownHook();
                LOGGER.debug("Finished setting up context.");
            } catch (BeanDefinitionStoreException e) {
                // A FileNotFoundException naming the config file is the expected "not set up yet"
                // case; it logs one short line and exits with status 1. Any other definition
                // failure is logged and rethrown.
                if (! (e.getCause().getClass().equals(FileNotFoundException.class)
                        && e.getCause().getMessage().contains(ApplicationConfig.CONFIG_FILENAME))) {
                    LOGGER.error("Unexpected error", e);
                    throw e;
                } else {
                    LOGGER.error("missing {}", ApplicationConfig.CONFIG_FILENAME);
                    System.exit(1);
                }
            } catch (BeanCreationException e) {
                // indexOfThrowable searches the whole cause chain and returns -1 if no match is
                // found. An encryption or discovery failure anywhere in that chain exits with
                // status 1 without logging the stack trace again.
                if (-1 != ExceptionUtils.indexOfThrowable(e, EncryptionException.class)) {
                    // error has already been printed and/or logged; bury stack trace
                    System.exit(1);
                } else if (-1 != ExceptionUtils.indexOfThrowable(e, ListenerServiceException.ExchangeDiscoveryException.class)) {
                    // error has already been printed and/or logged; bury stack trace
                    System.exit(1);
                } else {
                    // Any other bean creation failure is logged and rethrown, ending the mode with
                    // a stack trace.
                    LOGGER.error("Unexpected error", e);
                    throw e;
                }
            }
        }
    }

    /**
     * Safe to call from any thread. The flag is set before notify so the wait loop in listen()
     * cannot miss it. The main-thread interrupt covers the case where the main thread is blocked
     * somewhere other than WAITER.wait().
     */
    public static void interrupt() {
        interrupted = true;
        synchronized (WAITER) {
            WAITER.notify();
        }
        if (mainThread != null && mainThread.isAlive()) {
            mainThread.interrupt();
        }
    }

    /**
     * Starts the listener bean, then parks the calling thread until interrupt() runs, then shuts
     * everything down and calls System.exit, so this method never returns normally. If the cause
     * chain of a BeanCreationException holds an EncryptionException, the process exits with status
     * 1; otherwise the exception is rethrown.
     */
    private static void listen() {
        try {
            context.getBean(AbstractListener.class).listen();
        } catch (BeanCreationException e) {
            // peek at the cause chain; if an encryption error is in there, exit quietly
            if (-1 == ExceptionUtils.indexOfThrowable(e, EncryptionException.class)) {
                throw e;
            } else {
                System.exit(1);
            }
        }

        // Recorded only after the listener has started. An interrupt() before this point leaves
        // mainThread null and relies on the flag alone, which the loop checks before waiting.
        mainThread = Thread.currentThread();
        try {
            synchronized (WAITER) {
                // The loop, rather than a single wait, guards against spurious wake-ups and a
                // notify sent before this thread began waiting.
                while (!interrupted) {
                    WAITER.wait();
                }
            }
        } catch (InterruptedException e) {
            LOGGER.info("Interrupted, exiting");
        }

        LOGGER.info("Shutting down Listener Service.");

        // Every CloseableResourceHolder bean is closed one by one. A failure on one is swallowed
        // so the rest still get closed and the exit still happens.
        Map<String, CloseableResourceHolder> connections = context.getBeansOfType(CloseableResourceHolder.class);
        if (connections != null) {
            for (CloseableResourceHolder connection : connections.values()) {
                try {
                    connection.close();
                } catch (Throwable e) {
                    // suck it up
                }
            }
        }

        // Runs before context.close() so worker threads are asked to stop while their beans still
        // exist.
        interruptAllThreads();
        context.close();
        LOGGER.info("Exiting with exit code {}", exitCode);
        // The exit code is 0 unless shutdown() stored the action's code first.
        System.exit(exitCode);
    }

    @SuppressWarnings("deprecation")
    private static void interruptAllThreads() {
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        while (threadGroup.getParent() != null) {
            threadGroup = threadGroup.getParent();
        }
        // enumerate fills at most the array's length, so a full array may mean threads were cut
        // off. For example 10 active threads give an array of 20; if all 20 slots fill, it retries
        // with 40 until there is a spare slot.
        Thread[] threads = new Thread[threadGroup.activeCount() * 2];
        while(threadGroup.enumerate(threads, true) == threads.length) {
            threads = new Thread[threads.length * 2];
        }
        for (Thread thread : threads) {
            if (thread != null) {
                // Daemon threads and the calling thread are skipped; daemon threads do not keep
                // the JVM alive.
                if (thread.isAlive() && ! thread.isDaemon() && thread != Thread.currentThread()) {
                    LOGGER.debug("Interrupting thread {}", thread.getName());
                    thread.interrupt();
                }
            } else {
                // enumerate packs threads from index 0, so the first null slot marks the end of
                // the list.
                break; // no need to iterate any further
            }
        }
    }

    /**
     * Configures java.util.logging from logging.properties, then log4j from log4j.properties
     * overlaid by log4j-<profile>.properties, then routes JUL through SLF4J. For example a null
     * profile loads log4j-default.properties and "setup" loads log4j-setup.properties. On
     * non-Windows hosts with -Druns.user set, log file ownership is then handed to that user.
     */
    private static void initLogging(String profile) {
        if (profile == null) {
            profile = "default";
        }

        // First, configure JUL (used by Grizzly)
        try (InputStream julProperties = ListenerServiceMain.class.getClassLoader().getResourceAsStream("logging.properties")) {
            LogManager.getLogManager().readConfiguration(julProperties);
        } catch (SecurityException | IOException | NullPointerException e) {
            System.out.println("Failed to suck in java.util.logging configuration (needed for Grizzly).");
        }

        // Stops log4j from configuring itself automatically, so only the two files loaded below
        // apply.
        System.setProperty("log4j.defaultInitOverride", "true");
        PropertyConfigurator.configure(Loader.getResource("log4j.properties"));
        // The second configure call overlays the base file, so settings in the profile file
        // replace those in the base.
        PropertyConfigurator.configure(Loader.getResource("log4j-" + profile + ".properties"));

        // give bridge control over the root logger
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // redirect all java.util.logging logs to slf4j (and then to log4j) to capture those from Grizzly etc
        SLF4JBridgeHandler.install();

        if (! IS_WINDOWS) {
            // try to chown the logfile we're logging to
            String runAsUser = System.getProperty("runas.user");
            if (StringUtils.hasText(runAsUser)) {
                String runAsGroup;
                // figure out primary group
                try {
                    UserSwitcherService userSwitcherService = new JnaUserSwitcherService();
                    // If the user cannot be looked up, or user switching is not supported on this
                    // platform, the group falls back to a name equal to the user name.
                    runAsGroup = userSwitcherService.getUser(runAsUser).getPrimaryGroup().getName();
                } catch (UserSwitcherException | UnsupportedOperationException e) {
                    runAsGroup = runAsUser;
                }

                @SuppressWarnings("unchecked")
                Enumeration<Appender> allAppenders = (Enumeration<Appender>) org.apache.log4j.Logger.getRootLogger().getAllAppenders();
                Iterator<Appender> iterator = Iterators.forEnumeration(allAppenders);
                while (iterator.hasNext()) {
                    Appender appender = iterator.next();
                    // Only appenders of this type on the root logger are changed; every other
                    // appender keeps its default file ownership.
                    if (PermissionsAwareRollingFileAppender.class.isAssignableFrom(appender.getClass())) {
                        PermissionsAwareRollingFileAppender fileAppender = (PermissionsAwareRollingFileAppender) appender;
                        fileAppender.setFilePermissions("rw-rw-r--");
                        fileAppender.setFileOwner(runAsUser);
                        fileAppender.setFileGroup(runAsGroup);
                        // Applies owner, group and rw-rw-r-- to the file already open, since the
                        // setters alone take effect only for later log files.
                        fileAppender.applyPermissionsToCurrentLogFile();
                    }
                }
            }
        }
    }

    /**
     * Stores the exit code of the reason's action before calling interrupt(), so listen() exits
     * with that code once it wakes.
     */
    public static void shutdown(final ConnectionShutdownReason reason) {
        LOGGER.info("Shutting down with reason: {}", reason);
        exitCode = reason.getAction().getExitCode();
        interrupt();
    }
}
