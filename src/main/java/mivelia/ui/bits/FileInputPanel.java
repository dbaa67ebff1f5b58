package mivelia.ui.bits;

import mivelia.io.FileType;
import mivelia.ui.UIU;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.util.EventListener;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A path text field with a Browse button beside it. Listeners can learn when Enter is pressed in
 * the field and whether a browse ended with a chosen file. The overwrite answer from the chooser
 * is kept only when confirm_overwrite was set.
 */
public class FileInputPanel extends JPanel
{
   public static final String EMPTY_FIELD_ERROR_TEXT = "A filename must be entered";

   // none of these should be null

   /** The field to provide pathways of resource files. */
   protected final JTextField nameField;
   /** The browse button, displays a file chooser of some kind. */
   protected final JButton browseButton;
   /** The initial directory used when nothing is in the name field. */
   protected final Path baseDir;

   protected final FileType type;
   protected final int chooserSelectionMode, chooserDialogType;
   private SafeFileChooser chooser;
   private final Supplier<SafeFileChooser> chooserMaker;
   protected final boolean confirmOverwrite;
   private boolean confirmedOverwrite = false;

   public FileInputPanel(final int sel_mode, final Path start_dir, final FileType ft, final int dialogtype,
                         final boolean confirm_overwrite,
                         final Supplier<SafeFileChooser> customProvider)
   {
      super(new BorderLayout(8, 3));
      nameField = new JTextField(20);

      // Uses the first of the start directory's lowest directory and the desktop path, as chosen
      // by getFirst, made absolute so that getPath always resolves against an absolute base.
      baseDir = SysUtils.getFirst(FileUtils.lowestDir(start_dir), DesktopProvider.getInstance().getDesktopPath())
            .toAbsolutePath();
      this.type = ft;
      this.chooserSelectionMode = sel_mode;
      this.chooserDialogType = dialogtype;
      this.chooserMaker = customProvider;
      confirmOverwrite = confirm_overwrite;

      // Typed input is limited to pathname characters, and leading whitespace is rejected.
      FieldFilters.installOn(nameField,
                             FieldFilters.PATHNAMES_ONLY.get().append(FieldFilters.NO_LEADING_WHITESPACE.get()));
      // Enter in the field goes only to the listeners added through addFieldEnterPressListener.
      nameField.addActionListener(e -> fireFieldEnterPressAction());

      browseButton = UIU.newGlassButton("Browse...");
      browseButton.addActionListener(e -> fireFileChoosingAction(displayFileChooser()));

      setOpaque(false);
      add(nameField, BorderLayout.CENTER);
      add(browseButton, BorderLayout.EAST);
   }   // end constructor

   public void clear()
   {
      confirmedOverwrite = false;
      chooser = null;
      nameField.setText(null);
   }

   // TODO bind the browse button to a keystroke

   // ====================================== FILE NAME KEY PRESS ======================================

   public void addFieldEnterPressListener(final ActionListener al)
   {
      // Stored in JComponent's listenerList under ActionListener.class. File-choosing listeners
      // use their own key, so the two kinds never reach each other.
      listenerList.add(ActionListener.class, al);
   }

   public void removeFieldEnterPressListener(final ActionListener al)
   {
      listenerList.remove(ActionListener.class, al);
   }

   /**
    * Notify all listeners that the user performed the enter keystroke on the text field.
    */
   protected synchronized void fireFieldEnterPressAction()
   {
      final ActionListener[] aa = listenerList.getListeners(ActionListener.class);
      if (aa.length > 0) {
         final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "file field enter");
         for (final ActionListener listener : aa) {
            listener.actionPerformed(actionEvent);
         }
      }
   }

   // ===================================== BROWSE BUTTON CLICK =======================================

   private class FileChosenListener implements EventListener
   {
      Consumer<Boolean> consumer;
   }

   /**
    * The returned wrapper is the only valid handle for removeFileChoosingListener. Passing the
    * consumer itself there fails the cast with a ClassCastException.
    */
   public Object addFileChoosingListener(final Consumer<Boolean> consumer)
   {
      final FileChosenListener fcl = new FileChosenListener();
      fcl.consumer = consumer;
      listenerList.add(FileChosenListener.class, fcl);
      return fcl;
   }

   public void removeFileChoosingListener(final Object fcl)
   {
      listenerList.remove(FileChosenListener.class, (FileChosenListener) fcl);
   }

   /**
    * Notify all listeners whether the user chose a file from the browse dialog.
    */
   protected synchronized void fireFileChoosingAction(final boolean didChoose)
   {
      final FileChosenListener[] aa = listenerList.getListeners(FileChosenListener.class);
      if (aa.length > 0) {
         // Boxed once, so every listener receives the same Boolean.
         final Boolean choice = didChoose;
         for (final FileChosenListener listener : aa) {
            listener.consumer.accept(choice);
         }
      }
   }

   // ========================================= CONTINUE BUTTON =======================================

   /**
    * Binding action.  A button should be disabled when nothing is in the text field (i.e., invalid input), but
    * this provides the link between the user entering new things and that button state.
    */
   public void hookDependantButton(final JButton depBtn)
   {
      {
         // Starts disabled on the assumption that the field is empty; UIU.fireOnPresence ties the
         // enabled state to the field from then on.
         depBtn.setEnabled(false);
         UIU.fireOnPresence(getTextField(), depBtn);
         // when the user would normally enter the file, press the button instead, as if they clicked
         addFieldEnterPressListener(e -> {
            // Enter clicks only an enabled button, so an empty field never advances.
            if (depBtn.isEnabled()) {
               depBtn.doClick();
            }
         });
         addFileChoosingListener(didChoose -> {
            if (didChoose) {
               depBtn.requestFocus();
            }
         });
      }   // end hooking action
   }   // end hooker method

   // =========================================================================================================

   protected boolean displayFileChooser()
   {
      // The chooser is built once and reused, so it keeps its directory between browses. clear()
      // and setVisible(false) drop it, and the next browse starts again from baseDir.
      if (chooser == null) {
         chooser = createFileChooser();
         chooser.setCurrentDirectory(baseDir.toFile());
         chooser.setDialogType(chooserDialogType);
         chooser.setFileSelectionMode(chooserSelectionMode);
         if (!confirmOverwrite) {
            chooser.disableSafeMode();
         }
      }

      // Non-blank field text preselects that file in the chooser. Blank text leaves the chooser's
      // own selection.
      final String name = nameField.getText().trim();
      if (name != null && !name.isEmpty()) {
         chooser.setSafeSelectedFile(name);
      }
      // Cancel or any other non-approve result returns false and leaves the field and the
      // overwrite answer unchanged.
      if (chooser.showDialog(this, null) != JFileChooser.APPROVE_OPTION) {
         return false;
      }

      // Read only when confirmation is enabled. Otherwise it stays false, its initial and cleared
      // value.
      if (confirmOverwrite) {
         confirmedOverwrite = chooser.getOverwriteChoice();
      }
      final File f = chooser.getSafeSelectedFile();
      if (f == null) {
         return false;
      }
      nameField.setText(f.getPath());
      return true;
   }   // end file chooser display method

   /**
    * @return the file chooser for this class, which is ideally decided by the provider given,
    * or otherwise determined by {@link SafeFileChooser#fromType(FileType)}, or otherwise an empty chooser
    */
   private SafeFileChooser createFileChooser()
   {
      return SysUtils.getFirst(chooserMaker,   //
                      () -> SafeFileChooser.fromType(type),   //
                      SafeFileChooser::new);
   }

   /**
    * Hiding drops the chooser, so a panel shown again builds a fresh one from baseDir.
    */
   @Override
   public void setVisible(final boolean b)
   {
      super.setVisible(b);
      if (!b) {
         chooser = null;
      }
   }

   public void setContentEditable(final boolean editable)
   {
      nameField.setEditable(editable);
      browseButton.setEnabled(editable);
   }

   /**
    * A null name clears the field. With a file type, a missing extension is appended; the check
    * ignores case. The text is then selected up to just before the extension. With ".txt",
    * "report" becomes "report.txt" and selects 0..6, while "Data.TXT" stays unchanged and selects
    * 0..4.
    */
   public void setFilename(final String s)
   {
      if (s == null) {
         nameField.setText(null);
         return;
      }

      String newName = s;
      int backIdx = -1;   // caret position before the extension, if any

      // put name in text field, maybe fix extension
      if (type != null) {
         final String targetExt = type.getDotExtension();

         // Measured before any append, so in the appended case it already marks where the
         // extension starts.
         backIdx = newName.length();
         if (newName.toLowerCase(Locale.ROOT).endsWith(targetExt)) {
            backIdx -= targetExt.length();
         } else {
            newName = type.appendTo(newName);
         }
      }

      nameField.setText(newName);   // this invokes a caret update
      if (backIdx != -1) {
         final int end = backIdx;
         // Runs after selectAll below. moveCaretPosition keeps the mark at 0, so only the name
         // without its extension stays selected.
         UIU.registerOnDisplay(nameField,
                           // make sure caret is in correct position in case it was moved
                           jtf -> ((JTextField) jtf).moveCaretPosition(end));
         nameField.selectAll();
      }
   }

   public void setFilename(final Path p)
   {
      setFilename(p != null ? p.toString() : null);
   }

   public final Path getInitialDir()
   {
      return baseDir;
   }

   public final JTextField getTextField()
   {
      return nameField;
   }

   /**
    * @return the path from reading the text field, resolved against the base directory
    */
   public Path getPath()
   {
      /*
       * cannot do canonicalizations here, since path may not exist
       * cannot fully expand paths with symbolic links, for same reason
       * it is up to client to decide what to do with empty text field
       */
      return baseDir.resolve(getTextField().getText().trim());
   }

   /**
    * Meaningful only after an approved browse with confirmation enabled. clear() resets it to
    * false.
    */
   public boolean getUserOverwriteChoice()
   {
      return confirmedOverwrite;
   }

} // end file input panel
