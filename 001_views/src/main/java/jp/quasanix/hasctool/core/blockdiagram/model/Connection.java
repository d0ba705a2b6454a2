/*
 * A JavaBean pairing the output-side and input-side port references of one link; either side stays
 * null until it is set.
 */
package jp.quasanix.hasctool.core.blockdiagram.model;

/**
 * A connection from one block's output port to another block's input port.
 */
public class Connection {

	/** The output side. */
	private PortReference outputPortReference_;

	/** The input side. */
	private PortReference inputPortReference_;

	/** Gives the output side. */
	public PortReference getOutputPortReference() {
		return outputPortReference_;
	}

	/** Sets the output side. */
	public void setOutputPortReference(final PortReference outputPortReference) {
		// PortReference has no setters, so changing either side, for example after a block is
		// renamed, means setting a new reference.
		outputPortReference_ = outputPortReference;
	}

	/** Gives the input side. */
	public PortReference getInputPortReference() {
		return inputPortReference_;
	}

	/** Sets the input side. */
	public void setInputPortReference(final PortReference inputPortReference) {
		inputPortReference_ = inputPortReference;
	}
}
