package jp.quasanix.hasctool.ui.views.grapheditor;

import jp.quasanix.hasctool.core.blockdiagram.model.AbstractBlock;

/**
 * ブロックとして表示されるオブジェクト.
 */
public interface IBlockObject {

	/** Gives the block shown. */
	AbstractBlock getBlock();
}
