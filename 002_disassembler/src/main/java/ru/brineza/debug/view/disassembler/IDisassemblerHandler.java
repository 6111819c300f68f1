package ru.brineza.debug.view.disassembler;

import java.util.Map;

import org.eclipse.swt.widgets.Listener;

/**
 * Supplies the disassembled text and line types shown by the disassembler view.
 */
public interface IDisassemblerHandler {
	/**
	 * Maps a zero-based line index to its type: "I", "P" or "M".
	 */
	public Map<Integer, String> getIpmMap();

	public String getDisassembledText();

	public void addRedrawListener(Listener listener);

	/**
	 * Address without the "0x" prefix, or null.
	 */
	public String getCurrentInstructionAddress();
}
