/*
 * A JavaBean holding a diagram's blocks, its connections and its comment. Connections refer to
 * blocks only by name, so block names are what tie the two lists together. Both lists are handed
 * out live, and callers such as the content provider read and edit them directly.
 */
package jp.quasanix.hasctool.core.blockdiagram.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A block diagram: blocks, the connections between them and a comment.
 */
public class BlockDiagram {

	/** The blocks. */
	private List<AbstractBlock> blocks_ = new ArrayList<AbstractBlock>();

	/** The connections. */
	private List<Connection> connections_ = new ArrayList<Connection>();

	/** The comment. */
	private String comment_;

	/** Gives the live list of blocks. */
	public List<AbstractBlock> getBlocks() {
		// Any change made to the returned list is a change to the diagram itself, because no copy
		// is made.
		return blocks_;
	}

	/** Sets the blocks, for XMLDecoder. */
	public void setBlocks(final List<AbstractBlock> blocks) {
		blocks_ = blocks;
	}

	/** Gives the live list of connections. */
	public List<Connection> getConnections() {
		return connections_;
	}

	/** Sets the connections, for XMLDecoder. */
	public void setConnections(final List<Connection> connections) {
		connections_ = connections;
	}

	/** Gives the comment. */
	public String getComment() {
		return comment_;
	}

	/** Sets the comment. */
	public void setComment(final String comment) {
		comment_ = comment;
	}

	/** Adds a block. */
	public void addBlock(final AbstractBlock block) {
		// Appends without checking for a duplicate name or a duplicate object, so keeping names
		// unique is up to the caller.
		blocks_.add(block);
	}

	/** Adds a connection. */
	public void addConnection(final Connection connection) {
		connections_.add(connection);
	}
}
