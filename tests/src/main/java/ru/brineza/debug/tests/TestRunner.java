/*
 * Runs the Jupiter tests in JobsTest during workbench startup, prints the failures and a pass/fail
 * count, then closes the workbench and ends the JVM.
 */
package ru.brineza.debug.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request;

import java.io.PrintWriter;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/** Runs the tests once the window is up, then closes the workbench; exit status 1 on any failure. */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		// Auto-registration is off, so only the given Jupiter engine runs and only JobsTest is
		// selected.
		LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build())
				.execute(request().selectors(selectClass(JobsTest.class)).build(), listener);
		TestExecutionSummary summary = listener.getSummary();
		// Prints each failure with at most 20 stack trace lines; autoflush sends it before the
		// exit.
		summary.printFailuresTo(new PrintWriter(System.out, true), 20);
		System.out.println(summary.getTestsSucceededCount() + " passed, " + summary.getTestsFailedCount() + " failed");
		Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().close());
		// Status 0 needs no failure and at least one pass, so a run that finds no tests also exits
		// with 1.
		System.exit(summary.getTestsFailedCount() == 0 && summary.getTestsSucceededCount() > 0 ? 0 : 1);
	}
}
