package org.eclipse.zest.layouts.algorithms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
			columns.put(box, 0);
		}
		// As many passes as boxes settle every chain; a cycle stops at the last column.
		for (int pass = 0; pass < boxes.size(); ++pass) {
			for (Object[] c : connections) {
				if (c[1] != c[2]) {
					columns.put(c[2], Math.min(boxes.size() - 1, Math.max(columns.get(c[2]), columns.get(c[1]) + 1)));
				}
			}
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
}
