/*
 * Adds files to the list in two phases on a worker thread. First FileUtils.expandTree walks the
 * roots, firing path_add for each path visited, and the paths found are gathered into one list.
 * Then each path is turned into an entry by the builder, checked against a snapshot of the list,
 * and published; process, on the event thread, appends the published entries to the model. Read
 * and build failures are collected as HTML-encoded messages rather than stopping the run.
 */
package mivelia.ui.filelist;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * Walks the given files and directories and adds every path found to the file list, skipping
 * those already listed. Fires "path_add" per path found, "path_count" with the total before
 * loading, and "file_loading" per path loaded. The result is the number of entries added.
 */
public class AddFileSW extends SwingWorker<Integer, EWFile>
{
	private static final Logger LOGGER = Log.getFor(AddFileSW.class);

	private final FileListModel model;
	private final Function<Path, EWFile> builder;
	private final Collection<File> sources;
	/**
	 * Filled on the background thread.
	 */
	private final List<String> errors = new ArrayList<>();

	public AddFileSW(FileListModel m, Function<Path, EWFile> builder, Collection<File> sources)
	{
		this.model = m;
		this.builder = builder;
		this.sources = sources;
	}

	/**
	 * Registers on the worker's own change support, so the listener hears only the named property.
	 */
	public void addPropertyChangeListener(String name, PropertyChangeListener l)
	{
		getPropertyChangeSupport().addPropertyChangeListener(name, l);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener l)
	{
		getPropertyChangeSupport().removePropertyChangeListener(name, l);
	}

	/** Problems met while adding; empty when all went well. */
	public List<String> getErrors()
	{
		return errors;
	}

	@Override
	protected Integer doInBackground()
	{
		Path[] roots = sources.stream().map(File::toPath).toArray(Path[]::new);
		// Keeps each visited path by returning it after firing path_add; once the task is
		// cancelled, it returns null instead.
		FileUtils.Expansion found = FileUtils.expandTree((p, a, isFile) -> {
			if(isCancelled())
				return null;
			firePropertyChange("path_add", null, p);
			return p;
		}, true, roots);

		for(Path p : found.troublesome_files)
			errors.add("Could not read '" + StringUtils.encodeHTML(p) + "'; it was not added.");
		List<Path> paths = new ArrayList<>();
		for(List<Path> l : found.lists)
			paths.addAll(l);
		firePropertyChange("path_count", null, paths.size());

		Set<EWFile> listed;
		// The snapshot is taken under the model's lock; later additions go to this set, so a path
		// found twice in one run is published once.
		synchronized(model)
		{
			listed = new HashSet<>(model);
		}
		int added = 0, done = 0;
		for(Path p : paths)
		{
			if(isCancelled())
				break;
			firePropertyChange("file_loading", null, p);
			try
			{
				EWFile f = builder.apply(p);
				if(listed.add(f))
				{
					publish(f);
					++added;
				}
			}
			catch(RuntimeException e)
			{
				LOGGER.warn("Could not add '{}':  {}", p, Log.d(e));
				errors.add(StringUtils.encodeHTML("Could not add '" + p + "':  " + Log.d(e)));
			}
			// Counts failures too, so progress still reaches 100: with three paths it goes 33, 66,
			// 100.
			setProgress(++done * 100 / paths.size());
		}
		LOGGER.debug("Added {} of {} path(s) found", added, paths.size());
		return added;
	}

	@Override
	protected void process(List<EWFile> chunks)
	{
		model.addAll(chunks);
	}
}
