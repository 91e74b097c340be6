/*
 * Stand-in replacement for the Axion parser classes (org.axiondb), with only the members the
 * agent calls: a parsed statement (parsed by JSqlParser) that writes itself back as canonical
 * SQL, with every literal value replaced by "?".
 */
package org.axiondb;

import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.HexValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

public class AxionCommand {
	private final Statement _statement;

	public AxionCommand(Statement statement) {
		_statement = statement;
	}

	/**
	 * Appends the canonical SQL, e.g. "SELECT A FROM T WHERE B = ? AND C = ?".
	 */
	public void visit(StringBuffer sb) {
		StringBuilder buffer = new StringBuilder();
		ExpressionDeParser expressionDeParser = new LiteralDeParser();
		SelectDeParser selectDeParser = new SelectDeParser(expressionDeParser, buffer);
		expressionDeParser.setSelectVisitor(selectDeParser);
		expressionDeParser.setBuffer(buffer);
		_statement.accept(new StatementDeParser(expressionDeParser, selectDeParser, buffer));
		sb.append(buffer);
	}

	/**
	 * Writes "?" for each literal value.
	 */
	private static class LiteralDeParser extends ExpressionDeParser {
		public void visit(LongValue value) {
			getBuffer().append('?');
		}

		public void visit(DoubleValue value) {
			getBuffer().append('?');
		}

		public void visit(HexValue value) {
			getBuffer().append('?');
		}

		public void visit(StringValue value) {
			getBuffer().append('?');
		}

		public void visit(DateValue value) {
			getBuffer().append('?');
		}

		public void visit(TimeValue value) {
			getBuffer().append('?');
		}

		public void visit(TimestampValue value) {
			getBuffer().append('?');
		}

		public void visit(DateTimeLiteralExpression value) {
			getBuffer().append('?');
		}
	}
}
