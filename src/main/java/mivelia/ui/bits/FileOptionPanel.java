package mivelia.ui.bits;

import mivelia.io.FileType;

import java.awt.Component;
import java.nio.file.Path;

/**
 * FileOptionPanel: an option panel composed of a FileInputPanel.
 * All of the normal default buttons are put in place, and the right logic to connect
 * them is configured.
 */
public class FileOptionPanel extends OptionPanel
{
   protected final FileInputPanel filePanel;

   public FileOptionPanel(final String panelname, final int sel_mode, final Path start_dir, final FileType ft,
                          final int dialogtype,
                             final boolean confirm_overwrite )
   {
      super();
      // The supplier is this panel's createFileChooser. Its default null leaves the choice of
      // chooser to FileInputPanel.
      filePanel = new FileInputPanel(sel_mode, start_dir, ft, dialogtype, confirm_overwrite, this::createFileChooser);
      filePanel.getTextField().setColumns(40);

      // create new buttons and real connections
      final SBMap buttons = STD_BUTTONS_MAP.apply(this);

      // ADVANCE follows the field: it is disabled while the field is empty and clicked by Enter.
      filePanel.hookDependantButton(buttons.get(OptPanelStatus.ADVANCE));
      // "cancel" clears the filename
      buttons.get(OptPanelStatus.CANCEL).addActionListener(e -> filePanel.setFilename((String)null));

      // The short name is cut to at most 25 characters, so a 30-character name keeps its first 25.
      setupPanel(panelname.substring(0, Math.min(25, panelname.length())),
                 panelname, null, filePanel, buttons.mainButtons());
   }

   /**
    * Subclasses may override this method to supply a custom chooser.
    * @return a custom chooser for the internal file chooser, or null to defer to the internal settings
    * of the parent {@link #filePanel}
    */
   protected SafeFileChooser createFileChooser() {
      return null;
   }

   public void setFilename( final String filename )
   {
      filePanel.setFilename(filename);
   }

   public void setFilename( final Path p )
   {
      filePanel.setFilename(p);
   }


   @Override
   public void setVisible(boolean b) {
      // The file panel is hidden first, so its chooser is dropped along with the panel.
      filePanel.setVisible(b);
      super.setVisible(b);
   }

   @Override
   protected Component getInitialFocus()
   {
      return filePanel.getTextField();
   }

   public final Path getInitialDir()
   {
      return filePanel.getInitialDir();
   }

   /**
    * @return the path from reading the text field, resolved against the initial directory
    */
   public Path getPath()
   {
      return filePanel.getPath();
   }

   public boolean getUserOverwriteChoice()
   {
      return filePanel.getUserOverwriteChoice();
   }

}   // end file option panel
