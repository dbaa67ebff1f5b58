/*
 * Text and byte formatting helpers: word wrapping of "##"-separated paragraphs into lines of a
 * given width (plain, regex-split, predicate-split or HTML), hex and base64 encoding, printable
 * byte dumps, HTML escaping and stripping, shell-like tokenizing, joining, padding, and byte-size
 * formatting and parsing. Every wrap entry point builds a Wrap with its own tokenizer, may swap
 * the token-length function, calls wrap() once and reads the output buffer. The console width and
 * the two HTML regex patterns are computed on first use and cached in static fields.
 */
package mivelia.util;

import java.nio.file.Path;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

public final class StringUtils {

	/**
	 * Reads the COLUMNS environment variable once and caches it in MAXCOLUMNS; a missing or
	 * unparsable value gives 80. For example, "120" gives 120 and "abc" gives 80, while "0" or
	 * "-5" are cached as they are.
	 */
	public static int getColumns() {
		if (MAXCOLUMNS == null) {
			String ncol = System.getenv("COLUMNS");
			if (ncol != null) {
				try {
					MAXCOLUMNS = Integer.valueOf(ncol);
				}
				catch (NumberFormatException ex) {
					// simply use the fallback value
				}
			}
			if (MAXCOLUMNS == null) {
				MAXCOLUMNS = 80;
			}
		}
		return MAXCOLUMNS;
	}
	/**
	 * Empty input is checked first because charAt(length - 1) would throw on it; Wrap uses the
	 * result to put two word breaks after a sentence end.
	 */
	private static boolean endsSentence(String str) {
		if (str.isEmpty())
			return false;
		switch (str.charAt(str.length() - 1)) {
			case '!':
			case '?':
			case '.':
			case ':':
				return true;
			default:
				return false;
		}
	}

	/**
	 * State for one wrapping run: paragraphs are split by tokenizer, measured by strlen, and each
	 * token is followed by wordbreak; every output line starts with indent and ends with
	 * linebreak.
	 */
	private static class Wrap {
		public final String[] paragraphs;
		public final StringBuilder output;
		public boolean linebreak_between_paras;
		public final int maxwidth;
		public ToIntFunction<String> strlen;
		public final String indent,
				linebreak,
				wordbreak;
		public final Function<String, Iterable<String>> tokenizer;
		public Wrap(String[] paragraphs, int capacity, String indent, String linebreak, String wordbreak, int maxwidth, Function<String, Iterable<String>> tokenizer) {
			this.paragraphs = Objects.requireNonNull(paragraphs, "null paragraph array");
			this.linebreak_between_paras = true;
			this.indent = (indent != null ? indent: "");
			this.linebreak = (linebreak != null ? linebreak: "\n");
			this.wordbreak = (wordbreak != null ? wordbreak: " ");
			this.tokenizer = tokenizer;
			// The 20% headroom over the input length allows for the inserted indents, line breaks
			// and extra word breaks.
			output = new StringBuilder((int)(1.2*capacity));
			// fall back to the console width when no width is given
			this.maxwidth = (maxwidth > 0 ? maxwidth : getColumns());
			// The default width is the character count; wrapHTMLimpl replaces it so markup does
			// not count toward the width.
			this.strlen = (String str) -> str.length();
		}
		public void setTokenMeasuring(ToIntFunction<String> len){
			this.strlen = Objects.requireNonNull(len, "null length function");
		}
		public void outputLineBreakBetweenParagraphs(boolean yesno) {
			linebreak_between_paras = yesno;
		}
		/**
		 * Appends to output without clearing it, so a second call repeats the whole text; the
		 * result is read from output afterwards.
		 */
		public void wrap() {
			int wordwidth = strlen.applyAsInt(wordbreak);
			StringBuilder line = new StringBuilder(maxwidth + 4); // just in case
			int linewidth = 0;
			for (int pindex = 0; pindex < paragraphs.length; ++pindex) {
				// The line buffer is reset for each paragraph, so no paragraph's text carries over
				// into the next.
				line.setLength(0);
				line.append(indent);
				linewidth = strlen.applyAsInt(indent);
				for (String token : tokenizer.apply(paragraphs[pindex])) {
					// A break happens when the width plus the token plus two word breaks exceeds
					// maxwidth. With maxwidth 10 and wordwidth 1, "abc " (4) takes "defg" since
					// 4+4+2 = 10, giving width 9; a following "h" gives 9+1+2 = 12 and a new line.
					// With an empty indent the first token of a line is placed however long, so an
					// over-wide token gives an over-wide line. Emitted lines keep their trailing
					// word break.
					int toklen = strlen.applyAsInt(token);
					// only break when the line already holds something
					if (linewidth + toklen + (2 * wordwidth) > maxwidth && linewidth > 0) {
						// this token would wrap: time to start a new line
						String newline = line.toString();
						output.append(newline).append(linebreak);

						line.setLength(0);
						line.append(indent);
						linewidth = strlen.applyAsInt(indent);
					}
					line.append(token).append(wordbreak);
					linewidth += toklen + wordwidth;
					// add an extra word break after sentence-ending punctuation
					if (endsSentence(token)) {
						line.append(wordbreak);
						linewidth += wordwidth;
					}
				}
				// at the end of each paragraph,
				//  print out any words in the line buffer:
				String oneline = line.toString();
				// The last partial line is always flushed, so an empty paragraph still emits its
				// indent and a line break.
				output.append(oneline).append(linebreak);
				// put an empty line between paragraphs, but not after the last one
				if (linebreak_between_paras && (pindex < paragraphs.length - 1))
					output.append(linebreak);
			}
		}
	}
	/**
	 * Paragraphs are split on "##", which is consumed; String.split drops trailing empty pieces,
	 * so a trailing "##" adds no paragraph. Each paragraph is then split into tokens by
	 * word_regex.
	 */
	public static String wrap(String text, String word_regex, String wordbreak, String linebreak, String indent, int maxwidth) {
		Wrap state = new Wrap(
			text.split("##"), text.length(),
			indent, linebreak, wordbreak, maxwidth,
			(String para) -> Arrays.asList(para.split(word_regex))
			);
		state.wrap();
		return state.output.toString();
	}
	/**
	 * Iterable view that cuts str at ascending breakpoints into breakpoints.length + 1 pieces:
	 * "abcdef" with {2, 4} yields "ab", "cd", "ef", and a breakpoint at 0 yields an empty first
	 * piece.
	 */
	private static class IndexedStringGroup implements Iterable<String> {
		private String str;
		private int[] breakpoints;

		public IndexedStringGroup(String seq, int[] breaks) {
			this.str = seq;
			this.breakpoints = breaks;
		}
		class Iter implements Iterator<String> {
			private int cursor = 0;
			@Override public boolean hasNext() { return cursor <= breakpoints.length; }
			@Override public String next() {
				if (cursor > breakpoints.length) throw new NoSuchElementException();

				// Each piece runs from the previous breakpoint, or 0 for the first, up to the next
				// breakpoint, or to the end of the string for the last.
				int start = (cursor == 0 ? 0 : breakpoints[cursor - 1]);
				int end = (cursor == breakpoints.length ? str.length() : breakpoints[cursor]);
				cursor += 1;

				return str.substring(start, end);
			}
		}
		@Override public Iterator<String> iterator() { return new Iter(); }
	}
	@FunctionalInterface
	public static interface CursorBreakPredicate {
		boolean breakHere(String text, int index);
	}
	/**
	 * Every index where the predicate holds starts a new token, so the break character belongs to
	 * the following token. Breaking at spaces turns "a b" into "a" and " b".
	 */
	public static String wrap(String text, CursorBreakPredicate isBreakPoint, String wordbreak, String linebreak, String indent, int maxwidth) {
		Wrap state = new Wrap(
			text.split("##"), text.length(),
			indent, linebreak, wordbreak, maxwidth,
			(String para) -> {
				int[] indexes = (
					IntStream.range(0, para.length())
					.filter((int ix) -> isBreakPoint.breakHere(para, ix))
					.toArray()
					);
				return new IndexedStringGroup(para, indexes);
			});
		state.wrap();
		return state.output.toString();
	}
	/**
	 * Wraps on whitespace with no indent and "\n" line breaks; without a width argument, maxwid
	 * stays 0 and Wrap falls back to getColumns().
	 */
	public static String wrap(String text, Integer... maxwidth) {
		String indent = "";
		String linebreak = "\n";
		String wordbreak = " ";
		int maxwid = 0;

		if (maxwidth != null && maxwidth.length > 0) {
			maxwid = maxwidth[0];
		}
		Wrap state = new Wrap(
			text.split("##"), text.length(),
			indent, linebreak, wordbreak, maxwid,
			(String para) -> Arrays.asList(para.split("\\s+"))
			);
		state.wrap();
		return state.output.toString();
	}

	/**
	 * Paragraphs are separated by "<br><br>" at width 80; the variant below emits a single "<br>"
	 * between paragraphs and takes the width as an argument.
	 */
	public static String wrapHTML(String text) { return wrapHTMLimpl(text, true, 80); }
	public static String wrapHTMLNoBlankLinesKludge(int maxwidth, String text) {
		return wrapHTMLimpl(text, false, maxwidth);
	}
	private static String wrapHTMLimpl(String text, boolean double_linebreak, int linewidth) {
		Wrap state = new Wrap(
			text.split("##"), text.length(),
			"", // indent
			"<br>", // linebreak
			" ", // wordbreak
			linewidth, // maxwidth
			(String para) -> Arrays.asList(para.split("\\s+")) // tokenizer
			);
		// Tokens are measured by their visible text, so "<b>bold</b>" counts as 4 characters, not
		// 11.
		state.setTokenMeasuring((String word) -> stripHTML(word).length());
		state.outputLineBreakBetweenParagraphs(double_linebreak);
		state.wrap();
		return state.output.toString();
	}

	/**
	 * A linelen of 0 uses the default MIME encoder (76-character lines, CRLF). Any other value is
	 * passed to getMimeEncoder, which rounds it down to a multiple of 4, so 10 gives 8-character
	 * lines.
	 */
	public static byte[] toBase64(byte[] data, final int linelen) {
		Base64.Encoder base64 = null;
		if (linelen == 0) {
			base64 = Base64.getMimeEncoder();
		}
		else {
			// assume the line length is valid
			final byte[] linebreak = new byte[]{
							'\r',
							'\n'
						};
			base64 = Base64.getMimeEncoder(linelen, linebreak);
		}
		return base64.encode(data);
	}
	/**
	 * Maps a 4-bit value to its uppercase hexadecimal digit.
	 */
	private static final char[] BIN_TO_HEX = {
	// 0..15
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F',
			};
	/**
	 * Indexed by character code; only '0'-'9' and 'A'-'F' give nonzero values. Other characters
	 * below 'G' read as 0, and characters past 'F', including lowercase, index beyond the table
	 * and throw ArrayIndexOutOfBoundsException.
	 */
	private static final int[] HEX_TO_BIN = {
	// 0x00..0x2F
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	// 0x30..0x39
		0, 1, 2, 3, 4,
		5, 6, 7, 8, 9,
	// 0x3A..0x40
		0, 0, 0, 0, 0, 0, 0,
	// 0x41..0x46
		10, 11, 12,
		13, 14, 15
			};
	private static Pattern htmlAmpEntity;
	private static Pattern htmlMarkup;
	/**
	 * Emits two uppercase digits per byte and puts the separator only between bytes, so {0x1F,
	 * 0xA0} with ':' gives "1F:A0". The & 0x0F mask undoes sign extension: (byte)0xA0 becomes
	 * 0xFFFFFFA0, and >>> 4 then the mask leaves 0xA.
	 */
	public static String toHexString(byte[] data, Character sep) {
		if (data == null) {
			throw new NullPointerException("hex conversion called with null data pointer");
		}
		StringBuilder text = new StringBuilder(3 * data.length);
		for (int i = 0; i < data.length; ++i) {
			byte b = data[i];
			text.append(BIN_TO_HEX[(b >>> 4) & 0x0F]).append(BIN_TO_HEX[b & 0x0F]);
			if (sep != null) {
				if (i < data.length - 1) {
					text.append(sep.charValue());
				}
			}
		}
		return text.toString();
	}
	public static String toHexString(byte[] data) { return toHexString(data, null); }
	/**
	 * Reads two characters per byte and ignores an odd final one, so "1FA" gives {0x1F}. Shift
	 * binds tighter than &, and & tighter than |, so the high digit is shifted and then combined
	 * with the masked low digit.
	 */
	public static byte[] hexToByteArray(String text) {
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; ++i) {
			int pos = (i * 2);
			char a = text.charAt(pos);
			char b = text.charAt(pos + 1);
			data[i] = (byte)(HEX_TO_BIN[a] << 4 | HEX_TO_BIN[b] & 0x000F);
		}
		return data;
	}
	/**
	 * Returns "NUL" for 0, the character itself for 32-126, and ".(XX)" otherwise. Bytes are
	 * signed, so 0x80-0xFF fail the > 31 test and come out as hex, with -1 giving ".(FF)".
	 */
	public static String toPrintableString(byte b) {
		StringBuilder sb = new StringBuilder(8);
		if (b == 0) {
			sb.append("NUL");
		}
		else if (b > 31 && b < 127) {
			sb.append(Character.toChars(b));
		}
		else {
			sb
					.append(".(").append(BIN_TO_HEX[(b >>> 4) & 0x000F])
					.append(BIN_TO_HEX[b & 0x000F]).append(')');
		}
		return sb.toString();
	}
	/**
	 * The range is either empty, meaning the whole array, or {start, count}; any other length
	 * throws. A run of zeros opens with "0(0", adds '0' for each further zero and closes with
	 * "*count)", so {0, 0, 0, 'A'} gives "0(000*3)A" and one zero gives "0(0*1)". Other bytes use
	 * the same rules as the single-byte form.
	 */
	public static String toPrintableString(byte[] data, int... range) {
		if (data == null) {
			throw new NullPointerException("hex conversion called with null data pointer");
		}
		int start = 0; int n = 0;
		if (range.length == 2) {
			start = range[0];
			n = range[1];
		}
		else if (range.length == 0) {
			n = data.length;
		}
		else {
			throw new IllegalArgumentException("Bad argument list for printable hex conversion");
		}
		StringBuilder text = new StringBuilder(3 * n);
		boolean zeros = false; int count = 0;
		for (int i = start; i < (start + n); ++i) {
			byte b = data[i];
			if (b == 0) {
				count += 1;
				if (zeros) {
					text.append('0');
				}
				else {
					text.append("0(0");
					zeros = true;
				}
			}
			else {
				if (zeros) {
					text.append('*').append(count).append(')');
					zeros = false; count = 0;
				}
				if (b > 31 && b < 127) {
					text.append(Character.toChars(b));
				}
				else {
					text
						.append(".(").append(BIN_TO_HEX[(b >>> 4) & 0x000F])
						.append(BIN_TO_HEX[b & 0x000F]).append(')');
				}
			}
		}
		if (zeros) {
			text.append('*').append(count).append(')');
		}
		return text.toString();
	}
	/**
	 * Paths use strict spacing, so every space becomes &nbsp;.
	 */
	public static String encodeHTML(Path p) { return encodeHTML(p.toString(), true); }
	public static String encodeHTML(String html) { return encodeHTML(html, false); }
	/**
	 * Always escapes &, <, > and ", escapes spaces only when strictSpacing is set, and leaves
	 * other ASCII characters as they are. Each code point maps to a stream of ints, which
	 * collect() joins with appendCodePoint.
	 */
	public static String encodeHTML(String html, Boolean strictSpacing) {
		return html.codePoints().flatMap(c -> {
			String ent = null;
			switch (c) {
				case '&':
					ent = "&amp;";
					return ent.chars();
				case ' ':
					// Paths set this so each space becomes &nbsp; and runs of spaces survive HTML
					// whitespace collapsing.
					if (strictSpacing) {
						ent = "&nbsp;";
						return ent.chars();
					}
					break;
				case '<':
					ent = "&lt;";
					return ent.chars();
				case '>':
					ent = "&gt;";
					return ent.chars();
				case '"':
					ent = "&quot;";
					return ent.chars();
			}
			// Non-ASCII code points become decimal references, 'é' (233) giving "&#233;". Working
			// on code points keeps a surrogate pair as one reference.
			if (c > 127) {
				IntStream valNumeric = null;
				valNumeric = Integer.toString(c).chars();
				return IntStream.concat(
					IntStream.concat(IntStream.of('&', '#'), valNumeric),
					IntStream.of(';')
				);
			}
			else {
				return IntStream.of(c);
			}
		})
		.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
		.toString();
	}

	/**
	 * Works in two passes: tags are removed first, and then entities are decoded. Entities decode
	 * only after tags are gone, so "&lt;b&gt;" comes out as a literal "<b>".
	 */
	public static String stripHTML(String html) {
		Matcher mat = null;
		// lazy singleton init:
		if (htmlAmpEntity == null) {
			// The patterns are compiled on the first call and reused. An entity is either a word
			// name or '#' followed by decimal digits.
			htmlAmpEntity = Pattern.compile("&((?:\\w+)|(?:#\\d+));");
		}
		if (htmlMarkup == null) {
			htmlMarkup = Pattern.compile("<(.+?)>");
		}

		// remove tags, turning line-ending tags into newlines
		StringBuffer text = new StringBuffer(html.length());
		mat = htmlMarkup.matcher(html);
		String result = "";
		String tag = null;
		while (mat.find()) {
			tag = mat.group(1);
			if (tag != null) {
				// Tag names must match exactly, so "<BR>" or "<br />" are removed without giving a
				// newline.
				switch (tag) {
					case "/p":
					case "/center":
					case "br":
					case "br/":
						result = "\n";
						break;
					default:
						result = "";
						break;
				}
				// The only replacement strings here are "\n" and "", which contain no '$' or '\',
				// so they need no quoting.
				mat.appendReplacement(text, result);
			}
		}
		mat.appendTail(text);

		// decode entities
		mat = htmlAmpEntity.matcher(text.toString());
		StringBuffer output = new StringBuffer(text.length());
		while (mat.find()) {
			tag = mat.group(1);
			if (tag != null) {
				switch (tag) {
					case "nbsp":
						result = " ";
						break;
					case "amp":
						result = "&";
						break;
					case "quot":
						result = "\"";
						break;
					case "lt":
						result = "<";
						break;
					case "gt":
						result = ">";
						break;
					default:
						// An unknown named entity keeps its bare name, for example "&copy;" gives
						// "copy". A numeric value past int range, or one that is not a valid code
						// point, throws.
						result = tag; // scrub the ampersand and semicolon
						if(result.charAt(0) == '#') {
							// convert #\d+ to Unicode
							result = new String(Character.toChars(Integer.parseInt(result.substring(1))));
						}
						break;
				}
				// Quoting is needed because decoded text such as "$" or "\" would otherwise be
				// read as a group reference or an escape.
				mat.appendReplacement(output, Matcher.quoteReplacement(result));
			}
		}
		mat.appendTail(output);
		return output.toString();
	}
	// split `str` into words like a shell does: whitespace separates words,
	//  single or double quotes group them, and a backslash escapes the
	//  next character (except inside single quotes)
	public static List<String> tokenize(CharSequence str) {
		List<String> tok = new ArrayList<String>();
		boolean escaping = false;
		// The space is only a placeholder: quoting is checked only while concatenating is true.
		char quoting = ' ';
		boolean concatenating = false;
		StringBuilder word = new StringBuilder();

		for (int at = 0; at < str.length(); ++at) {
			char c = str.charAt(at);
			if (escaping) {
				word.append(c);
				// negate flag
				escaping = false;
			}
			else if (c == '\\' && (!concatenating || quoting != '\'')) {
				// backslash escapes, unless inside single quotes
				escaping = true;
			}
			else if (concatenating && c == quoting) {
				// unquote
				concatenating = false;
			}
			else if (!concatenating && (c == '\'' || c == '\"')) {
				// quote
				concatenating = true;
				// Quote characters are never copied into a word, and quoted text joins any text
				// next to it, so a"b c"d gives one word, "ab cd". Empty quotes alone give no word.
				quoting = c;
			}
			else if (!concatenating && Character.isWhitespace(c)) {
				// next word
				if (word.length() > 0) {
					tok.add(word.toString());
					word = new StringBuilder();
				}
			}
			else {
				// copy regular, literal chars verbatim
				word.append(c);
			}
		}
		// final word:
		if (word.length() > 0) {
			tok.add(word.toString());
		}
		return tok;
	}

	/**
	 * A null array gives null; otherwise it is joined like a list, with null elements skipped.
	 */
	public static String join(Object[] ary, String sep) {
		if (ary == null) {
			return null;
		}
		else {
			return join(Arrays.asList(ary), sep);
		}
	}
	public static String join(List<?> ary, String sep) { return join(ary, sep, false); }
	/**
	 * Null elements are skipped unless allowNull is set, in which case they print as "null": ["a",
	 * null, "b"] with "," gives "a,b", or "a,null,b". The first loop finds the first included
	 * element so that no separator comes before it.
	 */
	public static String join(List<?> ary, String sep, boolean allowNull) {
		if (ary == null) {
			return null;
		}
		else if (ary.size() == 0) {
			return "";
		}
		else if (ary.size() == 1) {
			Object e = ary.get(0);
			return (e != null || allowNull ? String.valueOf(e) : "");
		}
		else {
			Object e; StringBuffer text = new StringBuffer();
			ListIterator<?> iter = ary.listIterator();
			while (iter.hasNext()) {
				e = iter.next();
				if (e != null || allowNull) {
					text.append(String.valueOf(e));
					break;
				}
			}
			while (iter.hasNext()) {
				e = iter.next();
				if (e != null || allowNull) {
					text.append(sep).append(String.valueOf(e));
				}
			}
			return text.toString();
		}
	}
	// pad `text` on the left with `padChr` up to `columns` characters
	public static String padLeft(String text, int columns, char padChr) {
		// ("7", 3, '0') gives "007"; text already at least `columns` long is returned unchanged.
		// The filter keeps the format width at 1 or more, since "%0s" would be invalid.
		return Optional.of(columns - text.length())
			.filter((missing) -> missing > 0)
			.map((missing) -> String.format("%" + missing + "s", "").replace(' ', padChr) + text)
			.orElse(text);
	}
	/**
	 * Returns the trimmed value followed by two spaces, or an empty builder for null or empty
	 * input. A value of only whitespace gives just the two spaces.
	 */
	public static StringBuilder safeForAppending(String value) {
		StringBuilder text = new StringBuilder(50);
		if (value != null && !value.isEmpty()) {
			text.append(value.trim()).append("  ");
		}
		return text;
	}
	/**
	 * The tests are strict, so exactly 1024 gives "1024 bytes" and 1536 gives "1.5 KiB"; exactly 1
	 * GiB gives "1024.0 MiB". The decimal separator follows the default locale.
	 */
	public static String getByteSizeString(long value) {
		String result = "";
		double size = (double)(value);
		double gib = size / (1024.0 * 1024.0 * 1024.0);
		if (gib > 1.0) {
			result = String.format("%.1f GiB", gib);
		}
		else {
			double mib = size / (1024.0 * 1024.0);
			if (mib > 1.0) {
				result = String.format("%.1f MiB", mib);
			}
			else {
				double kib = size / 1024.0;
				if (kib > 1.0) {
					result = String.format("%.1f KiB", kib);
				}
				else {
					result = String.format("%d %s", value,
						(value == 1 ? "byte": "bytes"));
				}
			}
		}
		return result;
	}
	/**
	 * Returns -1 when the input cannot be parsed. "1_000" becomes "1000" and parses as a plain
	 * number. "1.5 KiB" fails the plain parse, matches the pattern, and gives round(1.5 × 1024) =
	 * 1536.
	 */
	public static long parseByteSizeString(String inputtext) {
		long result = -1;
		// drop underscores used as digit separators
		inputtext = inputtext.trim().replaceAll("(\\d)_(\\d)", "$1$2");
		try {
			result = Long.parseUnsignedLong(inputtext);
		}
		catch (NumberFormatException infe) {
			// a number in the default locale's format,
			//	optional measurement suffix (without suffix, treated as bytes)
			Pattern re = Pattern.compile("([\\d.,]+)\\s*(\\w*)");
			// find() takes the first match anywhere, so text before the number or after the suffix
			// is ignored.
			Matcher match = re.matcher(inputtext);
			if (match.find()) {
				long multiplier = 1;
				String suffix;
				suffix = Optional.ofNullable(match.group(2)).orElse("");
				// Suffixes are case-sensitive: "kB" means 1000 while "KB" and "KiB" mean 1024, and
				// any other word, such as "kb", returns -1.
				switch (suffix) { // measurement suffix
					case "":
						// do nothing: byte unit, no factor
						break;
					case "kB":
						multiplier = 1000L;
						break;
					case "KiB":
					case "KB":
						multiplier = 1024L;
						break;
					case "MB":
						multiplier = 1000000L;
						break;
					case "MiB":
						multiplier = 1048576L;
						break;
					case "GB":
						multiplier = 1000000000L;
						break;
					case "GiB":
						multiplier = 1073741824L;
						break;

					default:
						result = -1;
						return result;
				}
				try {
					// The number is read in the default locale, so in a locale with a decimal
					// comma "1,5" means 1.5.
					Number rational = NumberFormat.getNumberInstance().parse(match.group(1));
					result = Math.round(rational.doubleValue() * multiplier);
				}
				catch (ParseException nmex) {
					result = -1;
				}
			}
		}
		return result;
	}
	/**
	 * Stays null until the first call to getColumns(), which then fills it.
	 */
	private static Integer MAXCOLUMNS;
}
