/*
 * Round-trips a rule list through RuleManager. setRules writes the rules, headed by a '# ' comment
 * line, to a file in a temporary folder. A second RuleManager built on that file must read back
 * the same rules in the same order. It must also report the update time that setRules returned,
 * which equals the file's modification time.
 */
package com.renvolin.javaagent;

import static org.junit.Assert.assertEquals;

import com.renvolin.common.RuleProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuleManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void setRulesWritesAFileThatRereadsToTheSameRules() throws IOException {
		File ruleFile = new File(tmp.getRoot(), "rules.properties");
		List rules = new ArrayList();
		rules.add(new RuleProperty("CallInstrumenter", "hook", "include", "demo."));
		rules.add(new RuleProperty("JavaInstrumenter", "hook", "exclude", "demo.internal."));
		// The comma belongs to this one rule's method list, so an equal reread list shows it was
		// not split into two rules.
		rules.add(new RuleProperty("JavaInstrumenter", "hook", "include", "demo.Shop#get*,set"));
		rules.add(new RuleProperty("JavaInstrumenter", "hook", "include", "+demo.Service"));
		rules.add(new RuleProperty("JavaInstrumenter", "skip", "include", "java."));

		long updateMillis = new RuleManager(ruleFile).setRules(rules, "set by the test");

		assertEquals(ruleFile.lastModified(), updateMillis);
		BufferedReader in = new BufferedReader(new FileReader(ruleFile));
		assertEquals("# set by the test", in.readLine());
		in.close();
		RuleManager reread = new RuleManager(ruleFile);
		assertEquals(rules.toString(), reread.getRuleList().toString());
		assertEquals(updateMillis, reread.lastRuleUpdateMillis());
	}
}
