/*
 * Records the line and stream index of an ANTLR token. Positions order by token index alone, so
 * the line plays no part in comparison.
 */
package com.siemens.polarion.rt.parsers.java;

import org.antlr.v4.runtime.Token;
import org.jetbrains.annotations.NotNull;

/**
 * Tree node with corresponding token on specific line
 */
public class RtTokenPosition implements Comparable
{
	private final int line;
	private final int tokenIndex;

	public RtTokenPosition(@NotNull Token token) {
		this.line = token.getLine();
		this.tokenIndex = token.getTokenIndex();
	}

	public int getLine() {
		return line;
	}

	public int getTokenIndex() {
		return tokenIndex;
	}

	@Override
	public int compareTo(Object o) {
		// Any object that is not an RtTokenPosition compares as smaller than this one.
		if (!(o instanceof RtTokenPosition)) {
			return 1;
		}
		RtTokenPosition other = (RtTokenPosition)o;

		// For example, index 5 against index 12 gives -7, so the earlier token sorts first.
		return this.tokenIndex - other.tokenIndex;
	}
}
