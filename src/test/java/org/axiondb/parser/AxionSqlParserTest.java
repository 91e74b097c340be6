package org.axiondb.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.axiondb.AxionCommand;
import org.axiondb.AxionException;
import org.junit.Test;

public class AxionSqlParserTest {
	private static String canonical(String sql) throws AxionException {
		AxionCommand command = new AxionSqlParser().parse(sql);
		StringBuffer sb = new StringBuffer();
		command.visit(sb);
		return sb.toString();
	}

	@Test
	public void visitWritesLiteralsAsParameters() throws AxionException {
		assertEquals("SELECT A FROM T WHERE B = ? AND C = ? AND D = ?",
			canonical("SELECT A FROM T WHERE B = 'X' AND C = 1.5 AND D = 42"));
		assertEquals("INSERT INTO T (A, B) VALUES (?, ?)", canonical("INSERT INTO T (A, B) VALUES ('X', 3)"));
		assertEquals("UPDATE T SET A = ? WHERE B = ?", canonical("UPDATE T SET A = 'X' WHERE B = 3"));
	}

	@Test
	public void unparsableSqlGivesNestedCause() {
		try {
			new AxionSqlParser().parse("SELEC A FRM T");
			fail("parsed bad SQL");
		}
		catch (AxionException aex) {
			assertNotNull(aex.getNestedThrowable());
		}
	}
}
