/*
 * Lays out a progress bar, a note label and a cancel button, and shows the panel only once work
 * turns out to be slow. start() resets the bar and schedules a one-second check on a shared daemon
 * Timer; the check runs on the event thread and shows the panel only if less than half the work is
 * done. An explicit setVisible call or a cancel discards the pending check, so a caller's own show
 * or hide wins over the timer. Cancelling forwards the status name to the listeners added with
 * addCancelListener. setProgressNote may be called from any thread and trims the note to the bar's
 * width.
 */
package mivelia.ui.bits;

import mivelia.ui.UIU;

import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ProgressPanel extends OptionPanel {
	// factories
	public static ProgressPanel getActivityPanel() {
		ProgressPanel pp = new ProgressPanel();
		// An indeterminate bar also turns off the painted percentage string, since
		// setIndeterminate ties string painting to the opposite flag.
		pp.setIndeterminate(true);
		return pp;
	}
	public static ProgressPanel getProgressPanel() {
		ProgressPanel pp = new ProgressPanel();
		pp.setIndeterminate(false);
		return pp;
	}
	
	// instance
	private final String ellipsis = UIManager.getString("MIVELIA.StrEllipsis");
	private final JProgressBar progress;
	private final JLabel note;
	private FontMetrics noteFM;
	private final JButton cancelButton;
	
	// private constructor
	private ProgressPanel() {
		Box holder = Box.createVerticalBox();
		
		progress = new JProgressBar();
		holder.add(progress);
		UIU.expandWidthToMax(progress);
		
		holder.add(Box.createVerticalStrut(16));
		note = new JLabel(" ", JLabel.CENTER);
		note.setAlignmentX(0.5f);
		holder.add(note);
		// refresh the font metrics whenever the note is displayed
		UIU.registerOnDisplay(note, (c) ->{
			// noteFM stays null until the label is first displayed, and setProgressNote skips
			// trimming while it is null.
			noteFM = c.getFontMetrics(c.getFont());
		});
		
		holder.add(Box.createVerticalStrut(16));
		
		cancelButton = CANCEL_BUTTONER.clickFor(this);
		this.addStatusConsumer((s)->{
			if (s.status() != OptPanelStatus.CANCEL) {
				return;
			}
			// The pending show is killed before listeners run, so a panel cancelled within its
			// first second never appears.
			killTimerTask();  // on cancel, make sure no deferred display happens
			fireOwnAction(s.status().name());
		});
		this.setupPanel("Progress", null, null, holder, Collections.singleton(cancelButton));
	}
	
	// interaction
	private static final Timer showTimer = new Timer("ProgressPanel show", true);
	private volatile TimerTask showTask;
	public synchronized void start() { // show the panel after a second, unless at least half of the work is done by then
		progress.setValue(progress.getMinimum());
		this.showTask = new TimerTask() {
			private final ProgressPanel pp = ProgressPanel.this;
			@Override public void run() {
				cancel();
				try {
					EventQueue.invokeAndWait(() ->  {
						// The ratio runs from 0.0 to 1.0; for example, a value of 30 on a 0..100
						// bar gives 0.3, which is below 0.5, so the panel is shown.
						double pc = pp.progress.getPercentComplete();
						if (logger.isDebugEnabled())  logger.debug("Progress check timer: {}% done", pc);
						if (pc < 0.5) {
							pp.setVisible(true);
						}
					});
				} catch (Exception e) {
					logger.warn("Error showing progress panel!", e);
				} finally {
					synchronized (pp) {
						// The field is cleared only if no later start() has replaced it with a
						// newer task.
						if (showTask == this) {
							showTask = null;
						}
					}
				}
			}
		};
		// All starts share one daemon Timer thread.
		showTimer.schedule(showTask, 1000);
	}
	private void killTimerTask() {
		TimerTask task = showTask;
		if (task != null) {
			task.cancel();
			logger.debug("Cancelled progress show task");
			showTask = null;
		}
	}
	@Override
	public void setVisible(boolean v) {
		// Any explicit show or hide before the timer fires cancels the deferred check.
		if (showTask != null) {
			killTimerTask();
		}
		super.setVisible(v);
	}
	
	public synchronized void resetCancelListeners() {
		clearOwnActionListeners();
	}
	
	public void addCancelListener(ActionListener listener) {
		this.addOwnActionListener(listener);
	}
	
	public void setIndeterminate(boolean indeterminate) {
		progress.setStringPainted(!indeterminate);
		progress.setIndeterminate(indeterminate);
	}
	
	public void setProgressNote(String text) {
		// Off the event thread, the call re-posts itself with the same text and returns at once.
		if (!EventQueue.isDispatchThread()) {
			final String t = text;
			SwingUtilities.invokeLater(()->{
				this.setProgressNote(t);
			});
			return;
		}
		if (text == null) {
			text = "";
		}
		if (this.isShowing() && noteFM != null) {
			// Drop leading text in chunks of a tenth until the note fits the width of the progress bar
			int tWidth = SwingUtilities.computeStringWidth(noteFM, text);
			boolean truncated = false;
			while (tWidth > progress.getWidth()) {
				// Each pass drops a tenth of the current length, at least one character; a
				// 55-character note loses 5 characters, then 5 more, until it fits.
				int nCrumbs = Math.max(text.length() / 10, 1);
				text = text.substring(Math.min(nCrumbs, text.length()));
				tWidth = SwingUtilities.computeStringWidth(noteFM, text);
				truncated = true;
			}
			if (truncated) {
				// The ellipsis is prepended only after the loop, so it marks any text that was
				// cut.
				text = ellipsis+text;
			}
		}
		note.setText("<html>"+text+"</html>");
	}
	
	public void setPercentComplete(double ratio) {
		// For example, a maximum of 100 and a ratio of 0.427 sets the value 42, because the cast
		// truncates.
		progress.setValue((int)(progress.getMaximum() * ratio));
	}
	
	public double getPercentComplete() {
		return progress.getPercentComplete();
	}

}
