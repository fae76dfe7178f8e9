package vc.bjn.catalyst.listenerservice.config;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.gui2.AbsoluteLayout;
import com.googlecode.lanterna.gui2.ComponentRenderer;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextGUIGraphics;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;
import com.googlecode.lanterna.terminal.Terminal;
import com.googlecode.lanterna.terminal.ansi.CygwinTerminal;
import com.googlecode.lanterna.terminal.ansi.UnixTerminal;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Setup application configuration.
 */
@Configuration
@Profile(Profiles.SETUP)
public class SetupApplicationConfig {

    /**
     * Creates the lanterna terminal that is being used to render the GUI.
     *
     * @return The {@link Terminal} instance
     * @throws IOException if the fallback terminal can't be created.
     */
    @Bean
    public Terminal getLanternaTerminal() throws IOException {
        // Stays null only until one of the branches below assigns it. An IOException from the
        // fallback constructors propagates.
        Terminal terminal = null;

        try {
            // Any failure here, Errors included, falls through to a terminal on the standard
            // streams.
            DefaultTerminalFactory terminalFactory = new DefaultTerminalFactory();
            // Allows the factory to open an emulator window. The title and the 132x43 size below
            // apply to that window.
            terminalFactory.setAutoOpenTerminalEmulatorWindow(true);
            terminalFactory.setTerminalEmulatorTitle("Acme Bridge Listener Service setup");
            terminalFactory.setInitialTerminalSize(new TerminalSize(132, 43));
            terminal = terminalFactory.createTerminal();
        } catch (Throwable t) {
            // Fall back to a terminal on the process's standard streams
            boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

            if (isWindows) {
                terminal = new CygwinTerminal(System.in, System.out, Charset.forName(System.getProperty("file.encoding")));
            } else {
                terminal = new UnixTerminal(System.in, System.out, Charset.forName(System.getProperty("file.encoding")));
            }
        }

        return terminal;
    }

    /**
     * Creates the screen capable of showing the terminal on.
     * This screen will be used by the {@link MultiWindowTextGUI} to draw itself on.
     *
     * @param terminal The {@link Terminal} instance we're creating the screen for
     * @return the screen instance.
     * @throws IOException if the screen can't be started.
     */
    @Bean
    public Screen getLanternaScreen(Terminal terminal) throws IOException {
        Screen screen = new TerminalScreen(terminal);
        // The screen is started before the GUI bean draws on it.
        screen.startScreen();
        return screen;
    }

    /**
     * Prepares the text GUI being used to render the terminal.
     *
     * @param screen the screen instance.
     * @return the multi window text gui.
     */
    @Bean
    public MultiWindowTextGUI getLanternaMultiWindowTextGUI(Screen screen) {
        // Concurrent set, because the AWT close handler runs on a different thread from the ones
        // blocked in waitForWindowToClose.
        final Set<Window> closeListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());

        MultiWindowTextGUI textGUI = new MultiWindowTextGUI(screen) {
            @Override
            public void waitForWindowToClose(Window window) {
                // A window is tracked only while some thread is blocked waiting for it to close.
                closeListeners.add(window);
                super.waitForWindowToClose(window);
                closeListeners.remove(window);
            }
        };

        // This assumes the Screen bean is a TerminalScreen; any other type throws
        // ClassCastException.
        Terminal terminal = ((TerminalScreen) screen).getTerminal();

        // Only an emulator terminal is an AWT window. Text terminals get no close handler.
        if (java.awt.Window.class.isAssignableFrom(terminal.getClass())) {
            ((java.awt.Window) terminal).addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    for (Window closeListener : closeListeners) {
                        // Detaching each awaited window from the GUI releases the threads blocked
                        // on it when the emulator window is closed.
                        closeListener.setTextGUI(null);
                    }
                    closeListeners.clear();
                }
            });
        }

        textGUI.setBlockingIO(false);
        // With no windows left the GUI reports EOF, so its processing ends after the last window
        // closes.
        textGUI.setEOFWhenNoWindows(true);

        // The background size is taken once from the terminal at creation and is not updated when
        // the terminal is resized.
        Panel background = new BackgroundPanel(screen.getTerminalSize());
        textGUI.getBackgroundPane().setComponent(background);
        return textGUI;
    }

    /**
     * Class for rendering a panel.
     *
     */
    private static final class BackgroundPanel extends Panel {

        private final TerminalSize size;

        private BackgroundPanel(TerminalSize size) {

            this.size = size;

            // Children of this panel are placed at explicit coordinates.
            setLayoutManager(new AbsoluteLayout());
        }

        @Override
        protected ComponentRenderer<Panel> createDefaultRenderer() {

            return new ComponentRenderer<Panel>() {
                @Override
                public TerminalSize getPreferredSize(Panel component) {

                    return size;
                }

                @Override
                public void drawComponent(TextGUIGraphics graphics, Panel component) {

                    // The whole panel is filled blue first, and the title is then drawn in white
                    // at the top-left corner.
                    graphics.setBackgroundColor(TextColor.ANSI.BLUE).fill(' ');

                    graphics.setForegroundColor(TextColor.ANSI.WHITE);

                    graphics.setBackgroundColor(TextColor.ANSI.BLUE);

                    graphics.putString(0, 0, "Acme Bridge");
                }
            };
        }
    }
}
