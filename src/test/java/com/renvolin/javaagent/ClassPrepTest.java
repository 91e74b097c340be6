package com.renvolin.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvolin.common.ProbePoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Classes as they load: ClassPrep's walk of their hierarchy, and the probe points an instrumenter
 * asks its helper for, in the agent started in this JVM with the Java instrumenter.
 */
public class ClassPrepTest {

	// The agent reads its settings once, when its classes initialize.
	static {
		try {
			File config = new File(Files.createTempDirectory("ClassPrepTest").toFile(), "config");
			config.mkdir();
			FileWriter out = new FileWriter(new File(config, "agent.properties"));
			out.write("ClassPrep.Instrumenters=Java\n");
			out.close();
			System.setProperty("renvolin.home", config.getParent());
		}
		catch (IOException ioe) {
			throw new ExceptionInInitializerError(ioe);
		}
	}

	static class Base {
	}

	static class Child extends Base {
	}

	static class Broken {
	}

	static class Orphan extends Broken {
	}

	private static byte[] bytes(Class cls) throws IOException {
		return cls.getResourceAsStream("/" + cls.getName().replace('.', '/') + ".class").readAllBytes();
	}

	@Test
	public void hierarchyWalkReadsWhatItCanAndPassesOverTheRest() throws IOException {
		ClassPrep classPrep = ClassPrep.getInstance();

		// A class of the bootstrap loader (null) has its superclass read through the system loader.
		assertNull(classPrep.preProcess(null, Child.class.getName(), bytes(Child.class)));
		assertTrue(classPrep.isRegistered(Base.class.getName()));

		// A superclass whose bytes do not parse is left out; the class itself is still processed.
		ClassLoader garbling = new ClassLoader() {
			public InputStream getResourceAsStream(String name) {
				return name.endsWith("$Broken.class") ? new ByteArrayInputStream("no class".getBytes())
					: super.getResourceAsStream(name);
			}
		};
		assertNull(classPrep.preProcess(garbling, Orphan.class.getName(), bytes(Orphan.class)));
		assertFalse(classPrep.isRegistered(Broken.class.getName()));
	}

	@Test
	public void probePointOfACallKeepsItsCallerAndIndexes() {
		InstrumenterHelper helper = InstrumenterHelper.getInstance("ClassPrepTest");
		helper.registerFakeClass("test.Till");
		ProbePoint pp = helper.getOrCreateProbePoint("test.Till", "ring", "test.Drawer", "open", 2, null, 3);
		assertEquals("test.Till#ring@test.Drawer#open:2/3", pp.getName());
	}
}
