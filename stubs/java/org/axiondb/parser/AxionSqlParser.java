/*
 * Stand-in replacement for the Axion parser classes (org.axiondb), with only the members the
 * agent calls: parses SQL by handing it to JSqlParser.
 */
package org.axiondb.parser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.axiondb.AxionCommand;
import org.axiondb.AxionException;

public class AxionSqlParser {
	public AxionCommand parse(String sql) throws AxionException {
		try {
			return new AxionCommand(CCJSqlParserUtil.parse(sql));
		}
		catch (JSQLParserException ex) {
			throw new AxionException(ex);
		}
	}
}
