/*
 * Loads a text file named by the "-disassembly" launch argument into the Disassembler view and
 * reloads it whenever its modification time changes. earlyStartup parses the file once, shows and
 * connects the view on the UI thread, then starts a timer that polls the file; after a successful
 * re-read it fires an empty Event at every redraw listener. read() builds the text, the type map
 * and the current address as new objects and stores them in volatile fields, so each getter the
 * view calls sees a complete old or new value.
 */
package ru.brineza.debug.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import ru.brineza.debug.view.disassembler.DisassemblerView;
import ru.brineza.debug.view.disassembler.IDisassemblerHandler;

/**
 * Example caller: with "-disassembly FILE", shows FILE in the Disassembler view and redraws it when
 * FILE changes. FILE: the current address or an empty line, then a type letter, a space and the text
 * per line.
 */
public class FileDisassemblerHandler implements IDisassemblerHandler, IStartup {

	/**
	 * Set once in earlyStartup; stays null when the flag is absent, and then no timer is started.
	 */
	private File file;
	/**
	 * Modification time seen at the last read attempt; the timer compares the file's current time
	 * against it.
	 */
	private long modified;
	private volatile String text = "";
	/**
	 * Keys are zero-based text line numbers and values the letters "I", "P" or "M"; lines with no
	 * such letter have no key.
	 */
	private volatile Map<Integer, String> ipmMap = new HashMap<Integer, String>();
	/**
	 * Null when the file is empty or its first line is empty.
	 */
	private volatile String currentInstructionAddress;
	/**
	 * Copy-on-write lets the timer thread iterate the listeners without locking while others are
	 * added.
	 */
	private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public void earlyStartup() {
		List<String> args = Arrays.asList(Platform.getApplicationArgs());
		int i = args.indexOf("-disassembly");
		if (i < 0) {
			return;
		}
		// The file path is the argument right after the flag.
		file = new File(args.get(i + 1));
		read();
		// The view must be shown and connected on the UI thread; connectToThis comes after
		// showView so that getDisassemblerView returns the view just opened.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.showView(DisassemblerView.class.getName());
				} catch (PartInitException e) {
					throw new IllegalStateException(e);
				}
				DisassemblerView.getDisassemblerView().connectToThis(FileDisassemblerHandler.this);
			}
		});
		// A daemon timer does not keep the JVM alive; it first checks after 500 ms and then every
		// 500 ms, re-reading only on a new timestamp and notifying only if the read succeeded.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				if (file.lastModified() != modified && read()) {
					for (Listener listener : listeners) {
						listener.handleEvent(new Event());
					}
				}
			}
		}, 500, 500);
	}

	private boolean read() {
		// Recorded before reading, so a failed read is not retried until the timestamp changes
		// again.
		modified = file.lastModified();
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		Map<Integer, String> types = new HashMap<Integer, String>();
		StringBuilder disassembled = new StringBuilder();
		for (int line = 1; line < lines.size(); line++) {
			String fileLine = lines.get(line);
			if (fileLine.matches("[IPM].*")) {
				types.put(line - 1, fileLine.substring(0, 1));
			}
			disassembled.append(line > 1 ? "\n" : "").append(fileLine.length() > 2 ? fileLine.substring(2) : "");
		}
		ipmMap = types;
		text = disassembled.toString();
		currentInstructionAddress = lines.isEmpty() || lines.get(0).isEmpty() ? null : lines.get(0);
		return true;
	}

	public Map<Integer, String> getIpmMap() {
		return ipmMap;
	}

	public String getDisassembledText() {
		return text;
	}

	public void addRedrawListener(Listener listener) {
		listeners.add(listener);
	}

	public String getCurrentInstructionAddress() {
		return currentInstructionAddress;
	}
}
