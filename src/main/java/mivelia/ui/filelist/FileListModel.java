package mivelia.ui.filelist;

import mivelia.io.EWFile;
import mivelia.io.FileType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The files shown in the main window's list. Changes notify the list listeners on the event
 * thread, unless events are suspended. Changes made off the event thread are announced as a
 * change of the whole list.
 */
public class FileListModel extends ArrayList<EWFile> implements ListModel<EWFile>
{
	private static final long serialVersionUID = 1L;

	private final EventListenerList listeners = new EventListenerList();
	private boolean suspended = false;
	private boolean encryptedFirst = false;
	private Comparator<EWFile> styleOrder = null;

	public FileListModel(int initialCapacity)
	{
		super(initialCapacity);
	}

	//{ ListModel

	@Override
	public synchronized int getSize()
	{
		return size();
	}

	/** Null if the index is no longer valid, as the list may change while it is painted. */
	@Override
	public synchronized EWFile getElementAt(int index)
	{
		return (index >= 0 && index < size()) ? get(index) : null;
	}

	@Override
	public void addListDataListener(ListDataListener l)
	{
		listeners.add(ListDataListener.class, l);
	}

	@Override
	public void removeListDataListener(ListDataListener l)
	{
		listeners.remove(ListDataListener.class, l);
	}

	private void fire(int type, int index0, int index1)
	{
		if(suspended)
			return;
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> fire(ListDataEvent.CONTENTS_CHANGED, 0, Integer.MAX_VALUE));
			return;
		}
		if(type == ListDataEvent.CONTENTS_CHANGED)
			index1 = Math.max(0, getSize() - 1);
		ListDataEvent ev = new ListDataEvent(this, type, index0, index1);
		for(ListDataListener l : listeners.getListeners(ListDataListener.class))
		{
			switch(type)
			{
			case ListDataEvent.INTERVAL_ADDED:
				l.intervalAdded(ev);
				break;
			case ListDataEvent.INTERVAL_REMOVED:
				l.intervalRemoved(ev);
				break;
			default:
				l.contentsChanged(ev);
				break;
			}
		}
	}

	//}

	//{ Changes

	/** An entry already listed is not added again. */
	@Override
	public synchronized boolean add(EWFile f)
	{
		if(contains(f))
			return false;
		super.add(f);
		fire(ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1);
		return true;
	}

	@Override
	public synchronized void add(int index, EWFile f)
	{
		if(contains(f))
			return;
		super.add(index, f);
		fire(ListDataEvent.INTERVAL_ADDED, index, index);
	}

	@Override
	public synchronized boolean addAll(Collection<? extends EWFile> c)
	{
		int first = size();
		boolean changed = super.addAll(c);
		if(changed)
			fire(ListDataEvent.INTERVAL_ADDED, first, size() - 1);
		return changed;
	}

	@Override
	public synchronized boolean remove(Object o)
	{
		int i = indexOf(o);
		if(i < 0)
			return false;
		super.remove(i);
		fire(ListDataEvent.INTERVAL_REMOVED, i, i);
		return true;
	}

	/** Removes the entries at these ascending indices. */
	public synchronized void removeIndices(int[] indices)
	{
		for(int i = indices.length - 1; i >= 0; --i)
		{
			super.remove(indices[i]);
			fire(ListDataEvent.INTERVAL_REMOVED, indices[i], indices[i]);
		}
	}

	//}

	//{ Order

	public synchronized void setEncryptedFirstComparison(boolean b)
	{
		encryptedFirst = b;
	}

	public synchronized void setDisplayStyleComparison(Comparator<EWFile> c)
	{
		styleOrder = c;
	}

	/** Encrypted files first (if chosen), then the display style's order, then path order. */
	public synchronized void sort()
	{
		Comparator<EWFile> order = Comparator.naturalOrder();
		if(styleOrder != null)
			order = styleOrder.thenComparing(order);
		if(encryptedFirst)
			order = EWFile.ENCRYPTED_PARTIAL_ORDER.thenComparing(order);
		sort(order);
		fire(ListDataEvent.CONTENTS_CHANGED, 0, 0);
	}

	//}

	//{ Suspending events

	public synchronized boolean getListEventsSuspended()
	{
		return suspended;
	}

	/** Resuming sends one change event for the whole list. */
	public synchronized void setListEventsSuspended(boolean b)
	{
		boolean was = suspended;
		suspended = b;
		if(was && !b)
			fire(ListDataEvent.CONTENTS_CHANGED, 0, 0);
	}

	/** Suspends events until close(), which sorts and restores the earlier state. */
	public synchronized AutoCloseable suspEvSort()
	{
		final boolean was = suspended;
		suspended = true;
		return () -> {
			synchronized(FileListModel.this)
			{
				sort();
				setListEventsSuspended(was);
			}
		};
	}

	//}

	//{ Queries

	/** The entry for this path, or null. */
	public synchronized EWFile findMatchingPath(Path p)
	{
		for(EWFile f : this)
			if(f.equalPaths(p))
				return f;
		return null;
	}

	public synchronized long getTotalFileSize()
	{
		long total = 0;
		for(EWFile f : this)
			if(f.isFile())
				total += f.getFileSize();
		return total;
	}

	public synchronized int getFileTypeCount(FileType ft)
	{
		int n = 0;
		for(EWFile f : this)
			if(f.getFileType() == ft)
				++n;
		return n;
	}

	public synchronized int getUniqueFileTypesCount()
	{
		// distinct() counts null, the type of plain files, as one value of its own
		return (int) stream().map(EWFile::getFileType).distinct().count();
	}

	//}
}
