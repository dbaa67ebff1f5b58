/*
 * Builds a tabbed Swing panel where the user picks decryption or encryption keys, and blocks the
 * caller until the panel is dismissed. The constructor creates a passphrase tab, smart-card and
 * certificate-file tabs, and one tab per keychain, all routing their action events to
 * actionPerformed, which dispatches on the selection criteria. In encrypt mode each action appends
 * a ListedPassword or ListedPublicKey to a shared list model whose listener drives the Remove and
 * Next buttons; Next copies the model into _passwords and _certificates. In decrypt mode the first
 * accepted action stores a passphrase, a key pair or a provider and closes at once. After
 * showTabPanel returns, the package-local getters expose whatever the chosen path stored.
 */
package mivelia.ui.wizards;

import mivelia.Log;
import mivelia.bean.ListedPassword;
import mivelia.bean.ListedPublicKey;
import mivelia.crypto.Hut8;
import mivelia.ui.UIU;
import mivelia.ui.bits.DecoratedPanel;
import mivelia.ui.bits.GlassBlockablePanel;
import mivelia.ui.bits.SimpleList;
import mivelia.ui.genpassword.GenPasswordPanel;
import mivelia.ui.keychain.KeychainCert;
import mivelia.ui.keychain.KeychainManager;
import mivelia.ui.keychain.KeychainNodeObject;
import mivelia.ui.keychain.KeychainPassphrase;
import mivelia.ui.keychain.KeychainSelectionPanel;
import mivelia.ui.smartcard.KeyStorePanel;
import mivelia.ui.smartcard.SmartCardPanel;
import mivelia.util.CertUtils;
import mivelia.util.Pass;
import mivelia.util.Pkcs11EWProvider;
import mivelia.util.SysUtils;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.slf4j.Logger;

/**
 * Acts as the ActionListener for every tab it creates, so each tab's accept action ends up in
 * actionPerformed.
 */
public class KeyChooserTabPanel extends GlassBlockablePanel implements ActionListener {
   /**
    * Supplies the stretch bundle used when a passphrase is added in encrypt mode; the constructor
    * requires it only for MULTI_FOR_ENCRYPT.
    */
   public static interface Callbacks {
      public Hut8.Hut4.StretchBundle getStretchBundle();
   }

   /**
    * Selects the mode: a single key for decryption, where the panel closes on the first accepted
    * action, or a list of keys for encryption, closed by Next. Each constant carries a component
    * name string returned by componentName().
    */
   public static enum SelectionCriteria {

      SINGLE_FOR_DECRYPT("decrypt_keychooser_panel"),
      MULTI_FOR_ENCRYPT("encrypt_keychooser_panel");

      private final String _componentName;

      private SelectionCriteria(String componentName) {
         _componentName = componentName;
      }

      public String componentName() {
         return _componentName;
      }
   }  // end enum SelectionCriteria


   /**
    * Static factory that forwards to the private constructor; callbacks must be non-null for
    * MULTI_FOR_ENCRYPT or construction throws NullPointerException, and they are discarded for
    * SINGLE_FOR_DECRYPT.
    */
   public static KeyChooserTabPanel getKeyChooserTabPanel(
         SelectionCriteria criteria,
         boolean forKeychain,
         boolean forcePassphrases,
         final Callbacks callbacks
   ) {
      return new KeyChooserTabPanel(
            criteria,
            forKeychain,
            forcePassphrases,
            callbacks);
   }


   private static final Logger LOGGER = Log.getFor(KeyChooserTabPanel.class);

   /**
    * These elements are set once at construction and never changed.
    */
   private final SelectionCriteria _criteria;
   private final boolean _forKeychain;
   private final boolean _forcePassphrases;
   /**
    * Null in decrypt mode; only bgPassphraseStretching reads it, and that runs only from the
    * encrypt handler.
    */
   private Callbacks _cb;

   /**
    * Values returned by showTabPanel; result stays 0 until Cancel, Next or a decrypt action sets
    * it.
    */
   public static final int OK = 1;
   public static final int CANCEL = 2;
   private int result = 0;

   /**
    * In encrypt mode both lists are filled only when Next is pressed, from the list model; in
    * decrypt mode _passwords receives at most one entry per accepted action and _certificates
    * stays empty.
    */
   private List<Pass> _passwords = new ArrayList<>();
   private List<ListedPublicKey> _certificates = new ArrayList<>();

   private JTabbedPane _tabbedPane;
   private JButton _cancelButton;
   /**
    * Initial focus of the passphrase panel, requested by showTabPanel after the panel becomes
    * visible.
    */
   private Component _firstFocus = null;

   /**
    * The list model and both list buttons exist only in encrypt mode and stay null for decrypt.
    */
   private DefaultListModel<Object> _keyListModel = null;
   private JButton _nextButton = null;
   private JButton _removeButton = null;

   /**
    * Decrypt results: the smart-card key pair with its provider, or the key-store file key pair,
    * depending on which tab the user accepted.
    */
   private KeyPair _cacKeyPair = null;
   private Pkcs11EWProvider _provider = null;
   private KeyPair _fileKeyPair = null;

   private KeyChooserTabPanel(SelectionCriteria criteria, boolean forKeychain, boolean forcePassphrases, final Callbacks callbacks) {
      _criteria = criteria;
      _forKeychain = forKeychain;
      _forcePassphrases = forcePassphrases;
      // The callbacks are checked and kept only for encryption, where passphrase stretching needs
      // them.
      _cb = criteria == SelectionCriteria.MULTI_FOR_ENCRYPT
            ? Objects.requireNonNull(callbacks)
            : null;

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

      _tabbedPane = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
      add(_tabbedPane);
      // Tabs are built before the key list and buttons so the tabbed pane sits at the top of the
      // vertical box.
      createTabs();

      add(Box.createRigidArea(new Dimension(0, 10)));

      // Adds the key list, its Remove button and a separator between the tabs and the bottom
      // buttons.
      if ( criteria == SelectionCriteria.MULTI_FOR_ENCRYPT )
         addMultiPanel();

      add(Box.createRigidArea(new Dimension(0, 3)));

      final JPanel buttonPane = new JPanel(new GridLayout(1, 0, 8, 0));
      buttonPane.setOpaque(false);
      final Box hBox = Box.createHorizontalBox();
         hBox.add(Box.createHorizontalGlue());
         hBox.add(buttonPane);
         hBox.add(Box.createHorizontalGlue());
      add(hBox);

      // SET UP BUTTONS
      _cancelButton = new JButton("Cancel");
      _cancelButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            // Cancel hides the panel; hiding is what ends the block in showTabPanel.
            result = CANCEL;
            setVisible(false);
         } // end cancelButton action Performed
      });
      buttonPane.add(_cancelButton);

      // no other buttons for SINGLE_FOR_DECRYPT
      if ( criteria == KeyChooserTabPanel.SelectionCriteria.MULTI_FOR_ENCRYPT ) {
         _nextButton = new JButton("Next");
         _nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
               // Sorts each list entry by type into the password or certificate list; an entry of
               // any other type is logged and turns the result into CANCEL, while the remaining
               // entries are still copied.
               result = OK;
               for ( Object o : _keyListModel.toArray() ) {
                  if ( o instanceof ListedPassword )
                     _passwords.add(((ListedPassword)o).getPassphrase());
                  else if ( o instanceof ListedPublicKey )
                     _certificates.add((ListedPublicKey)o);
                  else {
                     LOGGER.error("UNEXPECTED KEY LIST TYPE:  {}", o.getClass().getName());
                     LOGGER.error("INSTANCE  {}", o);
                     result = CANCEL;
                  }
               }
               setVisible(false);
            }
         });
         // Disabled until the list model listener sees at least one key.
         _nextButton.setEnabled(false);
         buttonPane.add(_nextButton);
      }

      UIU.constrainSizeToPreferred(buttonPane, UIU.S_MAX_ONLY);
      UIU.constrainMaxHeight(hBox);
   }  // end constructor


   /**
    * Builds the encrypt-mode key list: a decorated panel holding a scrolling list backed by
    * _keyListModel, a Remove button and a separator. Components collected in toResize get their
    * displayed size pinned once shown.
    */
   private void addMultiPanel() {
      final List<JComponent> toResize = new ArrayList<>();

      final DecoratedPanel deco = new DecoratedPanel();
      deco.setLayout(new BorderLayout());
      deco.setBorder( BorderFactory.createBevelBorder(BevelBorder.RAISED) );
      deco.setNote("Encryption keys will appear here once added.");
      deco.setNoteVisible(true);
      add(deco);
      toResize.add(deco);

      _keyListModel = new DefaultListModel<>();

      // Add and remove events drive the note text and button states; contentsChanged is ignored
      // since replacing an element does not change the count.
      _keyListModel.addListDataListener(new ListDataListener() {
         @Override
         public void intervalAdded(ListDataEvent e) {
            update(_keyListModel.size());
         }
         @Override
         public void intervalRemoved(ListDataEvent e) {
            update(_keyListModel.size());
         }
         @Override
         public void contentsChanged(ListDataEvent e) { }

         private void update(int size) {
            // With one key Remove is enabled without a selection, because the remove handler then
            // removes index 0; with two or more keys a selection is required, and the selection
            // listener re-enables it. Next is enabled for any non-empty list. For example, adding
            // a second key disables Remove until the user selects an entry.
            if ( size > 0 ) {
               if ( size == 1 ) {
                  deco.setNote("Consider adding additional keys, in case one is lost or forgotten.");
                  _removeButton.setEnabled(true);  // allow empty-select for this case, although it's
                     // redundant to either select-one-then-remove or auto-select-one-then-remove.
               } else {
                  deco.setNoteVisible(false);
                  _removeButton.setEnabled(false);  // require selection for any other case
               }
               _nextButton.setEnabled(true);
            } else {
               deco.setNote("Encryption keys will appear here once added.");
               _removeButton.setEnabled(false);
               _nextButton.setEnabled(false);
            }
         }
      });

      final SimpleList list = new SimpleList(_keyListModel);
      list.setOpaque(false);
      list.setBorder(BorderFactory.createEtchedBorder());
      // Single-interval selection keeps the selected indices contiguous.
      list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
      // Skips events while the selection is adjusting, which also covers those raised during
      // removal in the Remove handler.
      list.addListSelectionListener(e -> {
         if ( e.getValueIsAdjusting() )
            return;
         _removeButton.setEnabled(_keyListModel.size() == 1 || list.getSelectedIndices().length > 0);
      });

      final JScrollPane scrollPane = new JScrollPane(list);
      scrollPane.setOpaque(false);
      scrollPane.getViewport().setOpaque(false);
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      scrollPane.setMinimumSize(new Dimension(100, 70));
      deco.add(scrollPane, BorderLayout.CENTER);

      final JPanel buttonPane = new JPanel(new GridLayout(1, 0, 8, 0));
      buttonPane.setOpaque(false);
      final Box hBox = Box.createHorizontalBox();
         hBox.add(Box.createHorizontalGlue());
         hBox.add(buttonPane);
         hBox.add(Box.createHorizontalGlue());
      add(Box.createRigidArea(new Dimension(0,10)));
      add(hBox);
      toResize.add(hBox);

      _removeButton = new JButton("Remove");
      _removeButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            // With nothing selected and exactly one key, index 0 is removed; with nothing selected
            // and more keys, the button is disabled and nothing is removed.
            int[] indices = list.getSelectedIndices();
            if ( indices.length == 0 ) {
               if ( _keyListModel.size() == 1 )
                  indices = new int[] {0};
               else {
                  LOGGER.error("Key list removal triggered, but nothing selected and size is {}", _keyListModel.size());
                  _removeButton.setEnabled(false);
                  return;
               }
            }
            final ListSelectionModel lsm = list.getSelectionModel();

            try {
               // The selection is cleared inside an adjusting block so the selection listener does
               // not react to intermediate states; the finally block ends adjusting even if a
               // removal throws.
               lsm.setValueIsAdjusting(true);
               lsm.removeSelectionInterval(0, _keyListModel.size());
               // Removes from the highest index down so earlier indices stay valid: for selected
               // indices 1 and 2, index 2 goes first, then 1; ascending order would remove 1 and
               // then the element that had moved into index 2.
               for ( int i = indices.length-1 ; i >= 0 ; i-- )
                  _keyListModel.remove(indices[i]);
            } finally {
               lsm.setValueIsAdjusting(false);
               deco.repaint();
            }
         }
      });
      buttonPane.add(_removeButton);
      _removeButton.setEnabled(false);

      UIU.constrainSizeToPreferred(buttonPane, UIU.S_MAX_ONLY);

      add(Box.createRigidArea(new Dimension(0, 3)));
      final JSeparator jsep = new JSeparator(JSeparator.HORIZONTAL);
      add(jsep);
      toResize.add(jsep);

      // Once displayed and laid out, pin the current sizes of these
      // components as their preferred sizes.
      UIU.registerOnDisplay(this, c -> Jobs.primary().work(() -> {
            // Runs on a background job and waits 250 ms after display before reading the laid-out
            // sizes; an interrupt only cuts the wait short.
            try { Thread.sleep(250); } catch (InterruptedException e) { }
            for ( final Component comp : toResize ) {
               comp.setPreferredSize(comp.getSize());
               UIU.constrainMaxHeight(comp);
            }
      }));
   }  // end addMultiPanel


   /**
    * Shows the panel, focuses the passphrase field, then blocks; returns OK, CANCEL, or 0 if the
    * panel was hidden without any handler setting result.
    */
   public int showTabPanel() {
      super.setVisible(true);
      requestFocusInWindow();
      if ( _firstFocus != null )
         _firstFocus.requestFocusInWindow();

      // blocks until the panel is dismissed and result has been set
      startBlocking();
      return result;
   }  // end showTabPanel


   /**
    * Creates the tabs in order: passphrase, CAC/PIV, Cert File, Generate Password in encrypt mode
    * only, then one tab per keychain name. This panel is the action listener of every tab.
    */
   private void createTabs() {
      {
         final PasswordPanel passwordPanel;
         // Encrypt mode asks for the passphrase twice and shows a mismatch message; decrypt mode
         // asks once.
         if ( _criteria == SelectionCriteria.MULTI_FOR_ENCRYPT ) {
            passwordPanel = PasswordPanel.getForEncipher(
                  "Enter a passphrase:",
                  "A passphrase is required",
                  "Re-enter the passphrase:",
                  "The passphrases do not match",
                  false);
         } else {
            passwordPanel = PasswordPanel.getForDecipher(
                  "Enter a passphrase:",
                  "A passphrase is required");
         }
         passwordPanel.addAcceptPasswordListener(this);
         _firstFocus = passwordPanel.getInitialFocus();
         _tabbedPane.addTab("Passphrase", passwordPanel);
      }

      if ( _criteria == SelectionCriteria.MULTI_FOR_ENCRYPT ) {

         final SmartCardPanel smartCardPanel = SmartCardPanel.getSmartCardPanel(
               "Add",
               "Encrypt with your certificate key<br>from your Smart Card.");
         // Listeners are cleared before this panel registers, so the card panel's actions are
         // routed here.
         smartCardPanel.clearActionListeners();
         smartCardPanel.addActionListener(this);
         _tabbedPane.addTab("CAC/PIV", smartCardPanel);

         final PKIFilePanel pkiPanel = new PKIFilePanel();
         pkiPanel.addAddActionListener(this);
         _tabbedPane.addTab("Cert File", pkiPanel);

         // The generator panel uses the active Hut8 instance and is wrapped in a scroll pane.
         final GenPasswordPanel pwPanel = new GenPasswordPanel(
               (Window)KeyChooserTabPanel.this.getTopLevelAncestor(),
               true,
               Hut8.getActive());
         final JScrollPane scroll = new JScrollPane(pwPanel);

         pwPanel.addActionListener(this);
         _tabbedPane.addTab("Generate Password", scroll);

      } else {

         final SmartCardPanel smartCardPanel = SmartCardPanel.getSmartCardPanel(
               "OK",
               "Decrypt with your certificate key<br>from your Smart Card.");
         smartCardPanel.clearActionListeners();
         smartCardPanel.addActionListener(this);
         _tabbedPane.addTab("CAC/PIV", smartCardPanel);

         final KeyStorePanel keyStorePanel = KeyStorePanel.getKeyStorePanel();
         keyStorePanel.clearActionListeners();
         keyStorePanel.addActionListener(this);
         _tabbedPane.addTab("Cert File", keyStorePanel);

      }

      // One tab per keychain, titled with its name and given the criteria so the selection panel
      // matches the mode.
      for ( final String keychainName : KeychainManager.getKeychainManager().getKeychainNames() ) {
         final KeychainSelectionPanel keychainPanel = new KeychainSelectionPanel(
               KeychainManager.getKeychainManager().getKeychainTreeModel(keychainName),
               _criteria);
         keychainPanel.addActionListener(this);
         _tabbedPane.addTab(keychainName, keychainPanel);
      }

   }  // end createTabs


   /**
    * Dispatches on the mode fixed at construction, not on the event source.
    */
   @Override
   public void actionPerformed(ActionEvent evt) {
      if ( _criteria == SelectionCriteria.MULTI_FOR_ENCRYPT )
         encryptActionPerformed(evt);
      else
         decryptActionPerformed(evt);
   }  // end actionPerformed from ActionListener


   /**
    * Handles each tab's action command in encrypt mode by appending to _keyListModel, which fires
    * the listener that updates the buttons; nothing here closes the panel.
    */
   private void encryptActionPerformed(ActionEvent evt) {
      final String cmd = evt.getActionCommand();
      final Object src = evt.getSource();
      String certAlias = null;
      Certificate certificate = null;
      String certSource = null;
      switch( cmd ) {
         // Stretching starts before the entry is listed, so with a large bundle the entry can
         // appear while stretching continues in the background.
         case "passphrase entered":
            final Pass toAdd = ((PasswordPanel)src).getPassword();
            bgPassphraseStretching(toAdd);
            _keyListModel.addElement(new ListedPassword(toAdd));
            break;
         // Needs no handling in encrypt mode.
         case "access check finished":
            break;
         case "certificate selected":
            SmartCardPanel scp = (SmartCardPanel)src;
            certAlias = scp.getCertAlias();
            certificate = scp.getCertificate();
            // The certificate source is the name of the security provider behind the card panel's
            // provider.
            certSource = scp.getProvider().getProvider().getName();
            final ListedPublicKey certToAdd = new ListedPublicKey(certificate, certAlias, certSource);
            _keyListModel.addElement(certToAdd);
            break;
         case "file chosen":
            final Path path = ((PKIFilePanel)src).getPath();
            try {
               // The algorithm is upper-cased with Locale.ROOT so the RSA prefix test does not
               // depend on the default locale; any other algorithm is refused with an error dialog
               // and not added.
               X509Certificate publicKeyCert = CertUtils.loadCert().from(path);
               String pkAlg = publicKeyCert.getPublicKey().getAlgorithm().toUpperCase(Locale.ROOT);
               LOGGER.info("Loaded {} certificate from {}", pkAlg, path);
               String clAlias = CertUtils.extractSubjectCommonName(publicKeyCert);
               // An absent or empty subject common name becomes the alias Unknown.
               if ( clAlias == null || clAlias.isEmpty() )
                  clAlias = "Unknown";
               if ( !(pkAlg.startsWith("RSA")) ) {
                  InformInquire.informErrorText("Unsupported Public Key",
                        "The certificate for '%s' cannot presently be used for "
                              + "encryption due to missing support for its %s key algorithm."
                              + "##The Northwind Group apologizes for this inconvenience."
                              + "  Future versions will provide the necessary support.",
                        clAlias, pkAlg
                  );
               } else {
                  // For certificate-sourced public keys, we have no pkcs11provider
                  // section name, so we stash null in this position.
                  _keyListModel.addElement(new ListedPublicKey(publicKeyCert, clAlias, null));
               }
            } catch( GeneralSecurityException | IOException ex ) {
               // Load failures are logged and shown to the user; the list is left unchanged.
               EncryptionWizard.logFailure("KCTPencrypt/filechosen error dump", ex);
               InformInquire.informErrorText("File Error", "Could not load an"
                     + " X.509 certificate from the selected file (%s).  More"
                     + " details have been stored in the log.",
                     path);
            }
            break;
         case "keychain selected":
            // Each added keychain node becomes one list entry: certificates as public keys,
            // passphrases stretched and listed; other node types are skipped.
            for ( final KeychainNodeObject nodeObj : ((KeychainSelectionPanel)src).getAddedObjects() ) {
               if ( nodeObj.getNodeType() == KeychainNodeObject.NodeType.CERT ) {
                  certificate = ((KeychainCert)nodeObj).getCertificate();
                  certAlias = ((KeychainCert)nodeObj).toString();
                  // keychain certificates have no provider alias.
                  _keyListModel.addElement(new ListedPublicKey(certificate, certAlias, null));
               } else if ( nodeObj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE ) {
                  final Pass keychainPass = Pass.mkpass(((KeychainPassphrase)nodeObj).getPassphrase());
                  bgPassphraseStretching(keychainPass);
                  _keyListModel.addElement(new ListedPassword(keychainPass));
               }
            }
            break;
         case "generate passphrase":
            final Pass generatePass = Pass.mkpass(((GenPasswordPanel) src).getPassword());
            bgPassphraseStretching(generatePass);
            _keyListModel.addElement(new ListedPassword(generatePass));
            break;
         default:
            // Unknown commands are only logged at debug level; the exception is created only to
            // record the stack trace.
            LOGGER.debug("Unknown KCTPencrypt action '{}', source object:  {}", cmd, evt);
            LOGGER.debug("Unknown KCTPencrypt action's trace follows:", new Exception("this is not actually thrown and may be harmless"));
      }

      // Revalidates the layout after the list may have grown.
      validate();
   }  // end encryptActionPerformed


   /**
    * Handles decrypt-mode actions: each accepted command stores one key source, then falls through
    * to set OK and hide the panel, which ends showTabPanel's block.
    */
   private void decryptActionPerformed(ActionEvent evt) {
      final String cmd = evt.getActionCommand();
      final Object src = evt.getSource();
      switch( cmd ) {
         case "keychain selected":
            final ArrayList<KeychainNodeObject> selected = ((KeychainSelectionPanel)src).getAddedObjects();
            // More than one entry, or a public key, is refused with an error dialog and the panel
            // stays open.
            if ( selected.size()>1 ) {
               // unusual and incorrect selection?
               InformInquire.informErrorText("Selection Error", "The selection you"
                     + " made contained multiple entries.  Please select only one"
                     + " passphrase from a keychain to decrypt this file.");
               return;
            }
            final KeychainNodeObject nobj = selected.get(0);
            if ( nobj.getNodeType() == KeychainNodeObject.NodeType.CERT ) {
               // incorrect selection
               InformInquire.informErrorText("Selection Error", "The selection you"
                     + " made contained a public key, usable only for encryption."
                     + "  Please select a passphrase from a keychain to decrypt this file.");
               return;
            }
            // Any other node type stores nothing but still closes with OK.
            if ( nobj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE ) {
               final Pass nPass = Pass.mkpass(((KeychainPassphrase)nobj).getPassphrase());
               _passwords.add(nPass);
               // proceed and finish up
            }
            break;
         case "passphrase entered":
            final Pass pass = ((PasswordPanel)src).getPassword();
            _passwords.add(pass);
            // proceed and finish up
            break;
         case "certificate selected":
            SmartCardPanel scp = (SmartCardPanel)src;
            // Stores both the key pair and its provider, read later through getCacKeyPair and
            // getProvider.
            _cacKeyPair = scp.getKeyPair();
            // after certificate handling, always finishes up
            _provider = scp.getProvider();
            break;
         case "access check finished":
            // This command and a refused keychain selection return without closing. Every other
            // path, including an unknown command, sets OK and hides the panel.
            return;
         case "file chosen":
            _fileKeyPair = ((KeyStorePanel)src).getKeyPair();
            // after certificate handling, always finishes up
            break;
         default:
            LOGGER.debug("Unknown KCTPdecrypt action '{}', source object:  {}", cmd, evt);
            LOGGER.debug("Unknown KCTPdecrypt action's trace follows:", new Exception("this is not actually thrown and may be harmless"));
      }

      // The caller learns which source was used only from which getter returns a non-null value or
      // a non-empty list.
      result = KeyChooserTabPanel.OK;
      setVisible(false);
   }  // end decryptActionPerformed


   /**
    * Starts stretching the passphrase with the bundle from the callbacks. A bundle whose getSize
    * is above 10 runs on the primary job queue so the calling thread is not held; size 10 or below
    * runs inline. For example, size 11 goes to the background, while size 10 finishes stretching
    * before the entry is listed.
    */
   private void bgPassphraseStretching(final Pass toAdd) {
      final Hut8.Hut4.StretchBundle sb = _cb.getStretchBundle();
      if ( sb.getSize() > 10 )  // larger bundles are stretched in the background
         Jobs.primary().work(() -> {
            toAdd.startStretching(sb);
         });
      else
         toAdd.startStretching(sb);
   }


   /**
    * Returns the live list, not a copy; it is filled by Next in encrypt mode or by the decrypt
    * handler.
    */
   List<Pass> getPasswords() {  // package-local..
      return _passwords;
   }
   /**
    * Maps each listed certificate to its public key in list order, so position i matches position
    * i of getCertAliases.
    */
   List<PublicKey> getPublicKeys() {  // package-local..
      return _certificates.stream()
            .map(ListedPublicKey::getCertificate)
            .map(Certificate::getPublicKey)
            .collect(Collectors.toList());
   }
   List<String> getCertAliases() {
      return _certificates.stream()
            .map(ListedPublicKey::getAlias)
            .collect(Collectors.toList());
   }
   /**
    * Pairs each alias with its public key in list order; empty until Next is pressed.
    */
   List<SysUtils.Pair<String, PublicKey>> getCertificatesInfo() { // package-local..
      return _certificates.stream()
            .map(lpk -> SysUtils.Pair.mkpair(lpk.getAlias(), lpk.getCertificate().getPublicKey()))
            .collect(Collectors.toList());
   }


   /**
    * Each decrypt getter returns null unless the matching tab was accepted.
    */
   KeyPair getCacKeyPair() {  // package local..
      return _cacKeyPair;
   }
   KeyPair getFileKeyPair() {
      return _fileKeyPair;
   }
   Pkcs11EWProvider getProvider() { // package-local..
      return _provider;
   }


}  // end KeyChooserTabPanel
