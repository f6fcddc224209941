package ru.velsania.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnescapeStringTest {

	@Test
	public void escapesBecomeTheCharactersTheyStandFor() {
		assertEquals("{\"Name\":\"Вход\"}", UnescapeString.unescape_perl_string("{\"Name\":\"\\u0412\\u0445\\u043e\\u0434\"}"));
		assertEquals("A☺ A \u0001 \t\n\r\f\b\u0007\u001b \\ \" '",
				UnescapeString.unescape_perl_string("\\x41\\x{263A} \\101 \\ca \\t\\n\\r\\f\\b\\a\\e \\\\ \\\" \\'"));
		assertEquals("\u0000x", UnescapeString.unescape_perl_string("\\0x"));
	}

	@Test
	public void unknownOrBrokenEscapesAndPlainTextStayAsTheyAre() {
		String plain = "[{\"CameraID\":1,\"Name\":\"Двор\"}]";
		assertEquals(plain, UnescapeString.unescape_perl_string(plain));
		assertEquals("\\q \\u12 \\x{zz} \\xg end\\", UnescapeString.unescape_perl_string("\\q \\u12 \\x{zz} \\xg end\\"));
	}
}
