/*
 * Holds the name and comment that every diagram block shares. It also builds port references keyed
 * by the block's name, which is the only way connections point at blocks.
 */
package jp.quasanix.hasctool.core.blockdiagram.model;

/**
 * A block of a block diagram.
 */
public abstract class AbstractBlock {

	/** The block's name, unique in its diagram. */
	private String name_;

	/** The comment. */
	private String comment_;

	/** Gives the name. */
	public String getName() {
		return name_;
	}

	/** Sets the name. */
	public void setName(final String name) {
		name_ = name;
	}

	/** Gives the comment. */
	public String getComment() {
		return comment_;
	}

	/** Sets the comment. */
	public void setComment(final String comment) {
		comment_ = comment;
	}

	/** Gives the reference to the port of this block with the name. */
	public PortReference getPortByName(final String portName) {
		// The reference copies the current name string, so a later setName leaves references made
		// earlier naming the old block name.
		return new PortReference(name_, portName);
	}
}
