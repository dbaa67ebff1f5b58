/*
 * Swing panel that polls for an inserted smart card, lists the certificate aliases on it, and
 * reads the chosen certificate and private key into a key pair. Pressing Access Card starts a
 * daemon timer task that checks once a second and records the outcome in two shared flags,
 * available and access_check_active. When the active flag drops, a listener moves to the event
 * dispatch thread, restores the button, then fills the list or shows an insert prompt and notifies
 * listeners. Selecting an entry enables the caller's action, which runs readCert and forwards a
 * "certificate selected" event only when the read succeeds.
 */
package mivelia.ui.smartcard;

import mivelia.Constants;
import mivelia.Log;
import mivelia.bean.SmartCardAlias;
import mivelia.ui.bits.DecoratedPanel;
import mivelia.ui.smartcard.config.SCConfigDialog;
import mivelia.util.Pkcs11EWProvider;
import mivelia.util.SmartCard;
import mivelia.util.SmartCardImpl;
import mivelia.wizard.prefs.ConfigManager;
import mivelia.wizard.prefs.Keys;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

/**
 * Also serves as the card's CallbackHandler, so PIN requests raised by the card object come back
 * to this panel's handle method.
 */
public class SmartCardPanel extends JPanel implements CallbackHandler {

    private static final Logger LOGGER = Log.getFor(SmartCardPanel.class);
    /**
     * Substrings looked for in each alias; the last alias in card order containing either becomes
     * the preselected entry.
     */
    private static final String[] DEFAULT_CHOICE_ALIASES = {"Encryption", "Key Management"};
    private static final String ACCESS_BUTTON_LABEL = "Access Card";
    /**
     * Poll budget handed to accessSmartCard: with count starting at 10 and the task giving up once
     * --count drops below 0, up to 11 checks run over about 10 seconds.
     */
    private static final int ACCESS_TIMEOUT = 10;

    /**
     * The caller's action here does nothing, so only its name matters: the OK button still reads
     * the certificate and fires "certificate selected" to registered listeners.
     */
    public static SmartCardPanel getSmartCardPanel(String actionName, String message) {
        return getSmartCardPanel(message, new AbstractAction(actionName) {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    /**
     * Made visible at once because each polling tick returns without checking while the panel is
     * hidden.
     */
    public static SmartCardPanel getSmartCardPanel(String message, Action okAct) {
        SmartCardPanel panel = new SmartCardPanel(message, okAct);
        panel.setVisible(true);
        return panel;
    }

    private final DecoratedPanel deco;
    private final String decoNote;
    private final Action okAction;
    private final DefaultListModel<SmartCardAlias> listModel;
    private final JList<SmartCardAlias> list;
    private final JPanel buttonGrid;
    private final JButton accessButton;
    private final Keys.SmartCard flags;
    /**
     * Notified synchronously, in order of registration, by fireAction.
     */
    private final ArrayList<ActionListener> listeners = new ArrayList<>();
    /**
     * UNKNOWN until used, CANCEL once a certificate list is shown or access is cancelled, OKAY or
     * ERRORSOFT after readCert, ERRORHARD when listing certificates fails.
     */
    private Constants.LocalStatus state = Constants.LocalStatus.UNKNOWN;
    /**
     * Non-null while a poll is scheduled; reset, cancelAccess, handle and the flag listener each
     * clear it.
     */
    private TimerTask checkTask;
    /**
     * Created lazily by the first polling tick and reused by later ticks and by readCert; reset
     * sets it back to null so the next access obtains a fresh card object.
     */
    private SmartCard sc;
    private Certificate certificate;
    private Pkcs11EWProvider provider;
    private KeyPair keyPair;
    private String certAlias;

    protected SmartCardPanel(String message, Action okAct) {
        super(new BorderLayout());

        deco = new DecoratedPanel();
        deco.setLayout(new BorderLayout());

        add(deco, BorderLayout.CENTER);
        deco.setForeground(Color.GRAY);

        decoNote = message;

        listModel = new DefaultListModel<>();
        list = new JList<>(listModel);
        // Strips every key listener the list is created with, so only listeners added later react
        // to key events.
        for (KeyListener l : list.getKeyListeners()) {
            list.removeKeyListener(l);
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setOpaque(false);
        list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        deco.add(scrollPane, BorderLayout.CENTER);

        buttonGrid = new JPanel(new GridLayout(1, 0, 8, 0));
        buttonGrid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        accessButton = new JButton(ACCESS_BUTTON_LABEL);
        accessButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                accessSmartCard(ACCESS_TIMEOUT);
            }
        });
        buttonGrid.add(accessButton);

        JButton confLibrariesButton = new JButton("Configure Libraries");
        confLibrariesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                (new SCConfigDialog(null, SmartCardPanel.this)).setVisible(true);
            }
        });
        buttonGrid.add(confLibrariesButton);

        // The caller's action must carry a String NAME (or none), otherwise this cast fails; the
        // name becomes the OK button's label.
        final String okActName = (String) okAct.getValue(AbstractAction.NAME);
        // Listeners hear "certificate selected" before the caller's action runs, since fireAction
        // notifies them first and returns the event passed on.
        okAction = new AbstractAction(okActName) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                LOGGER.debug("smart card button '{}' fired, reading...", okActName);
                state = readCert();
                LOGGER.debug("...read returned {}", state);
                if (state.okay()) {
                    okAct.actionPerformed(fireAction("certificate selected"));
                }
            }
        };
        // Stays disabled until an entry is selected; clearing the list removes the selection and
        // disables it again.
        okAction.setEnabled(false);
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                okAction.setEnabled(list.getSelectedIndices().length > 0);
            }
        });

        // double-click on a list item should select the card and move on.
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // JList.locationToIndex returns the nearest cell even below the last item, so -1
                // occurs only for an empty list; a double click in blank space still triggers the
                // read.
                if (evt.getClickCount() == 2) {
                    int index = list.locationToIndex(evt.getPoint());
                    if (index != -1) {
                        okAction.actionPerformed(new ActionEvent(evt.getSource(), evt.getID(), evt.paramString()));
                    }
                }
            }
        });
        // Only removal matters: when the list becomes empty, for example through listModel.clear
        // in reset, the original message is shown again over it.
        listModel.addListDataListener(new ListDataListener() {
            @Override public void intervalAdded(ListDataEvent e) { }
            @Override public void contentsChanged(ListDataEvent e) { }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                if (listModel.getSize() == 0) {
                    note(decoNote).repaint();
                }
            }

        });

        buttonGrid.add(new JButton(okAction));

        JPanel buttonRow = new JPanel(new FlowLayout());
        buttonRow.add(buttonGrid);

        Box box = Box.createVerticalBox();
        box.add(new JSeparator());
        box.add(buttonRow);

        add(box, BorderLayout.SOUTH);

        // Flags shared between the timer thread and the event dispatch thread for this panel.
        flags = ConfigManager.getPreferences().ephemeralSmartCard("panel");
        // Only a change to inactive matters here; it restores the button and cursor and handles
        // the result on the event dispatch thread, since the flag is also cleared from the timer
        // thread.
        flags.listen_access_check_active(active -> {
            LOGGER.trace("access check state change to {}", active);
            if (active) return;

            SwingUtilities.invokeLater(() -> {
                checkTask = null;
                // The label is restored before the handlers run, so the messages that quote
                // accessButton.getText() name "Access Card" rather than a "Checking (n)..." text.
                accessButton.setText(ACCESS_BUTTON_LABEL);
                accessButton.setEnabled(true);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                if (flags.get_available()) {
                    LOGGER.trace("smart card was available");
                    handleAvailableCard();
                } else {
                    LOGGER.trace("smart card was unavailable");
                    handleUnavailableCard();
                }
                // Fired only after the list or prompt is updated, so listeners see the final
                // state.
                fireAction("access check finished");
            });
        });

        note(decoNote);
        validate();
    }

    /**
     * Wraps the message in centered HTML; a null message is passed through to the decorated panel
     * unchanged.
     */
    private DecoratedPanel note(String note) {
        if (note != null) {
            note = "<html><center>" + note + "</center></html>";
        }
        deco.setNoteVisible(true);
        deco.setNote(note);
        return deco;
    }

    /**
     * Used when a card yields no certificates; it stops any poll, drops the card object and
     * returns the panel to its initial look.
     */
    private void reset() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
        sc = null;
        state = Constants.LocalStatus.UNKNOWN;
        listModel.clear();
        accessButton.setText(ACCESS_BUTTON_LABEL);
        accessButton.setEnabled(true);
        buttonGrid.validate();
        note(decoNote).repaint();
    }

    /**
     * Marks the state CANCEL and clears the active flag, which makes the listener restore the
     * button and, with available still false unless a check had found a card, show the insert
     * prompt.
     */
    void cancelAccess() {
        if (checkTask != null) {
            LOGGER.debug("Access task cancelled");
            state = Constants.LocalStatus.CANCEL;
            checkTask.cancel();
            checkTask = null;
            flags.set_access_check_active(Boolean.FALSE);
        }
    }

    /**
     * Accepts a ready JButton or wraps an Action; anything else, including null, throws
     * IllegalArgumentException.
     */
    public void addButton(Object o) {
        JButton button;
        if (o instanceof JButton) {
            button = (JButton) o;
        } else if (o instanceof Action) {
            button = new JButton((Action) o);
        } else {
            throw new IllegalArgumentException("addButton requires a JButton or an Action");
        }
        buttonGrid.add(button);
    }

    /**
     * Polls once a second for an inserted smart card, giving up after the given number of seconds.
     */
    void accessSmartCard(int timeout) {
        // Available is cleared before the check becomes active, so the listener never reads a
        // result left over from an earlier access.
        flags.set_available(Boolean.FALSE);
        flags.set_access_check_active(Boolean.TRUE);
        try {
            final Timer timer = new Timer(true);
            checkTask = new TimerTask() {
                private int count = timeout;

                @Override
                public void run() {
                    // A hidden panel skips the tick without counting it down, so the timeout does
                    // not advance while the timer keeps running.
                    if (!isVisible()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
                    String msg = String.format("Checking (%d)...", count);
                    LOGGER.debug(msg);
                    SwingUtilities.invokeLater(() -> accessButton.setText(msg));
                    try {
                        // Registering this panel as callback handler routes any PIN request from
                        // the card to handle().
                        if (sc == null) {
                            sc = SmartCard.getSmartCard();
                            sc.setCallbackHandler(SmartCardPanel.this);
                        }
                        // Available is set before active is cleared, so the listener that fires on
                        // the change already sees true.
                        if (sc.isCardAvailable()) {
                            flags.set_available(Boolean.TRUE);
                            flags.set_access_check_active(Boolean.FALSE);
                            cancel();
                        } else if (--count < 0) {
                            LOGGER.debug("Timeout after {}", timeout);
                            flags.set_access_check_active(Boolean.FALSE);
                            cancel();
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Exception while checking for smart card", e);
                        flags.set_access_check_active(Boolean.FALSE);
                        cancel();
                    }
                }

                // Restores the cursor and stops the timer on every cancel path, including reset(),
                // cancelAccess() and handle().
                @Override
                public boolean cancel() {
                    SwingUtilities.invokeLater(() -> setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)));
                    // Cancelling the whole Timer ends its background thread as well as this task.
                    boolean result = super.cancel();
                    timer.cancel();
                    return result;
                }
            };
            // Stays disabled until the flag listener or an error handler re-enables it.
            accessButton.setEnabled(false);
            note("Attempting to access smart card...").repaint();
            // Each access starts a new daemon Timer, stopped when its task is cancelled; the first
            // check runs immediately, then every 1000 ms.
            timer.schedule(checkTask, 0, 1000);
        } catch (Exception e) {
            LOGGER.warn("Exception while setting up check for smart card", e);
            flags.set_access_check_active(Boolean.FALSE);
        }
    }

    private void handleAvailableCard() {
        try {
            note("Reading certificates...").repaint();
            LOGGER.debug("Reading certificates...");
            // Requires the card object to be a SmartCardImpl; a failing cast lands in the catch
            // below and yields ERRORHARD.
            List<SmartCardAlias> certs = ((SmartCardImpl) sc).listCertAliases();
            // CANCEL means certificates were listed but none read yet, so getStatus reports not
            // okay until readCert succeeds.
            state = Constants.LocalStatus.CANCEL;
            LOGGER.debug("Read {} certificates", certs.size());
            // An empty card is treated like no card: reset clears everything and shows the
            // original message.
            if (certs.size() == 0) {
                reset();
                return;
            }
            SmartCardAlias defaultChoice = null;
            listModel.clear();
            for (SmartCardAlias alias : certs) {
                String aliasStr = alias.getAlias();
                LOGGER.debug("Adding certificate '{}'", aliasStr);
                for (String defaultAlias : DEFAULT_CHOICE_ALIASES) {
                    LOGGER.trace("Testing default selection of '{}' on {}", defaultAlias, aliasStr);
                    if (aliasStr.contains(defaultAlias)) {
                        defaultChoice = alias;
                    }
                }
                listModel.addElement(alias);
                LOGGER.debug("...added '{}' to list", aliasStr);
            }
            // With no matching alias defaultChoice is null, which leaves nothing selected and the
            // OK button disabled.
            list.setSelectedValue(defaultChoice, true);
            LOGGER.debug("Added certs to list, default is {}", defaultChoice);
            // Hiding the note uncovers the filled list.
            deco.setNoteVisible(false);
        } catch (Exception e) {
            LOGGER.warn("Error in SmartCardPanel.handleAvailableCard: caught", e);
            accessButton.setEnabled(true);
            // After a failure the button is enabled again for a retry, and its restored label is
            // quoted in the message.
            note(String.format("A problem occurred; please retry by clicking <b>%s</b>, or<br>check the log for details.",
                    accessButton.getText())).repaint();
            state = Constants.LocalStatus.ERRORHARD;
        } finally {
            deco.revalidate();
            list.repaint();
        }
    }

    private void handleUnavailableCard() {
        LOGGER.warn("CAC/PIV card not inserted");
        accessButton.setEnabled(true);
        note(String.format("Insert your CAC/PIV and click the <b>%s</b> button.", accessButton.getText())).repaint();
    }

    /**
     * Reads the single selected alias; provider, alias, certificate and key pair are assigned in
     * that order, so an exception midway leaves the earlier fields updated while getStatus reports
     * ERRORSOFT.
     */
    protected Constants.LocalStatus readCert() {
        try {
            List<SmartCardAlias> selection = list.getSelectedValuesList();
            if (selection.size() == 0) {
                return Constants.LocalStatus.CANCEL;
            }
            SmartCardImpl scImpl = (SmartCardImpl) sc;
            SmartCardAlias alias = selection.get(0);
            provider = alias.getProvider();
            certAlias = alias.getAlias();
            // The certificate is fetched with the alias's provider builder, and its public key is
            // paired with the private key fetched for the same alias.
            certificate = scImpl.getCertificate(certAlias, provider.getBuilder());
            PublicKey pubKey = certificate.getPublicKey();
            LOGGER.trace("read public key, class {}", pubKey.getClass().getName());
            PrivateKey prvKey = scImpl.getPrivateKey(alias);
            LOGGER.trace("read private key, class {}", prvKey.getClass().getName());
            keyPair = new KeyPair(pubKey, prvKey);
            return Constants.LocalStatus.OKAY;
        } catch (Exception e) {
            LOGGER.error("Failed to read smartcard certificate!", e);
            return Constants.LocalStatus.ERRORSOFT;
        }
    }

    /**
     * A PIN request stops any running poll so no checks continue behind the PIN dialog; the
     * password is set only when the dialog ends with an okay status, and other callback types are
     * only logged.
     */
    @Override
    public void handle(Callback[] callbacks) {
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                LOGGER.info("Requesting PIN");
                if (checkTask != null) {
                    checkTask.cancel();
                    checkTask = null;
                }
                PinPanel pinPanel = new PinPanel("Enter your PIN");
                pinPanel.createDialog(getTopLevelAncestor(), "Card PIN Required").setVisible(true);
                if (pinPanel.getStatus().asLocalStatus().okay()) {
                    ((PasswordCallback)callback).setPassword(pinPanel.getPassword());
                }
            } else {
                LOGGER.info("Callback requested something we can't provide: {}", callback.getClass().getName());
            }
        }
    }

    /**
     * Last outcome recorded by polling, listing, cancelling or reading, as described for the state
     * field.
     */
    public Constants.LocalStatus getStatus() {
        return state;
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    /**
     * Removing the list from itself empties it.
     */
    public void clearActionListeners() {
        listeners.removeAll(listeners);
    }

    /**
     * Runs every listener on the calling thread before returning the event, which okAction then
     * hands to the caller's action.
     */
    private ActionEvent fireAction(String name) {
        ActionEvent evt = new ActionEvent(SmartCardPanel.this, ActionEvent.ACTION_PERFORMED, name);
        for (ActionListener l : listeners) {
            l.actionPerformed(evt);
        }
        return evt;
    }

    /**
     * Null until readCert first succeeds; later failed reads may leave a key pair from an earlier
     * selection.
     */
    public KeyPair getKeyPair() {
        return keyPair;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public Pkcs11EWProvider getProvider() {
        return provider;
    }
}
