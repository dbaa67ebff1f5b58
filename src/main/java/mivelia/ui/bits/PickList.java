/*
 * Builds a two-table chooser in which rows move between a left and a right table with arrow
 * buttons, and rows in the right table can be moved up and down. Selection listeners on each table
 * enable add and remove only while the row counts stay inside the minimum and maximum given for
 * each side, and a selection in one table clears the other. Rows are moved inside the two
 * DefaultTableModels passed in, so callers read the outcome from those models or through left()
 * and right().
 */
package mivelia.ui.bits;

import mivelia.ui.UIU;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.DefaultTableModel;

public class PickList extends GBJPanel
{
    private final JTable leftTable;
    private final JTable rightTable;

    private final JButton addButton;
    private final JButton removeButton;

    private final JButton upButton;
    private final JButton downButton;

    private static final long serialVersionUID = 4825041350126477699L;

    /**
     * The row limits are checked against the model sizes only when a selection changes, not when
     * rows arrive through addThing; e.g. with maxRightRows 3 and three rows already on the right,
     * selecting a left row leaves Add disabled.
     */
    public PickList(
        final String leftTitle, final DefaultTableModel leftModel, final int minLeftRows, final int maxLeftRows,
        final String rightTitle, final DefaultTableModel rightModel, final int minRightRows, final int maxRightRows)
    {
        super();

        this.leftTable = new JTable(leftModel);
        this.rightTable = new JTable(rightModel);
        // Single selection with no header on both tables, so each button click moves one row.
        for (final JTable jt : Arrays.asList(this.leftTable, this.rightTable))
        {
            jt.setFillsViewportHeight(true);
            jt.setRowSelectionAllowed(true);
            jt.setColumnSelectionAllowed(false);
            jt.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            jt.setTableHeader(null);
        }

        this.addButton = PickList.mkDarkArrow(SwingConstants.EAST);
        // All four buttons start disabled until a selection listener turns them on.
        this.addButton.setEnabled(false);
        this.addButton.setToolTipText("Add");

        this.removeButton = PickList.mkDarkArrow(SwingConstants.WEST);
        this.removeButton.setEnabled(false);
        this.removeButton.setToolTipText("Remove");

        this.upButton = PickList.mkDarkArrow(SwingConstants.NORTH);
        this.upButton.setEnabled(false);
        this.upButton.setToolTipText("Move Up");

        this.downButton = PickList.mkDarkArrow(SwingConstants.SOUTH);
        this.downButton.setEnabled(false);
        this.downButton.setToolTipText("Move Down");

        this.leftTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(final ListSelectionEvent e)
            {
                // Skips the intermediate events sent while a selection gesture is still in
                // progress.
                if (e.getValueIsAdjusting()) return;

                final boolean sel = (PickList.this.leftTable.getSelectedRowCount() > 0);
                // Add needs a left selection, the left side above its minimum and the right side
                // below its maximum; e.g. minLeftRows 0 with one left row gives 1 > 0, so Add is
                // allowed.
                PickList.this.addButton.setEnabled(sel && (leftModel.getRowCount() > minLeftRows)
                        && (rightModel.getRowCount() < maxRightRows));
                // Clearing the right selection fires its listener, which switches Remove, Up and
                // Down off.
                if (sel) PickList.this.rightTable.clearSelection();
            }
        });

        this.rightTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(final ListSelectionEvent e)
            {
                if (e.getValueIsAdjusting()) return;

                final boolean sel = (PickList.this.rightTable.getSelectedRowCount() > 0);
                final int r = PickList.this.rightTable.getSelectedRow();

                PickList.this.removeButton.setEnabled(sel && (leftModel.getRowCount() < maxLeftRows)
                        && (rightModel.getRowCount() > minRightRows));
                // Up is off on the first row and Down on the last; e.g. with 4 rows, selecting row
                // 3 gives 3 < 3, false, so Down is disabled.
                PickList.this.upButton.setEnabled(sel && (r > 0));
                PickList.this.downButton.setEnabled(sel && (r < (rightModel.getRowCount() - 1)));
                if (sel) PickList.this.leftTable.clearSelection();
            }
        });

        this.addButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent event)
            {
                PickList.this.moveSelectedRow(PickList.this.leftTable, PickList.this.rightTable);
            }
        });

        this.removeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent event)
            {
                PickList.this.moveSelectedRow(PickList.this.rightTable, PickList.this.leftTable);
            }
        });

        this.upButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent event)
            {
                PickList.this.bumpRow(PickList.this.rightTable, -1);
            }
        });

        this.downButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent event)
            {
                PickList.this.bumpRow(PickList.this.rightTable, 1);
            }
        });

        // gbcI is reused for both button columns; the later assignments reset grid position and
        // fill, while the insets carry over.
        final GridBagConstraints gbcI = new GridBagConstraints();
        final JPanel addRemoveButtons = new GBJPanel();
        gbcI.gridx = 0;
        gbcI.gridy = 0;
        gbcI.insets = new Insets(1, 0, 1, 0);
        gbcI.fill = GridBagConstraints.HORIZONTAL;
        addRemoveButtons.add(this.addButton, gbcI);
        gbcI.gridy++;
        addRemoveButtons.add(this.removeButton, gbcI);

        final JPanel upDownButtons = new GBJPanel();
        gbcI.gridx = 0;
        gbcI.gridy = 0;
        gbcI.fill = GridBagConstraints.HORIZONTAL;
        upDownButtons.add(this.upButton, gbcI);
        gbcI.gridy++;
        upDownButtons.add(this.downButton, gbcI);

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        // columns: glue, left table, add/remove buttons, right table, up/down buttons, glue
        gbc.weightx = 0.33;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0;
        this.add(Box.createHorizontalGlue(), gbc);
        gbc.gridx = 2;
        this.add(Box.createHorizontalGlue(), gbc);
        gbc.gridx = 4;
        gbc.gridwidth = 2;
        // The last glue spans columns 4 and 5 on the title row.
        this.add(Box.createHorizontalGlue(), gbc);

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        final JLabel leftTitleLabel = UIU.newHTMLLabel(leftTitle);
        leftTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.add(leftTitleLabel, gbc);
        gbc.gridx = 3;
        final JLabel rightTitleLabel = UIU.newHTMLLabel(rightTitle);
        rightTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.add(rightTitleLabel, gbc);

        gbc.gridy++;
        // Only the table row grows vertically.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        this.add(Box.createHorizontalGlue(), gbc);
        gbc.gridx = 2;
        this.add(addRemoveButtons, gbc);
        gbc.gridx = 4;
        this.add(upDownButtons, gbc);
        // The tables get weight 0.65 against 0.33 for glue and button columns and 0.1 for the last
        // glue, so most spare width goes to the tables.
        gbc.weightx = 0.1;
        gbc.gridx = 5;
        this.add(Box.createHorizontalGlue(), gbc);

        gbc.weightx = 0.65;
        gbc.gridx = 1;
        this.add(new JScrollPane(this.leftTable), gbc);
        gbc.gridx = 3;
        this.add(new JScrollPane(this.rightTable), gbc);
    }

    /**
     * Returns the live table, so callers can read its model and selection directly.
     */
    public JTable left()
    {
        return this.leftTable;
    }

    public JTable right()
    {
        return this.rightTable;
    }

    /**
     * Applies the state to both tables and the panel. The four buttons are turned off, and on
     * enabling the current selection turns them on again within the row-count limits.
     */
    @Override
    public void setEnabled(final boolean enabled)
    {
        for (final JComponent jc : Arrays.asList(this.addButton, this.downButton, this.leftTable,
                this.rightTable, this.removeButton, this.upButton))
        {
            jc.setEnabled(enabled && !(jc instanceof JButton));
        }

        if (enabled)
        {
            // Reselecting fires the selection listeners, which re-apply the row-count limits.
            for (final JTable jt : Arrays.asList(this.leftTable, this.rightTable))
            {
                // The selected rows are saved first because clearSelection discards them.
                final int[] rows = jt.getSelectedRows();
                jt.clearSelection();
                for (final int r : rows)
                    jt.addRowSelectionInterval(r, r);
            }
        }

        super.setEnabled(enabled);
    }

    /**
     * Appends one row to the chosen side's model; an Object[] is spread across the columns, any
     * other value fills the first column, and null is ignored. No row limits are checked.
     */
    public void addThing(final Object thing, final boolean toRight)
    {
        if (thing == null) return;

        final DefaultTableModel dtm = (DefaultTableModel)(toRight ? this.rightTable : this.leftTable).getModel();
        final Object[] values;
        if (thing instanceof Object[])
        {
            values = (Object[])thing;
        }
        else values = new Object[] {thing};
        dtm.addRow(values);
    }

    protected void moveSelectedRow(final JTable source, final JTable target)
    {
        // getSelectedRows() returns indices of the JTable's *view* rows, in increasing order;
        //  they are converted to model indices before fetching rows from the source model
        //  and adding them to the target model.

        final int[] tableViewSelectedRows = source.getSelectedRows(); // view row indices
        final int[] srcTableModelRows = Arrays.copyOf(tableViewSelectedRows, tableViewSelectedRows.length);

        Vector<?> vec;

        for (int pos = 0; pos < srcTableModelRows.length; ++pos)
        {
            srcTableModelRows[pos] = source.convertRowIndexToModel(srcTableModelRows[pos]);
        }

        final DefaultTableModel srcModel = (DefaultTableModel) source.getModel();
        final DefaultTableModel tgtModel = (DefaultTableModel) target.getModel();

        // Rows are appended to the target before any removal, so the stored model indices still
        // point at the right source rows.
        for (final int rowI : srcTableModelRows)
        {
            vec = srcModel.getDataVector().get(rowI);
            tgtModel.addRow(vec);
        }

        // Removal walks the list from its last entry back; with ascending indices, each removal
        // leaves the indices still to be removed unchanged.
        for (int i = srcTableModelRows.length - 1; 0 <= i; --i)
        {
            srcModel.removeRow(srcTableModelRows[i]);
        }

        // Clearing the selection fires the source table's listener, which switches off the buttons
        // tied to that table.
        source.clearSelection();
    }

    /**
     * Moves the selected row one place in the given direction, -1 up or +1 down, and does nothing
     * with no selection or at either end; e.g. row 0 with -1 gives target -1 and returns at once.
     */
    protected void bumpRow(final JTable table, final int direction)
    {
        final int viewRow = table.getSelectedRow();
        if (viewRow == -1) return;

        final int targetViewRow = viewRow + direction;
        if ((targetViewRow < 0) || (targetViewRow >= table.getRowCount())) return;

        final int modelRowI = table.convertRowIndexToModel(viewRow);
        final int targetModelRowI = table.convertRowIndexToModel(targetViewRow);

        final DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
        tableModel.moveRow(modelRowI, modelRowI, targetModelRowI);

        // Keeps the moved row selected so repeated clicks keep moving it, and the selection
        // listener updates Up and Down for the new position.
        table.setRowSelectionInterval(targetModelRowI, targetModelRowI);
    }

    /**
     * Arrow buttons take their colours from the current look and feel, with black as the dark
     * shadow colour.
     */
    private static JButton mkDarkArrow(final int dir)
    {
        return new BasicArrowButton(dir, UIManager.getColor("control"),
            UIManager.getColor("controlShadow"), Color.BLACK,
            UIManager.getColor("controlLtHighlight"));
    }
}
