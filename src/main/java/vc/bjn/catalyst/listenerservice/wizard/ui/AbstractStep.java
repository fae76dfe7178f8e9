/*
 * Provides the shared base for setup-wizard steps: injected text GUI, screen, relay HTTP client
 * and configuration, plus localized message lookup, SpEL templating of messages, authenticated
 * REST targets and paragraph wrapping. After injection, init reads the terminal width once and
 * derives the dialog width that subclasses use for layout. Subclasses supply onCreate,
 * onPostCreate and getNextStep, while onStart and onStop toggle the flag that isActive reports.
 */
package vc.bjn.catalyst.listenerservice.wizard.ui;

import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.screen.Screen;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.apache.commons.lang.WordUtils;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.SpelEvaluationException;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.listenerservice.wizard.model.LoginInfo;
import vc.bjn.helios.security.web.auth.jwt.HttpBearerTokenAuthFeature;

/**
 * Wizard steps do flow control, implement dialogs / forms, validate user input,
 * and populate model objects with settings.
 */
@Profile("setup")
public abstract class AbstractStep {

  /**
   * Templates mark expressions with ${ and }, so a bundle string such as "Hello ${name}" has only
   * the part inside the braces evaluated.
   */
  protected static final TemplateParserContext PARSER_CONTEXT = new TemplateParserContext("${", "}");
  protected static final ExpressionParser SPEL_EXPRESSION_PARSER = new SpelExpressionParser();

  /**
   * Accepts both LF and CRLF line endings, so wrapParagraphs splits paragraphs the same way either
   * way.
   */
  private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r?\\n");

  @Autowired
  protected MultiWindowTextGUI textGUI;

  @Autowired
  protected Screen screen;

  /**
   * Each getWebTarget call obtains its client through this provider instead of holding one client
   * directly.
   */
  @Autowired
  @Qualifier("httpClient.relay")
  protected Provider<Client> client;

  @Autowired
  protected ConfigurationInfo configurationInfo;

  /**
   * Used when the api.uri property is absent; every request path is appended to this root.
   */
  @Value("${api.uri:https://relay.example/api/}")
  protected String apiRoot;

  protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

  protected int screenWidth;
  protected int dialogWidth;

  protected boolean active = false;

  @PostConstruct
  public void init() {
    // Read once at init, so a later terminal resize does not change either width.
    screenWidth = screen.getTerminalSize().getColumns();
    // Wide terminals get 60% and narrower ones 80%, truncated by the cast: 100 columns gives 60,
    // while exactly 80 gives 64.
    dialogWidth = screenWidth > 80
        ? (int) (screenWidth * .6)
        : (int)(screenWidth * .8);
  }

  /**
   * Called when the step is the current step.
   */
  public void onStart() {
    this.active = true;
  }


  /**
   * Called when the step moves to the next (or previous) step.
   */
  public void onStop() {
    this.active = false;
  }

  /**
   * Is this step the current step?
   * @return whether this step is the current step
   */
  public boolean isActive() {
    return active;
  }

  /**
   * Called prior to onCreate.
   * @return whether we going to do something else!
   */
  public FlowControl onPreCreate() {
    return null;
  }


  public abstract void onCreate();

  public abstract FlowControl getNextStep();

  protected String getString(String resource) {
    // Throws MissingResourceException if the key is not in the bundle.
    return strings.getString(resource);
  }

  // renders a resource string as a SpEL template against the given parameters
  protected String renderString(String resource, Map<String, Object> parameters) {
    String messageTemplate = strings.getString(resource);
    StandardEvaluationContext context = new StandardEvaluationContext();
    // Lets the template read map keys as properties, so ${name} resolves to
    // parameters.get("name").
    context.addPropertyAccessor(new MapAccessor());
    context.setRootObject(parameters);
    String message;
    try {
      message =
          SPEL_EXPRESSION_PARSER.parseExpression(messageTemplate, PARSER_CONTEXT).getValue(context, String.class);
    } catch (SpelEvaluationException e) {
      // An evaluation failure returns the raw template between markers rather than throwing;
      // template parse errors are not caught here.
      message = "[??]" + messageTemplate + "[??]";
    }
    return message;
  }


  protected WebTarget getWebTarget(String path, LoginInfo loginInfo) {
    WebTarget webTarget;
    // A null login gives an unauthenticated target, an OAuth token takes precedence as a bearer
    // token, and otherwise basic credentials from username and password are used.
    if (loginInfo == null) {
      webTarget = client.get().target(apiRoot).path(path);
    } else if (loginInfo.getOauth() != null) {
      webTarget = client.get().target(apiRoot).path(path).register(new HttpBearerTokenAuthFeature(loginInfo.getOauth().getAccessToken()));
    } else {
      webTarget = client.get().target(apiRoot).path(path)
          .register(HttpAuthenticationFeature.basicBuilder().credentials(loginInfo.getUsername(), loginInfo.getPassword()).build());
    }
    return webTarget;
  }

  public abstract void onPostCreate();

  public static String wrapParagraphs(String paragraph, int maxLineLength) {
    // Each line is wrapped on its own and rejoined with LF, so "a\r\nb" becomes "a\nb"; trailing
    // empty lines are dropped by split.
    String[] sentences = NEWLINE_PATTERN.split(paragraph);
    StringBuilder result = new StringBuilder();
    for (String sentence : sentences) {
      // Adds the separator only between lines, so the result has no leading newline.
      if (result.length() > 0) {
        result.append('\n');
      }
      result.append(WordUtils.wrap(sentence, maxLineLength));
    }
    return result.toString();
  }

}
