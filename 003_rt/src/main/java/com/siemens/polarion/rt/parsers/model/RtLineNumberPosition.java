package com.siemens.polarion.rt.parsers.model;

import com.siemens.polarion.rt.parsers.api.model.RtPosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of RtPosition interface, which can be represented as a
 * single line number
 *
 */
public class RtLineNumberPosition implements RtPosition
{
	/** line position in a file starting from 1 */
	private final int lineNumber;

	/**
	 * Non-numeric text throws NumberFormatException; the parsed value then goes through the same
	 * positive check.
	 */
	public RtLineNumberPosition(@NotNull String lineNumber) {
		this(Integer.valueOf(lineNumber));
	}

	/**
	 * Lines start at 1, so 0 and negative values are rejected.
	 */
	public RtLineNumberPosition(int lineNumber) {
		if (lineNumber <= 0) {
			throw new IllegalArgumentException("Unable to create position with non-positive line number");
		}
		this.lineNumber = lineNumber;
	}

	@NotNull
	@Override
	public String value() {
		return String.valueOf(lineNumber);
	}

	/**
	 * Never returns null here, despite the annotation.
	 */
	@Nullable
	@Override
	public Integer lineNumber() {
		return lineNumber;
	}

	@Override
	public String toString() {
		return "line " + lineNumber;
	}
}
