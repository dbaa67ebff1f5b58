package mivelia.ui.wizards.genpair;

import mivelia.crypto.Hut8;
import mivelia.ui.UIU;
import mivelia.ui.bits.ButtonGatekeeper;
import mivelia.ui.bits.CommentClickField;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.bits.OptionPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;

/**
 * Specify parameters for key pair generation.
 */
@SuppressWarnings("serial")
class Panel_KeyParams extends OptionPanel {
//==============================================================
/**
 * Layout Grid Position.
 * 
 */
private static enum Col {LSPACE, L1, W1, L2, W2, L3, W3, RSPACE}

private final KA2M algs;
private final JTextField aliasfield;
private final Runnable checkAliasField;
private KeyStore ksref;
private String alias;
private String key_alg;
private String sig_alg;
private Integer key_size;
private Integer valid_months;
//--------------------------------------------------------------
/**
 * Create panel.
 * 
 * @param bundle resource bundle with the panel's texts and validity limits
 * @param title_key resource bundle key for panel title
 * @param algs available key algorithms, key sizes and signature algorithms
 * @param alias_default initial text of the alias field
 */
Panel_KeyParams (ResourceBundle bundle,
                 String title_key,
                 KA2M algs,
                 String alias_default)
    {
    super (bundle, title_key);

    this.algs = algs;
    final var buttons = STD_BUTTONS_MAP.apply (this);
    final JButton gated = buttons.get (OptPanelStatus.ADVANCE);
    final var gater = new ButtonGatekeeper (gated);
    final var reason_no_alias = gater.reason (msgFormat ("rc_no_alias"));
    final var reason_already_alias = gater.reason (msgFormat ("rc_already"));

    // --------------- use current day of week as default -----
    reason_no_alias.prevent ();
    // The missing-alias reason is set before the field exists, so ADVANCE starts blocked until the
    // alias check below clears it.
    aliasfield = new CommentClickField (msgFormat ("alias_day_example",
                                                   new SimpleDateFormat ("EEEE").format (new Date ())));
    // This listener calls checkAliasField, which is assigned further down, so no text edit may
    // happen on this field until that assignment is done.
    aliasfield.getDocument ().addDocumentListener
        (new DocumentListener ()
            {
            @Override public void removeUpdate (DocumentEvent e)    { checkAliasField.run ();  }
            @Override public void insertUpdate (DocumentEvent e)    { checkAliasField.run ();  }
            // Text edits arrive through insert and remove; changedUpdate carries only attribute
            // changes.
            @Override public void changedUpdate (DocumentEvent e)   { /* nothing to do */ }
            });

    checkAliasField = () ->
        {
        // While the field reports unchanged, ADVANCE stays blocked by the missing-alias reason,
        // and the duplicate check keeps its last state.
        if (((CommentClickField)aliasfield).isChanged ())
            {
            reason_no_alias.satisfy ();
            // Without a keystore there is nothing to compare against, so the duplicate reason is
            // left as it is. The trimmed text matches what is kept as the alias on ADVANCE.
            if (ksref != null)
                {
                try
                    { reason_already_alias.eval (! ksref.containsAlias (aliasfield.getText ().trim ())); }
                catch (KeyStoreException e)
                    {
                    /* The alias can't be checked, so leave the state unchanged. */
                    }
                }
            }
        else
            { reason_no_alias.prevent (); }
        };

    // This must come after checkAliasField is assigned, because setText fires the document
    // listener above.
    aliasfield.setText (alias_default);

    final var rowgap = new Insets (3, 0, 10, 4);  // used for Anchor.WEST rows
    // A separate Insets object, so the column that uses ulm and the shared row constraints never
    // alias the same mutable instance.
    final var ulm = (Insets)rowgap.clone ();

    // This sets up the grid "columns" with width and anchoring
    final Consumer<GridBagConstraints> storeLabel = (gbc) ->
        {
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = .2d;
        };

    final Consumer<GridBagConstraints> storeLine = (gbc) ->
        {
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1d;
        gbc.weighty = .2d;
        };

    final Consumer<GridBagConstraints> storeComponent = (gbc) ->
        {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = .1d;
        };

    final Supplier<JLabel> getHole = () -> new JLabel (UIU.mkEmptyIcon (5, 2));

    final var m = new GBJPanel ();
    // Eight column setups, one for each of the eight Col positions.
    final var g = m
        .buildByColumn (storeComponent, storeLabel, (gbc) -> gbc.anchor = GridBagConstraints.WEST, 
                        storeLabel, null, storeLabel, (gbc) ->
                            {
                            gbc.anchor = GridBagConstraints.WEST;
                            gbc.insets = ulm;
                            }, 
                        storeComponent);
    var cc = g.constraints ();
    // Rows share this constraints object; each row is placed and then cc.gridy is advanced.
    cc.insets = rowgap;
    cc.gridy = 0;

    // ----------------------- panel bread and butter -------------------------------------
    g.tweak (Col.LSPACE, storeLine).place (GenKeyPairWizard.newJLabel (msgFormat ("alias_inst")));
    cc.gridy++;

    g.place (Col.LSPACE, getHole.get ());
    JLabel l1 = GenKeyPairWizard.newJLabel ("Friendly&nbsp;Name");
    l1.setHorizontalAlignment (SwingConstants.TRAILING);
    g.place (Col.L1, l1);
    g.tweak (Col.W1, (gbc) ->   // <<<<<<<<<<<<<<< FULL COMPONENT WIDTH -- sort-of
        {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // RELATIVE makes this the next-to-last cell of the row, leaving RSPACE as the last one.
        gbc.gridwidth = GridBagConstraints.RELATIVE;  // needed, makes margins look better
        }).place (aliasfield);
    g.place (Col.RSPACE, getHole.get ());
    cc.gridy++;
    // ------------------------------------------------------------------------------------

    g.place (Col.LSPACE, getHole.get ());
    JLabel l2 = GenKeyPairWizard.newJLabel ("Expiration&nbsp;in" + UIManager.getString ("MIVELIA.StrEllipsis"));
    l2.setHorizontalAlignment (SwingConstants.TRAILING);
    g.place (Col.L1, l2);
    // The three bundle values must be integers with min <= default <= max. Otherwise
    // Integer.valueOf or the model constructor throws while the panel is being built.
    JSpinner sp = new JSpinner (new SpinnerNumberModel (
                                    Integer.valueOf (bundle.getString ("4Params.validity_default")),
                                    Integer.valueOf (bundle.getString ("4Params.validity_min")),
                                    Integer.valueOf (bundle.getString ("4Params.validity_max")),
                                    Integer.valueOf (1)));
    g.tweak (Col.W1, (gbc) ->
        {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        }).place (sp);
    g.tweak (Col.L2, (gbc) ->
        {
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        }).place (GenKeyPairWizard.newJLabel (UIManager.getString ("MIVELIA.StrEllipsis") + "months, beginning now."));
    cc.gridy++;

    // ------------------------------------------------------------------------------------
    g.tweak (Col.LSPACE, storeLine).place (GenKeyPairWizard.newJLabel (msgFormat ("alg_inst")));
    cc.gridy++;

    g.place (Col.LSPACE, getHole.get ());
    //                   key algorithm
    JLabel alg_k = GenKeyPairWizard.newJLabel ("Key&nbsp;Algorithm");
    alg_k.setHorizontalAlignment (SwingConstants.TRAILING);
    g.place (Col.L1, alg_k);
    JComboBox<String> combo_k = new JComboBox<> (algs.keysBox ());
    // A heavyweight popup, so the list is not hidden behind heavyweight components.
    combo_k.setLightWeightPopupEnabled (false);
    // The preferred width comes from this prototype instead of from measuring every entry.
    combo_k.setPrototypeDisplayValue ("XXXX");
    g.place (Col.W1, combo_k);

    //                   key size
    JLabel size_csb = GenKeyPairWizard.newJLabel ("Key&nbsp;Size");
    size_csb.setHorizontalAlignment (SwingConstants.TRAILING);
    g.tweak (Col.L2, storeLabel).place (size_csb);
    JComboBox<String> combo_csb = new JComboBox<> ();
    combo_csb.setLightWeightPopupEnabled (false);
    combo_csb.setPrototypeDisplayValue ("00000");
    g.place (Col.W2, combo_csb);

    //                   signature algorithm
    JLabel alg_s = GenKeyPairWizard.newJLabel ("Signing&nbsp;Algorithm");
    alg_s.setHorizontalAlignment (SwingConstants.TRAILING);
    // The second tweak runs after storeLabel and replaces its fill for this label only.
    g.tweak (Col.L3, storeLabel).tweak (Col.L3, (gbc) ->  // <<<<<<<<<<< OVERRIDES ABOVE
        {
        // Allow the label to take extra space, which moves spring back from combo.
        gbc.fill = GridBagConstraints.NONE;
        }).place (alg_s);
    JComboBox<String> combo_s = new JComboBox<> ();
    combo_s.setLightWeightPopupEnabled (false);
    final ListCellRenderer<? super String> base_list_cr = combo_s.getRenderer ();

    // --------------------------------------------------------------------
    // By default, signature algorithm combo list displays full names. By trimming off the digest part
    // of the signature algorithm name, we can make the list more readable. Also, prototype width
    // needs to be set in the component (above and here).
    // --------------------------------------------------------------------
    combo_s.setRenderer (new ListCellRenderer<String> () 
        {
        @Override public Component getListCellRendererComponent (
                JList<? extends String> list,
                String value,
                int index, 
                boolean isSelected,
                boolean cellHasFocus)
            {
            // Only the display is shortened; the model keeps the full name, which is what
            // getSelectedItem returns on ADVANCE. The search starts at index 3, so "SHA256withRSA"
            // gives 6 and shows "SHA256". A name without "with" after that point, or null, is
            // shown unchanged.
            int with_index = (value != null) ? value.indexOf ("with", 3) : -1;
            if (with_index > 0)
                { value = value.substring (0, with_index); }

            return base_list_cr.getListCellRendererComponent (
                list, value, index, isSelected, cellHasFocus);
            }
        });

    // The width is sized for the shortened text, not for full signature names.
    combo_s.setPrototypeDisplayValue ("XXX" + "0000");
    g.place (Col.W3, combo_s);
    g.place (Col.RSPACE, getHole.get ());

    // --------------- handle event: main key selector ----------------
    combo_k.addItemListener ((itv) ->
        {
        if (itv.getID () != ItemEvent.ITEM_STATE_CHANGED)
            { return; }

        if (itv.getStateChange () == ItemEvent.SELECTED)
            {
            String algorithm = (String)itv.getItem ();
            // The selected item must be a key of algs; the mapping is kept on combo_csb for the
            // key-size listener.
            KS2SA a2s = algs.get (algorithm);
            combo_csb.putClientProperty ("current selection mapping", a2s);
            // The signature list is taken from the size that the new size model already has
            // selected, and is not left to a size event.
            combo_csb.setModel (a2s.keysBox ());                                // update size
            combo_s.setModel (a2s.get (                                        // update sig alg
                                    combo_csb.getSelectedItem ()));
            }
        else
            {
            /* nothing done, or needs to be done, on de-select */
            }
        });

    // --------------- handle event: key size selector ----------------
    combo_csb.addItemListener ((itv) ->
        {
        if (itv.getID () != ItemEvent.ITEM_STATE_CHANGED)
            { return; }

        if (itv.getStateChange () == ItemEvent.SELECTED)
            {
            String bitlength_charseq = (String)itv.getItem ();
            // This depends on the key algorithm listener having stored the mapping first.
            KS2SA k2s = (KS2SA)combo_csb.getClientProperty ("current selection mapping");
            final DefaultComboBoxModel<String> scombos = 
                k2s.get (bitlength_charseq);
            combo_s.setModel (scombos);  // update signature algorithm
            }
        else
            {
            /* nothing done, or needs to be done, on de-select */
            }
        });

    if (Hut8.getActive ().isFIPSLoaded ())
        {
        cc.gridy++;
        g.tweak (Col.LSPACE, storeLine).place (GenKeyPairWizard.newJLabel (msgFormat ("warn_fips")));
        }

    if (! Hut8.unlimitedKeys ())
        {
        cc.gridy++;
        g.tweak (Col.LSPACE, storeLine).place (GenKeyPairWizard.newJLabel (msgFormat ("warn_policy")));
        }

    // ------------ capture state; cache spinner value -----------
    addStatusConsumer ((ev) ->
        {
        if (ev.status () != OptPanelStatus.ADVANCE)
            { return; }

        // commitEdit pushes typed spinner text into the model; on a parse error the panel stays
        // open and nothing is captured.
        try { sp.commitEdit (); }
        catch (ParseException px)
            {
            logger.error ("Validity entered manually is not a number", px);
            ev.dontCloseSourcePanel ();
            return;
            }

        // Alias checking stops after ADVANCE until useForAliasChecking supplies a keystore again.
        ksref = null;
        alias = aliasfield.getText ().trim ();
        valid_months = (Integer)((SpinnerNumberModel)sp.getModel ()).getNumber ();

        String candidate = "unset";
        try
            {
            // String.valueOf turns an empty selection into the text "null", never a null
            // reference.
            key_alg = String.valueOf (combo_k.getSelectedItem ());
            candidate = String.valueOf (combo_csb.getSelectedItem ());
            key_size = Integer.valueOf (candidate);
            sig_alg = String.valueOf (combo_s.getSelectedItem ());
            }
        catch (NumberFormatException nfx)
            {
            logger.error ("key size '{}' failed to parse as number", candidate);
            // This negative value marks a key size that did not parse.
            key_size = -123456789;  // invalid key size
            }

        logger.debug ("key params {}, {}, {}", key_alg, key_size, sig_alg);
        });
    // ---------------------------------------------------------

    setupPanel (title_key, null, null, m, buttons.mainButtons ());
    }
//--------------------------------------------------------------
/**
 * Trigger algorithm selection via code, using the passed parameter
 * to guide the selection. Falls back to the default key algorithm
 * when the parameter is null.
 * 
 * @param algorithm key algorithm to select, or null for the default
 */
void
triggerAlgorithmClick (String algorithm)
    { algs.keysBox ().setSelectedItem (((algorithm != null) ? algorithm : algs.getKeyDefault ())); }


/**
 * Rechecks the alias right away, so a name already in ks blocks ADVANCE at once.
 */
void useForAliasChecking (KeyStore ks)
    {
    ksref = ks;
    checkAliasField.run ();
    }


/**
 * These hold the values captured on the last ADVANCE, and are null before the first one.
 */
String getFriendlyAlias ()                  { return alias; }
Integer getValidityInMonths ()              { return valid_months; }
String getKeyGenAlgorithm ()                { return key_alg; }
Integer getKeySize ()                       { return key_size; }
String getSignatureAlgorithm ()             { return sig_alg;  }


//==============================================================
/**
 * KA2M: Key Algorithm To Modes
 * <p>
 * Mapping of key generation algorithm (e.g. RSA, DSA) to key
 * sizes (e.g. 2048, 1024) to signature algorithms (e.g. SHA256withRSA).
 * This is stored internally as a nested map.
 * Strings are used for algorithm 'IDs', to ease interaction with 
 * some encryption operations.
 * <p>
 * Each property key is a key generation algorithm; its value is a
 * comma-separated list of entries, each a key size followed by a dot
 * and a signature algorithm.
 * <pre>
 * Example:
 *  RSA=2048.SHA256withRSA,2048.SHA384withRSA
 * </pre>
 * <p>
 * Caution needs to be used to ensure
 * that the key sizes, digest lengths and signature algorithm are
 * compatible.
 */
@SuppressWarnings("serial")
static class KA2M extends LinkedHashMap<String, KS2SA>
    {
    private final DefaultComboBoxModel<String> keys_as_box;
    private final String keyDefault;

    /**
     * csb_defaults is changed in place: [0] is the key algorithm and [1] is "size.signature" on
     * entry, and both are overwritten by the split.
     */
    KA2M (Properties mappings, String[] csb_defaults, Logger logger)
        {
        super (4, .9f);
        this.keys_as_box = new DefaultComboBoxModel<> (new Vector<> (5, 2));

        final BiConsumer<String, String[]> splitter = (size_and_sig, split) ->
            {
            // The dot is searched from index 2. "2048.SHA256withRSA" gives 4, so "2048" and
            // "SHA256withRSA". An entry without a dot throws StringIndexOutOfBoundsException.
            int dot = size_and_sig.indexOf ('.', 2);
            split[0] = size_and_sig.substring (0, dot);
            split[1] = size_and_sig.substring (dot + 1);
            };

        // Under the restricted policy only RSA is listed.
        boolean jurisdictional_block = ! Hut8.unlimitedKeys ();

        mappings.forEach ((kg_key, key_sizes) ->
            {
            final String kgk = (String)kg_key;
            if (jurisdictional_block && ! kgk.equals ("RSA"))
                {
                logger.warn ("Not listing {} algorithms due to jurisdiction policy.", kg_key);
                return;
                }

            KS2SA sizes_to_sigs = new KS2SA ();
            // Entries are not trimmed, so spaces around commas become part of the size or the
            // name.
            final String[] key_size_array = ((String)key_sizes).split (",");
            for (String split_me : key_size_array)
                {
                String[] split = new String[2];
                splitter.accept (split_me, split);
                logger.trace ("Key gen algorithm {} has size {} and signature {}",
                              kgk, split[0], split[1]);

                DefaultComboBoxModel<String> sig_model = sizes_to_sigs.get (split[0]);
                if (sig_model == null)
                    {
                    sig_model = new DefaultComboBoxModel<> (new Vector<> (5, 2));
                    sizes_to_sigs.put (split[0], sig_model);
                    }

                sig_model.addElement (split[1]);
                }

            // Sizes keep first-seen order, while signature lists are deduplicated and sorted.
            put (kgk, sizes_to_sigs.donePopulating ());
            keys_as_box.addElement (kgk);
            });
        // addElement auto-selects the first entry. Clearing it means any later selection, even of
        // the first algorithm, is a change that fires item events.
        keys_as_box.setSelectedItem (null);

        // The default algorithm must be among those loaded, including under the restricted policy,
        // or d is null.
        final KS2SA d = get (csb_defaults[0]);  // default key algorithm
        // This is stored before the split below overwrites csb_defaults[0] with the key size.
        this.keyDefault = csb_defaults[0];
        splitter.accept (csb_defaults[1], csb_defaults);  // split into key size and signature algorithm
        d.keysBox ().setSelectedItem (csb_defaults[0]);       // set initial key size
        d.get (csb_defaults[0]).setSelectedItem (csb_defaults[1]);  // set initial signature algorithm

        logger.trace (">>> defaults will be key algorithm {}, key size {}, signing algorithm {}",
                      this.keyDefault, csb_defaults[0], csb_defaults[1]);
        }

    DefaultComboBoxModel<String> keysBox ()     { return keys_as_box; }
    String getKeyDefault ()                     { return keyDefault; }
    }
//--------------------------------------------------------------
/**
 * KS2SA: Key Size To Signature Algorithms
 * <p>
 * Map from key size (as a String) to acceptable signature algorithms to go
 * with that key size.
 * Also keeps a combo box model holding the key sizes (the key set of the map).
 */
@SuppressWarnings("serial")
private static class KS2SA extends LinkedHashMap<String, DefaultComboBoxModel<String>>
    {
    private final DefaultComboBoxModel<String> keys_as_box = new DefaultComboBoxModel<> (new Vector<> (5, 2));

    KS2SA ()                                    { super (7, .9f); }

    DefaultComboBoxModel<String> keysBox ()     { return keys_as_box; }

    KS2SA donePopulating ()
        {
        // For example {"SHA512withRSA", "SHA256withRSA", "SHA256withRSA"} becomes "SHA256withRSA",
        // "SHA512withRSA". Refilling the model reselects its first entry.
        values ().forEach ((scm) ->
            {
            Set<String> no_dups = new HashSet<> ();
            for (int i = 0; i < scm.getSize (); i++)
                { no_dups.add (scm.getElementAt (i)); }

            scm.removeAllElements ();
            no_dups.stream ().sorted ().forEach (scm::addElement);
            });

        // Call once, after all puts; a second call would list every size twice.
        keySet ().forEach (keys_as_box::addElement);

        return this;
        }
    }
//==============================================================
}
