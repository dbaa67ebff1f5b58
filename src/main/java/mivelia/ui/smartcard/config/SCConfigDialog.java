/*
 * Copies the smart card handle's library list, field by field, into a private SmartCardLibraries
 * whose list backs a JTable, so that table edits touch only the copy. Add and Remove change the
 * list and fire matching row events, and "..." stores a chosen file path through the model. Save
 * passes the whole copy to saveSmartCardLibs and closes only on success; Cancel just disposes.
 * Remove, "..." and Save first commit any cell edit still open, so typed text is neither lost nor
 * applied to the wrong row.
 */
package mivelia.ui.smartcard.config;

import mivelia.Log;
import mivelia.io.jaxb.SmartCardLibraries;
import mivelia.io.jaxb.SmartCardLibrary;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.util.SmartCard;
import mivelia.util.SmartCardImpl;
import mivelia.util.desktop.DesktopProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;

/**
 * Edits the list of PKCS#11 libraries; Save writes the user's list and makes the smart card
 * handle load the libraries again. Edits are made on a copy, so Cancel changes nothing.
 */
public class SCConfigDialog extends JDialog {

    private static final Logger LOGGER = Log.getFor(Log.Cat.SMARTCARD, SCConfigDialog.class);
    /**
     * Column indices of SmartCardLibrary's fields.
     */
    private static final int PATH_COLUMN = 1, OS_COLUMN = 2;
    /**
     * Choices offered by the OS column's combo box editor; every other column is edited as plain
     * text.
     */
    private static final String[] OS_FAMILIES = {"linux", "mac", "windows"};

    /**
     * The cast requires SmartCard.getSmartCard to return a SmartCardImpl; otherwise building the
     * dialog throws ClassCastException.
     */
    private final SmartCardImpl sc = (SmartCardImpl) SmartCard.getSmartCard();
    private final SmartCardLibraries libs = new SmartCardLibraries();
    /**
     * The model reads this list, and addRow and removeRow change libs and then index rows, so they
     * rely on getLibrary returning the list that libs.add and libs.remove modify.
     */
    private final List<SmartCardLibrary> rows = libs.getLibrary();
    private final AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return SmartCardLibrary.getNumFields();
        }

        @Override
        public String getColumnName(int column) {
            return SmartCardLibrary.getColumnName(column);
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row).getValue(column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Every cell is stored as a String, and both the combo editor's choices and the
            // chooser's path are Strings.
            rows.get(row).setValue(column, (String) value);
            fireTableCellUpdated(row, column);
        }
    };
    private final JTable table = new JTable(model);

    public SCConfigDialog(Frame owner, Component relativeTo) {
        super(owner, "Smart Card Libraries", true);
        // A null list from the handle gives an empty table; copying each field by index means
        // edits never reach the handle's own objects before Save.
        final SmartCardLibraries live = sc.getSmartCardLibs();
        if (live != null) {
            for (SmartCardLibrary lib : live.getLibrary()) {
                final SmartCardLibrary copy = new SmartCardLibrary();
                for (int i = 0; i < SmartCardLibrary.getNumFields(); i++) {
                    copy.setValue(i, lib.getValue(i));
                }
                libs.add(copy);
            }
        }
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // PATH_COLUMN and OS_COLUMN assume that SmartCardLibrary's field order puts the path at
        // index 1 and the OS at index 2.
        table.getColumnModel().getColumn(OS_COLUMN).setCellEditor(new DefaultCellEditor(new JComboBox<>(OS_FAMILIES)));
        table.getColumnModel().getColumn(PATH_COLUMN).setPreferredWidth(400);

        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("Add", this::addRow));
        buttons.add(button("Remove", this::removeRow));
        buttons.add(button("...", this::choosePath));
        buttons.add(button("Save", this::save));
        buttons.add(button("Cancel", this::dispose));

        final JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(700, 300);
        setLocationRelativeTo(relativeTo);
    }

    private static JButton button(String label, Runnable action) {
        final JButton b = new JButton(label);
        b.addActionListener(e -> action.run());
        return b;
    }

    private void addRow() {
        final SmartCardLibrary lib = new SmartCardLibrary();
        lib.setName("New library");
        lib.setPath("");
        // A new row defaults to the running system's OS family and an empty path, to be filled in
        // by typing or with the "..." button.
        lib.setOs(DesktopProvider.getInstance().osFamily());
        libs.add(lib);
        // After the add the new row is last; with three rows it becomes index 3 (size 4 minus 1).
        // Both the insert event and the selection use that index, so "..." can act on the new row
        // at once.
        model.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        table.setRowSelectionInterval(rows.size() - 1, rows.size() - 1);
    }

    private void removeRow() {
        final int row = table.getSelectedRow();
        if (row >= 0) {
            // The edit is committed before removal so the editor cannot write its value into an
            // index that now belongs to the next library.
            stopEditing();
            libs.remove(rows.get(row));
            model.fireTableRowsDeleted(row, row);
        }
    }

    /**
     * Picks the library file of the selected row.
     */
    private void choosePath() {
        final int row = table.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select a library row first.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Committing first means a path being typed is stored before getPath reads it, and it
        // cannot later overwrite the chosen file.
        stopEditing();
        final String path = rows.get(row).getPath();
        final SafeFileChooser chooser = new SafeFileChooser();
        if (path != null && !path.isEmpty()) {
            chooser.setSelectedFile(new File(path));
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Going through the model stores the path and fires a cell update, so the table
            // repaints the new value.
            model.setValueAt(chooser.getSelectedFile().getAbsolutePath(), row, PATH_COLUMN);
        }
    }

    private void save() {
        // Commits a cell still being edited, so its text is included in what is saved.
        stopEditing();
        try {
            sc.saveSmartCardLibs(libs);
            dispose();
        } catch (IOException | JAXBException e) {
            LOGGER.warn("Saving the smart card libraries failed", e);
            JOptionPane.showMessageDialog(this, "The library list could not be saved: " + Log.d(e), getTitle(),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }
}
