/*
 * Shows disassembled text from an IDisassemblerHandler in a read-only StyledText and colours each
 * line by the type code the handler's map gives its line index. connectToThis must run after
 * createPartControl, because it needs the widget built there. It schedules a UI job that rebuilds
 * the widget and installs a line styler, a redraw hook and a right-click listener. The handler's
 * redraw listeners call redrawExternal, which reloads the text on the display thread and keeps the
 * scroll position. Right-clicking an "I" line stores its address in a static field shared by all
 * instances.
 */
package ru.brineza.debug.view.disassembler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

/**
 * Disassembler view.
 */
public class DisassemblerView extends ViewPart {

	private StyledText text;
	private IDisassemblerHandler handler;
	/**
	 * Set by createPartControl, so getDisassemblerView returns null until some view's control
	 * exists and afterwards returns the latest one.
	 */
	private static DisassemblerView view;
	/**
	 * Hex digits of the last right-clicked instruction address, without its first two characters
	 * and padded to an even length.
	 */
	private static String lastInstructionAddress = "0";

	public static DisassemblerView getDisassemblerView() {
		return view;
	}
	
	@Override
	public void createPartControl(Composite parent) {
		view = this;
		text = new StyledText(parent, SWT.BORDER | SWT.V_SCROLL);
	}

	public void connectToThis(final IDisassemblerHandler handler) {

		this.handler = handler;

		UIJob job = new UIJob("Redraw disassembler") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {

				// Disposing the old widget and building a new one in the same parent also discards
				// the listeners added to it by an earlier connection.
				Composite parent = DisassemblerView.this.text.getParent();
				DisassemblerView.this.text.dispose();
				DisassemblerView.this.text = new StyledText(parent,
						SWT.BORDER | SWT.V_SCROLL);
				// Captured once for the mouse listener, while the styler fetches the map again for
				// every line it styles.
				final Map<Integer, String> ipmMap = handler.getIpmMap();
				DisassemblerView.this.text
						.addLineStyleListener(new MyLineStyleListener(
								DisassemblerView.this.text));
				DisassemblerView.this.text.setText(handler
						.getDisassembledText());

				DisassemblerView.this.text.setEditable(false);
				DisassemblerView.this.text.setAlwaysShowScrollBars(true);

				// drop the widget's own selection listeners
				for (Listener l : DisassemblerView.this.text
						.getListeners(SWT.Selection)) {
					DisassemblerView.this.text.removeListener(SWT.Selection, l);
				}
				// Tab stops are 48 pixels apart.
				DisassemblerView.this.text.setTabs(4 * 12);

				DisassemblerView.this.text.redraw();
				DisassemblerView.this.text.setBlockSelection(true);

				handler.addRedrawListener(new Listener() {
					@Override
					public void handleEvent(Event event) {
						DisassemblerView.this.redrawExternal();
					}
				});

				DisassemblerView.this.text.addMouseListener(new MouseListener() {
					@Override
					public void mouseUp(MouseEvent e) {
					}

					@Override
					public void mouseDown(MouseEvent e) {
						// Only mouse button 3 is handled; other buttons return at once.
						if (e.button != 3) {
							return;
						}
						try {
							// getOffsetAtPoint throws IllegalArgumentException when no character
							// lies under the point; the catch below only prints it.
							int line = DisassemblerView.this.text
									.getLineAtOffset(DisassemblerView.this.text
											.getOffsetAtPoint(new Point(e.x,
													e.y)));

							String type = ipmMap.get(line);
							if ("I".equals(type)) {
								// Takes the first tab-separated field and drops its first two
								// characters, so "0x1a2\tmov" gives "1a2", which the check below
								// pads to "01a2".
								String instructionAddress = DisassemblerView.this.text.getLine(line).split("\t")[0]
										.substring(2);
								if (instructionAddress.length() % 2 == 1) {
									instructionAddress = "0"
											+ instructionAddress;
								}
								lastInstructionAddress = instructionAddress;

								// Any earlier popup menu is disposed before a new empty one
								// replaces it, so the widget holds one menu at a time.
								if (DisassemblerView.this.text.getMenu() != null) {
									DisassemblerView.this.text.getMenu().dispose();
								}
								Menu popupMenu = new Menu(
										DisassemblerView.this.text);

								DisassemblerView.this.text
										.setMenu(popupMenu);
							} else {
								return;
							}
						} catch (IllegalArgumentException iae) {
							iae.printStackTrace();
						}
					}

					@Override
					public void mouseDoubleClick(MouseEvent e) {
					}
				});

				DisassemblerView.this.text.update();
				DisassemblerView.this.text.getParent().layout(true, true);

				return Status.OK_STATUS;
			}
		};
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	@Override
	public void setFocus() {
	}

	public void redrawExternal() {
		// getCurrent is null off the UI thread, so the default display is used instead, and
		// asyncExec runs the reload on its UI thread.
		Display d = Display.getCurrent();
		if (d == null) {
			d = Display.getDefault();
		}
		d.asyncExec(new Runnable() {
			@Override
			public void run() {
				// setText resets scrolling, so the top line index is saved here and restored after
				// the reload.
				int topIndex = DisassemblerView.this.text.getTopIndex();
				DisassemblerView.this.text.setText(DisassemblerView.this.handler
						.getDisassembledText());
				DisassemblerView.this.text.redraw();
				DisassemblerView.this.text.update();
				DisassemblerView.this.text.setTopIndex(topIndex);
				DisassemblerView.this.text.getParent().layout(true, true);
			}
		});
	}

	private class MyLineStyleListener implements LineStyleListener {

		private StyledText source;

		public MyLineStyleListener(StyledText source) {
			this.source = source;
		}

		@Override
		public void lineGetStyle(LineStyleEvent e) {
			Map<Integer, String> ipmMap = DisassemblerView.this.handler.getIpmMap();

			List<StyleRange> styles = new ArrayList<StyleRange>();
			StyleRange styleTxt = new StyleRange();
			styles.add(styleTxt);
			// One style range covers the whole line, so the colours chosen below apply to all of
			// it.
			styleTxt.start = e.lineOffset;
			styleTxt.length = e.lineText.length();

			// Lines with no map entry return before e.styles and the bullet are set, so they get
			// no colour and no number.
			String type=ipmMap.get(source.getLineAtOffset(e.lineOffset));
			if (type==null){
				System.out.println("Cannot be recoloured");
				return;
			}
			if (type.equals("I")) {
				String currentInstruction=DisassemblerView.this.handler.getCurrentInstructionAddress();
				styleTxt.foreground = this.source.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
				// highlight the line of the current instruction
				if (currentInstruction != null
						&& e.lineText.split("\t")[0].equals("0x" + currentInstruction)) {
					styleTxt.background = this.source.getDisplay()
							.getSystemColor(SWT.COLOR_YELLOW);
				}
			} else if (type.equals("P")) {
				styleTxt.foreground = this.source.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
			}else if (type.equals("M")) {
				
				styleTxt.foreground = this.source.getDisplay()
						.getSystemColor(SWT.COLOR_MAGENTA);
			}
			e.styles = styles.toArray(new StyleRange[0]);
			e.bulletIndex = source.getLineAtOffset(e.lineOffset);
			StyleRange style = new StyleRange();
			// Bullet width is 12 pixels per digit of the line count plus one; for example, 99
			// lines give "100", three digits, so 36 pixels.
			style.metrics = new GlyphMetrics(
					0,
					0,
					Integer.toString(source.getLineCount() + 1).length() * 12);
			e.bullet = new Bullet(ST.BULLET_NUMBER, style);
		}
	}
}
