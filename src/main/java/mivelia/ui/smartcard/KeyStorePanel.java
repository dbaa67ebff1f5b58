/*
 * A file option panel for PKCS#12 stores whose ADVANCE button runs openKeyPair. openKeyPair asks
 * for a password, opens the store at the panel's path and gathers each alias holding a private key
 * together with a certificate. A single such key is used directly; when there are several, the
 * user picks one from a list. The chosen pair is kept for getKeyPair and announced as "file
 * chosen"; after a cancel, an empty store or a failure, keyPair keeps its earlier value.
 */
package mivelia.ui.smartcard;

import mivelia.bean.ListedPrivateKey;
import mivelia.ui.UIU;
import mivelia.ui.bits.FileOptionPanel;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.util.KeyStoreUtils;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Takes a private key from a PKCS#12 file: OK asks the file's password, lets the user pick among
 * several keys, then fires "file chosen". Nothing fires unless a key pair was obtained.
 */
public class KeyStorePanel extends FileOptionPanel {

    public static KeyStorePanel getKeyStorePanel() {
        return new KeyStorePanel();
    }

    /**
     * Set only after a successful pick; null until the first one.
     */
    private KeyPair keyPair;

    protected KeyStorePanel() {
        super("Select a PKCS#12 key store file", JFileChooser.FILES_ONLY, null, null, JFileChooser.OPEN_DIALOG, false);
        getStatusButtonMap().get(OptPanelStatus.ADVANCE).addActionListener(e -> openKeyPair());
        // The panel is a tab and stays shown after its buttons.
        addStatusConsumer(StatusChange::dontCloseSourcePanel);
    }

    @Override
    protected SafeFileChooser createFileChooser() {
        return SafeFileChooser.pkcs12();
    }

    private void openKeyPair() {
        final char[] password = UIU.showPasswordDialog(this);
        // A null password means the dialog was cancelled, so nothing is opened and there is no
        // array to wipe.
        if (password == null) {
            return;
        }
        try {
            final KeyStore ks = KeyStoreUtils.openKeyStore(getPath().toFile(), password);
            final List<ListedPrivateKey> keys = new ArrayList<>();
            for (String alias : KeyStoreUtils.getAliases(ks)) {
                final Key key = ks.getKey(alias, password);
                // Aliases whose key is missing or not private, or that lack a certificate, are
                // skipped, because the public half of the pair comes from the certificate.
                if (key instanceof PrivateKey && ks.getCertificate(alias) != null) {
                    keys.add(new ListedPrivateKey(new KeyPair(ks.getCertificate(alias).getPublicKey(), (PrivateKey) key), alias));
                }
            }
            if (keys.isEmpty()) {
                JOptionPane.showMessageDialog(this, "This file holds no private key with a certificate.",
                        "No private key", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // With one key no dialog appears; otherwise the first key is preselected, and a null
            // result means the user cancelled the choice.
            final Object pick = keys.size() == 1 ? keys.get(0)
                    : JOptionPane.showInputDialog(this, "Which of these keys would you like to use?", "Choose a key",
                            JOptionPane.QUESTION_MESSAGE, null, keys.toArray(), keys.get(0));
            if (pick != null) {
                keyPair = ((ListedPrivateKey) pick).getKeyPair();
                logger.info("Using key '{}' of {}", ((ListedPrivateKey) pick).getAlias(), getPath());
                fireOwnAction("file chosen");
            }
        } catch (IOException | GeneralSecurityException e) {
            logger.warn("Cannot open key store {}", getPath(), e);
            JOptionPane.showMessageDialog(this, "The key store could not be opened; is the password right?",
                    "Key store error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs after every outcome once a password was entered, including errors and an empty
            // store, so the typed characters do not stay in memory.
            Arrays.fill(password, '\0');
        }
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * These listeners receive the "file chosen" event fired by openKeyPair.
     */
    public void addActionListener(ActionListener l) {
        addOwnActionListener(l);
    }

    public void clearActionListeners() {
        clearOwnActionListeners();
    }
}
