/*
 * JUnit tests that run inside a live workbench, covering the unit type toggle (command, toolbar
 * items, Variables view action, debug events) and the Disassembler view. The test class is also
 * the view's handler: connect() shows the view, connects this object and waits on a latch counted
 * down when the view reads the text, then takes the view's private StyledText by reflection. Style
 * checks call StyledText's non-public getLineStyleData to get the event the view's style listener
 * fills. All widget and workbench calls go through display.syncExec or syncCall, since the tests
 * run off the UI thread.
 */
package ru.brineza.debug.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import ru.brineza.debug.ui.UnitTypeManager;
import ru.brineza.debug.ui.UnitTypeManager.UnitType;
import ru.brineza.debug.view.disassembler.DisassemblerView;
import ru.brineza.debug.view.disassembler.IDisassemblerHandler;

/** One test a job of both plug-ins; the unit type tests start and end on hex. */
class JobsTest implements IDisassemblerHandler {

	private Display display = Display.getDefault();
	private UnitTypeManager manager = UnitTypeManager.getDefault();
	private Map<Integer, String> ipmMap = new HashMap<>(Map.of(0, "I", 1, "I", 2, "P", 3, "M"));
	/**
	 * Five lines plus 45 "label:" lines make 50, enough for the view to scroll so the top line can
	 * be set to 20.
	 */
	private String text = "0x1000\tmov r0, r1\n0x1004\tadd r0, r0, #1\nmain:\n; comment\nplain" + "\nlabel:".repeat(45);
	/**
	 * The listener the view registered last; the redraw test calls it directly.
	 */
	private Listener redrawListener;
	private StyledText styledText;
	/** Counted down when the view reads the text. */
	private CountDownLatch shown = new CountDownLatch(1);

	/** Toggles first with the Expressions view closed, then shows it. */
	@Test
	void commandTogglesTypeAndRelabelsItsToolbarItem() throws Exception {
		// Hiding the Expressions view makes the first toggle happen with it closed;
		// expressionsToolItemTexts then reopens it through showView.
		display.syncExec(() -> page().hideView(page().findView("org.eclipse.debug.ui.ExpressionView")));
		executeCommand();
		// The type starts on hex, so one toggle gives dec and a second gives hex again.
		assertEquals(UnitType.dec, manager.getType());
		assertTrue(expressionsToolItemTexts().contains("dec"));
		executeCommand();
		assertEquals(UnitType.hex, manager.getType());
		assertTrue(expressionsToolItemTexts().contains("hex"));
	}

	@Test
	void variablesActionTogglesTypeAndItsLabelAndFollowsTheCommand() throws Exception {
		IAction action = display.syncCall(() -> ((ActionContributionItem) toolBar("org.eclipse.debug.ui.VariableView")
				.find("ru.brineza.debug.ui.unitTypeAction")).getAction());
		// The action toggles to dec; the command then switches back to hex without the action, and
		// selectionChanged must relabel the action to the type now in force.
		display.syncExec(action::run);
		assertEquals(UnitType.dec, manager.getType());
		assertEquals("dec", action.getText());
		executeCommand();
		display.syncExec(() -> ((ISelectionListener) action).selectionChanged(null, StructuredSelection.EMPTY));
		assertEquals("hex", action.getText());
	}

	@Test
	void typeChangeFiresStateAndContentEventsPerWatchExpression() throws Exception {
		IExpressionManager expressions = DebugPlugin.getDefault().getExpressionManager();
		// Setting the type with no watch expressions must fire nothing from the manager; with two
		// watches it must fire a state change and then a content change for each, in order.
		assertEquals(List.of(), eventsOfTypeChange());
		IExpression[] watches = { expressions.newWatchExpression("a"), expressions.newWatchExpression("b") };
		expressions.addExpressions(watches);
		// Kind and detail are ORed, matching what eventsOfTypeChange records.
		int state = DebugEvent.CHANGE | DebugEvent.STATE;
		int content = DebugEvent.CHANGE | DebugEvent.CONTENT;
		assertEquals(List.of(state, content, state, content), eventsOfTypeChange());
		expressions.removeExpressions(watches);
	}

	@Test
	void showsHandlersTextColouredByLineTypeAndNumbered() throws Exception {
		connect();
		assertEquals(color(SWT.COLOR_DARK_GRAY), style(0).foreground);
		assertNull(style(0).background);
		assertEquals(color(SWT.COLOR_YELLOW), style(1).background);
		assertEquals(color(SWT.COLOR_DARK_GREEN), style(2).foreground);
		assertEquals(color(SWT.COLOR_MAGENTA), style(3).foreground);
		assertNull(lineStyle(4, "styles"));
		// The M line carries a numbered bullet with index 3.
		assertEquals(ST.BULLET_NUMBER, ((Bullet) lineStyle(3, "bullet")).type);
		assertEquals(3, lineStyle(3, "bulletIndex"));
		assertNull(lineStyle(4, "bullet"));
	}

	@Test
	void redrawRequestShowsNewTextAndKeepsTopLine() throws Exception {
		connect();
		// The view must keep this top line across the redraw.
		display.syncExec(() -> styledText.setTopIndex(20));
		text = text.replace("r1", "r2");
		// A fresh latch, so the wait below ends only when the view re-reads the text after the
		// redraw request.
		shown = new CountDownLatch(1);
		redrawListener.handleEvent(new Event());
		assertTrue(shown.await(10, TimeUnit.SECONDS));
		assertEquals(text, display.syncCall(styledText::getText));
		assertEquals(20, display.syncCall(styledText::getTopIndex));
	}

	@Test
	void rightClickOnInstructionLineGivesPopupMenu() throws Exception {
		connect();
		display.syncExec(() -> {
			mouseDown(2, 3);
			mouseDown(0, 1);
		});
		assertNull(display.syncCall(styledText::getMenu));
		display.syncExec(() -> mouseDown(0, 3));
		assertNotNull(display.syncCall(styledText::getMenu));
	}

	/** Kind | detail of the manager's events, up to an event fired after the change. */
	private List<Integer> eventsOfTypeChange() throws InterruptedException {
		// Copy-on-write because the listener adds from the debug event dispatch thread while this
		// thread reads the result.
		List<Integer> events = new CopyOnWriteArrayList<>();
		CountDownLatch dispatched = new CountDownLatch(1);
		// The marker event, whose source is the latch itself, is fired after the change; since
		// event sets are dispatched in the order fired, by the time it arrives the manager's
		// events are recorded.
		IDebugEventSetListener listener = set -> {
			for (DebugEvent event : set) {
				if (event.getSource() == manager) {
					events.add(event.getKind() | event.getDetail());
				} else if (event.getSource() == dispatched) {
					dispatched.countDown();
				}
			}
		};
		DebugPlugin.getDefault().addDebugEventListener(listener);
		// Sets hex, the type the tests start and end on, so only the events matter, not a change
		// of value.
		display.syncExec(() -> manager.setType(UnitType.hex));
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(dispatched, DebugEvent.CHANGE) });
		assertTrue(dispatched.await(10, TimeUnit.SECONDS));
		DebugPlugin.getDefault().removeDebugEventListener(listener);
		return events;
	}

	private void executeCommand() throws Exception {
		// Runs the command by id with no trigger event, as a key binding or menu would.
		display.syncCall(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("ru.brineza.debug.ui.unitType", null));
	}

	private List<String> expressionsToolItemTexts() throws Exception {
		return display.syncCall(() -> Arrays.stream(toolBar("org.eclipse.debug.ui.ExpressionView").getControl().getItems())
				.map(ToolItem::getText).toList());
	}

	private ToolBarManager toolBar(String viewId) throws Exception {
		// showView opens or activates the view, so the toolbar exists even after the view was
		// hidden.
		return (ToolBarManager) page().showView(viewId).getViewSite().getActionBars().getToolBarManager();
	}

	private IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Shows the view, connected to this handler: I, current I, P, M, a line with no type, then P lines. */
	private void connect() throws Exception {
		for (int line = 5; line < 50; line++) {
			ipmMap.put(line, "P");
		}
		DisassemblerView view = display.syncCall(() -> (DisassemblerView) page().showView(DisassemblerView.class.getName()));
		// The view's static accessor must return the instance the page opened.
		assertSame(view, DisassemblerView.getDisassemblerView());
		view.connectToThis(this);
		// The view may read the handler later than connectToThis returns; the latch waits for
		// getDisassembledText.
		assertTrue(shown.await(10, TimeUnit.SECONDS));
		// The view keeps its StyledText in the private field "text".
		Field field = DisassemblerView.class.getDeclaredField("text");
		field.setAccessible(true);
		styledText = display.syncCall(() -> (StyledText) field.get(view));
		assertEquals(text, display.syncCall(styledText::getText));
	}

	private void mouseDown(int line, int button) {
		// Pixel position of the line's first character, moved 2 px inside it below.
		Point location = styledText.getLocationAtOffset(styledText.getOffsetAtLine(line));
		Event event = new Event();
		event.button = button;
		event.x = location.x + 2;
		event.y = location.y + 2;
		// Delivers the event straight to the widget's listeners, without a real mouse click.
		styledText.notifyListeners(SWT.MouseDown, event);
	}

	/** A field of the event that the view's style listener fills as the widget draws a line. */
	private Object lineStyle(int line, String field) throws Exception {
		// Given a line's start offset and text, this non-public method returns the event the style
		// listeners filled for it.
		Method getLineStyleData = StyledText.class.getDeclaredMethod("getLineStyleData", int.class, String.class);
		getLineStyleData.setAccessible(true);
		Object event = display.syncCall(() -> getLineStyleData.invoke(styledText, styledText.getOffsetAtLine(line),
				styledText.getLine(line)));
		Field eventField = event.getClass().getDeclaredField(field);
		eventField.setAccessible(true);
		return eventField.get(event);
	}

	private StyleRange style(int line) throws Exception {
		// The first style range of the line; it fails if the line has none.
		return ((StyleRange[]) lineStyle(line, "styles"))[0];
	}

	private Object color(int id) {
		// System colours are fetched on the UI thread and compared by equality with what the view
		// set.
		return display.syncCall(() -> display.getSystemColor(id));
	}

	public Map<Integer, String> getIpmMap() {
		return ipmMap;
	}

	public String getDisassembledText() {
		// Counted down on each read, so a wait ends at the first read after the latch is replaced.
		shown.countDown();
		return text;
	}

	public void addRedrawListener(Listener listener) {
		// Only the last listener is kept; the redraw test calls it directly.
		redrawListener = listener;
	}

	public String getCurrentInstructionAddress() {
		return "1004";
	}
}
