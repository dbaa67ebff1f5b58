/*
 * Builds a pick list that splits hash algorithms into known and enabled tables and saves the
 * enabled ones, in table order, as a comma-separated preference. makeTab must run before
 * savePrefs, since it creates _plist; the enabled table starts from the saved names and the known
 * table from every other advertised algorithm. A shared renderer shows each algorithm by name and
 * greys out those marked unavailable. Explanatory text, a separator and a gear button that opens
 * the hash display options dialog follow below the list.
 */
package mivelia.ui.wizards;

import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.ui.HashingOptionsDialog;
import mivelia.ui.UIU;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.bits.PickList;
import mivelia.wizard.ActionManager;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

class AdvOpt_MessageDigests implements AdvOptionsPanel.Option {

    /**
     * Entries 0 and 2 hold placeholders that the static block replaces once when the class loads.
     */
    private static final String[] INSTRUCTIONS = {
            "Choosing \"@GETINFO@\" from the main display, or using the MS-Windows \"Send&nbsp;To\" entry for hashes,"
                + " will use the algorithms in the <b>Enabled</b> column.",

            "The choice of <b>enabled</b> algorithms may be overridden via command-line options; see '-Hhelp/--hash=help'"
                + " for details.",

            "Any algorithms <font color=\"#@GRAY@\">in faded gray</font> are unavailable in the currently"
                + " executing Java Runtime Environment.  You can still <b>enable</b> them, but doing so without also"
                + " making provision to supply their implementation will merely cause errors when you try to use them.",

            "Hash strings may be formatted in various display styles for human consumption.  These display choices may be"
                + " changed here, or via command-line options, or on the hash display windows themselves.",
    };

    private static final Icon ICON_GEAR = UIU.iiByName("gear", 12, "gear cogwheel");

    static {
        // The label of the GuiMode manager's info action is looked up at class load, so that
        // action must be registered before this class initialises.
        String replacement = (String) ActionManager.getManager("GuiMode").getAction("info").getValue(Action.NAME);
        INSTRUCTIONS[0] = INSTRUCTIONS[0].replace("@GETINFO@", replacement);
        // The inactive text colour becomes a hex string so the HTML matches how unavailable rows
        // are rendered.
        replacement = UIU.Colors.hex(UIManager.getColor("TextField.inactiveForeground", Locale.ENGLISH));
        INSTRUCTIONS[2] = INSTRUCTIONS[2].replace("@GRAY@", replacement);
    }

    private final ConfigManager _prefs;

    /**
     * Created by makeTab and read by savePrefs.
     */
    private PickList _plist;

    AdvOpt_MessageDigests(ConfigManager cm) {
        _prefs = cm;
    }

    @Override
    public String tabTitle() {
        return "File Hashes";
    }

    @Override
    public String tabTooltip() {
        return "Which hash algorithms to display";
    }

    @Override
    public void savePrefs() {
        StringBuilder sb = new StringBuilder(50);
        JTable rtbl = _plist.right();
        DefaultTableModel rtm = (DefaultTableModel) rtbl.getModel();
        // The right table has no row sorter, so view row i is model row i and the data vector can
        // be read by index.
        int rows = rtbl.getRowCount();
        for(int i = 0; i < rows; ++i) {
            @SuppressWarnings("unchecked")
            MessageDigestAlgorithm alg =
                (MessageDigestAlgorithm) ((Vector) rtm.getDataVector().get(i)).get(0);
            // Names are joined with no trailing comma, so two rows holding A and B give A,B.
            sb.append(alg.algorithm);
            if(i < rows - 1) {
                sb.append(',');
            }
        }
        _prefs.set_hash_defaults(sb.toString());
    }

    @Override
    public JComponent makeTab() {
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel jp = new GBJPanel();

        JLabel jl = addTopLabel(jp, INSTRUCTIONS[0], gbc);
        // The heading is removed and re-added because GridBagLayout copies constraints when a
        // component is added; changing the insets alone would not move it.
        jp.remove(jl);
        gbc.insets = new Insets(3, 5, 7, 5);
        jp.add(jl, gbc);

        JTable k;
        JTable e;

        DefaultTableCellRenderer lblr = new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(
                    JTable table, Object value,
                    boolean selected, boolean hasFocus, int row, int column) {
                Component sup = super.getTableCellRendererComponent(
                        table, value, selected, hasFocus, row, column);
                if(value instanceof MessageDigestAlgorithm) {
                    MessageDigestAlgorithm mda = (MessageDigestAlgorithm) value;
                    setText(mda.algorithm);
                    // Unavailable algorithms draw disabled, which gives the faded look the text
                    // describes.
                    setEnabled(mda.available);
                }
                return sup;
            }

        };

        class MDATableModel extends DefaultTableModel {

            public MDATableModel() {
                // Starts empty with a single column.
                super(0, 1);
            }

            @Override
            public Class<?> getColumnClass(int c) {
                // Reporting the algorithm type for column 0 is what makes the tables pick the
                // renderer registered for that class.
                return (c == 0) ? MessageDigestAlgorithm.class : super.getColumnClass(c);
            }

        }

        MDATableModel ktm = new MDATableModel();
        MDATableModel etm = new MDATableModel();

        TableRowSorter trs = new TableRowSorter<>(ktm);
        trs.setComparator(0, new Comparator<MessageDigestAlgorithm>() {

            @Override
            public int compare(MessageDigestAlgorithm m1, MessageDigestAlgorithm m2) {
                return m1.compareTo(m2);
            }

        });
        // The known table stays sorted ascending by the enum's compareTo, i.e. declaration order,
        // whatever order rows are added in.
        trs.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));

        _plist = new PickList("<b>Known Algorithms</b>", ktm, 0, Integer.MAX_VALUE,
                              "<b>Enabled Algorithms</b>", etm, 1, Integer.MAX_VALUE);
        k = _plist.left();
        k.setDefaultRenderer(MessageDigestAlgorithm.class, lblr);
        k.setRowSorter(trs);

        e = _plist.right();
        e.setDefaultRenderer(MessageDigestAlgorithm.class, lblr);

        EnumSet<MessageDigestAlgorithm> enabled = EnumSet.noneOf(MessageDigestAlgorithm.class);
        for(MessageDigestAlgorithm mdi : MessageDigestAlgorithm.algsByNames(
                new LinkedList<>(Arrays.asList(_prefs.get_hash_defaults().split(","))))) {
            if(mdi == null) {
                continue;
            }
            enabled.add(mdi);
            _plist.addThing(mdi, true);
        }
        // Every other advertised algorithm goes in as not enabled; an unadvertised one appears
        // only when the saved preference names it.
        for(MessageDigestAlgorithm mdi : MessageDigestAlgorithm.values()) {
            if(!enabled.contains(mdi) && mdi.advertise) {
                _plist.addThing(mdi, false);
            }
        }

        gbc.gridy++;
        // The pick list is the only row with vertical weight here, so it takes the spare height.
        gbc.weighty = 0.5;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0, 0, 0, 0);
        jp.add(_plist, gbc);

        gbc.gridy++;
        gbc.weighty = 0;
        // Text rows span three columns; the list and the separator span the rest of the row.
        gbc.gridwidth = 3;
        gbc.insets = new Insets(6, 5, 0, 5);
        jp.add(UIU.newHTMLLabel(INSTRUCTIONS[1]), gbc);

        gbc.gridy++;
        gbc.insets = new Insets(6, 5, 5, 5);
        jp.add(UIU.newHTMLLabel(INSTRUCTIONS[2]), gbc);

        ++gbc.gridy;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0, 20, 0, 20);
        jp.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);

        JPanel formatPanel = new GBJPanel();
        GridBagConstraints ggg = new GridBagConstraints();

        final JButton disp_opts = new JButton(ICON_GEAR);
        disp_opts.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent ev) {
                HashingOptionsDialog.show(jp, disp_opts);
            }
        });
        ggg.gridx = 0;
        ggg.gridy = 0;
        formatPanel.add(disp_opts, ggg);

        ggg.gridx++;
        ggg.weightx = 1;
        ggg.gridwidth = 2;
        ggg.fill = GridBagConstraints.HORIZONTAL;
        ggg.insets = new Insets(5, 5, 5, 5);
        formatPanel.add(UIU.newHTMLLabel(INSTRUCTIONS[3]), ggg);

        // Row 5 after the heading, list, two text rows and separator.
        ++gbc.gridy;
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(5, 0, 5, 0);
        jp.add(formatPanel, gbc);

        return jp;
    }

}
