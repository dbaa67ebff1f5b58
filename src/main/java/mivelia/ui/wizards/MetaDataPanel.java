/*
 * Builds a wizard panel with one labelled input per visible UserMeta entry, where COMMENTS gets a
 * wrapping, scrollable text area and every other entry gets a single-line field. A count of
 * non-empty fields drives the advance button's label between the OK text and "Skip". Callers may
 * register populator buttons that write into the fields; these are collected first and placed into
 * a wrapping row when the panel is displayed. A borderless toggle shows or hides that row together
 * with the help text. Afterwards getInputs reads trimmed values back out, and putPrevious refills
 * the fields from stored values.
 */
package mivelia.ui.wizards;

import mivelia.io.WzdMeta.UserMeta;
import mivelia.ui.UIU;
import mivelia.ui.bits.FieldFilters;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.bits.OptionPanel;
import mivelia.ui.bits.WrapLayout;
import mivelia.wizard.ActionManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class MetaDataPanel extends OptionPanel
{
    private static final String TOPTEXT = "Enter metadata to additionally store<br>" +
                    "This information will <b>not</b> be encrypted";

    private static final String HELPTEXT = "The buttons above will add text to the fields.  Review and edit the text as needed, " +
                        "keeping in mind that everything on this panel is viewable by anybody who has the encrypted file.";

    /**
     * Expand/collapse icons for the populator toggle, taken from the look-and-feel's tree icons,
     * with FallbackECIcon used when the look-and-feel supplies none.
     */
    private static final Icon EXPANDED, COLLAPSED;
    static
    {
        Icon ei = UIManager.getIcon("Tree.expandedIcon");
        if(ei == null)
        {
            ei = new FallbackECIcon(false);
        }
        EXPANDED = ei;

        Icon ci = UIManager.getIcon("Tree.collapsedIcon");
        if(ci == null)
        {
            ci = new FallbackECIcon(true);
        }
        COLLAPSED = ci;
    }

    public static MetaDataPanel getPanel()  {  return new MetaDataPanel(60, VISIBLE);  }

    private static final UserMeta[] VISIBLE = Arrays.stream(UserMeta.values())
                                                    .filter(um -> um.visible)
                                                    .toArray(UserMeta[]::new);


    /**
     * Unmodifiable view of the EnumMap filled in the constructor loop; populators receive this
     * view, so they can set field text but cannot add or remove keys.
     */
    private final Map<UserMeta, JTextComponent> entries;

    private final JButton okButton;
    private final JButton popsECButton;

    /**
     * True while at least one field holds text; getOkayButtonLabel reads it to choose the label.
     */
    private volatile boolean okButtonIsOkay = false;
    // number of fields that currently contain text
    private       int        fieldsWithText = 0;

    private final JPanel popsPanel;
    /**
     * Populator buttons collected by addPopulatingButton, created lazily and added to popsPanel
     * only in the on-display callback.
     */
    private       List<JButton> addedPopulatorButtons;

    private final Box middleContainer;

    private MetaDataPanel(int size, UserMeta[] metaHandled)
    {
        // Width is capped at 30 columns, so getPanel's 60 becomes 30 and the comments area gets
        // max(30/6, 1) = 5 rows.
        size = Math.min(size, 30);

        // The panel fills this mutable map, while the field exposes only the read-only view
        // created just below.
        final Map<UserMeta, JTextComponent> map = new EnumMap<>(UserMeta.class);
        entries = Collections.unmodifiableMap(map);

        SBMap sbMap    = STD_BUTTONS_MAP.apply(this);
        okButton = sbMap.get(OptPanelStatus.ADVANCE);
        okButton.setText(getOkayButtonLabel());

        Insets inset0 = new Insets(5, 5, 3, 2);
        Insets inset1 = new Insets(5, 8, 3, 20);

        JPanel gridPanel = new GBJPanel();
        gridPanel.setOpaque(false);


        GBJPanel.Builder bdr = ((GBJPanel) gridPanel).buildByColumn((col0) -> {
            col0.anchor = GridBagConstraints.EAST;
            col0.insets = inset0;
        },
                (col1) -> {
                    col1.anchor = GridBagConstraints.WEST;
                    col1.insets = inset1;
                    col1.weightx = 1.0;
                });

        GridBagConstraints con = bdr.constraints();
        con.gridy = 0;
        con.fill = GridBagConstraints.HORIZONTAL;

        final Color bg = UIManager.getColor("TextField.background");
        final Font  ft = UIManager.getFont(("TextField.font"));
        final Border borderer = UIManager.getBorder("TextField.border");

        JTextComponent comp;

        // Each handled entry adds one row: a right-aligned bold label in column 0 and its input in
        // column 1.
        for(UserMeta umd : metaHandled)
        {
            boolean scrollable = false;

            if(umd == UserMeta.COMMENTS)
            {
                final JTextArea ta = new JTextArea(Math.max(size/6, 1), size);
                ta.setLineWrap(true);
                ta.setWrapStyleWord(true);
                comp = ta;
                scrollable = true;
            }
            else
            {
                comp = new JTextField(size);
                comp.setBorder(borderer);
                UIU.constrainMaxHeight(comp);
            }

            comp.setBackground(bg);
            comp.setFont(ft);

            // Caps each field at 65535 characters.
            FieldFilters.installOn(comp, new FieldFilters.MaxLengthFilter(65535));

            // The first handler counts one more field as holding text and sets the label to OK.
            // The second handler uncounts a field and reverts to "Skip" only once the count
            // reaches zero. For example, with two filled fields, clearing one leaves a count of 1
            // and the label stays OK; clearing the other reaches 0 and gives "Skip".
            UIU.fireOnPresence(comp, (e)-> {
                        ++fieldsWithText;
                        okButtonIsOkay = true;
                        okButton.setText(getOkayButtonLabel());
                     },
                    (e)-> {
                        if(--fieldsWithText == 0)
                        {
                            okButtonIsOkay = false;
                            okButton.setText(getOkayButtonLabel());
                        }
                    });


            map.put(umd, comp);

            JLabel lbl = UIU.newHTMLLabel("<b>"+umd.label+"</b>");
            lbl.setHorizontalAlignment(SwingConstants.TRAILING);
            bdr.place(0, lbl);

            if(scrollable)
            {
                JScrollPane scroll = new JScrollPane(comp, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                scroll.setViewportBorder(BorderFactory.createEmptyBorder());
                scroll.setBorder(borderer);
                // Only the scrolling comments area fills both ways and gets weighty 1, so it takes
                // any extra vertical space in the grid.
                bdr.tweak(1, (c)-> {
                        c.fill = GridBagConstraints.BOTH;
                        c.weighty = 1;
                        c.ipady = 5;
                    })
                    .place(1, scroll);
            }
            else
            {
                bdr.place(1, comp);
            }

            // Moves the shared constraints down one row for the next label/input pair.
            ++con.gridy;
        }



        popsPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 4, 3));
        popsPanel.setOpaque(false);

        // The toggle's action comes from a stored preference; text and tooltip are cleared so only
        // the icon shows.
        ActionManager.PrefToggle pt = ActionManager.getManager("GuiMode").getPrefToggle("showMetadataButtons");
        popsECButton = new JButton(pt);
        popsECButton.setText(null);
        popsECButton.setToolTipText(null);
        // The initial selection is the inverse of the preference's current value, and it is set
        // before the item listener is attached, so this call does not trigger
        // setPopulatorsVisibility.
        popsECButton.setSelected(!pt.query());
        popsECButton.setBorderPainted(false);
        popsECButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        // A selected toggle shows the populator row and help text; a deselected one hides them.
        popsECButton.addItemListener((e)-> setPopulatorsVisibility(e.getStateChange() == ItemEvent.SELECTED));


        JPanel separPanel = new JPanel(new GridBagLayout());
        GridBagConstraints separCon = new GridBagConstraints();
        separCon.gridwidth = GridBagConstraints.REMAINDER;
        separCon.weightx = 1;
        separCon.fill = GridBagConstraints.HORIZONTAL;
        JSeparator sep= new JSeparator(SwingConstants.HORIZONTAL);
        sep.setMinimumSize(new Dimension(50, 3));
        separPanel.add(sep, separCon);

        Box hb = Box.createHorizontalBox();
        hb.add(popsECButton);
        hb.add(separPanel);

        middleContainer = Box.createVerticalBox();
        middleContainer.add(gridPanel);
        middleContainer.add(Box.createVerticalStrut(15));
        middleContainer.add(hb);
        middleContainer.add(popsPanel);
        middleContainer.add(Box.createVerticalGlue());

        setupPanel("MetaData", TOPTEXT, HELPTEXT, middleContainer, sbMap.mainButtons());

        // On display, the grid's current size is frozen as its preferred size, any populator
        // buttons collected so far are added to the row, and the preference toggle is linked to
        // the button.
        UIU.registerOnDisplay(this, (c)->{
                                        gridPanel.setPreferredSize(gridPanel.getSize());

                                        if(addedPopulatorButtons != null)
                                        {
                                            addedPopulatorButtons.forEach(popsPanel::add);
                                        }

                                        pt.listenSetSelected(popsECButton);
                                    });
    }

    @Override
    protected String getOkayButtonLabel()
    {
        // The label reads "Skip" while no field holds text.
        return okButtonIsOkay ? UIU.OptionButton.OK.getText() : "Skip";
    }

    @Override
    protected Component getInitialFocus()  {  return okButton;  }

    /**
     * Keeps the populator row, the help component and the toggle icon in step, then sets
     * middleContainer as the content again.
     */
    private void setPopulatorsVisibility(boolean shown)
    {
        popsPanel.setVisible(shown);
        getHelpComponent().setVisible(shown);
        popsECButton.setIcon(shown ? EXPANDED : COLLAPSED);
        setContent(middleContainer);
    }


    /**
     * Returns the new button to the caller; clicking it passes the field map to the populator.
     */
    public synchronized JButton addPopulatingButton(String label, FieldPopulator fp)
    {
        Objects.requireNonNull(label);
        Objects.requireNonNull(fp);

        JButton jb = new JButton(label);
        jb.addActionListener((e)->fp.populate(entries));
        if(addedPopulatorButtons == null)
        {
            addedPopulatorButtons = new ArrayList<>();
        }
        addedPopulatorButtons.add(jb);
        return jb;
    }



    /**
     * Builds a new map holding only entries whose text is non-empty after trimming; for example "
     * notes  " becomes "notes", while "   " is left out.
     */
    public Map<UserMeta, String> getInputs()
    {
        final Map<UserMeta, String> inputs = new EnumMap<>(UserMeta.class);
        String tmp;

        for(UserMeta umd : entries.keySet())
        {
            if(((tmp = entries.get(umd).getText()) != null) && (!tmp.isEmpty()))
            {
                if(!(tmp = tmp.trim()).isEmpty())
                {
                    inputs.put(umd, tmp);
                }
            }
        }

        return inputs;
    }


    /**
     * Null or empty stored values leave the matching field's current text untouched.
     */
    public void putPrevious(Map<UserMeta, String> storedPrev)
    {
        for(UserMeta umd : storedPrev.keySet())
        {
            JTextComponent tc = entries.get(umd);
            String tmp = storedPrev.get(umd);
            if((tmp != null) && (!tmp.isEmpty()))
            {
                tc.setText(tmp);
            }
        }
    }

    /**
     * Callback that fills or edits fields by looking them up by UserMeta in the map it receives.
     */
    public interface FieldPopulator
    {
        void populate(Map<UserMeta, JTextComponent> inputs);
    }

}
