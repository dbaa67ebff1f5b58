package mivelia.ui.filelist;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.wizard.GuiMode;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.TransferHandler;

import org.slf4j.Logger;

/**
 * Accepts files dropped or pasted onto the main file list, as a Java file list or as a
 * text/uri-list (the form most Linux file managers offer), and hands them to the add-file
 * launcher.
 */
public class FileListTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Log.getFor(FileListTransferHandler.class);

	private static final DataFlavor URI_LIST = uriListFlavor();

	private final GuiMode.AddFileLauncher launcher;

	private FileListTransferHandler(GuiMode.AddFileLauncher launcher)
	{
		this.launcher = launcher;
	}

	/**
	 * Installs the handler on the list. The supplier gives a new "Paste files" menu item on each
	 * call, which pastes files from the clipboard into the list.
	 */
	public static Supplier<JMenuItem> setupDragDropPaste(JList<EWFile> list, GuiMode.AddFileLauncher launcher)
	{
		final FileListTransferHandler handler = new FileListTransferHandler(launcher);
		list.setTransferHandler(handler);
		list.setDropMode(DropMode.ON);

		final Action paste = new AbstractAction("Paste files")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
				if(t != null)
					handler.importData(new TransferSupport(list, t));
			}
		};
		paste.putValue(Action.SHORT_DESCRIPTION, "Add the files copied to the clipboard to this list");
		return () -> new JMenuItem(paste);
	}

	private static DataFlavor uriListFlavor()
	{
		try
		{
			return new DataFlavor("text/uri-list;class=java.lang.String");
		}
		catch(ClassNotFoundException e)
		{
			throw new Error(e);
		}
	}

	@Override
	public boolean canImport(TransferSupport support)
	{
		return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
				|| support.isDataFlavorSupported(URI_LIST);
	}

	@Override
	public boolean importData(TransferSupport support)
	{
		if(!canImport(support))
			return false;
		List<File> files = new ArrayList<>();
		try
		{
			Transferable t = support.getTransferable();
			if(support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				for(Object o : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor))
					files.add((File) o);
			}
			else
			{
				// RFC 2483: one URI per line, lines starting with '#' are comments
				for(String line : ((String) t.getTransferData(URI_LIST)).split("\r?\n"))
				{
					line = line.trim();
					if(line.startsWith("file:"))
						files.add(Paths.get(new URI(line)).toFile());
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.warn("Could not read the dropped or pasted files:  {}", Log.d(e));
			return false;
		}
		if(files.isEmpty())
			return false;
		launcher.trigger(files, "GUI drag and drop", null);
		return true;
	}
}
