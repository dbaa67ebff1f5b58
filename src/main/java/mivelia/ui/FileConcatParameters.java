/*
 * Sets up a two-step wizard chain for joining file pieces into one file. The first panel shows the
 * pieces in a table, where the user reorders them with up and down buttons. The second panel asks
 * for the output file name and prefills it from the first piece's name. Each panel's completion
 * handler stores its result in the chain's data map under "inputOrder" or "outputPath", and
 * getOrderedFileArray and getOutputPath read those entries back.
 */
package mivelia.ui;

import mivelia.io.EWFile;
import mivelia.ui.bits.FileDisplayStyle;
import mivelia.ui.bits.FileOptionPanel;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.bits.OptionPanel;
import mivelia.ui.bits.OptionsChain;
import mivelia.util.FileUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class FileConcatParameters extends OptionsChain
{
    private static final String  INST_ORDER        = "Review the order of the file pieces";
    private static final String  INST_ORDER_HELP   = "The initial order above is "
        + "based on the collating order of the filenames; this is usually the same as alphabetical order."
        + "&nbsp;&nbsp;" + "If this is not correct, select the misplaced entries and use the up/down buttons "
        + "to adjust the order accordingly.";

    private static final String  LABEL_TOP         = "START OF<br>COMBINED FILE";
    private static final String  LABEL_BOTTOM      = "END OF<br>COMBINED FILE";
    private static final String  LABEL_FILE_COLUMN_HEADER = "File Piece";


    /**
     * The list must not be empty, because the default output name is taken from element zero.
     */
    public FileConcatParameters(List<EWFile> pieces)
    {
        super();

        add(new OrderingPanel(pieces),
            null,
            (optionPanel, dex) ->
            {
                OrderingPanel op = (OrderingPanel) optionPanel;
                dex.put("inputOrder", op.getOrderedArray());
                return PostPanel.GO_FORWARD_ONE;
            });

        // Default output name is derived from the first piece's name
        Path base;
        {
            Path pc = FileUtils.getCommonOrBasePath(pieces);

            String prefix = pieces.get(0).getFullPath().getFileName().toString();
            // The name keeps the text before "Piece_" when the marker starts after index 1; for
            // example, "data.binPiece_003" finds it at index 8 and gives "data.bin". If the marker
            // is missing or sits at index 0 or 1, the name becomes "output".
            int dx = prefix.indexOf("Piece_");
            if (dx > 1)
                prefix = prefix.substring(0, dx);
            else
                prefix = "output";
            FileOptionPanel fop = new FileOptionPanel("Specify a name for the combined file",
                JFileChooser.FILES_ONLY, pc, null, JFileChooser.SAVE_DIALOG, true);

            // The prefix is resolved against the chooser's initial directory, which was built from
            // the common or base path of all pieces, and the result becomes the prefilled
            // filename.
            base = fop.getInitialDir().resolve(prefix);
            fop.setFilename(base.toString());

            add(fop, null, (optionPanel, dex) ->
            {
                FileOptionPanel fp = (FileOptionPanel) optionPanel;
                Path targetPath = fp.getPath();
                // A path with no name elements cancels the whole chain and stores no output path.
                if (targetPath.getNameCount() == 0)
                    return PostPanel.CANCEL_ENTIRE_CHAIN;
                // A file-name element with no names is logged and also cancels the chain.
                if (targetPath.getFileName().getNameCount() == 0)
                {
                    LOGGER.error("file concat missing filename");
                    return PostPanel.CANCEL_ENTIRE_CHAIN;
                }
                dex.put("outputPath", targetPath);
                return PostPanel.GO_FORWARD_ONE;
            });
        }

        // Sets the label used for the final panel's go action.
        setLastPanelsGoLabel("Join");
    }

    public EWFile[] getOrderedFileArray()
    {
        return getData("inputOrder", EWFile[].class);
    }

    public Path getOutputPath()
    {
        return getData("outputPath", Path.class);
    }

    /**
     * Holds a one-column table of the pieces plus buttons that move the selected row, and the
     * table model's row order is the order in which the pieces are joined.
     */
    static private class OrderingPanel extends OptionPanel
    {
        private final JTable   jtable;
        private final JButton  okButton;

        public OrderingPanel(List<EWFile> fileList)
        {
            super();

            // Renders each file cell as its full path with a tooltip, right-aligned, with a
            // 5-pixel right margin added inside the existing border.
            final DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer()
            {
                @Override
                protected void setValue(Object value)
                {
                    // The value is cast without a check, and every row added by the model's
                    // initializer holds an EWFile.
                    EWFile.VisualRepresentation vr = ((EWFile) value)
                        .renderVisual(FileDisplayStyle.FULL_PATH);
                    setText(vr.getText());
                    setToolTipText(vr.getTooltip());
                }


                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column)
                {
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);

                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                    Border margin = BorderFactory.createEmptyBorder(0, 0, 0, 5);
                    label.setBorder(
                        BorderFactory.createCompoundBorder(label.getBorder(), margin));
                    return label;
                }
            };

            // Clip from the front so the tail of the path stays visible
            dtcr.setUI(new BasicLabelUI()
            {
                // This text takes the place of the clipped part of a path and is read from the
                // look-and-feel defaults.
                private final String clipStr = UIManager.getString("MIVELIA.StrEllipsis");

                @Override
                protected String layoutCL(JLabel label, FontMetrics fm, String text, Icon icon,
                    Rectangle viewR, Rectangle iconR, Rectangle textR)
                {
                    if (text == null) text = "";
                    String orig = text;
                    // The text is reversed so that the superclass's end-clipping removes
                    // characters from the start of the real path.
                    text = new StringBuilder(text).reverse().toString();
                    String wip = super.layoutCL(label, fm, text, icon, viewR, iconR, textR);
                    // A different string object means the superclass had to clip the reversed
                    // text, and an empty text never counts as clipped.
                    if (wip != text && orig.length() > 0)
                    {
                        // The text was clipped; rebuild it with the ellipsis at the front
                        int len = clipStr.length();
                        // This keeps the last wip.length() minus three times the clip string's
                        // length characters of the original. For example, a 40-character path
                        // clipped to 20 with a one-character clip string keeps its final 17
                        // characters after the clip string.
                        wip = clipStr + orig.substring(orig.length() - wip.length() + 3 * len);
                    }
                    else
                    {
                        wip = orig;
                    }
                    return wip;
                }
            });

            // The model has one column and is filled with the pieces in list order. Reporting
            // EWFile as the column class makes the table pick the renderer registered for that
            // class.
            DefaultTableModel mdl = new DefaultTableModel(0, 1)
            {
                {
                    for (EWFile fp : fileList)
                    {
                        addRow(new Object[]
                        {fp});
                    }
                }

                @Override
                public Class<?> getColumnClass(int column)
                {
                    return EWFile.class;
                }

                @Override
                public String getColumnName(int column)
                {
                    return LABEL_FILE_COLUMN_HEADER;
                }

            };
            jtable = new JTable(mdl);
            jtable.setFillsViewportHeight(true);
            // With no row sorter, view and model row indices coincide, though bumpRow still
            // converts between them.
            jtable.setRowSorter(null);
            jtable.setRowMargin(2);
            jtable.setRowSelectionAllowed(true);
            jtable.setColumnSelectionAllowed(false);
            jtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            jtable.setDefaultRenderer(EWFile.class, dtcr);
            // Clearing the column's own renderer makes column 0 fall back to the EWFile class
            // renderer set just above.
            jtable.getColumnModel().getColumn(0).setCellRenderer(null);

            JTableHeader header = jtable.getTableHeader();
            // The header height is 1.2 times the row height, and the zero width is left to the
            // layout.
            header.setPreferredSize(new Dimension(0, (int) (1.2 * jtable.getRowHeight())));
            header.setForeground(UIU.Colors.USAF_BLUE);

            DefaultTableCellRenderer dtcr2 = (DefaultTableCellRenderer) header
                .getDefaultRenderer();
            dtcr2.setHorizontalAlignment(SwingConstants.CENTER);
            dtcr2.setVerticalAlignment(SwingConstants.CENTER);

            JScrollPane jsp = new JScrollPane(jtable);

            final JButton upButton = UIU.newArrowButton(SwingConstants.NORTH, 24);
            upButton.setEnabled(false);
            upButton.setToolTipText("Move Up");
            final JButton downButton = UIU.newArrowButton(SwingConstants.SOUTH, 24);
            downButton.setEnabled(false);
            downButton.setToolTipText("Move Down");

            // Set up button behavior
            jtable.getSelectionModel()
                .addListSelectionListener(new ListSelectionListener()
                {
                    @Override
                    public void valueChanged(ListSelectionEvent evt)
                    {
                        // Only the final event of a selection change updates the buttons.
                        if (evt.getValueIsAdjusting()) return;

                        boolean any = jtable.getSelectedRowCount() > 0;
                        int dx = jtable.getSelectedRow();
                        // Up is enabled except on the first row and down except on the last. With
                        // 3 rows and row 2 selected, only up is enabled, and with a single row
                        // both stay disabled.
                        upButton.setEnabled(any && dx > 0);
                        downButton.setEnabled(any && dx < jtable.getRowCount() - 1);
                    }
                });

            upButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    bumpRow(-1);
                }
            });
            downButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    bumpRow(1);
                }
            });

            // Construct the basic panel layout
            GridBagConstraints gbc = new GridBagConstraints();

            // Stacks the up and down buttons in one small grid, with up at row 0 and down at row
            // 1.
            JPanel arrowPanel = new GBJPanel();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(4, 4, 4, 0);
            gbc.fill = GridBagConstraints.BOTH;
            arrowPanel.add(upButton, gbc);
            gbc.gridy = 1;
            arrowPanel.add(downButton, gbc);

            // Main table panel
            GBJPanel mainPanel = new GBJPanel();

            // The first settings block gives the table weight 90 and a height of three grid rows.
            // This matches the start label, the arrow buttons and the end label, which are placed
            // beside it at rows 1, 2 and 3.
            GBJPanel.Builder builder = mainPanel.buildByColumn(null,
                (z) ->
                {
                    z.weightx = 90;
                    z.gridheight = 3;
                    z.anchor = GridBagConstraints.NORTH;
                    z.fill = GridBagConstraints.BOTH;
                },
                (z) ->
                {
                    z.weightx = 9;
                    z.fill = GridBagConstraints.BOTH;
                },
                (z) -> {});
            // Row 1 puts the table's top in line with the start label, the first of the three rows
            // it spans.
            GridBagConstraints gbc2 = builder.constraints();
            gbc2.gridy = 1;
            builder.place(1, jsp);

            GBJPanel.Builder labelBuilder = builder.tweak(2,
                (z) ->
                {
                    z.fill = GridBagConstraints.HORIZONTAL;
                });

            Font bigger;
            Box topLabelBox = Box.createHorizontalBox();
            {
                JLabel top = UIU.newHTMLLabel(LABEL_TOP);
                Font defFont = top.getFont();
                // The enlarged font is 1.15 times the default size and is reused by both end
                // labels and both arrows.
                bigger = defFont.deriveFont(1.15f * defFont.getSize2D());
                top.setFont(bigger);
                top.setForeground(UIU.Colors.USAF_BLUE);
                top.setHorizontalAlignment(SwingConstants.CENTER);
                topLabelBox.add(top);
                JLabel upArrow = UIU
                    .newHTMLLabel("<span style=\"font-size:180%\">" + "\u2191" + "</span>");
                upArrow.setFont(bigger);
                upArrow.setForeground(UIU.Colors.USAF_BLUE);
                // The negative top inset pulls the up arrow upward by 6 pixels.
                upArrow.setBorder(BorderFactory.createEmptyBorder(-6, 0, 0, 0));
                topLabelBox.add(upArrow);
            }
            labelBuilder.constraints().gridy = 1;
            labelBuilder.tweak(2,
                (z) ->
                {
                    z.anchor = GridBagConstraints.NORTH;
                    z.insets = new Insets(1, 5, 0, 0);
                }).place(2, topLabelBox);

            Box botLabelBox = Box.createHorizontalBox();
            {
                JLabel bot = UIU.newHTMLLabel(LABEL_BOTTOM);
                bot.setFont(bigger);
                bot.setForeground(UIU.Colors.USAF_BLUE);
                bot.setHorizontalAlignment(SwingConstants.CENTER);
                botLabelBox.add(bot);
                JLabel dwnArrow = UIU
                    .newHTMLLabel("<span style=\"font-size:180%\">" + "\u2193" + "</span>");
                dwnArrow.setFont(bigger);
                dwnArrow.setForeground(UIU.Colors.USAF_BLUE);
                botLabelBox.add(dwnArrow);
            }
            labelBuilder.constraints().gridy = 3;
            labelBuilder.tweak(2,
                (z) ->
                {
                    z.anchor = GridBagConstraints.SOUTH;
                    z.insets = new Insets(1, 5, 0, 0);
                }).place(2, botLabelBox);

            // The arrow buttons sit in row 2, between the start label above and the end label
            // below, with a vertical weight of 0.60.
            gbc2.gridy = 2;
            builder.tweak(2,
                (z) ->
                {
                    z.weighty = .60;
                    z.anchor = GridBagConstraints.WEST;
                }).place(2, arrowPanel);


            // Bottom button panel
            SBMap sbmap = STD_BUTTONS_MAP.apply(this);
            // This is kept so that getInitialFocus can hand focus to the advance button.
            okButton = sbmap.get(OptPanelStatus.ADVANCE);

            setupPanel("ConcatOrder", INST_ORDER, INST_ORDER_HELP, mainPanel,
                sbmap.mainButtons());
        }


        protected void bumpRow(int optByRows)
        {
            // Nothing happens when no row is selected or when the target row would fall outside
            // the table.
            int dx = jtable.getSelectedRow();
            if (dx == -1) return;

            dx += optByRows;
            if (dx < 0 || dx >= jtable.getRowCount()) return;

            // Move in model coordinates
            int a, b;
            DefaultTableModel mdl = (DefaultTableModel) jtable.getModel();
            // Moves the single row at index a to index b and then reselects it there. For example,
            // with row 1 selected and -1 passed, row 1 moves to 0 and row 0 becomes selected.
            mdl.moveRow(a = jtable.convertRowIndexToModel(jtable.getSelectedRow()),
                a, b = jtable.convertRowIndexToModel(dx));
            jtable.setRowSelectionInterval(b, b);
        }

        /**
         * Reads column 0 of each model row in model order, so the result reflects every move made
         * with the buttons.
         */
        public EWFile[] getOrderedArray()
        {
            DefaultTableModel model = (DefaultTableModel) jtable.getModel();
            int nRecords = model.getRowCount();
            EWFile[] files = new EWFile[nRecords];
            for (int i = 0; i < nRecords; ++i)
            {
                @SuppressWarnings("unchecked")
                Vector<EWFile> row = (Vector<EWFile>) model.getDataVector().get(i);
                files[i] = row.get(0);
            }

            return files;
        }

        @Override
        protected Component getInitialFocus()
        {
            return okButton;
        }
    }
}
