/*
 * Keeps one shared hex or dec display setting that the command handler and the view action both
 * read and cycle. Setting a new unit stores it and then pushes a refresh into the debug views: it
 * fires debug change events and redraws the Variables and Expressions viewers if they are open.
 * Callers are expected to run on the UI thread, since setType reaches the active workbench page.
 */
package ru.brineza.debug.ui;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.views.variables.VariablesView;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class UnitTypeManager {

	public enum UnitType {
		hex, dec
	};

	/**
	 * Created lazily on the first getDefault call and then returned to every caller.
	 */
	private static UnitTypeManager manager;
	/**
	 * Starts in hex until a caller cycles it.
	 */
	private UnitType type = UnitType.hex;

	public static UnitTypeManager getDefault() {

		if (manager == null) {
			manager = new UnitTypeManager();
		}

		return manager;

	}

	public UnitType getType() {
		return type;
	}

	public void setType(UnitType type) {
		this.type = type;

		/* Refresh expression view and variable view */
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		// findView returns null when the view is not open on the page, which is why both results
		// are checked before they are refreshed.
		IViewPart expressionView = page
				.findView("org.eclipse.debug.ui.ExpressionView");
		IViewPart variableView = page
				.findView("org.eclipse.debug.ui.VariableView");

		// Fires one STATE change and one CONTENT change for each registered expression. If no
		// expressions exist, no events are fired.
		for (IExpression exp : DebugPlugin.getDefault()
				.getExpressionManager().getExpressions()) {

			DebugPlugin.getDefault().fireDebugEventSet(
					new DebugEvent[] { new DebugEvent(this,
							DebugEvent.CHANGE, DebugEvent.STATE) });

			DebugPlugin.getDefault().fireDebugEventSet(
					new DebugEvent[] { new DebugEvent(this,
							DebugEvent.CHANGE, DebugEvent.CONTENT) });

		}

		if (variableView != null) {
			((VariablesView) variableView).getViewer().refresh();
		}

		// The expression view is also cast to VariablesView so that its viewer can be refreshed
		// the same way.
		if (expressionView != null) {
			((VariablesView) expressionView).getViewer().refresh();
		}

	}

}
