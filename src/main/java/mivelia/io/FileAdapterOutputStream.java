package mivelia.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** Writes straight through to the associated {@link RandomAccessFile};
 * {@link #close()} does nothing, so the file has to be closed by some other means.  */
class FileAdapterOutputStream extends OutputStream {
    private RandomAccessFile _rfile;

    public FileAdapterOutputStream(RandomAccessFile f) {
        _rfile = f;
    }

    @Override
    public void write(int b) throws IOException {
        // Writes the low eight bits of b, as OutputStream requires.
        _rfile.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        _rfile.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        _rfile.write(b, off, len);
    }

    /**
     * Leaves the file open, so closing a stream stacked on this one doesn't close the
     * RandomAccessFile; its owner must.
     */
    @Override
    public void close() {}
}
