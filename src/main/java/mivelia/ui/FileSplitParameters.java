/*
 * Builds a three-step wizard that collects everything needed to split one input file into pieces.
 * The first panel picks a splitting rule and its number, checked against limits taken from the
 * file size. The second picks the output path prefix. The third picks how piece suffixes are
 * generated and shows a live filename preview. Each panel's post-hook writes its results into the
 * chain's shared data map under string keys, and the public getters read those keys back. The
 * suffix panel's pre-hook reads the "outputPrefix" key that the output panel's post-hook writes,
 * so the output panel must be added before the suffix panel.
 */
package mivelia.ui;

import mivelia.io.EWFile;
import mivelia.ui.bits.ButtonGatekeeper;
import mivelia.ui.bits.FieldFilters;
import mivelia.ui.bits.FileOptionPanel;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.bits.MenuItemable;
import mivelia.ui.bits.OptionPanel;
import mivelia.ui.bits.OptionsChain;
import mivelia.ui.bits.WzdHTMLPane;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class FileSplitParameters extends OptionsChain {

    /**
     * Smallest piece in bytes. It is the lower bound for the piece size, and it also sets both
     * upper limits derived from the file size. The user-facing messages repeat the literal 128, so
     * they must change together with this value.
     */
    private static final int MIN_PIECE_SIZE = 128;
    
    private static final String INST_SUFFIX = "Choose the suffix generation rule for the "
            + "output pieces:";
    
    private static final String INST_SUFFIX_APPEND = "Additional Suffix";
    private static final String INST_SUFFIX_APPEND_TT = StringUtils.wrapHTML("You may optionally "
            + "append an additional suffix to each output file.  This may include a file "
            + "extension such as <tt>.dat</tt> (don't forget the '.' in that case)."
            + "##Leave empty for no additional suffix.");
    
    private static final String INST_SUFFIX_EXTRA_NUMERIC = "Initial Number";
    private static final String INST_SUFFIX_EXTRA_NUMERIC_TT = StringUtils.wrapHTML("By default, "
            + "numeric suffixes start counting at 0, but you may specify a different "
            + "starting number.");
    
    private static final String INST_SPLITTING = "Choose the rule for how to split up "
            + "the input:";
    
    private static final String INST_SPLITTING_VALUE_SIZE = "Output Piece Size";
    /**
     * The %,d placeholder is filled in the SplittingPanel constructor with this input's maximum
     * piece size, using locale digit grouping.
     */
    private static final String INST_SPLITTING_VALUE_SIZE_TT = StringUtils.wrapHTML("Must be "
            + "128 through %,d bytes for this input. "
            + " The last output file will usually be smaller than the rest."
            + "##Bear in mind that actions like encrypting, MIME-encoding, or attaching to an email "
            + "will <em>each</em> increase the size of a file.  If you plan to send the output "
            + "pieces through an email system with size limits, choose an output size with "
            + "enough room to expand and still fit under those limits.");
    private static final String INST_SPLITTING_VALUE_SIZE_NOTNUM = "A valid byte size must be entered.";
    private static final String INST_SPLITTING_VALUE_SIZE_TOOSMALL = 
            "Output piece size must be at least 128 bytes.";
    private static final String INST_SPLITTING_VALUE_SIZE_TOOLARGE = 
            "Output piece size should be meaningfully smaller than the file<br>"
                + "being split; hover over the blue question icon for more.";
    /**
     * Shown in the splitting panel's help pane. That pane is enabled only while the piece-size
     * rule is selected, because these multipliers apply only to the size field.
     */
    private static final String INST_SPLITTING_VALUE_SIZE_HELP = 
            "You may optionally use any of these multipliers to make sizing easier:" + 
            "<dl>" + 
                "<dt><b>kB</b></dt>"
                    + "<dd>"
                        + "Kilobyte; 1000 bytes"
                    + "</dd>"
                + "<dt><b>KiB, KB</b></dt>"
                    + "<dd>"
                        + "Kibibyte; 1024 bytes"
                    + "</dd>"
                + "<dt><b>MB</b></dt>"
                    + "<dd>"
                        + "Megabyte; 1000 kilobytes"
                    + "</dd>"
                + "<dt><b>MiB</b></dt>"
                    + "<dd>"
                        + "Mebibyte; 1024 kibibytes"
                    + "</dd>"
                + "<dt><b>GB</b></dt>"
                    + "<dd>"
                        + "Gigabyte; 1000 megabytes"
                    + "</dd>"
                + "<dt><b>GiB</b></dt>"
                    + "<dd>"
                        + "Gibibyte; 1024 mebibytes"
                    + "</dd>"
                + "</dl>"
                + "For more information on these terms, see <a href=\"https://en.wikipedia.org/wiki/Orders_of_magnitude_(data)\">this Wikipedia article</a>.";
    
    private static final String INST_SPLITTING_VALUE_COUNT = "Number of Files";
    /**
     * The %,d placeholder is filled with the per-file maximum count computed in the SplittingPanel
     * constructor.
     */
    private static final String INST_SPLITTING_VALUE_COUNT_TT = StringUtils.wrapHTML(
            "Must be 2 through %,d for splitting on this input to make sense."
            + "##Each output file will be roughly the same size.");
    private static final String INST_SPLITTING_VALUE_COUNT_NOTNUM = "A valid count must be entered.";
    private static final String INST_SPLITTING_VALUE_COUNT_TOOSMALL = 
            "The number of output files must be at least 2.  (Splitting into one file is just "
                + "\"copying\"...)";
    private static final String INST_SPLITTING_VALUE_COUNT_TOOLARGE = 
            "The number of output files should not reduce the size of<br>individual output files "
                + "to less than a useful threshold; hover<br>over the blue question icon for more.";
    
    /**
     * Each rule supplies the title and description for its radio button and a default number. The
     * size default has an L suffix, so it boxes to a Long. The count default boxes to an Integer,
     * which matches the types the panel later stores for each rule.
     */
    public enum SplittingRule implements MenuItemable {
        BY_PIECE_SIZE("By piece size", "Each output file will be at most N bytes in size",
                0x800000L),
                
        FIXED_OUTPUT_COUNT("By file count", "Exactly N output files will be created",
                15);
        
        /**
         * Built in the static block after all constants exist. Each SplittingPanel takes its own
         * copy, so edits in one panel leave these defaults untouched.
         */
        public final static EnumMap<SplittingRule, Number> DEFAULT_VALUES_DATA;
        
        static {
            DEFAULT_VALUES_DATA = new EnumMap<>(SplittingRule.class);
            for(SplittingRule rule : values()) {
                DEFAULT_VALUES_DATA.put(rule, rule.defNum);
            }
        }
        
        private final String desc_short;
        private final String desc_long;
        
        private final Number defNum;
        
        private SplittingRule(String descShort, String descLong, Number defNum) {
            this.desc_short = descShort;
            this.desc_long = descLong;
            
            this.defNum = defNum;
        }
        
        // MenuItemable
        @Override
        public String getShortDesc() {
            return desc_short;
        }
        @Override
        public String getLongDesc() {
            return desc_long;
        }
        
        public Number getSuggested() {
            return defNum;
        }
    }
    
    /**
     * One wizard page: radio buttons choose a SplittingRule, and a card panel shows the text field
     * for that rule. Each field validates its text on every edit and keeps only values that pass.
     */
    public static class SplittingPanel extends OptionPanel {
        
        private SplittingRule splittingRule;
        /**
         * Holds the last valid number for each rule, seeded from the defaults. getSettings reads
         * from here, not from the text field.
         */
        private EnumMap<SplittingRule, Number> valuesData;
        /**
         * Upper limits for this input: a Long for piece size and an Integer for file count. Lower
         * limits are fixed at MIN_PIECE_SIZE and 2.
         */
        private EnumMap<SplittingRule, Number> valuesMaxs;
        
        public SplittingPanel(SplittingRule defRule, long fileSize) {
            super();
            
            // Stays null until a radio button is clicked. The on-display hook at the end of this
            // constructor performs that click.
            this.splittingRule = null;
            this.valuesData = new EnumMap<>(SplittingRule.DEFAULT_VALUES_DATA);
            this.valuesMaxs = new EnumMap<>(SplittingRule.class);
            
            // Worked example: a 10,000-byte file allows pieces up to 9,872 bytes. For a 200-byte
            // file, 200 − 128 = 72, which is clamped up to 128, so only 128 passes.
            long sizeMax = Math.max(MIN_PIECE_SIZE, fileSize - MIN_PIECE_SIZE);
            valuesMaxs.put(SplittingRule.BY_PIECE_SIZE, Long.valueOf(sizeMax));
            
            // Worked example: 10,000 / 128 = 78 in integer division, minus 1 gives 77. Files under
            // 384 bytes give a maximum below 2, so no count passes both checks. The clamp only
            // matters for files above about 2^38 bytes, where the quotient exceeds int range.
            long countMax = (fileSize / MIN_PIECE_SIZE) - 1L;
            int countIMax = (countMax <= Integer.MAX_VALUE) ? ((int) countMax) : Integer.MAX_VALUE;
            valuesMaxs.put(SplittingRule.FIXED_OUTPUT_COUNT, Integer.valueOf(countIMax));
            
            SBMap sButMap = STD_BUTTONS_MAP.apply(this);
            JButton advButton = sButMap.get(OptPanelStatus.ADVANCE);
            
            // Both gatekeepers control the same advance button, one per rule. The radio action
            // calls update() on the gatekeeper that matches the selected rule.
            ButtonGatekeeper gatekeeperSize = new ButtonGatekeeper(advButton);
            ButtonGatekeeper gatekeeperCount = new ButtonGatekeeper(advButton);
            
            final ButtonGatekeeper.Reason rzn0BsNotNum = 
                    gatekeeperSize.reason(INST_SPLITTING_VALUE_SIZE_NOTNUM);
            final ButtonGatekeeper.Reason rzn0BsTooSmall = 
                    gatekeeperSize.reason(INST_SPLITTING_VALUE_SIZE_TOOSMALL);
            final ButtonGatekeeper.Reason rzn0BsTooLarge = 
                    gatekeeperSize.reason(INST_SPLITTING_VALUE_SIZE_TOOLARGE);
            
            final ButtonGatekeeper.Reason rzn1CtNotNum = 
                    gatekeeperCount.reason(INST_SPLITTING_VALUE_COUNT_NOTNUM);
            final ButtonGatekeeper.Reason rzn1CtTooSmall = 
                    gatekeeperCount.reason(INST_SPLITTING_VALUE_COUNT_TOOSMALL);
            final ButtonGatekeeper.Reason rzn1CtTooLarge = 
                    gatekeeperCount.reason(INST_SPLITTING_VALUE_COUNT_TOOLARGE);
            
            JPanel layoutPanel0Bs = new JPanel();
            layoutPanel0Bs.setLayout(new BoxLayout(layoutPanel0Bs, BoxLayout.Y_AXIS));
            
            JLabel labelTxt0Bs = UIU.iconQuestionHover(String.format(INST_SPLITTING_VALUE_SIZE_TT, valuesMaxs.get(SplittingRule.BY_PIECE_SIZE).longValue())); 
            labelTxt0Bs.setText("<html>" + INST_SPLITTING_VALUE_SIZE);
            labelTxt0Bs.setHorizontalTextPosition(SwingConstants.LEADING);
            layoutPanel0Bs.add(labelTxt0Bs);
            
            JTextField fieldTxt0Bs = new JTextField(10);
            Font f = fieldTxt0Bs.getFont();
            // Monospaced at 1.3 times the default size, rounded up. For example, 12 × 1.3 = 15.6
            // becomes 16.
            Font newF = new Font(Font.MONOSPACED, Font.PLAIN, (int)Math.ceil(f.getSize2D() * 1.3f));
            fieldTxt0Bs.setFont(newF);
            FieldFilters.installOn(fieldTxt0Bs, FieldFilters.FILESIZES_ONLY.get()
                    .append(new FieldFilters.MaxLengthFilter(30)));
            // When the field is left empty, this refills it with the last valid size. The supplier
            // runs at focus loss, so it picks up values stored after this line.
            setTextOnEmptyFocusLost(fieldTxt0Bs, () -> StringUtils.getByteSizeString(
                    valuesData.get(SplittingRule.BY_PIECE_SIZE).longValue()));
            // Runs on every document change. Empty text or unparsable text returns early with the
            // -1 sentinel. The finally block runs on every path, including those returns, so the
            // not-a-number reason is always evaluated.
            UIU.fireOnTextual(fieldTxt0Bs, (Document fieldDoc) -> {
                // -1 is the sentinel for "no valid number". The finally block tests against it to
                // decide whether the entry counts as numeric.
                Long valsBsNew = -1L;
                
                try {
                    String sNew = fieldDoc.getText(0, fieldDoc.getLength()).trim();
                    if(sNew.isEmpty()) {
                        return;
                    }
                    
                    // A result of -1 from the parser is treated as rejected input. That leaves the
                    // sentinel in place and marks the entry as not a number.
                    valsBsNew = StringUtils.parseByteSizeString(sNew);
                    if(valsBsNew == -1L) {
                        return;
                    }
                }catch(BadLocationException e) {
                    logger.warn("values size field failure", e);
                    return;
                } finally {
                    // When the entry is not a number, the two range reasons are passed to
                    // satisfyMulti. This keeps them from stacking on top of the not-a-number
                    // message.
                    if(! rzn0BsNotNum.eval(valsBsNew > -1L)) {
                        gatekeeperSize.satisfyMulti(rzn0BsTooSmall, rzn0BsTooLarge);
                    }
                }
                
                // Worked example for a 10,000-byte file: "100" fails the small check, "9873" fails
                // the large check, and "9872" passes and is stored.
                if((! rzn0BsTooSmall.eval(valsBsNew >= MIN_PIECE_SIZE)) || 
                        (! rzn0BsTooLarge.eval(valsBsNew <= valuesMaxs.get(SplittingRule.BY_PIECE_SIZE).longValue()))) {
                    // DON'T save away invalid value
                    return;
                }
                
                valuesData.put(SplittingRule.BY_PIECE_SIZE, valsBsNew);
            });
            // While the size panel is in the hierarchy, the shared tooltip dismiss delay is raised
            // to 15 seconds so the long help tooltip stays readable. The previous delay is saved
            // on add and restored on removal. Note that this setting is global to ToolTipManager.
            layoutPanel0Bs.addAncestorListener(new AncestorListener() {
                private int origDelay;
                @Override
                public void ancestorRemoved(AncestorEvent event) {
                    ToolTipManager.sharedInstance().setDismissDelay(origDelay);
                }
                @Override
                public void ancestorMoved(AncestorEvent event) {}
                @Override
                public void ancestorAdded(AncestorEvent event) {
                    ToolTipManager ttm = ToolTipManager.sharedInstance();
                    origDelay = ttm.getDismissDelay();
                    ttm.setDismissDelay(15000);
                }
            });
            layoutPanel0Bs.add(fieldTxt0Bs);
            
            // setText on the next line fires the document callback, which validates the default
            // size. For inputs smaller than the default plus 128, the default fails the large
            // check, and advancing stays blocked until a smaller size is entered.
            gatekeeperSize.update();
            fieldTxt0Bs.setText(StringUtils.getByteSizeString(
                    valuesData.get(SplittingRule.BY_PIECE_SIZE).longValue()));
            
            JPanel layoutPanel1Ct = new JPanel();
            layoutPanel1Ct.setLayout(new BoxLayout(layoutPanel1Ct, BoxLayout.Y_AXIS));
            
            JLabel labelTxt1Ct = UIU.iconQuestionHover(String.format(INST_SPLITTING_VALUE_COUNT_TT, valuesMaxs.get(SplittingRule.FIXED_OUTPUT_COUNT).intValue())); 
            labelTxt1Ct.setText("<html>" + INST_SPLITTING_VALUE_COUNT);
            labelTxt1Ct.setHorizontalTextPosition(SwingConstants.LEADING);
            layoutPanel1Ct.add(labelTxt1Ct);
            
            JTextField fieldTxt1Ct = new JTextField(10);
            Font f1Ct = fieldTxt1Ct.getFont();
            Font newF1Ct = new Font(Font.MONOSPACED, Font.PLAIN, (int)Math.ceil(f1Ct.getSize2D() * 1.3f));
            fieldTxt1Ct.setFont(newF1Ct);
            // Ten digits can exceed Integer.MAX_VALUE. Integer.valueOf then throws
            // NumberFormatException, which is caught below and reported as not a number.
            FieldFilters.installOn(fieldTxt1Ct, FieldFilters.NUMERIC_ONLY.get()
                    .append(new FieldFilters.MaxLengthFilter(10)));
            setTextOnEmptyFocusLost(fieldTxt1Ct, () -> String.valueOf(
                    valuesData.get(SplittingRule.FIXED_OUTPUT_COUNT)));
            // Same flow as the size field: empty or unparsable text keeps -1 and trips the
            // not-a-number reason. The range is 2 through the computed maximum, and only values in
            // range are stored.
            UIU.fireOnTextual(fieldTxt1Ct, (Document fieldDoc) -> {
                Integer valCtNew = -1;
                
                try {
                    String sNew = fieldDoc.getText(0, fieldDoc.getLength()).trim();
                    if(sNew.isEmpty()) {
                        return;
                    }
                    
                    valCtNew = Integer.valueOf(sNew);
                }catch(BadLocationException | NumberFormatException e) {
                    logger.warn("values count field failure", e);
                    return;
                } finally {
                    if(! rzn1CtNotNum.eval(valCtNew > -1)) {
                        gatekeeperCount.satisfyMulti(rzn1CtTooSmall, rzn1CtTooLarge);
                    }
                }
                
                if((! rzn1CtTooSmall.eval(valCtNew >= 2)) || 
                        (! rzn1CtTooLarge.eval(valCtNew <= valuesMaxs.get(SplittingRule.FIXED_OUTPUT_COUNT).intValue()))) {
                    // DON'T save away invalid value
                    return;
                }
                
                valuesData.put(SplittingRule.FIXED_OUTPUT_COUNT, valCtNew);
            });
            layoutPanel1Ct.add(fieldTxt1Ct);
            
            gatekeeperCount.update();
            fieldTxt1Ct.setText(String.valueOf(valuesData.get(SplittingRule.FIXED_OUTPUT_COUNT)));
            
            // Cards are keyed by enum name, and the radio buttons use the same names as action
            // commands, so the listener can show the matching card directly.
            JPanel cardValuesPanel = new JPanel(new CardLayout(3, 3));
            cardValuesPanel.add(layoutPanel0Bs, SplittingRule.BY_PIECE_SIZE.name());
            cardValuesPanel.add(layoutPanel1Ct, SplittingRule.FIXED_OUTPUT_COUNT.name());
            
            Box optionRadios = Box.createVerticalBox();
            ButtonGroup bg = new ButtonGroup();
            // Maps the clicked button back to its rule. If the name fails to parse, the error is
            // logged and the previous rule stays selected. The listener then swaps the card,
            // enables help only for piece size, and refreshes that rule's gatekeeper so the
            // advance button reflects the visible field.
            ActionListener al = (ActionEvent aev) -> {
                try {
                    splittingRule = SplittingRule.valueOf(aev.getActionCommand());
                }catch(IllegalArgumentException iae) {
                    logger.error("Splitting button incorrect name", iae);
                }
                
                ((CardLayout) cardValuesPanel.getLayout()).show(cardValuesPanel, splittingRule.name());
                
                getHelpComponent().setEnabled(splittingRule == SplittingRule.BY_PIECE_SIZE);
                
                switch(splittingRule) {
                    case BY_PIECE_SIZE:
                        gatekeeperSize.update();
                        break;
                    case FIXED_OUTPUT_COUNT:
                        gatekeeperCount.update();
                        break;
                    default:
                        break;
                }
            };
            
            JRadioButton splittingOption;
            JRadioButton initOption = null;
            for(SplittingRule sr : SplittingRule.values()) {
                // The radio label is an HTML title plus a description wrapped at 60. Everything
                // from the last " <br>" onward is then cut off.
                String srText = "<html><span style=\"font-size:larger\"><b>" + sr.getShortDesc() + "</b></span><br>" +
                        StringUtils.wrapHTMLNoBlankLinesKludge(60, sr.getLongDesc());
                int linePos = srText.lastIndexOf(" <br>");
                if(linePos != -1) {
                    srText = srText.substring(0, linePos);
                }
                // Reports a preferred width 20% larger. The compound assignment truncates to int,
                // so 101 becomes 121.
                splittingOption = new JRadioButton(srText) {
                    @Override
                    public Dimension getPreferredSize() {
                        Dimension d = super.getPreferredSize();
                        d.width *= 1.2;
                        return d;
                    }
                };
                splittingOption.setMargin(new Insets(2, 2, 2, 8));
                splittingOption.setActionCommand(sr.name());
                splittingOption.addActionListener(al);
                
                // If defRule matches no rule, nothing is clicked on display and splittingRule
                // stays null.
                if(sr == defRule) {
                    initOption = splittingOption;
                }
                
                bg.add(splittingOption);
                optionRadios.add(splittingOption);
            }
            
            GBJPanel aroundOpts = new GBJPanel();
            // The first lambda sets constraints for column 0 (the radios) and the second for
            // column 1 (the value cards). gridy is set on the shared constraints before each place
            // call.
            GBJPanel.Builder obIt = aroundOpts.buildByColumn(gbc -> {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.gridheight = 4;
                
                gbc.weightx = 0.7;
                gbc.weighty = 0.9;
            }, gbc -> {
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.SOUTHEAST;
                gbc.gridheight = 3;
                
                gbc.weightx = 0.3;
                gbc.weighty = 0.1;
            });
            GridBagConstraints obGBC = obIt.constraints();
            
            // Column 0
            obGBC.gridy = 0;
            obIt.place(0, optionRadios);
            
            // Column 1
            obGBC.gridy = 1;
            obIt.place(1, cardValuesPanel);
            
            JTextPane hlpText = new WzdHTMLPane();
            hlpText.setOpaque(false);
            hlpText.setFont(labelTxt1Ct.getFont());
            hlpText.setText(INST_SPLITTING_VALUE_SIZE_HELP);
            
            setupPanel("SplitSplit", INST_SPLITTING, hlpText, aroundOpts, 
                    sButMap.mainButtons());
            
            final JRadioButton fInitOption = initOption;
            // Runs when the panel is shown. For a panel 600 pixels wide, i = 120, giving the help
            // text a 120-pixel left margin and a 30-pixel right margin. The doClick then sets
            // splittingRule, shows its card and updates its gatekeeper.
            UIU.registerOnDisplay(this, (JComponent comp) -> {
                // Margins of the help text scale with the panel width
                int i = getSize().width / 5;
                hlpText.setBorder(BorderFactory.createEmptyBorder(0, i, 0, i/4));
                
                // Select the initial option
                if(fInitOption != null) {
                    fInitOption.doClick();
                    // That will trigger changing the gatekeeper
                }
            });
        }
        
        /**
         * Returns the selected rule and the last stored valid number for it: a Long for piece size
         * or an Integer for count.
         */
        public SysUtils.Pair<SplittingRule, Number> getSettings() {
            return SysUtils.Pair.mkpair(splittingRule, valuesData.get(splittingRule));
        }
    }
    
    /**
     * Each style has a description, a default extra datum ("" for ALPHA, Integer 0 for NUMERIC),
     * and an example() that renders three sample filenames as HTML. In each sample, the suffix is
     * bold and base and append are HTML-encoded.
     */
    public enum SuffixStyle implements MenuItemable {
        ALPHA("Alphabetical", "Suffixes like aa, ab, ..., az, ba, bb, ...", "") {
            @Override
            public String example(String base, String append, Object extra) {
                return String.format(Locale.ROOT, "%1$s<b>aa</b>%2$s<br>%1$s<b>ab</b>%2$s<br>%1$s<b>ac</b>%2$s", 
                        StringUtils.encodeHTML(base), StringUtils.encodeHTML(append));
            }
        },
        /**
         * %02d sets a minimum width of two. Offset 0 gives 00, 01, 02; offset 7 gives 07, 08, 09;
         * offset 123 gives 123, 124, 125. An extra that is not an Integer, such as null, falls
         * back to the default of 0.
         */
        NUMERIC("Numeric", "Suffixes like 00, 01, 02, ...", 0) {
            @Override
            public String example(String base, String append, Object extra) {
                int offset = (Integer) defExtra;
                if(extra instanceof Integer) {
                    offset = (Integer) extra;
                }
                return String.format(Locale.ROOT, "%1$s<b>%2$02d</b>%5$s<br>%1$s<b>%3$02d</b>%5$s<br>%1$s<b>%4$02d</b>%5$s", 
                        StringUtils.encodeHTML(base), offset, offset+1, offset+2, StringUtils.encodeHTML(append));
            }
        };

        /**
         * Each SuffixPanel copies this map as its starting per-style data.
         */
        public final static EnumMap<SuffixStyle, Object> DEFAULT_EXTRA_DATA;
        
        static {
            DEFAULT_EXTRA_DATA = new EnumMap<>(SuffixStyle.class);
            for(SuffixStyle suffStyl : values()) {
                DEFAULT_EXTRA_DATA.put(suffStyl, suffStyl.defExtra);
            }
        }
        
        protected final String desc_short;
        protected final String desc_long;
        
        protected final Object defExtra;
        
        private SuffixStyle(String descShort, String descLong, Object defExtra) {
            this.desc_short = descShort;
            this.desc_long = descLong;
            
            this.defExtra = defExtra;
        }
        
        // MenuItemable
        @Override
        public String getShortDesc() {
            return desc_short;
        }
        @Override
        public String getLongDesc() {
            return desc_long;
        }
        
        /**
         * Fallback for a constant without its own example. Both current constants override it.
         */
        public String example(String base, String append, Object extra) {
            return "";
        }
    }
    
    /**
     * Wizard page for the suffix style, an optional appended text, and the style's extra datum.
     * Every change rewrites the help text with a preview built from the current prefix, appended
     * text and extra datum.
     */
    public static class SuffixPanel extends OptionPanel {
        
        /**
         * Used only in the preview. The chain's pre-hook sets it to the chosen output filename
         * before the panel is shown.
         */
        private String filePrefix;
        private SuffixStyle suffixStyle;
        private String appended;
        /**
         * Holds the extra datum for each style. Only NUMERIC's entry changes, when the
         * start-number field changes.
         */
        private EnumMap<SuffixStyle, Object> extraData;
        
        public SuffixPanel(SuffixStyle initOption) {
            super();
            
            this.filePrefix = "";
            this.suffixStyle = null;
            this.appended = "";
            this.extraData = new EnumMap<>(SuffixStyle.DEFAULT_EXTRA_DATA);
            
            // Rebuilds the help text as a preview for the given style and extra datum, followed by
            // a bold ellipsis line taken from UIManager.
            BiConsumer<SuffixStyle, Object> updatePreview = new BiConsumer<SuffixStyle, Object>() {
                private final String tail = "<br><b>" + 
                        UIManager.getString("MIVELIA.StrEllipsis") + "</b>";
                
                @Override
                public void accept(SuffixStyle suffixSel, Object extra) {
                    setHelpText("Output filenames will look similar to:<br>" + 
                            suffixSel.example(filePrefix, appended, extra) + tail);
                }
            };
            
            JPanel layoutPanelApd = new JPanel();
            layoutPanelApd.setLayout(new BoxLayout(layoutPanelApd, BoxLayout.Y_AXIS));
            {
                JLabel labelTxtApd = UIU.iconQuestionHover(INST_SUFFIX_APPEND_TT);
                labelTxtApd.setText("<html>" + INST_SUFFIX_APPEND);
                labelTxtApd.setHorizontalTextPosition(SwingConstants.LEADING);
                layoutPanelApd.add(labelTxtApd);
                
                JTextField fieldTxtApd = new JTextField(8);
                Font f = fieldTxtApd.getFont();
                Font newF = new Font(Font.MONOSPACED, Font.PLAIN, (int)Math.ceil(f.getSize2D() * 1.3f));
                fieldTxtApd.setFont(newF);
                fieldTxtApd.setText(appended);
                FieldFilters.installOn(fieldTxtApd, FieldFilters.FILENAMES_ONLY.get()
                        .append(new FieldFilters.MaxLengthFilter(12)));
                // Trims and stores the appended text on every edit, then refreshes the preview for
                // the current style.
                UIU.fireOnTextual(fieldTxtApd, (Document fieldDoc) -> {
                    try {
                        appended = fieldDoc.getText(0, fieldDoc.getLength()).trim();
                        updatePreview.accept(suffixStyle, extraData.get(suffixStyle));
                    }catch(BadLocationException e) {
                        logger.warn("appended text field failure", e);
                    }
                });
                layoutPanelApd.add(fieldTxtApd);
            }
            
            JPanel layoutPanelAlpha = new JPanel();
            // CardLayout.show makes a card visible, which fires ancestorAdded. Switching to the
            // alphabetical card therefore refreshes the preview without any explicit call.
            layoutPanelAlpha.addAncestorListener(new AncestorListener() {
                @Override
                public void ancestorRemoved(AncestorEvent event) {}
                @Override
                public void ancestorMoved(AncestorEvent event) {}

                @Override
                public void ancestorAdded(AncestorEvent arg0) {
                    Object alphaExtra = extraData.get(SuffixStyle.ALPHA);
                    
                    updatePreview.accept(SuffixStyle.ALPHA, alphaExtra);
                }
            });
            
            JPanel layoutPanelNumeric = new JPanel();
            layoutPanelNumeric.setLayout(new BoxLayout(layoutPanelNumeric, BoxLayout.Y_AXIS));
            {
                JLabel labelTxtNumeric = UIU.iconQuestionHover(INST_SUFFIX_EXTRA_NUMERIC_TT);
                labelTxtNumeric.setText("<html>" + INST_SUFFIX_EXTRA_NUMERIC);
                labelTxtNumeric.setHorizontalTextPosition(SwingConstants.LEADING);
                layoutPanelNumeric.add(labelTxtNumeric);
                
                JTextField fieldTxtNumeric = new JTextField(8);
                Font f = fieldTxtNumeric.getFont();
                Font newF = new Font(Font.MONOSPACED, Font.PLAIN, (int)Math.ceil(f.getSize2D() * 1.3f));
                fieldTxtNumeric.setFont(newF);
                // Set before the document callback is installed, so this initial text does not
                // trigger it.
                fieldTxtNumeric.setText(String.valueOf(extraData.get(SuffixStyle.NUMERIC)));
                FieldFilters.installOn(fieldTxtNumeric, FieldFilters.NUMERIC_ONLY.get()
                        .append(new FieldFilters.MaxLengthFilter(4)));
                // Empty text stores the default 0 while the field stays blank. The length filter
                // caps input at four digits, so the value always fits an Integer. Any exception is
                // logged, and the stored value is left as it was.
                UIU.fireOnTextual(fieldTxtNumeric, (Document fieldDoc) -> {
                    try {
                        String numberStr = fieldDoc.getText(0, fieldDoc.getLength());
                        Integer numberData;
                        if(numberStr.isEmpty()) {
                            numberData = (Integer) SuffixStyle.DEFAULT_EXTRA_DATA.get(SuffixStyle.NUMERIC);
                        }else {
                            numberData = Integer.valueOf(numberStr);
                        }
                        extraData.put(SuffixStyle.NUMERIC, numberData);
                        updatePreview.accept(SuffixStyle.NUMERIC, numberData);
                    }catch(Exception e) {
                        logger.warn("extra numeric field failure", e);
                    }
                });
                // Refreshes the preview with the stored start number whenever the numeric card
                // becomes visible, just as the alphabetical card does.
                layoutPanelNumeric.addAncestorListener(new AncestorListener() {
                    @Override
                    public void ancestorRemoved(AncestorEvent event) {}
                    @Override
                    public void ancestorMoved(AncestorEvent event) {}

                    @Override
                    public void ancestorAdded(AncestorEvent arg0) {
                        Object numberData = extraData.get(SuffixStyle.NUMERIC);
                        
                        updatePreview.accept(SuffixStyle.NUMERIC, numberData);
                    }
                });
                layoutPanelNumeric.add(fieldTxtNumeric);
            }
            
            JPanel cardValuesPanel = new JPanel(new CardLayout(0, 3));
            cardValuesPanel.add(layoutPanelAlpha, SuffixStyle.ALPHA.name());
            cardValuesPanel.add(layoutPanelNumeric, SuffixStyle.NUMERIC.name());
            
            Box optionRadios = Box.createVerticalBox();
            // Only records the style and swaps the card. The preview refresh comes from the card's
            // ancestor listener.
            ActionListener al = (ActionEvent aev) -> {
                try {
                    suffixStyle = SuffixStyle.valueOf(aev.getActionCommand());
                }catch(IllegalArgumentException iae) {
                    logger.error("Suffix button incorrect name", iae);
                }
                
                ((CardLayout) cardValuesPanel.getLayout()).show(cardValuesPanel, suffixStyle.name());
            };
            
            ButtonGroup bg = new ButtonGroup();
            JRadioButton splittingOption;
            JRadioButton defOption = null;
            for(SuffixStyle suffStyl : SuffixStyle.values()) {
                String suffText = "<html><span style=\"font-size:larger\"><b>" + suffStyl.getShortDesc() + "</b></span><br>" +
                        StringUtils.wrapHTMLNoBlankLinesKludge(60, suffStyl.getLongDesc());
                int linePos = suffText.lastIndexOf(" <br>");
                if(linePos != -1) {
                    suffText = suffText.substring(0, linePos);
                }
                splittingOption = new JRadioButton(suffText) {
                    @Override
                    public Dimension getPreferredSize() {
                        Dimension d = super.getPreferredSize();
                        d.width *= 1.2;
                        return d;
                    }
                };
                splittingOption.setMargin(new Insets(2, 2, 2, 8));
                splittingOption.setActionCommand(suffStyl.name());
                splittingOption.addActionListener(al);
                
                if(suffStyl == initOption) {
                    defOption = splittingOption;
                }
                
                bg.add(splittingOption);
                optionRadios.add(splittingOption);
            }
            
            GBJPanel aroundOpts = new GBJPanel();
            GBJPanel.Builder obIt = aroundOpts.buildByColumn(gbc -> {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.gridheight = 3;
                
                gbc.weightx = 0.7;
                gbc.weighty = 0.9;
            }, gbc -> {
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.SOUTHEAST;
                
                gbc.weightx = 0.3;
                gbc.weighty = 0.1;
            });
            GridBagConstraints obGBC = obIt.constraints();
            
            // Column 0
            obGBC.gridy = 0;
            // gridy is still 0 for the appended-text panel in column 1. Only the value cards move
            // down to row 2.
            obIt.place(0, optionRadios);
            
            // Column 1
            obIt.place(1, layoutPanelApd);
            
            obGBC.gridy = 2;
            obIt.place(1, cardValuesPanel);
            
            // The help text starts empty. updatePreview fills it once a card is shown.
            setupPanel("SplitSuffix", INST_SUFFIX, "", aroundOpts, 
                    STD_BUTTONS_MAP.apply(this).mainButtons());
            
            final JRadioButton defActionOb = defOption;
            // Clicking the default option on display sets suffixStyle and shows its card, which in
            // turn draws the first preview.
            UIU.registerOnDisplay(this, (JComponent comp) -> {
                // Force data change
                if(defActionOb != null) {
                    defActionOb.doClick();
                }
            });
        }
        
        /**
         * Stores the prefix without redrawing. The preview picks it up the next time it is
         * rebuilt, for example when a card is shown.
         */
        public void setFilePrefixForDisplay(String prefix) {
            this.filePrefix = prefix;
        }
        
        private SuffixStyle getSuffixStyle() {
            return suffixStyle;
        }
        private String getAppended() {
            return appended;
        }
        /**
         * Returns the extra datum for the selected style: "" for ALPHA, or the Integer start
         * number for NUMERIC.
         */
        private Object getSuffixDatum() {
            return extraData.get(suffixStyle);
        }
    }
    
    static final String OUTPUT_PIECE_DEFAULT_APPEND = "Piece_";
    
    /**
     * Adds the three panels in order with add(panel, preHook, postHook). Each post-hook fills the
     * shared data map and moves forward one step.
     */
    public FileSplitParameters(EWFile spltFile) {
        super();
        
        SplittingPanel spv = new SplittingPanel(SplittingRule.BY_PIECE_SIZE, spltFile.getFileSize());
        add(spv, 
                null, 
                (OptionPanel opt, Map<String, Object> data) -> {
            // The switch lists both rules, so for either one the stored number, a Long or an
            // Integer, is saved under "splittingNumber".
            SysUtils.Pair<SplittingRule, Number> splitting = spv.getSettings();
            SplittingRule splittingBy = splitting.getFirst();
            
            data.put("splittingRule", splittingBy);
            
            switch(splittingBy) {
                case BY_PIECE_SIZE:
                case FIXED_OUTPUT_COUNT:
                    data.put("splittingNumber", splitting.getSecond());
                    break;
            }
            return PostPanel.GO_FORWARD_ONE;
        });
        
        // Builds a default output name from the input path. Worked example: "archive.zip" has its
        // extension removed to give "archive", is cut to four characters to give "arch", and
        // becomes "archPiece_". A dot at index 0 or 1 is kept, so "a.txt" becomes "a.tx" before
        // the suffix is added.
        final Path pathDefOut = spltFile.safeTransform((String pathName) -> {            
            // Very simple way
            int filenameStart = pathName.lastIndexOf(File.separatorChar);
            if(filenameStart != -1) {
                pathName = pathName.substring(filenameStart + 1);
            }
            
            int filenameEnd = pathName.lastIndexOf('.');
            if(filenameEnd > 1) {
                pathName = pathName.substring(0, filenameEnd);
            }
            
            if(pathName.length() > 4) {
                pathName = pathName.substring(0, 4);
            }
            
            pathName += OUTPUT_PIECE_DEFAULT_APPEND;
            
            return pathName;
        });
        
        FileOptionPanel outputLocation = new FileOptionPanel("Specify the <b>prefix</b> for split output pieces", 
                JFileChooser.FILES_ONLY, 
                pathDefOut.getParent(), 
                null, JFileChooser.SAVE_DIALOG, true);
        outputLocation.setFilename(pathDefOut);
        outputLocation.setHelpText("Pieces of the input file will be output to multiple files, "
                + "each <b>starting</b> with the above path and name.");
        add(outputLocation, 
                null, 
                (OptionPanel opt, Map<String, Object> data) -> {
            FileOptionPanel foop = (FileOptionPanel) opt;

            // An output path with no name elements cancels the whole chain instead of advancing.
            Path outputLocFound = foop.getPath();
            if(outputLocFound.getNameCount() == 0) {
                // Bail if no file given
                return PostPanel.CANCEL_ENTIRE_CHAIN;
            }
            // If the file name has no elements, the error is logged and "split" is resolved onto
            // the path so a prefix still exists.
            if(outputLocFound.getFileName().getNameCount() == 0) {
                LOGGER.error("file split missing filename");
                outputLocFound = outputLocFound.resolve("split");
            }
            data.put("outputPrefix", outputLocFound);
            return PostPanel.GO_FORWARD_ONE;
        });
        
        SuffixPanel sfxp = new SuffixPanel(SuffixStyle.ALPHA);
        add(sfxp, 
                (OptionPanel opt, OptionPanel oldOpt, 
                        int depth, int step, int max, Map<String, Object> data) -> {
            SuffixPanel suffFace = (SuffixPanel) opt;
            // Needs "outputPrefix", which the output panel's post-hook stores. Only the file name
            // part is passed, because the preview shows names, not directories.
            suffFace.setFilePrefixForDisplay(((Path) data.get("outputPrefix")).getFileName().toString());
            
            return PrePanel.PROCEED_WITH_PANEL;
        }, 
                (OptionPanel opt, Map<String, Object> data) -> {
            // Copies the suffix panel's private state into the data map under the keys the public
            // getters below read back.
            SuffixPanel suffFace = (SuffixPanel) opt;
            data.put("suffixStyle", suffFace.getSuffixStyle());
            data.put("suffixDatum", suffFace.getSuffixDatum());
            data.put("suffixAppended", suffFace.getAppended());
            return PostPanel.GO_FORWARD_ONE;
        });
        
        setLastPanelsGoLabel("Split");
    }
    
    /**
     * These getters read values the post-hooks stored, so each is only available after the panel
     * that writes its key has finished.
     */
    public Path getOutputPrefix() {
        return getData("outputPrefix", Path.class);
    }
    
    public String getSuffixAppended() {
        return getData("suffixAppended", String.class);
    }
    public SuffixStyle getSuffixStyle() {
        return getData("suffixStyle", SuffixStyle.class);
    }
    public Object getSuffixDatum() {
        return getData("suffixDatum", Object.class);
    }
    
    public SplittingRule getSplittingRule() {
        return getData("splittingRule", SplittingRule.class);
    }
    /**
     * Returns a Long for BY_PIECE_SIZE or an Integer for FIXED_OUTPUT_COUNT, matching what
     * SplittingPanel stored.
     */
    public Number getSplittingNumber() {
        return getData("splittingNumber", Number.class);
    }
    
    /**
     * Refills the field only when its text is exactly empty. Whitespace-only text is left alone.
     * The getter is called at focus loss, so it returns the latest stored value.
     */
    private static void setTextOnEmptyFocusLost(JTextField fieldTxt, 
            Supplier<String> getter) {
        fieldTxt.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                if(fieldTxt.getText().isEmpty()) {
                    fieldTxt.setText(getter.get());
                }
            }
        });
    }
}
