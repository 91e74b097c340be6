/*
 * Drives RuleProcessor.processRules with rule lists of each form and uses a recording Instrumenter
 * to check which classes get hooked or parsed, and which rule text and ActionRule reach hookClass.
 * Each test writes its rules into the file the settings name, through the RuleManager singleton,
 * and then builds a processor, so the settings must exist before any agent class loads. The tests
 * cover prefix, suffix, derived '+', caller '@', method-list '#', exclude, skip and parse forms. A
 * ClassDirectory supplies the supertypes and called classes.
 */
package com.renvolin.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renvolin.common.RuleProperty;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.bcel.classfile.JavaClass;
import org.junit.Test;

/**
 * ActionRule's rule forms as a RuleProcessor applies them, with each test's rules set through
 * RuleManager into the rules file that the settings name.
 */
public class RuleProcessorTest {

	// RuleManager finds its file through the settings, which are read once, so they must be in
	// place before any agent class is used.
	static {
		try {
			// A new temporary directory on each run holds the settings file.
			File dir = Files.createTempDirectory("RuleProcessorTest").toFile();
			File config = new File(dir, "agent.properties");
			FileWriter out = new FileWriter(config);
			out.write("RuleManager.RuleFile = test-rules.properties\n");
			out.close();
			System.setProperty("renvolin.config", config.getPath());
		}
		catch (IOException ioe) {
			// Failing here stops the class from loading, instead of letting the tests run with
			// settings that name no rules file.
			throw new ExceptionInInitializerError(ioe);
		}
	}

	/**
	 * JUnit builds a new test instance for each test method, so these recordings and registered
	 * classes start empty every time.
	 */
	private final RecordingInstrumenter instrumenter = new RecordingInstrumenter();
	private final ClassDirectory classDir = new ClassDirectory();

	private static RuleProperty rule(String action, String kind, String rule) {
		return new RuleProperty("JavaInstrumenter", action, kind, rule);
	}

	private RuleProcessor processor(RuleProperty... rules) throws IOException {
		// Rules are written before the processor is built; getDerivedRuleCount, read right after
		// construction, shows they are in effect by then.
		RuleManager.getInstance().setRules(Arrays.asList(rules), "RuleProcessorTest");
		return new RuleProcessor("JavaInstrumenter", instrumenter, InstrumenterHelper.getInstance("Java"), classDir);
	}

	private byte[] process(RuleProcessor rp, String className) {
		// Only the class name varies: the recording instrumenter reads the name and the rule
		// fields, never the empty bytes or the zero fields.
		return rp.processRules(new InstrumentationRequest(className, null, new byte[0], 0, 0, 0L), new NullLoaderHelper());
	}

	@Test
	public void prefixRuleHooksClassesStartingWithIt() throws IOException {
		RuleProcessor rp = processor(rule("hook", "include", "demo."));
		// The very array that hookClass returned comes back, while a class that no rule matches
		// gives null without reaching hookClass.
		assertSame(RecordingInstrumenter.HOOKED, process(rp, "demo.Shop"));
		// propFileRule carries the text of the rule that matched.
		assertEquals("demo.", instrumenter.propFileRule);
		assertNull(process(rp, "other.Shop"));
		assertEquals(Arrays.asList(new String[] { "demo.Shop" }), instrumenter.hooked);
	}

	@Test
	public void suffixRuleHooksClassesEndingWithIt() throws IOException {
		RuleProcessor rp = processor(rule("hook", "include", "*Impl"));
		assertNotNull(process(rp, "a.b.ShopImpl"));
		assertEquals("*Impl", instrumenter.propFileRule);
		assertNull(process(rp, "a.b.Shop"));
	}

	@Test
	public void derivedRuleHooksImplementationsOfTheType() throws IOException {
		classDir.registerClass("demo.Service", "java.lang.Object", new String[0], true);
		// Only demo.ServiceImpl lists demo.Service among its supertypes, so it alone falls under
		// '+demo.Service'.
		classDir.registerClass("demo.ServiceImpl", "java.lang.Object", new String[] { "demo.Service" }, false);
		classDir.registerClass("demo.Other", "java.lang.Object", new String[0], false);
		RuleProcessor rp = processor(rule("hook", "include", "+demo.Service"));
		assertEquals(1, rp.getDerivedRuleCount());
		assertNotNull(process(rp, "demo.ServiceImpl"));
		assertEquals("+demo.Service", instrumenter.propFileRule);
		assertNull(process(rp, "demo.Other"));
	}

	@Test
	public void callerRuleHooksCallersOfTheCalleeAndNamesTheCallees() throws IOException {
		classDir.registerClass("demo.Shop", "java.lang.Object", new String[0], false);
		// demo.Shop calls demo.Db and demo.Log; demo.Report calls only demo.Log.
		classDir.addCalledClasses("demo.Shop", new HashSet(Arrays.asList(new String[] { "demo.Db", "demo.Log" })));
		classDir.registerClass("demo.Report", "java.lang.Object", new String[0], false);
		classDir.addCalledClasses("demo.Report", new HashSet(Arrays.asList(new String[] { "demo.Log" })));
		// A caller rule with an empty side is left out; the other rules still load.
		RuleProcessor rp = processor(rule("hook", "include", "demo.*@demo.Db"), rule("hook", "include", "@demo.Log"));
		assertNotNull(process(rp, "demo.Shop"));
		assertEquals("demo.*@demo.Db", instrumenter.propFileRule);
		// Shop also calls demo.Log, but only the '@demo.Log' rule names it and that rule was
		// dropped, so demo.Db is the sole callee match.
		assertEquals(new HashSet(Arrays.asList(new String[] { "demo.Db" })),
				instrumenter.actionRule.getCalleeMatches("demo.Shop", classDir));
		// Report calls only demo.Log, which no loaded rule names as a callee.
		assertNull(process(rp, "demo.Report"));
	}

	@Test
	public void methodListLimitsTheHookedMethodsAndKeepsItsCommas() throws IOException {
		RuleProcessor rp = processor(rule("hook", "include", "demo.Shop#get*,set"), rule("hook", "include", "other."));
		assertNotNull(process(rp, "demo.Shop"));
		// The reported rule is the class part alone, without the '#get*,set' method list.
		assertEquals("demo.Shop", instrumenter.propFileRule);
		ActionRule actionRule = instrumenter.actionRule;
		// 'get*' matches by prefix, 'set' matches only the exact name, and 'buy' matches neither.
		assertTrue(actionRule.isMethodMatch("demo.Shop", "getPrice"));
		assertTrue(actionRule.isMethodMatch("demo.Shop", "set"));
		assertFalse(actionRule.isMethodMatch("demo.Shop", "buy"));
		// The rule after the one containing a comma still loads and hooks its own classes.
		assertNotNull(process(rp, "other.Thing"));
	}

	@Test
	public void excludeRuleCancelsTheInclude() throws IOException {
		RuleProcessor rp = processor(rule("hook", "include", "demo."), rule("hook", "exclude", "demo.internal."));
		// Both rules match demo.internal.Cache; the exclude wins, so the class is never hooked.
		assertNull(process(rp, "demo.internal.Cache"));
		assertNotNull(process(rp, "demo.Shop"));
		assertEquals(Arrays.asList(new String[] { "demo.Shop" }), instrumenter.hooked);
	}

	@Test
	public void skipRuleKeepsTheProcessorAwayFromAHookedClass() throws IOException {
		RuleProcessor rp = processor(rule("skip", "include", "demo.gen."), rule("hook", "include", "demo."));
		// The 'demo.' rule would hook this class, but the skip rule keeps it away from hookClass
		// and processRules returns null.
		assertNotNull(rp.getSkipRule("demo.gen.Stub"));
		assertNull(process(rp, "demo.gen.Stub"));
		assertTrue(instrumenter.hooked.isEmpty());
	}

	@Test
	public void parseRuleParsesWithoutHooking() throws IOException {
		RuleProcessor rp = processor(rule("parse", "include", "demo."));
		// A parse rule only calls parseClass, and processRules returns null.
		assertNull(process(rp, "demo.Shop"));
		assertEquals(Arrays.asList(new String[] { "demo.Shop" }), instrumenter.parsed);
		assertTrue(instrumenter.hooked.isEmpty());
	}

	/**
	 * Records the classes it is asked to parse and hook, and the rule of the last request.
	 */
	private static class RecordingInstrumenter implements Instrumenter {
		/**
		 * A one-byte marker that tests compare by identity, to show that processRules returns
		 * hookClass's result unchanged.
		 */
		static final byte[] HOOKED = new byte[1];

		final List parsed = new ArrayList();
		final List hooked = new ArrayList();
		String propFileRule;
		ActionRule actionRule;

		public boolean needsJavaClass() {
			return false;
		}

		public void registerClass(String className, JavaClass javaClass) {
		}

		public void parseClass(InstrumentationRequest request, String loaderDesc) {
			parsed.add(request.className);
		}

		public byte[] hookClass(InstrumentationRequest request, LoaderHelper loadHelper) {
			hooked.add(request.className);
			propFileRule = request.propFileRule;
			actionRule = request.actionRule;
			return HOOKED;
		}
	}

	private static class NullLoaderHelper implements LoaderHelper {
		public ClassLoader getLoader() {
			return null;
		}

		public String getLoaderDesc() {
			return "1";
		}

		public byte[] readBytes(String className) {
			return null;
		}
	}
}
