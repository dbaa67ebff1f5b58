package mivelia.ui.filelist;

import mivelia.io.EWFile;
import mivelia.ui.UIU;
import mivelia.ui.bits.FileDisplayStyle;

import java.awt.Color;
import java.awt.Component;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Shows each file of the main list as HTML in the chosen display style. Encrypted files and
 * directories get their own colours. Cells are transparent unless selected, so the list's
 * backdrop shows through.
 */
public class FileListCellRenderer extends JLabel implements ListCellRenderer<EWFile>
{
	private static final long serialVersionUID = 1L;

	private static final Border NO_FOCUS = BorderFactory.createEmptyBorder(1, 1, 1, 1);

	private final Color encryptedColor;
	private final Color directoryColor;
	private FileDisplayStyle style = FileDisplayStyle.FULL_PATH;
	private boolean tooltipVisible = false;

	/**
	 * The finder (path to listed entry) is accepted for the list's benefit but not needed for
	 * drawing.
	 */
	public FileListCellRenderer(Function<Path, EWFile> finder, Color fullPathPrefix, Color encrypted, Color directory)
	{
		encryptedColor = encrypted;
		directoryColor = directory;

		// One format per display style, by ordinal; %1$s is the base directory, %2$s the name.
		String[] formats = new String[FileDisplayStyle.values().length];
		Arrays.fill(formats, "<html>%1$s%2$s");
		formats[FileDisplayStyle.FULL_PATH.ordinal()] =
				"<html><font color=#" + UIU.Colors.hex(fullPathPrefix) + ">%1$s</font>%2$s";
		EWFile.initRenderingFormats(formats);
	}

	public void setTooltipVisible(boolean b)
	{
		tooltipVisible = b;
	}

	public void setNameStyle(FileDisplayStyle s)
	{
		style = s;
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends EWFile> list, EWFile value, int index,
			boolean isSelected, boolean cellHasFocus)
	{
		setFont(list.getFont());
		setOpaque(isSelected);
		setBackground(list.getSelectionBackground());
		setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : NO_FOCUS);
		if(value == null)
		{
			setText("");
			setToolTipText(null);
			return this;
		}

		if(value.isEncrypted())
			setForeground(encryptedColor);
		else if(value.isDir())
			setForeground(directoryColor);
		else
			setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

		EWFile.VisualRepresentation vr = value.renderVisual(style);
		setText(vr.getHTML());
		setToolTipText(tooltipVisible ? vr.getTooltip() : null);
		return this;
	}
}
