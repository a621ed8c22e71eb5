/*
 * Sets up Logback when the bundle starts. If a readable XML configuration file sits at the
 * bundle's root, it is used. Otherwise a single file appender is put on the root logger, with
 * settings chosen by whether the platform runs in debug mode. Either way, OSGi log entries and
 * framework events are then routed to a logger named PLATFORM, each tagged with a marker named
 * after the source bundle's symbolic name. start must run first because path lookup, the service
 * tracker and the listener all use the static bundle context; stop halts the Logback context and
 * clears that context.
 */
package com.allenex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.log.ExtendedLogEntry;
import org.eclipse.equinox.log.ExtendedLogReaderService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Activator implements BundleActivator {

	private static final String CUSTOM_CONFIG_FILE = "config.xml";

	private static org.slf4j.Logger log = LoggerFactory.getLogger(Activator.class);

	/**
	 * Receives every rerouted OSGi log entry and framework event.
	 */
	private static org.slf4j.Logger platformLogger = LoggerFactory.getLogger("PLATFORM");

	private static Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

	/**
	 * The cast holds only when SLF4J is bound to Logback; with another binding, constructing the
	 * activator throws ClassCastException.
	 */
	LoggerContext	loggingContext	= (LoggerContext) LoggerFactory.getILoggerFactory();

	/*
	 * Activator interface
	 */

	private static BundleContext context;

	/**
	 * Returns null before start and after stop.
	 */
	static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		initializeLogging();

	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		loggingContext.stop();
		Activator.context = null;
	}

	private void initializeLogging() {
		File configFile = new File(getConfigFilePathname());
		boolean success = false;
		if (configFile.canRead()) {
			try {
				JoranConfigurator configurator = new JoranConfigurator();
				configurator.setContext(loggingContext);
				// Reset drops appenders and levels already in place, so the file's configuration
				// replaces rather than adds to them.
				loggingContext.reset();
				configurator.doConfigure(configFile.getAbsolutePath());
				reroutePlatformEvents();
				success = true;
				log.debug("Using log configuration file: {}", configFile.getAbsoluteFile());
			} catch (Exception e) {
				e.printStackTrace();
				StatusPrinter.print(loggingContext);
			}
		}
		if (!success) {
			if (Platform.inDebugMode()) {
				configureDebugRun();
			} else {
				configureNormalRun();
			}
			reroutePlatformEvents();
			log.info("Log initialization complete");
		}
	}

	private void reroutePlatformEvents() {
		Filter filter = null;
		try {
			// Matches services registered under either reader interface, so the tracker sees plain
			// and extended log readers alike.
			filter = FrameworkUtil.createFilter("(|(objectClass=org.osgi.service.log.LogReaderService) (objectClass=org.eclipse.equinox.log.ExtendedLogReaderService))");
		} catch (InvalidSyntaxException e1) {
			e1.printStackTrace();
		}
		LogServiceTracker tracker = new LogServiceTracker(context, filter);
		// Passing true tracks matching services whether or not their classes are visible to this
		// bundle.
		tracker.open(true);
		context.addFrameworkListener(new FrameworkListener() {
			@Override
			public void frameworkEvent(FrameworkEvent fe) {
				// INFO, WARNING and ERROR framework events are logged with the message of their
				// throwable, or with an empty message when the event has none.
				String message = fe.getThrowable() == null ? "" : fe.getThrowable().getMessage();
				switch (fe.getType()) {
					case FrameworkEvent.INFO:
						// The marker carries the symbolic name of the bundle the event belongs to,
						// so output can tell sources apart.
						platformLogger.info(MarkerFactory.getMarker(fe.getBundle().getSymbolicName()),
								message);
						break;
					case FrameworkEvent.WARNING:
						platformLogger.warn(MarkerFactory.getMarker(fe.getBundle().getSymbolicName()),
								message);
						break;
					case FrameworkEvent.ERROR:
						platformLogger.error(MarkerFactory.getMarker(fe.getBundle().getSymbolicName()),
								message);
						break;
					default:
						break;
				}
			}

		});
	}

	private void configureNormalRun() {
		FileAppender<ILoggingEvent> appender = new FileAppender<>();
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();

		encoder.setContext(loggingContext);
		// Without immediate flush, writes are buffered; the debug setup turns flushing on so each
		// event reaches the file at once.
		encoder.setImmediateFlush(false);
		encoder.setPattern("%date{ISO8601} [%-5level]: %logger{36} %marker -- %msg%n");
		encoder.start();

		appender.setEncoder(encoder);
		// Append off truncates the log file on each start.
		appender.setAppend(false);

		appender.setContext(loggingContext);
		appender.setFile(getLogFilePathname(false));
		appender.start();

		// Detaching first leaves this file appender as the root logger's only output.
		rootLogger.detachAndStopAllAppenders();
		rootLogger.addAppender(appender);
		rootLogger.setLevel(Level.INFO);
	}

	private void configureDebugRun() {
		FileAppender<ILoggingEvent> appender = new FileAppender<>();
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();

		encoder.setContext(loggingContext);
		encoder.setImmediateFlush(true);

		encoder.setPattern("%date{ISO8601} [%thread] %logger{36} %marker%n%-5level -- %msg%n");
		encoder.start();

		appender.setEncoder(encoder);
		appender.setAppend(false);

		appender.setContext(loggingContext);
		appender.setFile(getLogFilePathname(true));
		appender.start();

		rootLogger.detachAndStopAllAppenders();
		rootLogger.addAppender(appender);
		rootLogger.setLevel(Level.DEBUG);
	}

	/**
	 * Resolves the bundle's root entry to a local URL and appends the file name. For example, root
	 * path /opt/app/plugins/b/ gives /opt/app/plugins/b/config.xml. If resolution throws, the
	 * result is just config.xml.
	 */
	private String getConfigFilePathname() {
		String pathname = "";
		Bundle bundle = context.getBundle();
		try {
			URL rootEntry = bundle.getEntry("/");
			URL root = FileLocator.resolve(rootEntry);
			pathname = root.getPath();
			if (!pathname.endsWith(File.separator)) {
				pathname += File.separator;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		pathname += CUSTOM_CONFIG_FILE;
		return pathname;
	}

	/**
	 * Builds install path, log directory, name, optional -debug suffix and .log. For example,
	 * install path /opt/app/, moniker tool and debug true give /opt/app/log/tool-debug.log.
	 */
	private String getLogFilePathname(boolean debug) {
		StringBuffer logPath = new StringBuffer();
		logPath.append(Platform.getInstallLocation().getURL().getPath());
		logPath.append("log");
		logPath.append(File.separator);
		IConfigurationElement[] identities = Platform.getExtensionRegistry().getConfigurationElementsFor("com.allenex.core.identity"); //$NON-NLS-1$
		// With no identity contributions the name run is returned alone, with no directory, suffix
		// or extension.
		if (identities.length == 0) {
			return "run";
		}
		IConfigurationElement highestOrder = identities[0];
		for (int i = 1; i < identities.length; i++) {
			IConfigurationElement elem = identities[i];
			// The order attributes are compared as strings, so an element with order 2 replaces
			// one with order 1.
			if (elem.getAttribute("order").compareTo(highestOrder.getAttribute("order")) > 0) {
				highestOrder = elem;
			}
		}
		String name = highestOrder.getAttribute("moniker");
		// Known moniker prefixes map to fixed file base names; any other moniker is used as it
		// stands.
		if (name.startsWith("incode")) {
			logPath.append("inCode");
		} else if (name.startsWith("infusion") || name.startsWith("hfusion")) {
			logPath.append("inFusion");
		} else {
			logPath.append(name);
		}
		if (debug) {
			logPath.append("-debug");
		}
		logPath.append(".log");
		return logPath.toString();
	}

	/**
	 * Attaches a listener to each log reader service as it appears, feeding its entries to the
	 * PLATFORM logger.
	 */
	private class LogServiceTracker extends ServiceTracker {

		LogServiceTracker(BundleContext bundleContext, Filter filter) {
			super(bundleContext, filter, null);
		}

		@Override
		public Object addingService(ServiceReference reference) {
			Object service = context.getService(reference);
			// The extended check comes first so that only extended readers reach the branch that
			// casts entries to ExtendedLogEntry.
			if (service instanceof ExtendedLogReaderService) {
				ExtendedLogReaderService extendedLogReaderService = (ExtendedLogReaderService) service;
				extendedLogReaderService.addLogListener(new LogListener() {
					@Override
					public void logged(LogEntry logEntry) {
						ExtendedLogEntry extLogEntry = (ExtendedLogEntry) logEntry;
						// Each extended entry gets a logger named X_ followed by the entry's own
						// logger name.
						org.slf4j.Logger log = LoggerFactory.getLogger("X_" + extLogEntry.getLoggerName());
						logLogEntry(log, extLogEntry.getLevel(), MarkerFactory.getMarker(extLogEntry.getBundle().getSymbolicName()),
								extLogEntry.getMessage(), extLogEntry.getException());
					}
				});
			} else {
				LogReaderService logReaderService = (LogReaderService) service;

				logReaderService.addLogListener(new LogListener() {
					@Override
					public void logged(LogEntry logEntry) {
						logLogEntry(log, logEntry.getLevel(), MarkerFactory.getMarker(logEntry.getBundle().getSymbolicName()),
								logEntry.getMessage(), logEntry.getException());
					}
				});
			}
			// The superclass fetches and returns the service object, which keeps the reference
			// tracked.
			return super.addingService(reference);
		}

		/**
		 * Maps the four OSGi levels onto the matching PLATFORM logger methods, passing marker,
		 * message and throwable along. For example, LogService.LOG_WARNING goes to warn. Entries
		 * with any other level are dropped.
		 */
		private void logLogEntry(org.slf4j.Logger log, int level, Marker marker, String message, Throwable throwable) {
			switch (level) {
				case LogService.LOG_DEBUG:
					platformLogger.debug(marker, message, throwable);
					break;

				case LogService.LOG_INFO:
					platformLogger.info(marker, message, throwable);
					break;

				case LogService.LOG_WARNING:
					platformLogger.warn(marker, message, throwable);
					break;

				case LogService.LOG_ERROR:
					platformLogger.error(marker, message, throwable);
					break;
			}
		}

	}

}
