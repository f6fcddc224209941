/*
 * Turns a server reply's backslash escapes into characters in one left-to-right pass.
 * unescape_perl_string reads each backslash and the letter after it, and appends the character of
 * a fixed escape at once. A numeric escape is measured with digits, converted with parse and
 * appended as a code point. A numeric escape that fails rewinds to just after its letter, so the
 * text after it is copied unchanged.
 */
package ru.velsania.android;

/**
 * Replaces the Perl-style backslash escapes of a server reply by the characters they stand for:
 * \\ \" \' \n \r \t \f \b \a \e, octal \NNN, \xHH, \x{H...}, u with four hex digits and \cX. Any
 * other character, and an escape it does not know, is left as it is.
 */
public class UnescapeString {

	public static String unescape_perl_string(String oldstr) {
		StringBuilder newstr = new StringBuilder(oldstr.length());
		int i = 0;
		while (i < oldstr.length()) {
			char c = oldstr.charAt(i++);
			// A backslash that is the last character has no letter after it, so it is copied as it
			// stands.
			if (c != '\\' || i >= oldstr.length()) {
				newstr.append(c);
				continue;
			}

			char e = oldstr.charAt(i++);
			// start is the index just past the escape letter; the failure branch rewinds to it so
			// that nothing an escape read ahead is lost.
			int start = i;
			int code = -1;
			switch (e) {
				case '\\': newstr.append('\\'); continue;
				case '"': newstr.append('"'); continue;
				case '\'': newstr.append('\''); continue;
				case 'n': newstr.append('\n'); continue;
				case 'r': newstr.append('\r'); continue;
				case 't': newstr.append('\t'); continue;
				case 'f': newstr.append('\f'); continue;
				case 'b': newstr.append('\b'); continue;
				case 'a': newstr.append('\007'); continue;
				case 'e': newstr.append('\033'); continue;
				case 'c':
					if (i < oldstr.length()) {
						// The letter is upper-cased and bit 64 flipped: \cA and \ca both give 65 ^
						// 64 = 1.
						newstr.append((char) (Character.toUpperCase(oldstr.charAt(i++)) ^ 64));
						continue;
					}
					// A \c at the very end leaves code at -1 and is kept literally.
					break;
				case 'x':
					if (i < oldstr.length() && oldstr.charAt(i) == '{') {
						int end = oldstr.indexOf('}', i);
						// The braces must hold at least one character; with no closing brace
						// indexOf gives -1 and the check fails.
						if (end > i + 1) {
							code = parse(oldstr.substring(i + 1, end), 16);
							// i moves past the brace only when the hex parsed, so \x{zz} is kept
							// as \x followed by the plain text {zz}.
							if (code >= 0)
								i = end + 1;
						}
					} else {
						// At most two hex digits are taken: \x41 gives 'A', and \x4g gives code 4
						// followed by a plain g.
						int end = digits(oldstr, i, 2, 16);
						if (end > i) {
							code = parse(oldstr.substring(i, end), 16);
							i = end;
						}
					}
					break;
				case 'u':
					// Exactly four hex digits are needed; with fewer, code stays -1 and the escape
					// is kept.
					if (digits(oldstr, i, 4, 16) == i + 4) {
						code = parse(oldstr.substring(i, i + 4), 16);
						i += 4;
					}
					break;
				default:
					if (e >= '0' && e <= '7') {
						// The run starts at i - 1 because the escape letter is itself the first
						// octal digit, and it takes up to three: \101 gives 65, 'A'.
						int end = digits(oldstr, i - 1, 3, 8);
						code = parse(oldstr.substring(i - 1, end), 8);
						i = end;
					}
			}

			// Code 0 counts as valid. A value above the Unicode range, such as \x{110000}, fails
			// here and takes the else branch.
			if (code >= 0 && Character.isValidCodePoint(code))
				newstr.appendCodePoint(code);
			else {
				// unknown or broken escape: keep it as it stands
				newstr.append('\\').append(e);
				// Needed where i already moved past the digits, as in \x{110000}, where i stood
				// after the brace.
				i = start;
			}
		}
		return newstr.toString();
	}

	/** The end of the run of at most max digits of that radix from index from. */
	private static int digits(String s, int from, int max, int radix) {
		// The scan stops at the end of the string, after max digits, or at the first character
		// that is not a digit of that radix; it returns from when there are none.
		int end = from;
		while (end < s.length() && end - from < max && Character.digit(s.charAt(end), radix) >= 0)
			end++;
		return end;
	}

	/**
	 * Returns -1 instead of throwing, for example when the hex inside \x{...} overflows an int.
	 */
	private static int parse(String s, int radix) {
		try {
			return Integer.parseInt(s, radix);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}
}
