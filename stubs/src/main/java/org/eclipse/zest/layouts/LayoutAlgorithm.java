package org.eclipse.zest.layouts;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Stand-in for Zest's LayoutAlgorithm: places the boxes of a graph.
 */
public interface LayoutAlgorithm {

	/** Moves the boxes; each connection is {relationship, source, destination}. */
	void applyLayout(Map<Object, Rectangle> boxes, List<Object[]> connections);
}
