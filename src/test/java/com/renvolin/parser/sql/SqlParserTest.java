/*
 * Checks SqlParser's canonical output: literals become '?', quoted identifiers stay, and white
 * space folds to single spaces with the ends trimmed.
 */
package com.renvolin.parser.sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlParserTest {
	private final SqlParser _parser = new SqlParser();

	@Test
	public void literalValuesBecomeParameters() {
		// The doubled quote and the comma stay inside one string literal, the minus sign stays
		// outside its '?', and the '?' already present is kept.
		assertEquals("SELECT T1.A FROM T1 WHERE B = ? AND C = ? AND D IN (?, -?) AND E = ?",
			_parser.parse("SELECT T1.A FROM T1 WHERE B = 'IT''S, X' AND C = 1.5E-3 AND D IN (42, -.5) AND E = ?"));
	}

	@Test
	public void quotedIdentifiersStay() {
		assertEquals("SELECT \"COL 1\" FROM T WHERE X = ?", _parser.parse("SELECT \"COL 1\" FROM T WHERE X = 'A'"));
	}

	@Test
	public void whiteSpaceIsFolded() {
		assertEquals("SELECT A FROM T WHERE B = ?", _parser.parse("  SELECT\tA\n  FROM   T\r\nWHERE B = 7 \n"));
	}
}
