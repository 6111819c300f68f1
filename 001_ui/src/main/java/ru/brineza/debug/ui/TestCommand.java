/*
 * Provides a workbench command handler that switches the shared display unit between hex and dec,
 * and labels its menu or toolbar elements with the current unit. execute advances the unit held by
 * the UnitTypeManager singleton and then asks the command service to refresh this command's
 * elements, which calls back into updateElement to redraw the label.
 */
package ru.brineza.debug.ui;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

import ru.brineza.debug.ui.UnitTypeManager.UnitType;

public class TestCommand extends AbstractHandler implements IElementUpdater {

	private UnitTypeManager manager = UnitTypeManager.getDefault();

	public Object execute(ExecutionEvent event) throws ExecutionException {

		/* Change unit type here */
		UnitType[] types = UnitType.values();
		// Moves to the next enum constant and wraps around: from hex (index 0) to dec (index 1),
		// and from dec to (1 + 1) % 2 = 0, hex again.
		for (int i = 0; i < types.length; i++) {
			if (manager.getType() == types[i]){
				manager.setType(types[(i + 1) % types.length]);
				// Without this break, the new type would match the next index and be advanced a
				// second time.
				break;
			}
		}

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		ICommandService commandService = window
				.getService(ICommandService.class);
		// A null filter refreshes every element bound to this command id, so each one is passed
		// through updateElement.
		commandService.refreshElements(event.getCommand().getId(), null);

		return null;
	}

	public void updateElement(UIElement element, Map parameters) {
		element.setText(manager.getType().toString());
	}

}
