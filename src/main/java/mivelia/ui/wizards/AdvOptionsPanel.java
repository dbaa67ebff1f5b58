/*
 * Hosts the advanced options as tabs, one per Option, and saves them together. getPanel builds the
 * five options, each reading its value from the same ConfigManager, and the constructor calls
 * makeTab once on each, in list order, to fill a scrolling tabbed pane. Options hold edits in
 * their own fields until saveAllPrefs asks each to write back. The Option interface also supplies
 * shared GridBag helpers for the heading and closing text.
 */
package mivelia.ui.wizards;

import mivelia.ui.UIU;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

public class AdvOptionsPanel extends JPanel {

    private static final long serialVersionUID = 2576095553040137414L;

// factory

    public static AdvOptionsPanel getPanel(ConfigManager cm) {
        // List order sets the tab order, the first tab being key strength.
        return new AdvOptionsPanel(cm,
                Arrays.asList(new AdvOpt_KeyStrength(cm),
                              new AdvOpt_AttribRestore(cm),
                              new AdvOpt_Clipboard(cm),
                              new AdvOpt_MessageDigests(cm),
                              new AdvOpt_33Compat(cm)));
    }

// construction

    private Collection<Option> _opts;

    private AdvOptionsPanel(ConfigManager cm, Collection<Option> opts) {
        super(new BorderLayout(0, 3));
        // The list is copied so saveAllPrefs visits the same options that got tabs.
        _opts = new ArrayList<>(opts);

        JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        tabs.setPreferredSize(new Dimension(480, 350));
        for(Option o : _opts) {
            tabs.addTab(o.tabTitle(), o.tabIcon(), o.makeTab(), o.tabTooltip());
        }
        add(tabs);
    }

// implementation support

    public interface Option {

        String tabTitle();

        default Icon tabIcon() { return null; }

        String tabTooltip();

        JComponent makeTab();

        void savePrefs();

        /**
         * Resets gbc to row 0, column 0 and a three-column span with BOTH fill; callers keep using
         * these settings for later rows. The heading font is two points larger.
         */
        default JLabel addTopLabel(Container cp, String info, GridBagConstraints gbc) {
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(3, 5, 10, 5);

            JLabel jl = UIU.newHTMLLabel(info);
            jl.setFont(jl.getFont().deriveFont(jl.getFont().getSize() + 2f));

            cp.add(jl, gbc);
            return jl;
        }

        /**
         * Uses the caller's gridy, then adds glue on the next row, leaving gbc one row further
         * down with weighty 0.6.
         */
        default JLabel addBottomLabel(Container cp, String info, GridBagConstraints gbc) {
            gbc.gridx = 0;
            gbc.insets = new Insets(15, 5, 3, 5);

            JLabel jl = UIU.newHTMLLabel(info);
            cp.add(jl, gbc);

            gbc.gridy++;
            gbc.weighty = 0.6;
            cp.add(Box.createVerticalGlue(), gbc);
            return jl;
        }

    }

    public void defaultFocusPerTab(final JComponent firstField) {
        synchronized(getTreeLock()) {
            for(Component c : getComponents()) {
                if(c instanceof JTabbedPane) {
                    JTabbedPane jtp = (JTabbedPane) c;
                    // invokeLater runs the focus requests after the tab change has been handled;
                    // focusing the panel and then firstField moves focus there on every tab
                    // switch.
                    jtp.addChangeListener((ChangeEvent ev) ->
                            SwingUtilities.invokeLater(() -> {
                                AdvOptionsPanel.this.requestFocusInWindow();
                                firstField.requestFocusInWindow();
                            }));
                    // Only the first tabbed pane among the direct children gets the listener.
                    break;
                }
            }
        }
    }

    public void saveAllPrefs() {
        _opts.forEach(Option::savePrefs);
    }

}
