package mivelia.ui.bits;

import mivelia.Log;
import mivelia.io.TSARFileOutputStream;
import mivelia.util.FileUtils;

import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * {@link SwingWorker} that MIME-encodes or -decodes a file in one go -- there's a set number of steps and no intermediate callbacks requested.
 */
public class EEEncodeSW extends SwingWorker<Path, Void> {

	private static final Logger LOGGER = Log.getFor( EEEncodeSW.class );
	
	
	// XXX iffy.
	// probably need to rework everything with MIME-wrapping, if absolutely required
	protected static final String PROLOGUE = "##### MIME BEGINS\r\n##### %1$s  %2$d  %3$d\r\n";
	protected static final String EPILOGUE = "##### MIME ENDS\r\n";
	
	/**
	 * Denotes "encode me M8"
	 */
	private final boolean _isWrapping;
	
	private final CountDownLatch _latch;

	private final String _inputDescription;
	private String _extractedDescription;	// unused
	
	private boolean _actuallyStarted;
	private Throwable _goneWrong;
	private int _crc;
	private Path _input, _output;
	private Path[] _tmps;
	
	
	/**
	 * Create a background task for encoding or decoding.
	 * @param input The file for en- or decoding.  See 'wrapmode'.
	 * @param inputDescription a human-meaningful string description of the actual input data, for instance, the originating filename
	 * @param outputfile Where to put the encoded or decoded data
	 * @param wrapmode if true, encode the file; otherwise, decode it
	 */
	public EEEncodeSW( Path input, String inputDescription, Path outputfile, boolean wrapmode ) {
		_isWrapping = wrapmode;
		_actuallyStarted = false;
		/*
		 * we don't actually want to exit until we're done.
		 */
		_latch = new CountDownLatch( 1 );
		
		inputDescription = inputDescription.replaceAll( "\\s+", "_" );
		_inputDescription = inputDescription;
		
		Path tmp = null;
		try {
			tmp = input;
			_input = input.toRealPath();
			
			tmp = outputfile;
			
			_output = outputfile;	// XXX anything else?
			
			if ( !_output.isAbsolute() ) {
				LOGGER.warn( "EESW task given relative output path '{}'!", _output );
			}
			
		}
		catch ( IOException e ) {
			LOGGER.error( "Cannot access {}, error is {}", tmp, Log.d(e) );
			_goneWrong = e;
		}
	}
	
	/**
	 * If there were errors during construction or while running,
	 * this will provide them.  Otherwise {@code null}.
	 * @return internal error
	 */
	public Throwable getError() {
		return _goneWrong;
	}
	
	@Override
	protected Path doInBackground() {
		final Thread t = Thread.currentThread();
		final String oldname = t.getName();
		try {
			t.setName( "EW_Encode" );
			
			_actuallyStarted = true;
			if ( _isWrapping ) {
				LOGGER.info( "Beginning ASCIIfication of {}", _input ); 
				return doEncode();
			}
			else {
				LOGGER.info( "Beginning de-ASCIIfication of {}", _input );
				return doDecode();
			}
		}
		finally {
			LOGGER.info( "Finished with {}", _input );
			_latch.countDown();
			t.setName( oldname );
		}
	}
	
	protected Path doEncode() {
		setProgress( 0 );
		
		// allocate a temp file
		try {
			final FileUtils.TempCallback tcb = new FileUtils.TempCallback() {
				private byte[] chunk = new byte[8 * 1024];
				@Override	// TempCallback
				public Integer pre(Path tempfile, PrintStream logprinter) throws Exception {
					long n = Files.size( tempfile );
					try ( OutputStream tos = Files.newOutputStream( tempfile ) ) {
						do {
							tos.write( chunk );
							n -= chunk.length;
						} while ( n > 0 );
					}
					return 0;
				}
			};
			// XXX are these tempdirs on the right drives for filesize?
			_tmps = new Path[] {
					FileUtils.temp( "", tcb )
			};
			setProgress( 5 );
		}
		catch ( Throwable t ) {
			_goneWrong = t;
			return null;
		}
		
		try ( OutputStream ostr = TSARFileOutputStream.mknew( _tmps[0], false ) ) {
			if ( !encode( _input, ostr ) ) return null;
			setProgress( 40 );
		}
		catch ( Throwable t ) {
			_goneWrong = t;
			return null;
		}

		
		// crc
		final int[] crcOut = new int[1];	// thanks java you're so wonderful
		if ( !crc( _tmps[0], crcOut ) ) return null;
		setProgress( 55 );
		_crc = crcOut[0];	// XXX not truly synchronized, should happen-before setProgress()
		
		if ( !assemble( _tmps[0], _output ) ) return null;
		setProgress( 75 );

		return _output;
	}
	
	protected Path doDecode() {
		setProgress( 0 );
		
		// allocate a temp file
		try {
			final FileUtils.TempCallback tcb = new FileUtils.TempCallback() {
				private byte[] chunk = new byte[8 * 1024];
				@Override	// TempCallback
				public Integer pre(Path tempfile, PrintStream logprinter) throws Exception {
					long n = Files.size( tempfile );
					try ( OutputStream tos = Files.newOutputStream( tempfile ) ) {
						do {
							tos.write( chunk );
							n -= chunk.length;
						} while ( n > 0 );
					}
					return 0;
				}
			};
			// XXX are these tempdirs on the right drives for filesize?
			_tmps = new Path[] {
					FileUtils.temp( "", tcb )
			};
			setProgress( 5 );
		}
		catch ( Throwable t ) {
			_goneWrong = t;
			return null;
		}

		_crc = -1;
		try {
			switch ( disassemble( _input, _tmps[0] ) ) {
				case 0:	// preprocessing step came back empty, just try decoding the source file
					_tmps[0] = _input;
					setProgress( 40 );
					break;
					
				case 1: 
					// XXX adding crc verification would eliminate one of the -1 checks
					setProgress( 40 );
					break;
					
				case 2: 
					return null;
			}
		}
		catch ( Throwable t ) {
			_goneWrong = t;
			return null;
		}
		final int storedCRC = _crc;
		
		/*
		 * XXX there're at least four situations here.
		 * disassemble() found two things: envelope (else dump it in _tmps[0]) and crc (else set crc to -1).
		 * crc>0 && envelope:  sure.
		 * crc>0 && !envelope:  without envelope, crc is a data quality validator and I have no data to validate
		 * crc=-1 && envelope:  corrupted!
		 * crc=-1 && !envelope:  shit.
		 * 
		 * XXX unthrown, unfinished.
		 */
		
		if ( storedCRC > 0 ) {	// XXX unimportant if disassemble returned true and fully parsed envelope?
			// crc
			final int[] crcOut = new int[1];	// thanks java you're so wonderful
			if ( !crc( _tmps[0], crcOut ) ) return null;
			setProgress( 55 );
			_crc = crcOut[0];	// XXX not truly synchronized, should happen-before setProgress()
		}
		
		try ( OutputStream ostr = TSARFileOutputStream.mknew( _output, false ) ) {
			if ( !decode( _tmps[0], ostr ) ) return null;
			setProgress( 75 );
		}
		catch ( Throwable t ) {
			_goneWrong = t;
			return null;
		}

		if ( storedCRC > 0 && _crc != storedCRC ) {
			LOGGER.error( "File decoded but stored CRC ({}) does not match calculated CRC ({}).", storedCRC, _crc );
			return null;
		}

		return _output;
	}
	
	protected boolean encode( final Path tosend, final OutputStream toMIME ) {
		Base64.Encoder enc = Base64.getMimeEncoder();

		// enc.wrap() returns a stream which will encode the given stream on the fly.  So you can use the Channels API.
		// The wrapping stream has to be closed to write out its last bytes, but toMIME has to stay open.
		final OutputStream keepOpen = new FilterOutputStream( toMIME ) {
			@Override
			public void write( byte[] b, int off, int len ) throws IOException {
				out.write( b, off, len );
			}
			@Override
			public void close() throws IOException {
				flush();
			}
		};
		try {
			try ( ReadableByteChannel src = Files.newByteChannel( tosend );
					OutputStream mime = enc.wrap( keepOpen ) ) {
				copyChannel( src, Channels.newChannel( mime ) );
			}
			toMIME.write( "\r\n".getBytes() );
			return true;
		}
		catch ( Throwable e ) {
			LOGGER.error( "encode failed:  {}", Log.d(e) );
			_goneWrong = e;
			return false;
		}
	}
	
	protected boolean decode( final Path fromMIME, final OutputStream tofile ) {
		Base64.Decoder dec = Base64.getMimeDecoder();
		
		// dec.wrap() returns a stream which will decode the given stream on the fly.  So you can use the Channels API here, too (even on the decode side!).
		try ( InputStream fr = Files.newInputStream( fromMIME ) ) {
			copyChannel( Channels.newChannel( dec.wrap( fr ) ), Channels.newChannel( tofile ) );
			return true;
		}
		catch ( Throwable e ) {
			LOGGER.error( "decode failed:  {}", Log.d(e) );
			_goneWrong = e;
			return false;
		}
	} 
	
	protected boolean crc( final Path target, final int[] crcOut ) {
		try ( SeekableByteChannel tosum = Files.newByteChannel( target, StandardOpenOption.READ ) ) {
			final CRC32 c = new CRC32();
			final ByteBuffer bb = ByteBuffer.allocate( 32 * 1024 );
			while ( tosum.read( bb ) > 0 ) {
				c.update( bb.array(), 0, bb.position() );
				bb.clear();
			}
			crcOut[0] = (int) (c.getValue() & 0x0fff_ffffL);
			return true;
		}
		catch ( Throwable e ) {
			LOGGER.error( "CRC failed:  {}", Log.d(e) );
			_goneWrong = e;
			return false;
		}
	}
	
	/**
	 * write a MIME-encoded file containing {@code from}'s data according to protocol needs (in this case, {@link #PROLOGUE} and {@link #EPILOGUE}).
	 * @param from data to put in the containing file
	 * @param target path for the MIME-containing file
	 * @return true on success; on failure {@code _goneWrong} is set
	 */
	protected boolean assemble( final Path from, final Path target ) {
		final String prologue = String.format( PROLOGUE, _inputDescription, _crc, 0 );
		
		try ( OutputStream out = Files.newOutputStream( target ) ) {
			out.write( prologue.getBytes( "ASCII" ) );
			Files.copy( from, out );
			out.write( EPILOGUE.getBytes( "ASCII" ) );
			return true;
		}
		catch ( Throwable e ) {
			LOGGER.error( "assembly failed:  {}", Log.d(e) );
			_goneWrong = e;
			return false;
		}
	}

	/**
	 * Given a "MIME"-enveloped {@link #PROLOGUE}+payload+{@link #EPILOGUE} file {@code from}, extract the actual payload into {@code payloadOut}.
	 * @return 0 output=input, 1 output=process_output, 2 nothing usable.
	 * @throws IOException 
	 */
	protected int disassemble( final Path from, final Path payloadOut ) throws IOException {
		final List<String> lines = Files.readAllLines( from, Charset.forName( "ASCII" ) );
		if ( lines.size() < 4 ) {
			LOGGER.error( "Input file has too few lines, trying to decode directly." );
			return 0;
		}
		
		int begi = 0, eni = lines.size() - 1;
		boolean enveloped = false;
		boolean foundPrologue;
		do {
			foundPrologue = lines.get( begi++ ).trim().startsWith( "##### MIME BEGINS" );
		} while ( !foundPrologue && begi < eni );
		if ( foundPrologue ) {
			boolean foundEpilogue;
			do {
				foundEpilogue = lines.get( eni-- ).trim().startsWith( "##### MIME ENDS" );
			} while ( !foundEpilogue && begi < eni );
			if ( foundEpilogue ) enveloped = true;
			else LOGGER.warn( "Could not find wrapped-text epilogue!" );
		}
		else LOGGER.warn( "Could not find wrapped-text prologue!  Disabling error checking." );
		
		if ( !enveloped ) return 0;
		
		String prologueLine = lines.get( begi );
		try ( Scanner sc = new Scanner( prologueLine ) ) {
			if ( !sc.hasNext() ) throw new NoSuchElementException( "Wrapped-text prologue missing second line?" );
			String magic = sc.next();
			if ( !"#####".equals( magic ) ) {
				// XXX doesn't recognize PROLOGUE!
				LOGGER.error( "Wrapped-text prologue has bad prefix:  {}", magic );
				return 2;
			}
			if ( !sc.hasNext() ) throw new NoSuchElementException( "Wrapped-text prologue missing filename?" );
			_extractedDescription = sc.next();
			if ( !sc.hasNext() ) throw new NoSuchElementException( "Wrapped-text prologue missing CRC?" );
			_crc = Integer.parseInt( sc.next() );
			if ( !sc.hasNext() ) throw new NoSuchElementException( "Wrapped-text prologue missing CGC?" );
			sc.next();	// s/b 0
		}
		
		try ( BufferedWriter bw = Files.newBufferedWriter( payloadOut, Charset.forName( "ASCII" ) ) ) {
			/*
			 * XXX There is no reason for this step to use ASCII-savvy i/o streams.
			 * XXX except to make sure that the input text file is actually pure-ASCII.
			 */
			char[] crlf = "\r\n".toCharArray();
			++begi;
			while ( begi <= eni ) {
				bw.write( lines.get( begi++ ) );
				bw.write( crlf );
			}
		}
		catch ( Throwable e ) {
			LOGGER.error( "disassembly copy failed:  {}", Log.d(e) );
			_goneWrong = e;
			return 2;
		}
		return 1;
	}

	/**
	 * Copies everything from {@code src} to {@code dst}.
	 * @throws IOException 
	 */
	protected void copyChannel( ReadableByteChannel src, WritableByteChannel dst ) throws IOException {
		final ByteBuffer buf = ByteBuffer.allocateDirect( 16 * 1024 );
		while ( src.read( buf ) != -1 ) {
			buf.flip();
			dst.write( buf );
			buf.compact();
		}
		buf.flip();
		while ( buf.hasRemaining() ) {
				dst.write( buf );
		}
	}

	
	@Override
	protected void done() {
		/*
		 * If the task actually started, it might still be running; wait until it has finished.
		 */
		if ( _actuallyStarted ) {
			try {
				_latch.await();
			}
			catch ( InterruptedException e ) {
				LOGGER.warn( "waiting until finished interrupted!" );
			}
		}
	}
	
}
