package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.FileUtils;
import mivelia.wizard.EncryptionWizard;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Securely erases files by overwriting them with zeros, ones and
 * random data, verifying the random pass, and then deleting them.
 * <p>
 *
 * Use as a service class - the methods are thread-safe.
 */
public final class SecureEraser
{
  private static final Logger LOGGER = Log.getFor(SecureEraser.class);

  /**
   * Buffer size for overwriting and reading back file data.
   */
  private static final int BLOCK_SIZE = EncryptionWizard.getStaticBoundedParam("io.erasebuf", "eraser buffer size", 16 * 1024,
      1024, 32 * 1024);

  private final SecureRandom _random;
  private final MessageDigest _digester;
  private final PropertyChangeSupport _propertyMgr;
  private final BooleanSupplier _isCancelled;

  /**
   * Create a secure eraser.
   *
   * @param random RNG instance for creating noise to overwrite a file with
   * @param digest message digest instance to verify file contents
   * @param isCancelled polled to stop the erasure early; null means never cancelled
   */
  public SecureEraser(SecureRandom random, MessageDigest digest, BooleanSupplier isCancelled)
  {
    this._random = Objects.requireNonNull(random, "null random passed to secure eraser");
    this._digester = Objects.requireNonNull(digest, "null digester passed to secure eraser");
    this._propertyMgr = new PropertyChangeSupport(this);
    // A null supplier is replaced by one that never cancels.
    this._isCancelled = (isCancelled != null)? isCancelled : ()->false;
  }

  public void addPropertyChangeListener(String propName, PropertyChangeListener pcl)
  {
    this._propertyMgr.addPropertyChangeListener(propName, pcl);
  }

  public void removePropertyChangeListener(String propName, PropertyChangeListener pcl)
  {
    this._propertyMgr.removePropertyChangeListener(propName, pcl);
  }

  /**
   * How many bytes the secure eraser likely has to chunk if you want to erase the seedpath.
   *
   * On error, return zero.
   *
   * @param seedpath file to consider for secure erasure
   * @return number of bytes the eraser will likely need to slam through to hide the file's presence
   */
  public long bytesToProcess(Path seedpath)
  {
    try {
      // File size * number of passes through file, I guess.
      final long SECUREERASURE_PASSES = 4;
      // Three overwrite passes plus one read-back pass; a 10 MB file counts as 40 MB.
      return SECUREERASURE_PASSES * Files.size(seedpath);
    } catch (IOException bleh) {
      return 0L;
    }
  }

  /**
   * Process a target file to securely erase it before removing the target
   * from the file system.
   *
   * @param file file to erase
   * @param directunlinkonfailanyway unlink a non-regular file directly instead of refusing
   * @return status of the erasure
   */
  public synchronized Constants.LocalStatus secureErase(final Path file,
                                                        final boolean directunlinkonfailanyway)
  {
    try {
      // NOFOLLOW_LINKS keeps a symbolic link's target from being overwritten; links, directories
      // and other non-regular files are either unlinked directly or refused.
      if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
        if (directunlinkonfailanyway) {
          return (FileUtils.unlink(file))? Constants.LocalStatus.OKAY : Constants.LocalStatus.ERRORSOFT;
        } else {
          LOGGER.trace("Target '{}' isn't a plain file, not securely erasing.", file);
          return Constants.LocalStatus.ERRORSOFT;
        }
      } else if (!Files.isWritable(file)) {
        LOGGER.warn("Target file '{}' has inaccessible permissions.", file);
        LOGGER.warn("Would not be able to overwrite file with random data before erasing.");
        return Constants.LocalStatus.ERRORSOFT;
      }
    } catch (Exception th) {
      LOGGER.error("secure erase failure trying to test; stack trace follows", th);
      return Constants.LocalStatus.ERRORHARD;
    }

    Constants.LocalStatus status = Constants.LocalStatus.UNKNOWN;
    try {
      status = secureEraseAux(file.toFile());
      // secureEraseAux only returns OKAY, ERRORHARD or CANCEL; any other status is treated as a
      // programming error.
      switch (status) {
        case OKAY:
          break;
        case ERRORHARD:
          break;
        case CANCEL:
          LOGGER.warn("secure erase user cancel");
          break;
        default:
          String umsg = String.format("Unknown status %s from secure erasure!", status);
          LOGGER.error(umsg);
          throw new IllegalStateException(umsg);
      }
    } catch (IOException er) {
      LOGGER.error("secure erase failure; stack trace follows", er);
      // An I/O failure partway through leaves the file partly overwritten and not deleted.
      status = Constants.LocalStatus.ERRORHARD;
    }
    return status;
  }

  private Constants.LocalStatus secureEraseAux(final File target)
      throws IOException
  {
    // filesize only scales the progress values; the overwrite loop uses the length of the open
    // file.
    final long filesize = target.length();
    final byte[] buffer = new byte[BLOCK_SIZE];
    long bytesVerified;
    long offset;

    bytesVerified = 0;
    offset = 0;
    double percentlast = 0;

    // The digester is shared between calls; secureErase is synchronized, so one erasure uses it at
    // a time.
    _digester.reset();
    try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
      final long size = raf.length();
      double percentnow = 0.0;
      while (offset < size) {
        int amt = BLOCK_SIZE;
        if ((size - offset) < BLOCK_SIZE) {
          // Last segment may be shorter than a block.
          amt = (int)(size - offset);
        }
        raf.seek(offset);

        // Overwrite the segment with zeros, then ones, then random
        // bytes, rewinding to the offset after each pass; the random
        // pass is digested so it can be verified afterwards.
        Arrays.fill(buffer, (byte)0x00);
        raf.write(buffer, 0, amt);
        raf.seek(offset);
        if (_isCancelled.getAsBoolean()) {
          // A cancel between passes leaves the file partly overwritten and in place.
          return Constants.LocalStatus.CANCEL;
        }

        Arrays.fill(buffer, (byte) 0xff);
        raf.write(buffer, 0, amt);
        raf.seek(offset);
        if (_isCancelled.getAsBoolean()) {
          return Constants.LocalStatus.CANCEL;
        }

        _random.nextBytes(buffer);
        raf.write(buffer, 0, amt);
        // Only the random pass is hashed, so the read-back must match that pass byte for byte.
        _digester.update(buffer, 0, amt);
        raf.seek(offset);
        if (_isCancelled.getAsBoolean()) {
          return Constants.LocalStatus.CANCEL;
        }

        // Overwriting is the first half of the progress.
        offset += amt;
        // Overwriting reports 0 to 0.5; 32 KiB done of a 64 KiB file reports 0.25.
        percentnow = (((double)offset / (double)filesize) * 0.5);
        _propertyMgr.firePropertyChange("percent_complete", percentlast, percentnow);
        percentlast = percentnow;
      }
      // Closed before the read-back so the data is written out before it is read again; the second
      // close from try-with-resources does nothing.
      raf.getFD().sync();
      raf.close();

      // digest() also resets the digester, so the read-back hash starts from an empty state.
      final byte[] writtenDigest = _digester.digest();

      // Read the file back and hash it to verify the random pass.
      bytesVerified = 0;
      Arrays.fill(buffer, (byte)0);
      try (FileInputStream in = new FileInputStream(target)) {
        int n = in.read(buffer);
        while (n != -1) {
          _digester.update(buffer, 0, n);
          if (_isCancelled.getAsBoolean()) {
            return Constants.LocalStatus.CANCEL;
          }
          bytesVerified += n;
          // Reading back reports 0.5 to 1.0; 48 KiB read of 64 KiB reports 0.875.
          percentnow = 0.5 + (((double)bytesVerified / (double)filesize) * 0.5);
          _propertyMgr.firePropertyChange("percent_complete", percentlast, percentnow);
          percentlast = percentnow;
          n = in.read(buffer);
        }
        in.close();
      }

      final byte[] digest = _digester.digest();
      // On a mismatch the file is left in place and ERRORHARD is returned.
      if (!Arrays.equals(writtenDigest, digest)) {
        LOGGER.warn("File contents were not verified!");
        return Constants.LocalStatus.ERRORHARD;
      }
    }

    // An empty file writes nothing, both hashes cover empty input and match, and it goes straight
    // to unlinking.
    final List<String> unlinkMessages = new LinkedList<>();
    // Messages from the unlink are collected and logged only if deletion fails.
    if (FileUtils.unlink(target.toPath(), 0, (c)->unlinkMessages.add(c))) {
      LOGGER.info("Securely erased and removed {}", target.toString());
      return Constants.LocalStatus.OKAY;
    }
    LOGGER.warn("Secure clearing of {} succeeded, but subsequent deletion failed:", target.toString());
    for (String mlg:unlinkMessages) {
      LOGGER.info(mlg);
    }
    LOGGER.warn("Target file {} has been left behind!", target.toString());
    return Constants.LocalStatus.ERRORHARD;
  }
}
