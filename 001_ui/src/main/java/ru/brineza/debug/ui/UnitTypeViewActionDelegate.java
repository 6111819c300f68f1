/*
 * Provides a view toolbar action that cycles the same shared hex or dec unit as the command
 * handler, and shows the current unit as the action's text.
 */
package ru.brineza.debug.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import ru.brineza.debug.ui.UnitTypeManager.UnitType;

public class UnitTypeViewActionDelegate implements IViewActionDelegate {

	private UnitTypeManager manager = UnitTypeManager.getDefault();

	public void init(IViewPart view) {

		
		
	}

	public void run(IAction action) {

		
		/* Change unit type here */
		UnitType[] types = UnitType.values();
		for (int i = 0; i < types.length; i++) {
			if (manager.getType() == types[i]){
				// Same wrap-around cycle as the command handler: hex goes to dec, and dec goes to
				// hex.
				manager.setType(types[(i + 1) % types.length]);
				break;
			}
		}

		action.setText(manager.getType().toString());

	}

	public void selectionChanged(IAction action, ISelection selection) {

		// Resyncs the label with the shared unit, which the command handler may have changed in
		// the meantime.
		action.setText(manager.getType().toString());

	}

}
