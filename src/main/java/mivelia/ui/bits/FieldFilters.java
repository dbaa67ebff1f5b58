/*
 * Supplies Swing document filters that check typed or pasted text in text fields, and a way to
 * stack several of them on one document. Each filter is a ChainingFilter, which does its own check
 * and then hands the edit to its next filter; the last one in a chain passes the edit straight to
 * the document. installOn puts a new chain in front of whatever filter the document already had,
 * so the new checks run first. The public constants are suppliers that build a fresh filter for
 * each call.
 */
package mivelia.ui.bits;

import mivelia.Constants;
import mivelia.ui.UIU;

import java.io.PrintStream;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * {@link DocumentFilter} replacements for char-input checking.
 * 
 * Also houses {@link ChainingFilter}, which chains document filters because a document only holds a single one.
 */
public final class FieldFilters {

	private static final String BAD_PATH_CHARS = "";
	
	/**
	 * Make a filter suitable for use in a textfield that's expecting to hold full pathnames.
	 */
	public static final Supplier<ChainingFilter> PATHNAMES_ONLY = () -> new CharsFilter( "filefieldfilter", CharsFilter.Kind.BAD, BAD_PATH_CHARS );

	/**
	 * Make a filter suitable for use in a textfield that is expecting to hold filenames.
	 * Right now that's the same as for pathnames.  may need tightening later.
	 */
	public static final Supplier<ChainingFilter> FILENAMES_ONLY = () -> new CharsFilter( "filefieldfilter", CharsFilter.Kind.BAD, BAD_PATH_CHARS );
	
	/**
	 * Keeps only the ten digits, so a paste of "12a3" arrives as "123".
	 */
	public static final Supplier<ChainingFilter> NUMERIC_ONLY = () -> new CharsFilter( null, CharsFilter.Kind.GOOD, "0123456789" );
	
	/**
	 * Filter for file size fields.
	 */
	public static final Supplier<ChainingFilter> FILESIZES_ONLY = () -> new CharsFilter( null, CharsFilter.Kind.GOOD, "0123456789.,_ kKMGiB" );
	
	
	/**
	 * Turns down the whole edit, not just the first character, when it would put whitespace at the
	 * very start of the field.
	 */
	public static final Supplier<ChainingFilter> NO_LEADING_WHITESPACE = () -> new ChainingFilter() {
		private final boolean okay( int offset, String what ) {
			// Text inserted at any offset past zero is allowed, as is null or empty text; at
			// offset zero the first code point must not be whitespace.
			return offset > 0 || what==null || what.isEmpty() || !Character.isWhitespace( what.codePointAt( 0 ) );
		}
		
		@Override
		public void insertString( FilterBypass fb, int offset, String text, AttributeSet attr ) throws BadLocationException {
			if ( okay( offset, text ) ) super.insertString( fb, offset, text, attr );
		}

		@Override
		public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs ) throws BadLocationException {
			if ( okay( offset, text ) ) super.replace( fb, offset, length, text, attrs );
		}
	};
	
	
	/**
	 * A null filter is ignored, and any document that is not an AbstractDocument gets an
	 * IllegalStateException, because only AbstractDocument can hold a filter.
	 */
	public static void installOn( JTextComponent field, ChainingFilter filter ) {
		if ( null == filter ) {
			return;
		}
		
		Document doc = field.getDocument();
		// Unwraps the wrapper so the filter lands on the underlying document.
		if ( doc instanceof PrioritizedListenersDocument ) doc = ((PrioritizedListenersDocument) doc).getActualDocument();
		
		if ( doc instanceof AbstractDocument ) {
			AbstractDocument abstractDoc = (AbstractDocument) doc;

			final DocumentFilter oldfilter = abstractDoc.getDocumentFilter();
			// The old filter is attached after the new chain, so the new checks run first and
			// their output then goes through the old ones. This throws if the new chain already
			// ends in a plain DocumentFilter.
			if ( null != oldfilter ) filter.getLastChaining().append( oldfilter );
			abstractDoc.setDocumentFilter( filter );
		}
		else throw new IllegalStateException( "Filters not supported for " + doc.getClass().getName() );
		
	}
	
	/**
	 * Each call builds a new instance, which matters because installing sets that filter's next
	 * stage and append refuses to set it twice.
	 */
	public static void installOn( JTextComponent field, Supplier<ChainingFilter> factory ) {
		installOn( field, factory.get() );
	}
	
	/**
	 * A {@link DocumentFilter} that hands each operation on to an optional next filter,
	 * so several filters can be installed on a single textfield.
	 */
	public static class ChainingFilter extends DocumentFilter {

		/**
		 * Null marks the end of the chain.
		 */
		private DocumentFilter next;	// XXX nonfinal, non-volatile.  grumble.
		
		public ChainingFilter() {
			this( null );
		}

		public ChainingFilter( final DocumentFilter nextone ) {
			next = nextone;
		}
		
		/**
		 * Follows next only while it is another ChainingFilter, so the result is the last link
		 * that can still take an append.
		 */
		public ChainingFilter getLastChaining( ) {
			if ( next instanceof ChainingFilter ) return ((ChainingFilter) next).getLastChaining();
			return this;
		}

		/**
		 * A link's next stage can be set only once; a second call throws rather than dropping the
		 * earlier filter.
		 */
		public ChainingFilter append( DocumentFilter nextone ) {
			if ( null == next ) {
				next = nextone;
				return this;
			}
			throw new IllegalStateException( "this chaining filter already has a next stage" );
		}
		
		protected void errorBeepOrSomething() {
			// XXX indicate
			UIU.indicateErrorOn( null );
		}
		
		@Override	// DocumentFilter
		public void insertString( FilterBypass fb, int offset, String string, AttributeSet attr ) throws BadLocationException {
			// With no next stage, the base DocumentFilter sends the edit straight to the document.
			if ( null == next ) super.insertString( fb, offset, string, attr );
			else next.insertString( fb, offset, string, attr );
		}
		
		@Override
		public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs ) throws BadLocationException {
			if ( null == next ) super.replace( fb, offset, length, text, attrs );
			else next.replace( fb, offset, length, text, attrs );
		}
		
		@Override
		public void remove( FilterBypass fb, int offset, int length ) throws BadLocationException {
			if ( null == next ) super.remove( fb, offset, length );
			else next.remove( fb, offset, length );
		}
	}
	
	/**
	 * Removes disallowed code points from incoming text and passes on the rest, instead of
	 * rejecting the whole edit.
	 */
	private static class CharsFilter extends ChainingFilter {
		
		public static enum Kind { GOOD, BAD }
		
		private final PrintStream dbg;
		private final IntPredicate cpTest;
		
		private CharsFilter( final String toggle, final IntPredicate test ) {
			dbg = toggle != null ? Constants.toggledPrefixed( toggle ) : Constants.nullsinkprinter();
			// The test is null only when the filter kind is null.
			if ( null == test ) throw new ExceptionInInitializerError( "unhandled Kind filter" );
			// Signals an error and logs once for every code point that is dropped.
			cpTest = ( cp ) -> {
				boolean ok = test.test( cp );
				if ( !ok ) {
					errorBeepOrSomething();
					dbg.format( "disallowing '%c'%n", cp );
				}
				return ok;
			};
		}
		
		private CharsFilter( final String toggle, final Kind filterstyle, final String choices ) {
			// GOOD keeps only the listed characters; BAD drops ISO control characters and any
			// listed character.
			this( toggle, filterstyle == Kind.GOOD
					? ( cp -> choices.indexOf( cp ) != -1 )
					: filterstyle == Kind.BAD
						? ( cp -> !Character.isISOControl( cp ) && choices.indexOf( cp ) == -1 ) 
						: null
			);
		}
		
		/**
		 * charcheck and drop
		 */
		private String filterIncoming( final String in ) {
			// Null goes through unchanged. With the digits filter, "1x2" becomes "12" and the
			// error is signalled once.
			return in==null
					? null
					: in.codePoints().filter( cpTest ).collect( StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append ).toString()
					;
		}
		
		@Override
		public void insertString( FilterBypass fb, int offset, String string, AttributeSet attr ) throws BadLocationException {
			// Deletions are not overridden and pass through the chain unchecked.
			super.insertString( fb, offset, filterIncoming( string ), attr );
		}
		
		@Override
		public void replace( FilterBypass fb, int offset, int length, String string, AttributeSet attrs ) throws BadLocationException {
			super.replace( fb, offset, length, filterIncoming( string ), attrs );
		}
		
	}
	
	
	/**
	 * Rejects edits that would make the document longer than {@code max} characters.
	 */
	public static class MaxLengthFilter extends ChainingFilter {
		private final int max;

		public MaxLengthFilter( final int max ) {
			this.max = max;
		}
		
		@Override
		public void insertString( FilterBypass fb, int offset, String text, AttributeSet attr ) throws BadLocationException {
			if ( null == text ) return;
			
			Document target = fb.getDocument();
			// Length 8 with max 10: inserting "abc" gives 11, so the whole insert is refused, not
			// cut short.
			int cur = target.getLength() + text.length();
			if ( cur <= max ) super.insertString( fb, offset, text, attr );
			else errorBeepOrSomething();
		}
		
		@Override
		public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs ) throws BadLocationException {
			if ( null == text ) return;

			Document target = fb.getDocument();
			// The replaced span is subtracted, so replacing 2 of 10 characters with "xyz" gives 11
			// and is refused.
			int cur = target.getLength() + text.length() - length;
			if ( cur <= max ) super.replace( fb, offset, length, text, attrs );
			else errorBeepOrSomething();
		}
	}
	
	
	/**
	 * Not instantiable; only static members are used.
	 */
	private FieldFilters() {}

}
