package mivelia.io;

import mivelia.Constants.UserChoice;

import java.nio.file.Path;

/** Questions and notices a {@link WzdTransformer} passes to whoever runs it. */
public interface WzdCallbackHandler
{
	/** Whether an existing destination may be replaced. */
	UserChoice confirmOverwrite(Path dest);
	/** Whether to keep an output whose inner checksums passed but whose outer HMAC failed (error 17). */
	UserChoice ignorePossibleE17(Path output);
	/** Whether an archive entry whose path escapes the destination is stored flattened at the top of it. */
	UserChoice flattenAndRandom(String entryName, Path dest);
	/** True once the user has cancelled the transform. */
	boolean isCancelled();
	/** Whether to go on with the remaining files after some destinations were not overwritten. */
	boolean continueAfterNotOverwrite(int notOverwritten, int remaining);
	/** A warning about files that cannot be removed now. */
	void permWarning(String message);
}
