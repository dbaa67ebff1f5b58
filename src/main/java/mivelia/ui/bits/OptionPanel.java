package mivelia.ui.bits;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.UIU;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.slf4j.Logger;

/**
 * A glass panel asking one thing of the user: a message on top, the content, a help text and a
 * row of buttons. Shown as a window's glass pane, {@link #showPanelWait()} blocks until a button
 * concludes the panel; status consumers see each conclusion first and may keep the panel open.
 */
public class OptionPanel extends GlassBlockablePanel
{
    public static enum OptPanelStatus
    {
        ADVANCE, RETREAT, CANCEL, UNKNOWN;

        public Constants.LocalStatus asLocalStatus()
        {
            switch (this)
            {
                case ADVANCE: return Constants.LocalStatus.OKAY;
                case UNKNOWN: return Constants.LocalStatus.UNKNOWN;
                default:      return Constants.LocalStatus.CANCEL;
            }
        }
    }

    /** Sent to the status consumers when a button concludes the panel; the source is the panel. */
    public static class StatusChange extends EventObject
    {
        private final OptPanelStatus status;
        private boolean keepOpen = false;

        public StatusChange(OptionPanel source, OptPanelStatus status)
        {
            super(source);
            this.status = status;
        }

        public OptPanelStatus status()  {  return status;  }

        /** Vetoes the close: the panel stays shown and its recorded status is unchanged. */
        public void dontCloseSourcePanel()  {  keepOpen = true;  }
    }

    /** The buttons of a panel by the status they conclude it with. */
    public static class SBMap extends EnumMap<OptPanelStatus, JButton>
    {
        public SBMap()  {  super(OptPanelStatus.class);  }

        /** The buttons to lay out, in order: cancel, back, then advance. */
        public Collection<JButton> mainButtons()
        {
            List<JButton> out = new ArrayList<>(3);
            for (OptPanelStatus s : new OptPanelStatus[] {OptPanelStatus.CANCEL, OptPanelStatus.RETREAT, OptPanelStatus.ADVANCE})
            {
                if (get(s) != null) out.add(get(s));
            }
            return out;
        }
    }

    /** Makes a button that concludes the given panel, or an unbound one for a null panel. */
    public interface Buttoner
    {
        JButton clickFor(OptionPanel p);
    }

    public static final Buttoner OKAY_BUTTONER = p -> bind(p, OptPanelStatus.ADVANCE, UIU.OptionButton.OK);
    public static final Buttoner CANCEL_BUTTONER = p -> bind(p, OptPanelStatus.CANCEL, UIU.OptionButton.CANCEL);

    /** Advance, cancel and a hidden "Back" button, bound to the panel and kept as its sbmap. */
    public static final Function<OptionPanel, SBMap> STD_BUTTONS_MAP = p ->
    {
        SBMap map = new SBMap();
        map.put(OptPanelStatus.ADVANCE, OKAY_BUTTONER.clickFor(p));
        map.put(OptPanelStatus.CANCEL, CANCEL_BUTTONER.clickFor(p));
        JButton back = bind(p, OptPanelStatus.RETREAT, null);
        back.setText("Back");
        back.setMnemonic(KeyEvent.VK_B);
        back.setVisible(false);
        map.put(OptPanelStatus.RETREAT, back);
        p.sbmap = map;
        return map;
    };

    /** Long messages and help texts wrap at this width in pixels. */
    private static final int WRAP_WIDTH = 420;

    private static JButton bind(OptionPanel p, OptPanelStatus status, UIU.OptionButton look)
    {
        JButton b = new JButton();
        if (look != null) look.applyButtonDefaults(b);
        UIU.OptionButton.applyGlobalDefaults(b);
        b.putClientProperty(OptPanelStatus.class, status);
        // Added first, so it runs after any listener added later (Swing notifies the last-added
        // listener first), e.g. a ButtonGatekeeper's whendone.
        if (p != null) b.addActionListener(e -> p.conclude(b));
        return b;
    }

    protected final Logger logger = Log.getFor(getClass());
    protected SBMap sbmap;

    private final JLabel message;
    private final JPanel contentRow, helpRow, buttonRow;
    private JComponent help;
    private final List<Consumer<? super StatusChange>> statusConsumers = new CopyOnWriteArrayList<>();
    private final List<ActionListener> ownListeners = new CopyOnWriteArrayList<>();
    private ResourceBundle bundle;
    private String keyPrefix;
    private volatile OptPanelStatus status = OptPanelStatus.UNKNOWN;
    private volatile boolean waiting = false;

    protected OptionPanel()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        message = new JLabel("", JLabel.CENTER);
        message.setAlignmentX(CENTER_ALIGNMENT);
        message.setVisible(false);
        contentRow = new Row(new BorderLayout());
        helpRow = new Row(new BorderLayout());
        help = new JLabel("", JLabel.CENTER);
        helpRow.add(help);
        buttonRow = new Row(new FlowLayout(FlowLayout.CENTER, 8, 0));

        add(Box.createVerticalGlue());
        add(message);
        add(Box.createVerticalStrut(12));
        add(contentRow);
        add(Box.createVerticalStrut(10));
        add(helpRow);
        add(Box.createVerticalStrut(12));
        add(buttonRow);
        add(Box.createVerticalGlue());
    }

    protected OptionPanel(ResourceBundle bundle, String keyPrefix)
    {
        this();
        setBundledMessages(bundle, keyPrefix);
    }

    /**
     * @param name identifies the panel in logs
     * @param help a String (HTML allowed), a component shown as is, or null for none
     */
    protected void setupPanel(String name, String message, Object help, Component content,
                              Collection<? extends JButton> buttons)
    {
        setName(name);
        setMessage(message);
        helpRow.removeAll();
        if (help instanceof JComponent)
        {
            this.help = (JComponent) help;
        }
        else
        {
            this.help = new JLabel("", JLabel.CENTER);
            setWrapped((JLabel) this.help, help == null ? null : help.toString());
        }
        helpRow.add(this.help);
        setContent(content);
        setButtons(buttons);
    }

    /** Replaces the message on top; safe from any thread. */
    public void setMessage(String text)
    {
        if (deferredToEDT(() -> setMessage(text))) return;
        setWrapped(message, text);
        message.setVisible(text != null && !text.isEmpty());
        revalidate();
        repaint();
    }

    /** Sets or replaces the help under the content; safe from any thread. */
    public void setHelpText(String text)
    {
        if (deferredToEDT(() -> setHelpText(text))) return;
        if (!(help instanceof JLabel))
        {
            helpRow.removeAll();
            help = new JLabel("", JLabel.CENTER);
            helpRow.add(help);
        }
        setWrapped((JLabel) help, text);
        revalidate();
        repaint();
    }

    protected JComponent getHelpComponent()  {  return help;  }

    protected void setContent(Component content)
    {
        contentRow.removeAll();
        if (content != null) contentRow.add(content);
        revalidate();
        repaint();
    }

    protected void setButtons(Collection<? extends JButton> buttons)
    {
        buttonRow.removeAll();
        buttons.forEach(buttonRow::add);
        revalidate();
        repaint();
    }

    protected Map<OptPanelStatus, JButton> getStatusButtonMap()  {  return sbmap;  }

    protected Component getInitialFocus()
    {
        return sbmap != null ? sbmap.get(OptPanelStatus.ADVANCE) : null;
    }

    protected String getOkayButtonLabel()  {  return UIU.OptionButton.OK.getText();  }

    public void addStatusConsumer(Consumer<? super StatusChange> consumer)
    {
        statusConsumers.add(consumer);
    }

    /**
     * Tells the consumers which status the button stands for. Unless one of them vetoed, the
     * status is recorded, and a panel shown by showPanelWait is hidden, which ends the wait.
     */
    protected void conclude(JButton button)
    {
        Object st = button.getClientProperty(OptPanelStatus.class);
        StatusChange change = new StatusChange(this, st instanceof OptPanelStatus ? (OptPanelStatus) st : OptPanelStatus.UNKNOWN);
        logger.debug("Panel {} concluding with {}", getName(), change.status());
        for (Consumer<? super StatusChange> c : statusConsumers)
        {
            c.accept(change);
        }
        if (change.keepOpen) return;

        status = change.status();
        if (waiting)
        {
            waiting = false;
            setVisible(false);
        }
    }

    /**
     * Shows the panel (already set as the glass pane) and blocks until it is concluded.
     */
    public Constants.LocalStatus showPanelWait()
    {
        return showPanelWaitPS().asLocalStatus();
    }

    OptPanelStatus showPanelWaitPS()
    {
        status = OptPanelStatus.UNKNOWN;
        waiting = true;
        Runnable show = () ->
        {
            setVisible(true);
            Component focus = getInitialFocus();
            if (focus != null) focus.requestFocusInWindow();
        };
        if (EventQueue.isDispatchThread())
        {
            show.run();
        }
        else try
        {
            EventQueue.invokeAndWait(show);
        }
        catch (InterruptedException | InvocationTargetException e)
        {
            logger.error("Could not show panel {}", getName(), e);
            waiting = false;
            return OptPanelStatus.CANCEL;
        }
        startBlocking();
        waiting = false;
        return status;
    }

    /** In a chain: "Back" only after the first panel, and the go label on the last one. */
    void adjustButtonVisibility(int index, int count, String lastGoLabel)
    {
        if (sbmap == null) return;
        JButton back = sbmap.get(OptPanelStatus.RETREAT);
        if (back != null) back.setVisible(index > 0);
        JButton go = sbmap.get(OptPanelStatus.ADVANCE);
        if (go != null)
        {
            go.setText(index < count - 1 ? "Next" : lastGoLabel != null ? lastGoLabel : getOkayButtonLabel());
        }
    }

    protected void setBundledMessages(ResourceBundle bundle, String keyPrefix)
    {
        this.bundle = bundle;
        this.keyPrefix = keyPrefix;
    }

    /**
     * The bundle's text for prefix.key, through MessageFormat when args are given; null when the
     * key is missing.
     */
    public String msgFormat(String key, Object... args)
    {
        if (bundle == null) return null;
        String pattern;
        try
        {
            pattern = bundle.getString(keyPrefix + '.' + key);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
        return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    protected void addOwnActionListener(ActionListener l)  {  ownListeners.add(l);  }

    protected void clearOwnActionListeners()  {  ownListeners.clear();  }

    protected void fireOwnAction(String command)
    {
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener l : ownListeners)
        {
            l.actionPerformed(ev);
        }
    }

    /**
     * Glass painting and hiding the window's content belong only to a panel that is its root
     * pane's glass pane, not to one shown inside another container (a tab, for one).
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        setGlassActive(getParent() instanceof JRootPane);
    }

    @Override
    public void setVisible(boolean b)
    {
        setGlassActive(getParent() instanceof JRootPane);
        super.setVisible(b);
    }

    private static boolean deferredToEDT(Runnable r)
    {
        if (EventQueue.isDispatchThread()) return false;
        SwingUtilities.invokeLater(r);
        return true;
    }

    /** Shows the text as HTML in the label, wrapped at WRAP_WIDTH when it is wider. */
    private static void setWrapped(JLabel label, String text)
    {
        label.setText(text == null || text.isEmpty() || BasicHTML.isHTMLString(text) ? text : "<html>" + text);
        View v = (View) label.getClientProperty(BasicHTML.propertyKey);
        if (v != null && v.getPreferredSpan(View.X_AXIS) > WRAP_WIDTH)
        {
            v.setSize(WRAP_WIDTH, v.getPreferredSpan(View.Y_AXIS));
        }
    }

    /** A row that takes the panel's width but only its preferred height. */
    private static final class Row extends JPanel
    {
        Row(LayoutManager lm)
        {
            super(lm);
            setOpaque(false);
            setAlignmentX(CENTER_ALIGNMENT);
        }

        @Override
        public Dimension getMaximumSize()
        {
            return new Dimension(Short.MAX_VALUE, getPreferredSize().height);
        }
    }
}
