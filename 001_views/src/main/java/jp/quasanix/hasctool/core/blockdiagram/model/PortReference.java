/*
 * An immutable value that names a port by block name and port name. Equality and hashing cover
 * both names, so two references compare by content.
 */
package jp.quasanix.hasctool.core.blockdiagram.model;

import java.beans.ConstructorProperties;
import java.util.Objects;

/**
 * A port of a block, named by the block's name and the port's name.
 */
public class PortReference {

	/** The block's name. */
	private final String blockName_;

	/** The port's name. */
	private final String portName_;

	/** Creates a reference to a port of a block. */
	@ConstructorProperties({ "blockName", "portName" })
	public PortReference(final String blockName, final String portName) {
		// The ConstructorProperties annotation lets XMLDecoder rebuild this setter-less object
		// through the constructor, matched to the getters blockName and portName.
		blockName_ = blockName;
		portName_ = portName;
	}

	/** Gives the block's name. */
	public String getBlockName() {
		return blockName_;
	}

	/** Gives the port's name. */
	public String getPortName() {
		return portName_;
	}

	/** Equal when both the block name and the port name are. */
	@Override
	public boolean equals(final Object obj) {
		// Objects.equals treats two null names as equal, so references with null names still
		// compare without throwing.
		return (obj instanceof PortReference) && Objects.equals(blockName_, ((PortReference) obj).blockName_)
				&& Objects.equals(portName_, ((PortReference) obj).portName_);
	}

	/** Hashes both names. */
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal references land in the same
		// hash bucket.
		return Objects.hash(blockName_, portName_);
	}
}
