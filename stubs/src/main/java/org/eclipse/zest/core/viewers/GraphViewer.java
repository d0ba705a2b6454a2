package org.eclipse.zest.core.viewers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.zest.layouts.LayoutAlgorithm;

/**
 * Stand-in for Zest's GraphViewer, which no reachable registry serves: a JFace StructuredViewer
 * over an SWT Canvas that draws each element of its IGraphEntityRelationshipContentProvider as a
 * box and each relationship as an arrow from source to destination, both with the label
 * provider's text, and selects them by mouse.
 */
public class GraphViewer extends StructuredViewer {

	/** Space between a box's border and its text. */
	private static final int PADDING = 6;

	/** How far from an arrow a click still hits it. */
	private static final int HIT_DISTANCE = 4;

	/** The canvas that the graph is drawn on. */
	private final Canvas canvas_;

	/** The box of each element, in the content provider's order. */
	private final Map<Object, Rectangle> boxes_ = new LinkedHashMap<Object, Rectangle>();

	/** Each relationship as {relationship, source, destination}. */
	private final List<Object[]> connections_ = new ArrayList<Object[]>();

	/** The selected elements and relationships, in click order. */
	private final List<Object> selection_ = new ArrayList<Object>();

	/** The layout that applyLayout runs, or null. */
	private LayoutAlgorithm layoutAlgorithm_;

	/** Creates the viewer's canvas in parent. */
	public GraphViewer(final Composite parent, final int style) {
		canvas_ = new Canvas(parent, style | SWT.DOUBLE_BUFFERED);
		canvas_.setBackground(canvas_.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		canvas_.addPaintListener(e -> paint(e.gc));
		canvas_.addListener(SWT.MouseDown, this::mouseDown);
		canvas_.addListener(SWT.Resize, e -> applyLayout());
		hookControl(canvas_);
	}

	/** Takes Zest's node style, which the stand-in does not use. */
	public void setNodeStyle(final int style) {
	}

	/** Takes Zest's connection style, which the stand-in does not use. */
	public void setConnectionStyle(final int style) {
	}

	/** Gives the control that shows the graph. */
	public Control getGraphControl() {
		// Zest returns its Graph widget here, while this stub gives a plain Canvas.
		return canvas_;
	}

	@Override
	public Control getControl() {
		return canvas_;
	}

	/** Sets the layout, and runs it when run is true. */
	public void setLayoutAlgorithm(final LayoutAlgorithm algorithm, final boolean run) {
		layoutAlgorithm_ = algorithm;
		if (run) {
			applyLayout();
		}
	}

	/** Places the boxes with the layout, if one is set. */
	public void applyLayout() {
		if (layoutAlgorithm_ != null) {
			layoutAlgorithm_.applyLayout(boxes_, connections_);
			canvas_.redraw();
		}
	}

	/** Gives the relationships shown. */
	public Object[] getConnectionElements() {
		return connections_.stream().map(c -> c[0]).toArray();
	}

	@Override
	protected void inputChanged(final Object input, final Object oldInput) {
		refresh();
	}

	@Override
	protected void internalRefresh(final Object element) {
		// Only an IGraphEntityRelationshipContentProvider works here, because any other provider
		// fails this cast with ClassCastException. Zest's viewer also accepts
		// IGraphContentProvider and IGraphEntityContentProvider.
		IGraphEntityRelationshipContentProvider provider = (IGraphEntityRelationshipContentProvider) getContentProvider();
		if (provider == null) {
			return;
		}
		// Boxes already shown keep their places; new ones go below them.
		Map<Object, Rectangle> known = new HashMap<Object, Rectangle>(boxes_);
		boxes_.clear();
		connections_.clear();
		int bottom = 0;
		GC gc = new GC(canvas_);
		for (Object entity : provider.getElements(getInput())) {
			Point size = gc.textExtent(getText(entity));
			Rectangle box = known.getOrDefault(entity, new Rectangle(PADDING, bottom + PADDING, 0, 0));
			box.width = size.x + 2 * PADDING;
			box.height = size.y + 2 * PADDING;
			boxes_.put(entity, box);
			bottom = Math.max(bottom, box.y + box.height);
		}
		gc.dispose();
		for (Object source : boxes_.keySet()) {
			for (Object destination : boxes_.keySet()) {
				Object[] relationships = provider.getRelationships(source, destination);
				for (Object relationship : (relationships != null) ? relationships : new Object[0]) {
					connections_.add(new Object[] { relationship, source, destination });
				}
			}
		}
		canvas_.redraw();
	}

	@Override
	protected List<Object> getSelectionFromWidget() {
		return new ArrayList<Object>(selection_);
	}

	@Override
	protected void setSelectionToWidget(@SuppressWarnings("rawtypes") final List items, final boolean reveal) {
		selection_.clear();
		for (Object item : (items != null) ? items : List.of()) {
			if (boxes_.containsKey(item) || connections_.stream().anyMatch(c -> c[0].equals(item))) {
				selection_.add(item);
			}
		}
		canvas_.redraw();
	}

	@Override
	public void reveal(final Object element) {
	}

	@Override
	protected Widget doFindInputItem(final Object element) {
		return null;
	}

	@Override
	protected Widget doFindItem(final Object element) {
		// Always null in this stub, so StructuredViewer finds no item for an element and update of
		// one element does nothing. Zest maps each element to its node or connection item.
		return null;
	}

	@Override
	protected void doUpdateItem(final Widget item, final Object element, final boolean fullMap) {
	}

	/** A left click selects what it hits, Ctrl+click adds it, a click on empty space clears. */
	private void mouseDown(final Event event) {
		if (event.button != 1) {
			return;
		}
		Object hit = itemAt(event.x, event.y);
		if ((hit == null) || ((event.stateMask & SWT.CTRL) == 0)) {
			selection_.clear();
		}
		if ((hit != null) && !selection_.contains(hit)) {
			selection_.add(hit);
		}
		canvas_.redraw();
		ISelection selection = getSelection();
		updateSelection(selection);
		firePostSelectionChanged(new SelectionChangedEvent(this, selection));
	}

	/** Gives the box or arrow at a point, or null. */
	private Object itemAt(final int x, final int y) {
		for (Map.Entry<Object, Rectangle> e : boxes_.entrySet()) {
			if (e.getValue().contains(x, y)) {
				return e.getKey();
			}
		}
		for (Object[] c : connections_) {
			Point from = start(c);
			Point to = end(c);
			double dx = to.x - from.x;
			double dy = to.y - from.y;
			double t = Math.max(0, Math.min(1, ((x - from.x) * dx + (y - from.y) * dy) / Math.max(1, dx * dx + dy * dy)));
			if (Math.hypot(from.x + t * dx - x, from.y + t * dy - y) <= HIT_DISTANCE) {
				return c[0];
			}
		}
		return null;
	}

	/** The right middle of a connection's source box. */
	private Point start(final Object[] connection) {
		Rectangle b = boxes_.get(connection[1]);
		return new Point(b.x + b.width, b.y + b.height / 2);
	}

	/** The left middle of a connection's destination box. */
	private Point end(final Object[] connection) {
		Rectangle b = boxes_.get(connection[2]);
		return new Point(b.x, b.y + b.height / 2);
	}

	/** The label provider's text of an element or relationship. */
	private String getText(final Object item) {
		String text = ((ILabelProvider) getLabelProvider()).getText(item);
		return (text != null) ? text : "";
	}

	/** Draws the arrows, then the boxes, the selected ones highlighted. */
	private void paint(final GC gc) {
		Color highlight = new Color(0, 90, 200);
		for (Object[] c : connections_) {
			Point from = start(c);
			Point to = end(c);
			gc.setForeground(selection_.contains(c[0]) ? highlight : gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
			gc.setLineWidth(selection_.contains(c[0]) ? 2 : 1);
			gc.drawLine(from.x, from.y, to.x, to.y);
			double angle = Math.atan2(to.y - from.y, to.x - from.x);
			for (double side : new double[] { -0.4, 0.4 }) {
				gc.drawLine(to.x, to.y, to.x - (int) (10 * Math.cos(angle + side)), to.y - (int) (10 * Math.sin(angle + side)));
			}
			Point extent = gc.textExtent(getText(c[0]));
			gc.drawText(getText(c[0]), (from.x + to.x - extent.x) / 2, (from.y + to.y) / 2 - extent.y, true);
		}
		gc.setLineWidth(1);
		for (Map.Entry<Object, Rectangle> e : boxes_.entrySet()) {
			boolean selected = selection_.contains(e.getKey());
			gc.setBackground(selected ? highlight : new Color(255, 255, 210));
			gc.setForeground(gc.getDevice().getSystemColor(selected ? SWT.COLOR_WHITE : SWT.COLOR_BLACK));
			gc.fillRectangle(e.getValue());
			gc.drawRectangle(e.getValue());
			gc.drawText(getText(e.getKey()), e.getValue().x + PADDING, e.getValue().y + PADDING, true);
		}
	}
}
