package mivelia.ui.bits;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.UIU;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.slf4j.Logger;

/**
 * An HTML text pane with per-protocol click handlers.  Documents are
 * loaded synchronously, and each editor kit keeps its own style sheet.
 * The pane can be wrapped in a scrollable option dialog.
 */
public class WzdHTMLPane extends JTextPane {
    private static final String CONFIRM_BROWSER_FMT =
            "Click %1$s to open your web browser and go to##<b>%2$s</b>";
    private static final Logger LOGGER = Log.getFor(Log.Cat.GENERAL, "WzdHTML");
    private static final PrintStream DBG = Constants.toggledPrefixed("htmlpane");

    /**
     * Protocol click handlers.  The defaults are registered in the
     * constructor.  The map elements are packed, variable length arrays
     * of handlers, most recently added first, padded with {@code null}
     * at the end.
     */
    private Map<String, Callback[]> protos;

    /**
     * Background image to put behind the displayed component.  It also
     * sets a lower bound on the minimum size of the pane in the dialog.
     */
    private ImageIcon backgroundImage;

    /**
     * Whether the window containing the clicked link is hidden once a
     * click has been handled successfully.
     */
    private boolean closeWindowAfterClickHandled;

    private static final long serialVersionUID = 4962889979050043509L;

    public WzdHTMLPane() {
        super();

        this.protos = new HashMap<>();
        this.backgroundImage = null;
        this.closeWindowAfterClickHandled = false;

        // With this property, the component's font and foreground apply to text that has no style
        // of its own.
        this.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        // Top, left and right padding of 5 pixels, with no padding at the bottom.
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 0,    (5)));
        this.setEditable(false);
        /* Static configurations */
        this.addHyperlinkListener(this::hyperlinkActivated);

        /* Default click handlers */
        addClickHandler("http", this::clickWeb);
        addClickHandler("https", this::clickWeb);
        addClickHandler("file", this::clickFile);
    }

    @Override
    protected EditorKit createDefaultEditorKit() {
        return new HTMLEditorKit() {
            private StyleSheet styles;

            @Override
            public Document createDefaultDocument() {
                final HTMLDocument doc;

                doc = (HTMLDocument)super.createDefaultDocument();
                // A negative asynchronous load priority makes HTMLDocument load synchronously, so
                // the content is complete as soon as setText or setPage returns. The dialog sizing
                // in createSmarterDialog relies on this.
                doc.setAsynchronousLoadPriority(-1);
                return doc;
            }

            @Override
            public StyleSheet getStyleSheet() {
                // The kit's default style sheet is shared by every HTMLEditorKit. Wrapping it in a
                // private sheet keeps rules added through accessStyleSheet local to this pane
                // while still inheriting the default rules. The sheet is created lazily, so
                // setting it to null makes the next call build a fresh wrapper.
                if (this.styles == null) {
                    this.styles = new StyleSheet();
                    this.styles.addStyleSheet(super.getStyleSheet());
                }
                return this.styles;
            }

            @Override
            public void setStyleSheet(StyleSheet styles) {
                this.styles = styles;
            }
        };
    }

    public void setBackgroundImage(final ImageIcon icon) {
        this.backgroundImage = icon;
    }

    /**
     * Returns the previous setting.
     */
    public boolean setCloseAfterClicked(final boolean state) {
        boolean ret = this.closeWindowAfterClickHandled;

        this.closeWindowAfterClickHandled = state;
        return ret;
    }

    /**
     * Direct access to the style sheet.  Changes made to it will be
     * reflected in the display.
     */
    public StyleSheet accessStyleSheet() {
        // Valid only while the editor kit is an HTMLEditorKit; any other kit makes this cast throw
        // ClassCastException.
        return ((HTMLEditorKit)getEditorKit()).getStyleSheet();
    }

    /**
     * Add a click handler.  The protocol must not be {@code null}.  Multiple
     * handlers can be added to a single protocol; the most recently added
     * handlers are the first called.
     * 
     * @param protocol
     *            The protocol that will be clicked on.
     * 
     * @param handler
     *            The URI from the clicked element is provided to the handler,
     *            which returns {@code true} upon success (which will prevent
     *            other handlers from being called).
     * 
     * @throws NullPointerException
     *             For a {@code null} protocol or handler.
     */
    public void addClickHandler(final String protocol, final CallbackURI handler) {
        addClickHandlerImpl(Objects.requireNonNull(protocol, "null protocal argument"),
                Objects.requireNonNull(handler, "null handler argument"));
    }

    /**
     * Add a click handler for parsed URI elements.  The {@link URI} is
     * split up and the handler is invoked with each standard field.
     * <p>
     * Handlers registered for the protocol {@code *} are run for every
     * clicked link.
     * 
     * @param protocol
     *            Must not be {@code null}.
     * 
     * @param handler
     *            The URI elements from the clicked element is provided to
     *            the handler, which returns {@code true} upon success (which
     *            will prevent other handlers from being called).
     * 
     * @throws NullPointerException
     *             For a {@code null} protocol or handler.
     * 
     * @see #addClickHandler(String, CallbackURI)
     */
    public void addClickHandler(final String protocol, final CallbackElements handler) {
        addClickHandlerImpl(Objects.requireNonNull(protocol, "null protocal argument"),
                Objects.requireNonNull(handler, "null handler argument"));
    }

    /**
     * @see #addClickHandler(String, CallbackURI)
     * @see #addClickHandler(String, CallbackElements)
     */
    private void addClickHandlerImpl(final String protocol, final Callback callback) {
        Callback [] callbacks, result;

        callbacks = this.protos.get(protocol);
        if (callbacks == null) {
            // The first handler for a protocol gets room for three, leaving two null padding slots
            // for later additions.
            result = new Callback [1+2];
        } else {
            result = callbacks;
            // A full array, with its last slot occupied, is doubled before the shift so the new
            // first slot never pushes a handler off the end. For example, [a,b,c] plus d becomes
            // [d,a,b,c,null,null]; [a,b,null] plus d reuses the array as [d,a,b].
            if (callbacks[callbacks.length-1] != null) {
                result = new Callback [2*callbacks.length];
            }
            int ii = 0;

            for ( ; ii < callbacks.length && callbacks[ii] != null; ++ii) { }
            // System.arraycopy copies overlapping ranges as if through a temporary array, so
            // shifting the live entries right by one inside the same array is correct. The count
            // ii stops at the first null padding slot, so only packed entries move.
            System.arraycopy(callbacks, 0, result, 1, ii);
        }
        this.protos.put(protocol, result);
        // Storing into slot 0 after the put is safe because the map holds the same array
        // reference.
        result[0] = callback;
    }

    /* =-=-=-=-==-=-=-=-==-=-=-=-==-=-=-=-==-=-=-=-==-=-=-=-==-=-=-=- */

    private static final class URIBundle {
        public URI uri;

        /** The lower-case protocol scheme.  Always set.  Defaults to
          * "http" if it had been actually null. */
        public String proto;

        /** The components of the URI of the hyperlink, split up for
          * use with {@link CallbackElements} types. */
        public String special, host, file, ref;

        /**
         * Arrange the {@link URI} elements into our specific form.
         * 
         * @param uri
         *            the URI.  Must not be {@code null}.
         */
        public URIBundle(final URI uri) {
            this.uri = uri;

            this.proto = this.uri.getScheme();
            if (this.proto != null) {
                // Locale.ENGLISH keeps case mapping independent of the default locale, so protocol
                // keys match the lower-case keys registered in the constructor.
                this.proto = this.proto.toLowerCase(Locale.ENGLISH);
            } else {
                // A link with no scheme is treated as http and goes to the web handler.
                this.proto = "http";
            }
            this.special = this.uri.getSchemeSpecificPart();
            // Host is null for opaque or host-less URIs such as mailto: links.
            this.host = this.uri.getHost();
            if (this.host != null) {
                this.host = host.toLowerCase(Locale.ENGLISH);
            }
            this.file = this.uri.getPath();
            this.ref = this.uri.getFragment();
            DBG.format("protocol scheme <<%s>>, scheme-specific <<%s>>, host <<%s>>, file path <<%s>>, ref fragment <<%s>>%n", proto, special, host, file, ref);
        }
    }

    /** @see WzdHTMLPane.CallbackURI
      * @see WzdHTMLPane.CallbackElements
      */
    private interface Callback {
        /* empty */
    }

    /**
     * The click handler interface accepting an {@link URI}.  Its return
     * value determines if the handler was successful.
     * 
     * @see #addClickHandler(String, CallbackURI)
     * @see Callback
     */
    @FunctionalInterface
    public interface CallbackURI extends Callback {
        /**
         * Execute the click handler to do whatever is necessary.
         * 
         * @param uri
         *            The full URI which was clicked.
         * 
         * @return {@code true} for success.  Subsequent callbacks in
         *         the chain will not be invoked.
         */
        public boolean handleClick(final URI uri);
    }

    /**
     * The click handler interface accepting the URI broken into its
     * components.  Its return value determines if the handler was
     * successful.
     * @see #addClickHandler(String, CallbackElements)
     * @see Callback
     */
    @FunctionalInterface
    public interface CallbackElements  extends Callback {
        /**
         * Execute the click handler to do whatever is necessary with
         * the relevant pieces of the {@link URI}.
         * 
         * @param protocol
         *            The lower-case protocol or scheme of the URI.
         * 
         * @param special
         *            The scheme-specific part of the URI.
         * 
         * @param host
         *            The lower-case host name, or {@code null}.
         * 
         * @param file
         *            The path of the URI, if one is given.
         * 
         * @param ref
         *            The fragment of the URI, if one is given.
         * 
         * @return {@code true} for success.  Subsequent callbacks in
         *         the chain will not be invoked.
         */
        public boolean handleClick(
                final String protocol, final String special,
                final String host, final String file, final String ref
        );
    }

    /**
     * Dispatches the hyperlink to the handlers registered for its
     * protocol, then to the handlers registered for {@code *}.  If a
     * handler succeeded and {@link #setCloseAfterClicked(boolean)} is
     * set, the window containing the link is hidden.
     * 
     * @param event
     *            The event that gave rise to the method invocation.
     */
    private void hyperlinkActivated(final HyperlinkEvent event) {
        // Hover enter and exit events are ignored; only clicks dispatch.
        if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }

        final URL url;
        URI uri;
        final URIBundle handling;
        boolean success;

        url = event.getURL();
        DBG.format("link activated; getURL is %s%n", url);
        try {
            // getURL is null when the link text could not be turned into a URL, for example when
            // its protocol has no URL handler.
            if (url != null) {
                uri = url.toURI();
            } else {
                /* Fall back to the raw link text when no URL was built. */
                final String desc = event.getDescription();
                DBG.format("URI translation given <<%s>>%n", desc);
                uri = new URI(desc);
            }
            // Normalizing removes "." and ".." segments before handlers see the path.
            uri = uri.normalize();
            DBG.format("URI is %s%n", uri);
        } catch (URISyntaxException e) {
            LOGGER.error("hyperlink failure", e);
            LOGGER.error(InformInquire.informErrorText(
                    "Malformed URL",
                    "The URL '%s' cannot be parsed.",
                    url
            ));
            return;
        }
        handling = new URIBundle(uri);
        success = runProtocolHandlers(
                handling.proto,
                this.protos.get(handling.proto),
                handling, true
        );
        // The wildcard handlers always run, even after a protocol handler succeeded, because |=
        // evaluates its right side unconditionally. Success from either pass is enough to close
        // the window.
        success |= runProtocolHandlers(
                handling.proto,
                this.protos.get("*"),
                handling, false
        );
 
        /* Dismiss, using the window of the event source. */
        {
            Object source = event.getSource();
            if (source instanceof Component) {
                if (this.closeWindowAfterClickHandled && success) {
                    Window window = SwingUtilities.getWindowAncestor((Component)source);
                    window.setVisible(false);
                }
            } else {
                LOGGER.error("hyperlink source error; source was type {} data {}",
                                source.getClass().getName(), source.toString());
            }
        }
    }

    /**
     * @param protocol
     *            The protocol of the link.
     * 
     * @param callbacks
     *            The handlers to run, or {@code null} if none are
     *            registered.
     * 
     * @param uriBundle
     *            The parsed link.
     * 
     * @param report
     *            Whether to log a warning when no handler is registered
     *            or none succeeded.  The {@code *} wildcard pass does not
     *            set this.
     * 
     * @return {@code true} for success, {@code false} for error.
     */
    private boolean runProtocolHandlers(
            final String protocol,
            final Callback [] callbacks,
            final URIBundle uriBundle,
            final boolean report
    ) {
        boolean ret = false;

        if (callbacks == null) {
            if (report) {
                // Only the protocol pass reports; the wildcard pass stays silent when nothing is
                // registered for it.
                LOGGER.warn("Unregistered protocol '{}', report to TENS:  {}", uriBundle.proto, uriBundle.uri);
            }
            return false;
        } 

        try {
            for (Callback cb : callbacks) {
                // Null entries are the padding at the end of the packed handler arrays.
                if (cb == null) { continue; }
                DBG.format("<<%s>> going to %s handler %h%n",
                        uriBundle.uri, uriBundle.proto, cb);
                if (cb instanceof CallbackURI) {
                    ret = ((CallbackURI)cb).handleClick(uriBundle.uri);
                } else if (cb instanceof CallbackElements) {
                    ret = ((CallbackElements)cb).handleClick(
                            uriBundle.proto, uriBundle.special,
                            uriBundle.host, uriBundle.file, uriBundle.ref
                    );
                }
                DBG.format("  \\--> handled=%s%n", ret);
                if (ret) { break; }
            }
        } catch (Throwable e) {
            LOGGER.error("Error during '{}' click handler", uriBundle.proto, e);
            return false;
        }

        if (! ret && report) {
            LOGGER.warn("Failed to handle protocol, report to TENS:  {}", uriBundle.uri);
        }
        return ret;
    }

    /**
     * The web browser handler.  Asks the user before launching the
     * browser.
     * 
     * @param reference
     *            The URI that came into the web handler.
     * 
     * @return {@code true} if the launch was successful or the user
     *         declined it.
     */
    private boolean clickWeb(final URI reference) {
        LOGGER.info("Querying for web browser:  {}", reference);
        if (! Desktop.isDesktopSupported()) {
            LOGGER.error(InformInquire.informErrorText(
                        "Cannot open URL",
                        "The AWT Desktop is unsupported on this platform."
            ));
            return false;
        }

        // Safety first
        String OK, Cancel;
        int ans;

        OK = UIManager.getString("OptionPane.okButtonText");
        Cancel = UIManager.getString("OptionPane.cancelButtonText");
        ans = InformInquire.inquire(
                this,
                "Launch web browser?",
                -1,
                String.format(CONFIRM_BROWSER_FMT, OK, reference),
                1, OK,
                2, Cancel
        );
        if (ans != 1) {
            // A declined or dismissed prompt still reports success. This stops later handlers in
            // the chain and lets close-after-click hide the window. Only an answer of 1, the OK
            // choice passed below, launches the browser.
            return true;
        }

        LOGGER.info("Launching web browser:  {}", reference);
        try {
            Desktop.getDesktop().browse(reference);
        } catch (UnsupportedOperationException | IOException | IllegalArgumentException e) {
            LOGGER.error("Error from AWT Desktop browse on '{}'", reference);
            LOGGER.error("error continues", e);
            LOGGER.error(InformInquire.informErrorText(
                        "Cannot open URL",
                        "Cannot open '%s' in a web browser:  %s",
                        reference, Log.d(e)
            ));
            return false;
        }

        return true;
    }

    /**
     * The file manager handler.
     * 
     * @param reference
     *            The URI that came into the file handler.
     * 
     * @return {@code false} if no path could be built from the URI.
     */
    private boolean clickFile(final URI reference) {
        LOGGER.info("Launching file manager:  {}", reference);

        Path target = null;
        RuntimeException failure = null;
        String announceFailure = null;
        try {
            // Paths.get(URI) throws IllegalArgumentException for URIs it cannot turn into a path,
            // and FileSystemNotFoundException when the scheme's filesystem is not available.
            target = Paths.get(reference);
        } catch (IllegalArgumentException ex) {
            failure = ex;
            announceFailure = "Cannot parse '%s' due to malformed URL:  %s";
        } catch (FileSystemNotFoundException ex) {
            failure = ex;
            announceFailure = "The filesystem of '%s' does not exist:  %s";
        } catch (SecurityException ex) {
            failure = ex;
            announceFailure = "Access to '%s' has been denied:  %s";
        } finally {
            // Returning from finally only when one of the three listed exceptions was caught. Any
            // other exception still propagates out of this method.
            if (failure != null) {
                LOGGER.error("Error building a path from '{}'", reference);
                LOGGER.error("error continues", failure);
                LOGGER.error(InformInquire.informErrorText(
                            "Cannot open file manager",
                            announceFailure, reference, Log.d(failure)
                ));
                return false;
            }
        }

        if (target != null) {
            DesktopProvider.getInstance().openLocation(target);
        }

        // True means a path was built. Whether the location actually opened is not reported here.
        return true;
    }

    /**
     * Create a {@link JDialog} with this pane, with no owner, the default
     * title and a plain message type.
     */
    public javax.swing.JDialog createSmarterDialog() {
        return createSmarterDialog(null, null, JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Create a simple {@link JOptionPane} instance with a {@link JDialog}
     * wrapper.
     * 
     * @param parent
     *            The dialog owner.
     * 
     * @param title
     *            The dialog title bar.
     * 
     * @param type
     *            The message type.
     * 
     * @return The dialog.
     */
    public javax.swing.JDialog createSmarterDialog(
            Component parent,
                final String title,
                final int type
    ) {
        // The -1 flags, -1 sel and null options take the option pane defaults with no preset
        // choice.
        return (JDialog)createSmarterDialog(parent, title, type, JOptionPane.DEFAULT_OPTION, null, null, -1, null)[0];
    }

    /**
     * Create a {@link JDialog} holding a {@link JOptionPane} with this pane
     * inside a scrollable wrapper.  The pane is sized to fit its content
     * and the background image.
     * 
     * @param parent
     *            The dialog owner.
     * 
     * @param title
     *            The dialog title bar.  Defaults to "Encryption Wizard" if
     *            it is {@code null}.
     * 
     * @param type
     *            The type of message to be displayed:  ERROR, INFORMATION,
     *            WARNING, QUESTION, or PLAIN.
     * 
     * @param flags
     *            The option type of the option pane.
     * 
     * @param icon
     *            The option pane icon, or {@code null}.
     * 
     * @param options
     *            The option pane choices, or {@code null}.
     * 
     * @param sel
     *            The index of the initial choice in {@code options}.
     * 
     * @param wrapSpecialization
     *            Called with the wrapper panel before ({@code false}) and
     *            after ({@code true}) the dialog is assembled, or
     *            {@code null}.
     * 
     * @return The dialog, the option pane and the wrapper panel, in that
     *         order.
     */
    @SuppressWarnings("serial")
    public Object[] createSmarterDialog(
                Component parent,
                final String title,
                final int type,
                final int flags,
                final Icon icon,
                Object [] options,
                final int sel,
                final BiConsumer<GBJPanel, Boolean> wrapSpecialization
     ) {
        final String        _title;
        Dimension           size, realSize;
        final Dimension     scrollerPreferredSize;
        final DecoratedPanel decoratedPane;
        final JDialog       ret;
        final PropertyChangeListener listener;
        final WindowAdapter windowListener;
        final JComponent    option;

        // A null title falls back to the product name.
        if (title == null) {
            _title = "Encryption Wizard";
        } else {
            _title = title;
        }
        decoratedPane = new DecoratedPanel();
        // Resetting the caret keeps the view at the top of the document instead of scrolling to a
        // caret left at the end of setText.
        setCaretPosition(0);
        this.setOpaque(false);
        // Validating first makes the minimum and preferred sizes reflect the loaded content.
        this.validate();
        size = this.getMinimumSize().getSize();
        realSize = this.getPreferredSize().getSize();
        DBG.format("TEXTPANE (preimg) min %s and preferred %s%n",
                size, realSize);
        if (this.backgroundImage != null) {
            size.width = Math.max(size.width, backgroundImage.getIconWidth());
            size.height = Math.max(size.height, backgroundImage.getIconHeight());
        }
        DBG.format("TEXTPANE (post-img) min %s and preferred %s%n",
                size, realSize);
        // The minimum is at least the background image and at least 300x250, and the preferred
        // size is never below it. For example, min 120x40 with preferred 500x180 and no image
        // become min 300x250 and preferred 500x250.
        size.width = Math.max(size.width, 300);
        size.height = Math.max(size.height, 250);
        this.setMinimumSize(size.getSize());
        realSize.width = Math.max(size.width, realSize.width);
        realSize.height = Math.max(size.height, realSize.height);
        this.setPreferredSize(realSize.getSize());
        DBG.format("TEXTPANE (final) min %s and preferred %s%n",
                size, realSize);

        /* Our scrollable wrapper, to be later added to a scroll pane. */
        class SGBJPanel extends GBJPanel implements Scrollable {
            public SGBJPanel(Color bgColor) {
                super(bgColor);
            }

            @Override /* interface */
            public Dimension getPreferredScrollableViewportSize() {
                Dimension ret = super.getPreferredSize();

                /* Shave the width to 80%, the height is fine. */
                ret.width = (int) ((ret.width) * 0.8);
                return ret;
            }

            @Override /* interface */
            public int getScrollableUnitIncrement(Rectangle rect,
                    int orientation, int direction)
            {
                int ret;
                Font font = super.getFont();

                /* One line of the current font, or a single pixel
                 * without a font. */
                ret = 1;
                if (font != null) {
                    // Uses the font's point size as the pixel step.
                    ret = font.getSize();
                }
                return ret;
            }

            @Override /* interface */
            public int getScrollableBlockIncrement(Rectangle rect,
                    int orientation, int direction)
            {
                return orientation == SwingConstants.VERTICAL
                        ? rect.height : rect.width;
            }

            @Override /* interface */
            public boolean getScrollableTracksViewportWidth() {
                // Tracking the viewport width wraps the text to the visible width, matching the
                // horizontal scroll bar policy of NEVER. Height is not tracked, so long content
                // scrolls vertically.
                return true;
            }

            @Override /* interface */
            public boolean getScrollableTracksViewportHeight() {
                return false;
            }
        };
        
        /* Our scroller with decent sizing */
        final GBJPanel wrapper;
        final GridBagConstraints gbcWrapper;
        final JScrollPane scroller;
        int paneSbPolicy;

        wrapper = new SGBJPanel(null);
        gbcWrapper = new GridBagConstraints();
        gbcWrapper.gridx = gbcWrapper.gridy = 2;
        gbcWrapper.fill = GridBagConstraints.BOTH;
        gbcWrapper.weightx = gbcWrapper.weighty = 1.0f;
        gbcWrapper.insets = new Insets(4, 4, 4, 4);
        wrapper.setBackground(decoratedPane.getBackground());
        wrapper.setOpaque(false);
        wrapper.add(this, gbcWrapper);
        DBG.format("VIEWABLES (pane only) min %s and preferred %s%n",
                wrapper.getMinimumSize(), wrapper.getPreferredSize());
        if (wrapSpecialization != null) {
            // Runs before the sizes are measured, so anything the callback adds to the wrapper
            // counts toward the scroller's minimum and preferred sizes.
            wrapSpecialization.accept(wrapper, false);
            wrapper.invalidate();
        }
        wrapper.validate();
        DBG.format("VIEWABLES (validated) min %s and preferred %s%n",
                wrapper.getMinimumSize(), wrapper.getPreferredSize());
        size = wrapper.getMinimumSize().getSize();
        realSize = wrapper.getPreferredSize().getSize();
        scroller = new JScrollPane(wrapper,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        );
        scroller.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);
        scroller.setMinimumSize(size.getSize());
        paneSbPolicy = scroller.getVerticalScrollBarPolicy();
        // The policy is forced to ALWAYS only while the scroll bar width is read, then restored
        // below.
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollerPreferredSize = realSize.getSize();
        DBG.format("SCROLL starting preferred size is %s%n", scrollerPreferredSize);
        /* Use the scroll bar width now but revert to a standard width
         * if it hadn't been loaded.  Adjust the width and height in the
         * same way. */
        {
            int delta;

            // Scroll bars that have not been laid out report zero size, so the look-and-feel width
            // is used instead. The same delta widens and heightens the preferred size; for
            // example, 500x250 with a delta of 17 becomes 517x267.
            delta = Math.max(scroller.getVerticalScrollBar().getWidth(),
                    scroller.getHorizontalScrollBar().getHeight());
            if (delta == 0) {
                delta = UIManager.getInt("ScrollBar.width");
            }
            DBG.format("changing by %d%n", delta);
            DBG.format("  growing width from %d", scrollerPreferredSize.width);
            scrollerPreferredSize.width += delta;
            DBG.format(" is now %d%n", scrollerPreferredSize.width);
            DBG.format("  growing height from %d", scrollerPreferredSize.height);
            scrollerPreferredSize.height += delta;
            DBG.format(" is now %d%n", scrollerPreferredSize.height);
        }
        scroller.setVerticalScrollBarPolicy(paneSbPolicy);
        DBG.format("SCROLL final preferred size is %s%n", scrollerPreferredSize);
        scroller.setPreferredSize(scrollerPreferredSize);

        // When options is non-null, sel must be a valid index into it. With the default sel of -1,
        // options must be null.
        option = new JOptionPane(scroller, type,
                    flags, icon, options, options != null ? options[sel] : null) {
                @Override
                public void setOpaque(boolean isOpaque) {
                    // JOptionPane's UI builds its own opaque panels for the message and button
                    // areas. They are made transparent at every depth, so the decorated backdrop
                    // and background image show through regardless of isOpaque.
                    super.setOpaque(isOpaque);
                    synchronized(getTreeLock()) {
                        for (Component each : this.getComponents()) {
                            if (each instanceof JPanel) {
                                ((JPanel) each).setOpaque(false);
                                /* Repeat this for nested panels */
                                setNestedPanelsTransparent((JComponent)each, isOpaque);
                            }
                        }
                    }
                }
                /** Makes every nested panel transparent. */
                private void setNestedPanelsTransparent(JComponent container, boolean isOpaque) {
                    for (Component each : container.getComponents()) {
                        if (each instanceof JPanel) {
                            JPanel panel = (JPanel)each;
                            panel.setOpaque(false);
                            setNestedPanelsTransparent(panel, isOpaque);
                        }
                    }
                }
    
                @Override
                public int getMaxCharactersPerLineCount() {
                    // Caps string message lines at 66 characters.
                    return 66;
                }
            };
        /* Declaration */
        final Window owner = UIU.getWindowForComponent(parent);
        // A null owner fails the Frame test, and casting null to Dialog gives an ownerless modal
        // dialog.
        ret = owner instanceof Frame
                ?  new JDialog((Frame) owner, _title, true)
                :  new JDialog((Dialog) owner, _title, true)
                ;
        // Matches the option pane's left-to-right or right-to-left orientation.
        ret.setComponentOrientation(option.getComponentOrientation());

        // Called after construction, when the UI panels exist, so the override above reaches them.
        option.setOpaque(false);

        /* Pane configuration */
        ret.setContentPane(decoratedPane);
        decoratedPane.setLayout(new BorderLayout());
        if (this.backgroundImage != null) {
            decoratedPane.setBackdropImage(this.backgroundImage);
        }
        decoratedPane.add(option, BorderLayout.CENTER);
        UIU.setEWIcons(ret);
        /* Native-styling */
        if (JDialog.isDefaultLookAndFeelDecorated()) {
            boolean supportsWindowDecorations;
            int decorator;

            supportsWindowDecorations = UIManager.getLookAndFeel().getSupportsWindowDecorations();
            if (supportsWindowDecorations) {
                decorator = type;
                switch (decorator) {
                case JOptionPane.ERROR_MESSAGE: decorator = JRootPane.ERROR_DIALOG; break;
                case JOptionPane.INFORMATION_MESSAGE: decorator = JRootPane.INFORMATION_DIALOG; break;
                case JOptionPane.WARNING_MESSAGE: decorator = JRootPane.WARNING_DIALOG; break;
                case JOptionPane.QUESTION_MESSAGE: decorator = JRootPane.QUESTION_DIALOG; break;
                case JOptionPane.PLAIN_MESSAGE:
                default:
                    decorator = JRootPane.PLAIN_DIALOG;
                    break;
                }
                // When the look and feel draws its own frame, native decorations are dropped and
                // the root pane decoration style follows the message type.
                ret.setUndecorated(true);
                // The option pane shares the dialog's root pane only after it was added to the
                // content pane above. Called any earlier, getRootPane would return null.
                option.getRootPane().setWindowDecorationStyle(decorator);
            }
        }
        ret.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ret.setAutoRequestFocus(true);
        ret.setResizable(true);
        /* min size is w/ control buttons still */
        size = size.getSize();
        // The extra 90 pixels leave room for the option pane's button row. For example, a 308x258
        // wrapper minimum gives a dialog minimum of 308x348.
        size.height += 90;
        ret.setMinimumSize(size);
        if (wrapSpecialization != null) {
            // Runs after assembly but before pack, so changes made by the callback are included in
            // the packed size.
            wrapSpecialization.accept(wrapper, true);
            wrapper.invalidate();
        }
        this.invalidate();
        ret.revalidate();
        ret.pack();
        ret.setLocationRelativeTo(parent);
        UIU.fixMinimumFrameSize(ret, size);

        /*** +-----------------------------------------------+
         *   %  E V E N T  /  N O T I F Y   L I S T E N E R  %
         *   +-----------------------------------------------+ */
        listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent e) {
                // Only real choices hide the dialog. Null from windowClosing and the
                // UNINITIALIZED_VALUE reset on show are ignored, and the dialog is hidden rather
                // than disposed so the caller can still read the option pane's value.
                if (! ret.isVisible()) {
                    return;
                }
                if (e.getSource() == option) {
                    final String prop = e.getPropertyName();
                    if (ret.isVisible()
                             && (e.getSource() == option)
                             && (JOptionPane.VALUE_PROPERTY.equals(prop))) {
                        Object value = e.getNewValue();
                        if (value == null) {
                            return;
                        }
                        if (value != JOptionPane.UNINITIALIZED_VALUE) {
                            ret.setVisible(false);
                        }
                    }
                }
            }
        };

        windowListener = new WindowAdapter() {
            private boolean gotFocus = false;

            @Override
            public void windowActivated(WindowEvent wevent) {
                wevent.getWindow().toFront();
            }

            @Override
            public void windowClosing(WindowEvent wevent) {
                ((JOptionPane)option).setValue(null);
            }

            @Override
            public void windowClosed(WindowEvent wevent) {
                // Releases the listener and the content, this pane included, once the dialog is
                // disposed.
                option.removePropertyChangeListener(listener);
                ret.getContentPane().removeAll();
            }

            @Override
            public void windowGainedFocus(final WindowEvent e) {
                // The initial option gets focus only on the first focus gain, not every time the
                // dialog is refocused.
                if (!gotFocus) {
                    ((JOptionPane)option).selectInitialValue();
                    gotFocus = true;
                }
            }
        };
        ret.addWindowListener(windowListener);
        ret.addWindowFocusListener(windowListener);
        ret.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent ce) {
                // reset the JOptionPane value
                ((JOptionPane)option).setValue(JOptionPane.UNINITIALIZED_VALUE);
            }
        });
        option.addPropertyChangeListener(listener);

        // The order is dialog, option pane, wrapper, as the two-argument overload relies on by
        // taking index 0.
        return new Object[] { ret, option, wrapper };
    }
}
