/*
 * Feeds a Zest graph viewer from the widget's diagram. getElements turns each BeanBlock into a
 * node object and records it by block name, and getRelationships finds the connections whose block
 * names match a node pair. Node and connection objects are cached by the identity of their model
 * objects, so the viewer gets the same object for the same block or connection on every call.
 * Blocks other than BeanBlock are not shown.
 */
package jp.quasanix.hasctool.ui.views.grapheditor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quasanix.hasctool.core.blockdiagram.model.AbstractBlock;
import jp.quasanix.hasctool.core.blockdiagram.model.BeanBlock;
import jp.quasanix.hasctool.core.blockdiagram.model.Connection;

import org.eclipse.zest.core.viewers.IGraphEntityRelationshipContentProvider;

/**
 * ブロック図をビューアに与えるプロバイダ.
 */
public class BlockDiagramContentProvider implements IGraphEntityRelationshipContentProvider {

	/** アクティビティ編集用ウィジェット. */
	private BlockDiagramGraphWidget bdg_;

	/** The object of each block name, as of the last getElements. */
	private Map<String, BeanBlockObject> blockObjMap_ = new LinkedHashMap<String, BeanBlockObject>();

	/** The objects made so far, so that a block or connection keeps its object across refreshes. */
	private Map<Object, Object> objects_ = new IdentityHashMap<Object, Object>();

	/** Provides the diagram of the widget. */
	public BlockDiagramContentProvider(final BlockDiagramGraphWidget bdg) {
		bdg_ = bdg;
	}

	/** Gives one BeanBlockObject per BeanBlock of the diagram. */
	@Override
	public Object[] getElements(final Object inputElement) {
		// A fresh map on each call drops the names of removed or renamed blocks, and insertion
		// order keeps the diagram's block order; if two blocks share a name, only the later one is
		// kept.
		blockObjMap_ = new LinkedHashMap<String, BeanBlockObject>();
		for (AbstractBlock block : bdg_.getBlockDiagram().getBlocks()) {
			if (block instanceof BeanBlock) {
				blockObjMap_.put(block.getName(),
						(BeanBlockObject) objects_.computeIfAbsent(block, b -> new BeanBlockObject(bdg_, (BeanBlock) b)));
			}
		}
		return blockObjMap_.values().toArray();
	}

	/** Gives one ConnectionObject per connection from source to destination. */
	@Override
	public Object[] getRelationships(final Object source, final Object destination) {
		List<Object> relationships = new ArrayList<Object>();
		for (Connection c : bdg_.getBlockDiagram().getConnections()) {
			// Matching looks at block names only, so every connection between the two blocks
			// becomes a relationship, whatever its ports and including repeats.
			if (c.getOutputPortReference().getBlockName().equals(((IBlockObject) source).getBlock().getName())
					&& c.getInputPortReference().getBlockName().equals(((IBlockObject) destination).getBlock().getName())) {
				// Keyed by the Connection object itself, so two connections with identical ports
				// still get separate edge objects.
				relationships.add(objects_.computeIfAbsent(c, k -> new ConnectionObject(c)));
			}
		}
		return relationships.toArray();
	}

	/** Gives the object of each block name. */
	public Map<String, BeanBlockObject> getBlockObjMap() {
		// Holds the map from the most recent getElements; the map is replaced rather than updated,
		// so a reference kept across a refresh goes stale.
		return blockObjMap_;
	}
}
