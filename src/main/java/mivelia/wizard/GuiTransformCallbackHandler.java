/*
 * Answers the questions a file transformation raises by showing InformInquire prompts over a
 * parent component and turning the chosen button into a UserChoice. Each button is tagged with a
 * UserChoice ordinal, so fromint maps the returned code straight back to a constant. Cancellation
 * is read from the optional transform task, and permanent warnings are passed to the main frame
 * through GuiMode.
 */
package mivelia.wizard;

import mivelia.Constants.UserChoice;
import mivelia.io.WzdCallbackHandler;
import mivelia.ui.bits.WzdTransformationSW;
import mivelia.wizard.ii.InformInquire;

import java.awt.Component;
import java.nio.file.Path;

class GuiTransformCallbackHandler implements WzdCallbackHandler
{
	/**
	 * Owner of every prompt this handler shows.
	 */
	private final Component _parentComponent;
	/**
	 * May be null, in which case isCancelled always reports false.
	 */
	private final WzdTransformationSW _transformTask;
	
	
	public GuiTransformCallbackHandler(final Component parent, final WzdTransformationSW task)
	{
		_parentComponent = parent;
		_transformTask = task;
	}
	
	
	@Override
	public UserChoice confirmOverwrite(Path p)
	{
		String message = String.format("File '%1$s' already exists.  Replace it?", "<b>" + p.toString() + "</b>");
		// The path is wrapped in bold tags before formatting. "Yes to All" returns ALWAYS and "No
		// to All" returns NEVER.
		return UserChoice.fromint(InformInquire.inquire(_parentComponent, "Confirm overwrite",
			UserChoice.NO.ordinal(), message,
			UserChoice.YES.ordinal(), "Yes", UserChoice.ALWAYS.ordinal(), "Yes to All",
			UserChoice.NO.ordinal(), "No", UserChoice.NEVER.ordinal(), "No to All"));
	}
	
	@Override
	public UserChoice ignorePossibleE17(Path p)
	{
		// Ignore returns YES and Delete returns NO, while the two All buttons return ALWAYS and
		// NEVER.
		return UserChoice.fromint(InformInquire.inquire(_parentComponent, "Error 17",
			UserChoice.NO.ordinal(), String.format("File '%1$s' was written, and the encrypted consistency checksums passed verification.  However, the outermost HMAC verification reported failure.##This <b>might</b> be an actual problem, or it <b>might</b> be caused by a known third-party bug potentially triggered when decrypting certain kinds of files in FIPS 140-2 mode.  In the latter cases, it is safe to ignore as a false positive.  (For more information, see Error 17 in the FAQ.)##You may choose to ignore this, or delete the output file instead.", "<b>" + p.toString() + "</b>"),
			UserChoice.YES.ordinal(), "Ignore", UserChoice.ALWAYS.ordinal(), "Ignore for All",
			UserChoice.NO.ordinal(), "Delete", UserChoice.NEVER.ordinal(), "Delete for All"));
	}
	
	@Override
	public UserChoice flattenAndRandom(String entryName, Path dest)
	{
		String message = String.format("The archive entry '%1$s' cannot be expanded as-is because its path escapes the destination directory.##Typically this is due to an archive being created with unusual methods by older versions, but it might be a malicious attempt to sneak files onto your computer.  Those two things look the same to software; only a human can tell the difference.##You may choose to <b>skip</b> this file, or <b>cancel</b> the entire expansion so you can investigate, or <b>flatten</b> to discard the dangerous path and store this file at the top of the destination directory (%2$s).", "<b>" + entryName + "</b>", dest.toString());
		// Here Flatten returns YES, Skip returns NO and Cancel returns NEVER; the title is left
		// empty.
		return UserChoice.fromint(InformInquire.inquire(_parentComponent, "",
			UserChoice.YES.ordinal(), message,
			UserChoice.YES.ordinal(), "Flatten", UserChoice.ALWAYS.ordinal(), "Flatten all like this",
			UserChoice.NO.ordinal(), "Skip", UserChoice.NEVER.ordinal(), "Cancel"));
	}
	
	@Override
	public boolean isCancelled()
	{
		return (_transformTask != null) ? _transformTask.isCancelled() : false;
	}
	
	
	@Override
	public boolean continueAfterNotOverwrite(int notOwC, int remainingC)
	{
		final String ns = "one", ne = "file", rs = "one", re = "file";
		
		// A count of exactly one becomes a word. For example, notOwC=1 and remainingC=3 give "not
		// overwrite one existing file.  Continue with the other 3 files", and zero takes the
		// plural, "0 files".
		String nos = (notOwC == 1) ? ns : String.valueOf(notOwC);
		String noe = (notOwC == 1) ? ne : (ne + "s");
		String ls = (remainingC == 1) ? rs : String.valueOf(remainingC);
		String le = (remainingC == 1) ? re : (re + "s");
		
		String s = String.format("You have chosen to not overwrite %1$s existing %2$s.  Continue with the other %3$s %4$s, or stop?", nos, noe, ls, le);
		// Returns true only when code 1, the code of "Yes, keep going", comes back; code 2 or any
		// other value means stop.
		return InformInquire.inquire(_parentComponent, "Continue after overwrite", 1, s, 1, "Yes, keep going", 2, "No, cancel") == 1;
	}
	
	@Override
	public void permWarning(String message)
	{
		// The message is added as a main-frame warning rather than shown as a question.
		GuiMode.get().addMainFrameWarning(message);
	}
}
