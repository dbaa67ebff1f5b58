/*
 * Runs a file split or a file concatenation on a SwingWorker background thread, copying byte
 * ranges with FileChannel.transferTo. One constructor works out the piece count, piece size and
 * numbered output names for a split, and the other gathers the input paths for a join.
 * doInBackground picks doSplit or doConcatenate, keeps any Throwable for getError, and counts down
 * a latch that done waits on. During a split each finished piece is published and then added to
 * the shared model collection on the event thread by process.
 */
package mivelia.ui.bits;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.ui.FileSplitParameters;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntFunction;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * File Splitting and Concatenation Swingworker.
 * <p>
 * Any exception thrown during the work is kept and made available through {@link #getError()}.
 */
public class FileSplitConcatSW extends SwingWorker<List<EWFile>, EWFile>
{
   private static final Logger LOGGER = Log.getFor(FileSplitConcatSW.class);

   /**
    * Fixed by whichever constructor ran; doInBackground uses it to choose doSplit or
    * doConcatenate.
    */
   private final boolean             _isSplitting;
   private final Collection<EWFile>  _model;
   /**
    * Counted down once, in doInBackground's finally block; done waits on it.
    */
   private final CountDownLatch      _latch;
   /**
    * For a split, _file is the source and _many holds the generated piece paths; for a
    * concatenation, _file is the destination and _many holds the inputs in join order.
    */
   private final Path                _file;
   private final Path[]              _many;
   private final long                _fileSize;
   /**
    * Bytes in each piece before the final one; zero for a concatenation.
    */
   private final long  _perFileMaxSize;
   /**
    * Volatile because it is written on the worker thread and read by done on the event thread.
    */
   private volatile boolean _actuallyStarted = false;
   /**
    * Set only in doInBackground's catch block; stays null when the work finished without error.
    */
   private Throwable _goneWrong;


   /**
    * Split constructor: param is the piece count for FIXED_OUTPUT_COUNT or the piece size in bytes
    * for BY_PIECE_SIZE, and rawStart is read as an Integer only for NUMERIC suffixes.
    */
   public FileSplitConcatSW(final Collection<EWFile> model,
                 final EWFile source,
                 final Path output, final String extension,
                 final FileSplitParameters.SuffixStyle numStyle, final Object rawStart,
                 final FileSplitParameters.SplittingRule rule, final Number param)
   {
      _isSplitting = true;

      _model = model;
      _latch = new CountDownLatch(1);

      {  // init path fields
         _file = source.getFullPath();
         _fileSize = source.getFileSize();

         long perMaxF = 1;
         int numFs = 1;
         Path[] mFiles = null;   // set by the splitting rule

         switch( rule )
         {
            case FIXED_OUTPUT_COUNT:
               numFs = param.intValue();
               // Integer division leaves the remainder to the final file: 1000 bytes in 3 files
               // gives 333 bytes each, and the last file gets 334.
               perMaxF = _fileSize / numFs;
               mFiles = new Path[numFs];
               LOGGER.info("Splitting by fixed output count:  {} files, {} bytes each ({} bytes final file)",
                     numFs, perMaxF, _fileSize - ((numFs-1) * perMaxF) );
               break;
            case BY_PIECE_SIZE:
               perMaxF = param.longValue();
               // Rounds up so a short tail gets its own file: 1000 bytes at 300 per piece gives 4
               // files, and the last one holds 100.
               numFs = (int) Math.ceil( (double)_fileSize / perMaxF );
               mFiles = new Path[numFs];
               LOGGER.info("Splitting by piece size:  {} files, {} bytes each ({} bytes final file)",
                     numFs, perMaxF, _fileSize - ((numFs-1) * perMaxF) );
               break;
            default:
               break;
         }

         _many = mFiles;
         _perFileMaxSize = perMaxF;

         // calculate names
         final String numPrefix = output.getFileName().toString();
         IntFunction<String> mod = null;

         switch( numStyle )
         {
            case ALPHA:
               // Number of base-26 digits needed for the highest index, used as the padding width:
               // 30 files gives ceil(1.04) = 2.
               final int len = (int)Math.ceil( Math.log10(numFs) / Math.log10(26) );
               mod = index -> {
                  // Integer.toString gives base-26 digits 0-9 and then a-p; after the shift, index
                  // 0 becomes "a" and index 27 ("11") becomes "bb", and left-padding with 'a' to a
                  // width of 2 gives "aa" and "bb".
                  final char[] base26digit = Integer.toString(index, 26).toCharArray();
                  for( int ii = 0; ii < base26digit.length; ++ii ) {
                     // map digit range 0..9 a..p onto letters a..z
                     base26digit[ii] += (base26digit[ii] > '9')? 10 : '1';
                  }
                  return numPrefix + StringUtils.padLeft(new String(base26digit), len, 'a') + extension;
               };
               break;
            case NUMERIC:
               final int start = (Integer)rawStart;
               // The width is the digit count of start+numFs: start 1 with 12 files gives
               // ceil(log10 13) = 2, so names run from prefix01 to prefix12; a width of 0 falls
               // back to an unpadded %d.
               final int len2 = (int)Math.ceil( Math.log10(start + numFs) );
               final String format = (len2 > 0)? "%1$s%2$0"+len2+"d%3$s" : "%1$s%2$d%3$s";
               mod = index -> String.format(format, numPrefix, start+index, extension);
               break;
            default:
               break;
         }   // end format maker

         final IntFunction<String> namer = mod;
         // Each piece sits beside the output path and is named from that path's file name plus the
         // suffix and the extension.
         Arrays.setAll(_many, ii -> {
            final String pn = namer.apply(ii);
            LOGGER.trace("generated index {} -> name {}", ii, pn);
            return output.resolveSibling(pn);
         });
      }
   }   // end constructor A

   /**
    * File list concatenation construction.
    * @param inputs files to join, in order
    * @param outfile the joined file
    */
   public FileSplitConcatSW(final Collection<EWFile> model, final EWFile[] inputs, final Path outfile)
   {
      _isSplitting = false;
      // No model here: doConcatenate never publishes, so process is never called with this null
      // collection.
      _model = null;
      _latch = new CountDownLatch(1);

      {  // init path, file count, and convert EWFiles to paths
         _file = outfile;
         _actuallyStarted = false;
         _perFileMaxSize = 0;
         _many =  Arrays.stream(inputs).map( EWFile::getFullPath ).toArray(Path[]::new);
         _fileSize = FileUtils.totalSize(inputs);
      }
   }   // end constructor B


   /**
    * @return if generated, the Throwable bubbled up from exception calculating or later in some I/O operation
    */
   public Throwable getError()
   {
      return _goneWrong;
   }

   /**
    * When called, this method conducts the actual splitting or merging, with progress updates.
    */
   @Override
   protected List<EWFile> doInBackground()
   {
      // The worker thread is renamed for the length of the job and gets its old name back in
      // finally, since SwingWorker runs its work on reused pool threads.
      final Thread thread = Thread.currentThread();
      final String prevName = thread.getName();
      List<EWFile> children = null;

      try {
         thread.setName("EW_SplCat");
         _actuallyStarted = true;

         if( _isSplitting ) {
            LOGGER.info("Beginning split of {}", _file);
            children = doSplit();
         }
         else {
            LOGGER.info("Beginning concatenation of {} pieces", _many.length);
            children = doConcatenate();
         }
      }
      catch( Throwable th ) {
         // Every Throwable is caught instead of rethrown, so get() returns null on failure and
         // callers must check getError.
         LOGGER.error("SplCat exception error:  {}", Log.d(th));
         LOGGER.debug("Stack trace follows", th);

         _goneWrong = th;
      }
      finally {
         LOGGER.info("Finished");
         // Counted down even after a failure, so done never waits forever once the work has
         // started.
         _latch.countDown();
         thread.setName(prevName);
      }

      return children;
   }


   /**
    * This is the splitting core loop, while {@link #doInBackground()} sets up environment.
    */
   protected List<EWFile> doSplit() throws IOException
   {
      // Integer step per piece: 3 pieces step by 33 each and reach 99, which the final
      // setProgress(100) brings up to 100; with more than 100 pieces the step is 0.
      final int progInc = 100 / _many.length;
      int progNow = 0;
      setProgress(progNow);

      // Opened before the try, so a failure here leaves nothing to close; the output channels are
      // opened inside it, so a failure part way closes the ones already opened.
      final FileChannel ifchan = FileChannel.open(_file, StandardOpenOption.READ);
      // destination opening
      final EnumSet<StandardOpenOption> oos = EnumSet.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
      final FileChannel[] ofchan = new FileChannel[_many.length];
      try {
      for( int ii = 0; ii < ofchan.length; ++ii ) {
         ofchan[ii] = FileChannel.open(_many[ii], oos);
      }
      final List<EWFile> outputs = new ArrayList<>( _many.length );

      // do the splitting
      long remain = _fileSize;
      long offset = 0;

      for( int ii = 0; ii < ofchan.length; ++ii )
      {
         final FileChannel current = ofchan[ii];
         // used for progress
         long thisSize = 0;

         // the final piece takes everything that is left
         for( long thisPiece = (ii == ofchan.length - 1)? remain : Math.min(remain, _perFileMaxSize); thisPiece > 0; )
         {
            // increments as it goes
            final long chunk = ifchan.transferTo(offset, thisPiece, current);
            // transferTo may move fewer bytes than asked, so the loop keeps moving the read offset
            // forward and shrinking the piece until the piece is fully copied.
            offset += chunk;
            thisSize += chunk;
            thisPiece -= chunk;
            remain -= chunk;
         }   // end piecing loop
         LOGGER.info("Split ({}) {} into {}", ii, StringUtils.getByteSizeString(thisSize), _many[ii]);
         current.close();
         setProgress(progNow += progInc);
         EWFile newbie = new EWFile(_many[ii]);
         outputs.add(newbie);
         // Each finished piece is published so process can add it to the model while later pieces
         // are still being written.
         publish(newbie);
      }   // done splitting

      // Channels closed here are closed again by closeAll in finally, which has no further effect
      // on a FileChannel.
      ifchan.close();
      setProgress(100);
      return outputs;
      }
      finally {
         closeAll(ifchan);
         closeAll(ofchan);
      }
   }   // end file splitting method

   /**
    * This is the concatenation core loop, while {@link #doInBackground()} sets up environment.
    */
   protected List<EWFile> doConcatenate() throws IOException
   {
      final int progInc = 100 / _many.length;
      int progNow = 0;
      setProgress(progNow);

      // destination opening
      final FileChannel resultFC = FileChannel.open(_file, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
      // input opening
      final FileChannel[] inputFC = new FileChannel[_many.length];
      try {
      for( int ii = 0; ii < inputFC.length; ++ii ) {
         // All inputs are opened before any byte is written, so a missing input fails before data
         // reaches the output, though the output has already been truncated.
         inputFC[ii] = FileChannel.open(_many[ii], StandardOpenOption.READ);
      }


      // do the concatenating
      for( int ii = 0; ii < inputFC.length; ++ii )
      {
         final FileChannel next = inputFC[ii];
         long thisSize = next.size();   // also, remaining
         // used for progress
         long written = 0;
         long offset = 0;

         for( ; thisSize > 0 ; )
         {
            // increments as it goes
            final long chunk = next.transferTo(offset, thisSize, resultFC);
            offset += chunk;
            written += chunk;
            thisSize -= chunk;
         }   // end single-file writing loop
         LOGGER.info("Wrote ({}) {} from {}", ii, StringUtils.getByteSizeString(written), _many[ii]);
         next.close();
         setProgress(progNow += progInc);
      }   // done concatenating

      resultFC.close();
      setProgress(100);
      // Nothing is published while joining; only the single result file is returned.
      return Collections.singletonList(new EWFile(_file));
      }
      finally {
         closeAll(resultFC);
         closeAll(inputFC);
      }
   }   // end file concatenation method

   /**
    * Skips null slots for channels that were never opened, and logs close failures instead of
    * throwing, so every channel gets a close attempt and an earlier exception is not replaced.
    */
   private static void closeAll(final FileChannel... chans)
   {
      for( final FileChannel ch : chans ) {
         if( ch != null ) {
            try {
               ch.close();
            }
            catch( IOException ex ) {
               LOGGER.warn("Channel close failed:  {}", Log.d(ex));
            }
         }
      }
   }


   @Override
   protected void process(List<EWFile> chunks)
   {
      if( chunks.isEmpty() ) {
         return;
      }
      // Runs on the event thread with a batch of published pieces; SwingWorker may merge several
      // publish calls into one list.
      _model.addAll(chunks);
   }

   /**
    * Waits until the background work has fully finished.
    */
   @Override
   protected void done()
   {
      // If the worker was cancelled before doInBackground began, the latch is never counted down,
      // so waiting would block the event thread for good.
      if( _actuallyStarted ) {
         try {
            _latch.await();
         }
         catch( InterruptedException th ) {
            LOGGER.warn("waiting until finished interrupted!");
         }
      }
   }

}   // end file split concat swingworker
