/*
 * Holds an immutable highlight record: an arbitrary tag object with the from and to positions it
 * covers, set once in the constructor.
 */
package com.renratra.modules.spellchecker;

public class EvoHighlighterTag {

	private final Object tag;
	private final int from;
	private final int to;

	public EvoHighlighterTag(Object tag, int from, int to) {
		super();
		this.tag = tag;
		this.from = from;
		this.to = to;
	}

	public Object getTag() {
		return tag;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

}
