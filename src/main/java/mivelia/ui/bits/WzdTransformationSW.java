package mivelia.ui.bits;

import mivelia.io.WzdTransformer;

import javax.swing.SwingWorker;

/**
 * Runs a prepared transformer off the event thread. Cancelling only marks the task; the
 * transformer polls its handler, which asks this task whether it was cancelled.
 */
public class WzdTransformationSW extends SwingWorker<Void, Void>
{
	private final WzdTransformer transformer;

	public WzdTransformationSW(WzdTransformer transformer)
	{
		this.transformer = transformer;
	}

	@Override
	protected Void doInBackground()
	{
		transformer.doTransform();
		return null;
	}
}
