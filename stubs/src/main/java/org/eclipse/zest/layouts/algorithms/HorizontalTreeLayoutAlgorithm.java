/*
 * Lays boxes out left to right: column gives each box the longest chain of incoming connections
 * before it, then applyLayout makes each column as wide as its widest box plus the gap and stacks
 * the boxes of a column top to bottom.
 */
package org.eclipse.zest.layouts.algorithms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.zest.layouts.LayoutAlgorithm;

/**
 * Stand-in for Zest's HorizontalTreeLayoutAlgorithm: a left-to-right tree, sources at the left,
 * each box one column right of the boxes that point to it, siblings stacked.
 */
public class HorizontalTreeLayoutAlgorithm implements LayoutAlgorithm {

	/** Space around and between the boxes. */
	private static final int SPACING = 30;

	/** Space between two columns. */
	private static final int COLUMN_GAP = 160;

	/** Takes Zest's layout style, which the stand-in does not use. */
	public HorizontalTreeLayoutAlgorithm(final int style) {
	}

	@Override
	public void applyLayout(final Map<Object, Rectangle> boxes, final List<Object[]> connections) {
		Map<Object, Integer> columns = new HashMap<Object, Integer>();
		for (Object box : boxes.keySet()) {
			column(box, connections, columns, new HashSet<Object>());
		}
		int[] lefts = new int[boxes.size() + 1];
		int[] tops = new int[boxes.size()];
		for (Map.Entry<Object, Rectangle> e : boxes.entrySet()) {
			int column = columns.get(e.getKey());
			lefts[column + 1] = Math.max(lefts[column + 1], e.getValue().width + COLUMN_GAP);
		}
		for (int i = 1; i < lefts.length; ++i) {
			lefts[i] += lefts[i - 1];
		}
		for (Map.Entry<Object, Rectangle> e : boxes.entrySet()) {
			int column = columns.get(e.getKey());
			e.getValue().x = SPACING + lefts[column];
			e.getValue().y = SPACING + tops[column];
			tops[column] += e.getValue().height + SPACING;
		}
	}

	/** One column right of the boxes that point to it; an arrow back into the path followed is left out. */
	private int column(final Object box, final List<Object[]> connections, final Map<Object, Integer> columns,
			final Set<Object> path) {
		Integer known = columns.get(box);
		if (known != null) {
			return known;
		}
		path.add(box);
		int column = 0;
		for (Object[] c : connections) {
			if ((c[2] == box) && !path.contains(c[1])) {
				column = Math.max(column, column(c[1], connections, columns, path) + 1);
			}
		}
		path.remove(box);
		columns.put(box, column);
		return column;
	}
}
