/*
 * Tests the logging plug-in by booting an OSGi framework found through ServiceLoader and
 * installing the jars of target/bundles, the stubs/com.allenex.core bundle and any test bundles.
 * The plug-in is then started last, and the tests check the log files it writes. Each test calls
 * start once, which sets the framework and logFolder fields that stopFramework and the assertions
 * rely on. Helper methods build bundles in directory form, copy the plug-in with a custom
 * config.xml, and poll files that are written asynchronously.
 */
package com.allenex.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.eclipse.osgi.container.Module;
import org.eclipse.osgi.container.ModuleContainerAdaptor.ContainerEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.log.LogService;

/**
 * Starts the plug-in in a real Equinox framework with the runtime bundles of target/bundles and the
 * stubs/com.allenex.core stand-in, then reads the log files that come out.
 */
public class ActivatorTest {

	/** The plug-in in its directory form. */
	private static final File PLUGIN = new File("target/classes");

	/**
	 * Each test gets a fresh root, so the fixed names "install", "configuration" and "plugin" are
	 * free; newFolder fails on a name already created in the same test, so start and
	 * pluginWithConfig can each run only once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Framework framework;

	private File logFolder;

	@After
	public void stopFramework() throws Exception {
		framework.stop();
		// Waits at most 10000 ms for the stopped state; the returned event is not checked.
		framework.waitForStop(10000);
	}

	/** Starts a fresh framework and the plug-in from its directory form, after the other bundles. */
	private Bundle start(File plugin, boolean debug, String... bundles) throws Exception {
		File install = tmp.newFolder("install");
		logFolder = new File(install, "log");
		Map<String, String> config = new HashMap<>();
		// The framework then reads its settings only from this map, not from JVM system
		// properties.
		config.put("osgi.framework.useSystemProperties", "false");
		// The assertions expect the plug-in's log folder under the install area, which is why
		// logFolder is install/log.
		config.put("osgi.install.area", install.getPath());
		config.put("osgi.configuration.area", tmp.newFolder("configuration").getPath());
		config.put("gosh.args", "--nointeractive");
		if (debug) {
			// Only the presence of osgi.debug matters here, even with an empty value; the debug
			// tests expect sample-debug.log instead of sample.log.
			config.put("osgi.debug", "");
		}
		// Uses the first FrameworkFactory the ServiceLoader finds on the test classpath.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (File jar : new File("target/bundles").listFiles()) {
			// Jars named org.eclipse.osgi are skipped because the running framework already
			// provides that bundle as the system bundle.
			if (!jar.getName().startsWith("org.eclipse.osgi")) {
				context.installBundle(jar.toURI().toString());
			}
		}
		// The reference: prefix installs the directory in place, so its current files are used
		// without copying.
		context.installBundle("reference:" + new File("stubs/com.allenex.core").toURI());
		for (String location : bundles) {
			context.installBundle(location);
		}
		// Resolving every installed bundle (null) before the start loop means no bundle fails to
		// start because a dependency was installed after it.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle bundle : context.getBundles()) {
			// START_ACTIVATION_POLICY leaves bundles with a lazy activation policy inactive until
			// one of their classes is loaded.
			bundle.start(Bundle.START_ACTIVATION_POLICY);
		}
		// Installed and started after the other bundles have started, so the plug-in's activator
		// runs with them already active.
		Bundle logging = context.installBundle("reference:" + plugin.toURI());
		logging.start();
		return logging;
	}

	/** Writes a bundle in directory form, with a plugin.xml when one is given. */
	private String bundle(String name, String headers, String pluginXml) throws Exception {
		// Creates name/META-INF in one call; its parent is the bundle root.
		File folder = tmp.newFolder(name, "META-INF").getParentFile();
		// Headers are appended as-is, so each given header must end with a newline.
		Files.writeString(new File(folder, "META-INF/MANIFEST.MF").toPath(), "Bundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: " + name + ";singleton:=true\n" + headers);
		if (pluginXml != null) {
			Files.writeString(new File(folder, "plugin.xml").toPath(), "<plugin>" + pluginXml + "</plugin>");
		}
		return "reference:" + folder.toURI();
	}

	/** A copy of the plug-in's directory form with the given config.xml in its root. */
	private File pluginWithConfig(String configXml) throws Exception {
		Path classes = PLUGIN.toPath();
		File plugin = tmp.newFolder("plugin");
		try (Stream<Path> paths = Files.walk(classes)) {
			// Files.walk yields the root first and each directory before its contents, so every
			// target directory exists before files are copied into it; the root maps to the
			// already created plugin folder, which REPLACE_EXISTING allows.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, plugin.toPath().resolve(classes.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Files.writeString(new File(plugin, "config.xml").toPath(), configXml);
		return plugin;
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	/** Waits for a file that is flushed on each event to hold the text. */
	private static String await(File file, String text) throws Exception {
		// Up to 100 checks, 100 ms apart, about 10 seconds; if the text never appears the current
		// content is returned for the assertion to fail, and a file that never exists makes read
		// throw.
		for (int i = 0; i < 100 && !(file.exists() && read(file).contains(text)); i++) {
			Thread.sleep(100);
		}
		return read(file);
	}

	@Test
	public void customConfigurationSetsLogbackUp() throws Exception {
		File custom = new File(tmp.getRoot(), "custom.log");
		File plugin = pluginWithConfig("<configuration><appender name='F' class='ch.qos.logback.core.FileAppender'><file>"
				+ custom + "</file><encoder><pattern>%level %logger - %msg%n</pattern></encoder></appender>"
				+ "<root level='DEBUG'><appender-ref ref='F'/></root></configuration>");
		start(plugin, false);
		assertTrue(read(custom).contains("DEBUG com.allenex.logging.Activator - Using log configuration file: "
				+ new File(plugin, "config.xml")));
		// With a working custom configuration, the default log folder is never created.
		assertFalse(logFolder.exists());
	}

	@Test
	public void unparsableConfigurationFallsBackToTheFileAppender() throws Exception {
		// Stopping the bundle before reading lets the fallback file appender flush its buffer.
		start(pluginWithConfig("<configuration><appender"), false).stop();
		assertTrue(read(new File(logFolder, "sample.log")).contains("Log initialization complete"));
	}

	@Test
	public void normalStartBuffersTheLogFileUntilTheBundleStops() throws Exception {
		Bundle logging = start(PLUGIN, false);
		File log = new File(logFolder, "sample.log");
		// The file already exists but is still empty while the bundle runs.
		assertEquals("", read(log));
		logging.stop();
		String text = read(log);
		assertTrue(text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} \\[INFO \\]: "
				+ "com.allenex.logging.Activator  -- Log initialization complete\n"));
	}

	@Test
	public void debugStartWritesTheDebugFile() throws Exception {
		start(PLUGIN, true);
		assertTrue(read(new File(logFolder, "sample-debug.log"))
				.contains(" [main] com.allenex.logging.Activator \nINFO  -- Log initialization complete\n"));
		assertFalse(new File(logFolder, "sample.log").exists());
	}

	@Test
	public void identityWithTheHighestOrderNamesTheLogFile() throws Exception {
		// The test bundle contributes an identity with moniker other and order 2, and its moniker
		// replaces sample as the log file name.
		start(PLUGIN, false, bundle("test.identity", "",
				"<extension point='com.allenex.core.identity'><identity moniker='other' order='2'/></extension>")).stop();
		assertTrue(read(new File(logFolder, "other.log")).contains("Log initialization complete"));
		assertFalse(new File(logFolder, "sample.log").exists());
	}

	@Test
	public void platformLogEntriesGoToThePlatformLogger() throws Exception {
		start(PLUGIN, true);
		BundleContext context = framework.getBundleContext();
		LogService logService = context.getService(context.getServiceReference(LogService.class));
		logService.log(LogService.LOG_WARNING, "a warning");
		logService.log(LogService.LOG_ERROR, "an error");
		// Entries reach the file asynchronously, so the test polls for the last one.
		String text = await(new File(logFolder, "sample-debug.log"), "an error");
		assertTrue(text.contains(" PLATFORM org.eclipse.osgi\nWARN  -- a warning\n"));
		assertTrue(text.contains(" PLATFORM org.eclipse.osgi\nERROR -- an error\n"));
	}

	@Test
	public void frameworkEventsGoToThePlatformLogger() throws Exception {
		start(PLUGIN, true);
		Bundle failing = framework.getBundleContext().installBundle(bundle("test.failing", "Bundle-Activator: test.Missing\n", null));
		// Level 2 is above the framework's current level, so failing.start only marks the bundle
		// started; raising the framework level on the next lines activates it, and the missing
		// activator is reported as a framework event instead of an exception from start.
		failing.adapt(BundleStartLevel.class).setStartLevel(2);
		failing.start();
		framework.adapt(FrameworkStartLevel.class).setStartLevel(2);
		String text = await(new File(logFolder, "sample-debug.log"), "ERROR -- Error loading");
		assertTrue(text.contains(" PLATFORM test.failing\nERROR -- Error loading bundle activator. test.failing"));
		// The framework publishes a warning without a throwable.
		Module module = failing.adapt(Module.class);
		// A null throwable gives a WARN line with an empty message.
		module.getContainer().getAdaptor().publishContainerEvent(ContainerEvent.WARNING, module, null);
		assertTrue(await(new File(logFolder, "sample-debug.log"), "WARN  -- \n").contains(" PLATFORM test.failing\nWARN  -- \n"));
	}
}
