/*
 * Hosts the graph view of a block diagram together with a vertical toolbar for editing it. The
 * toolbar adds bean blocks by class name, connects two selected blocks through fixed output and
 * input port names, deletes the selected blocks and connections, and edits the diagram comment.
 * Every edit changes the BlockDiagram model directly, then asks the editor to regenerate its text
 * and the viewer to refresh and relayout. setBlockDiagram must be called before the toolbar is
 * used, because the handlers read the diagram and the content provider that buildDiagram creates.
 */
package jp.quasanix.hasctool.ui.views.grapheditor;

import java.beans.PropertyDescriptor;
import java.util.Iterator;

import jp.quasanix.hasctool.core.blockdiagram.model.AbstractBlock;
import jp.quasanix.hasctool.core.blockdiagram.model.BeanBlock;
import jp.quasanix.hasctool.core.blockdiagram.model.BlockDiagram;
import jp.quasanix.hasctool.core.blockdiagram.model.Connection;
import jp.quasanix.hasctool.core.blockdiagram.model.PortReference;
import jp.quasanix.hasctool.core.messaging.MessageConnector;
import jp.quasanix.hasctool.core.messaging.MessageProcessor;
import jp.quasanix.hasctool.ui.util.UIUtil;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.zest.core.viewers.GraphViewer;
import org.eclipse.zest.layouts.algorithms.HorizontalTreeLayoutAlgorithm;

/**
 * アクティビティ編集用のウィジェット.
 */
public class BlockDiagramGraphWidget extends Composite {

	/**
	 * ロガー.
	 */
	private static final Log LOG = LogFactory.getLog(BlockDiagramGraphWidget.class);

	/**
	 * ビューア.
	 */
	private GraphViewer graphView_;

	/**
	 * ブロック図.
	 */
	private BlockDiagram blockDiagram_;

	/**
	 * モデルとGUI間のプロバイダ.
	 */
	private BlockDiagramContentProvider contentProvider_;

	/**
	 * モデルとGUI間のプロバイダ.
	 */
	private BlockDiagramLabelProvider labelProvider_;

	/**
	 * アクティビティエディタ.
	 */
	private BlockDiagramEditor editor_;

	/**
	 * ツールバー.
	 */
	private ToolBar toolBar_;

	/**
	 * 入力した直前のクラス名.
	 */
	private String prevInputClassName_ = "";

	/**
	 * コンストラクタ.
	 * 
	 * @param editor
	 *            アクティビティエディタ
	 * @param parent
	 *            親コンポジット
	 * @param style
	 *            スタイル
	 */
	public BlockDiagramGraphWidget(final BlockDiagramEditor editor, final Composite parent, final int style) {
		super(parent, style);

		// レイアウト
		setLayout(new FormLayout());

		// ツールバー
		toolBar_ = new ToolBar(this, SWT.VERTICAL);
		// The toolbar is pinned to the right edge from top to bottom; the graph control is later
		// attached to its left side.
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 1);
		fd.right = new FormAttachment(100, -1);
		fd.bottom = new FormAttachment(100, -1);
		toolBar_.setLayoutData(fd);

		// ツールバーアイテム
		// +B
		ToolItem ti = new ToolItem(toolBar_, SWT.NONE);
		ti.setText("+B");
		ti.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {

				// The dialog is prefilled with the last class name that was added successfully.
				InputDialog dlg = new InputDialog(getShell(), Messages.BlockDiagramGraphWidget_NewBlock,
						Messages.BlockDiagramGraphWidget_NewBlockMsg, prevInputClassName_, null);
				if (dlg.open() != Dialog.OK) {
					return;
				}
				String clsName = dlg.getValue();

				// クラス存在チェック
				Class<?> cls;
				try {
					// The class must be loadable; otherwise the exception text is shown and
					// nothing is added.
					cls = Class.forName(clsName);
				} catch (ClassNotFoundException ex) {
					UIUtil.showMessageDialog(getShell(), ex.toString());
					return;
				}

				// ブロック名を生成(SIMPLE_CLASS_NAME+id)
				String name = "";
				// Tries the simple class name with suffixes 1 to 999 and takes the first one not
				// yet in the content provider's map, e.g. with Foo1 and Foo2 taken it picks Foo3;
				// if all are taken, name keeps the last one tried.
				for (int i = 1; i < 1000; ++i) {
					name = cls.getSimpleName() + i;
					if (!contentProvider_.getBlockObjMap().containsKey(name)) {
						break;
					}
				}

				// ブロックを生成
				BeanBlock bb = new BeanBlock();
				bb.setName(name);
				bb.setRuntimeClassName(clsName);

				// ブロックを追加
				blockDiagram_.addBlock(bb);

				// 変更
				editor_.updateText();
				updateDiagram();

				// 追加したものを選択状態に変更
				IBlockObject bbo = contentProvider_.getBlockObjMap().get(name);
				// Selection happens only if the content provider's map has an entry under the new
				// name after the refresh.
				if (bbo != null) {
					selectObjects(bbo);
				}

				// 直前のクラス名として保持
				prevInputClassName_ = clsName;
			}
		});

		// +C
		ToolItem ti1 = new ToolItem(toolBar_, SWT.NONE);
		ti1.setText("+C");
		ti1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {

				// 選択しているオブジェクト
				IStructuredSelection sel = (IStructuredSelection) graphView_.getSelection();

				// 選択が２つのブロックでない場合はメッセージを表示
				Object[] objs = sel.toArray();
				// Exactly two block objects must be selected; the first in the selection becomes
				// the source and the second the target.
				if ((objs.length != 2) || !(objs[0] instanceof IBlockObject) || !(objs[1] instanceof IBlockObject)) {
					UIUtil.showMessageDialog(getShell(), Messages.BlockDiagramGraphWidget_SelectTwoBlocksToConnect);
					return;
				}

				IBlockObject blk0 = (IBlockObject) objs[0];
				IBlockObject blk1 = (IBlockObject) objs[1];

				LOG.debug(blk0.getBlock().getName() + " to " + blk1.getBlock().getName());

				// 接続するポート名を設定

				// 既定値
				String pname0 = "outputPort";
				// The source needs an 'outputPort' property assignable to MessageConnector and the
				// target an 'inputPort' property assignable to MessageProcessor; a failed check
				// blanks that port name and adds a message, but the connection is still made.
				String pname1 = "inputPort";

				// エラーメッセージ
				StringBuilder msgs = new StringBuilder();

				// Both classes are instantiated with their no-argument constructors only to look
				// up the port properties; any exception, such as a cast failure or a failing
				// constructor, is added to the messages and the port names reached so far are
				// kept.
				try {
					// クラスを読み込む
					Class<?> cls0 = Class.forName(((BeanBlock) blk0.getBlock()).getRuntimeClassName());

					// 存在チェック、対象の型がMessageConnectorか
					PropertyDescriptor desc0 = PropertyUtils.getPropertyDescriptor(cls0.newInstance(), pname0);

					if ((desc0 == null) || (desc0.getPropertyType() == null)
							|| !MessageConnector.class.isAssignableFrom(desc0.getPropertyType())) {
						pname0 = "";
						msgs.append(String.format(Messages.BlockDiagramGraphWidget_NoDefaultOutputPort, blk0.getBlock()
								.getName()));
						msgs.append("\n");
					}

					// クラスを読み込む
					Class<?> cls1 = Class.forName(((BeanBlock) blk1.getBlock()).getRuntimeClassName());

					// 存在チェック、対象の型がMessageProcessorか
					PropertyDescriptor desc1 = PropertyUtils.getPropertyDescriptor(cls1.newInstance(), pname1);
					if ((desc1 == null) || (desc1.getPropertyType() == null)
							|| !MessageProcessor.class.isAssignableFrom(desc1.getPropertyType())) {
						pname1 = "";
						msgs.append(String.format(Messages.BlockDiagramGraphWidget_NoDefaultInputPort, blk1.getBlock()
								.getName()));
						msgs.append("\n");
					}
				} catch (Exception ex) {
					msgs.append(ex.toString());
					msgs.append("\n");
				}

				// 接続先指定が二重になっていないかチェックする

				// 接続生成に必要な情報
				PortReference pr0 = blk0.getBlock().getPortByName(pname0);
				PortReference pr1 = blk1.getBlock().getPortByName(pname1);

				// 接続の二重チェック
				for (Connection c : blockDiagram_.getConnections()) {
					// Only the input side is checked: an existing connection into the same target
					// port adds a warning, yet the new connection is still added below.
					if (c.getInputPortReference().equals(pr1)) {
						msgs.append(String.format(Messages.BlockDiagramGraphWidget_DuplicatedInputPortConnections,
								pr1.getBlockName(), pr1.getPortName()));
						msgs.append("\n");
						break;
					}
				}

				// 接続を生成
				Connection c = new Connection();
				c.setOutputPortReference(pr0);
				c.setInputPortReference(pr1);

				// 接続を追加
				blockDiagram_.addConnection(c);

				// 変更
				editor_.updateText();
				updateDiagram();

				// 追加したものを選択状態に変更
				for (Object co : graphView_.getConnectionElements()) {
					// The view object is found by identity with the new model connection so it can
					// be selected and shown in the property sheet.
					if ((co instanceof ConnectionObject) && (((ConnectionObject) co).getConnection() == c)) {
						selectObjects(co);
						break;
					}
				}

				// エラーメッセージがあれば表示
				if (msgs.length() != 0) {
					// Messages are collected and shown once, after the connection is already in
					// the diagram.
					LOG.info(msgs);
					UIUtil.showMessageDialog(getShell(), msgs.toString());
				}
			}
		});

		// Del
		ToolItem ti2 = new ToolItem(toolBar_, SWT.NONE);
		ti2.setText("Del");
		ti2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {

				// 選択しているオブジェクト
				IStructuredSelection sel = (IStructuredSelection) graphView_.getSelection();

				// Each selected block is removed together with its connections and each selected
				// connection on its own; the model is changed for all of them before a single
				// refresh.
				for (Object obj : sel.toArray()) {
					if (obj instanceof IBlockObject) {
						remove((IBlockObject) obj);
					} else if (obj instanceof ConnectionObject) {
						remove((ConnectionObject) obj);
					}
				}

				// 変更
				editor_.updateText();
				updateDiagram();
			}
		});

		// Inf
		ToolItem ti3 = new ToolItem(toolBar_, SWT.NONE);
		ti3.setText("Inf");
		ti3.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {

				InputDialog dlg = new InputDialog(getShell(), "Edit BD Information", "Comment",
						blockDiagram_.getComment(), null);
				if (dlg.open() != Dialog.OK) {
					return;
				}

				blockDiagram_.setComment(dlg.getValue());

				// 変更
				editor_.updateText();
			}
		});

		// エディタ
		editor_ = editor;

		// グラフビューア
		graphView_ = new GraphViewer(this, SWT.NONE);
		graphView_.setNodeStyle(256);
		graphView_.setConnectionStyle(6);

		// ビューアを編集領域の一部に設定する
		FormData fd1 = new FormData();
		fd1.top = new FormAttachment(0, 1);
		fd1.left = new FormAttachment(0, 1);
		fd1.bottom = new FormAttachment(100, -1);
		// The graph fills the space left of the toolbar with a one-pixel margin on each side.
		fd1.right = new FormAttachment(toolBar_, -1);
		graphView_.getGraphControl().setLayoutData(fd1);
	}

	/**
	 * アクティビティ図を設定します.
	 * 
	 * @param bd
	 *            アクティビティ図
	 */
	public void setBlockDiagram(final BlockDiagram bd) {
		blockDiagram_ = bd;

		// アクティビティ図の作成
		buildDiagram();
	}

	/**
	 * アクティビティ図を作成します.
	 */
	public void buildDiagram() {

		// コンテンツ
		contentProvider_ = new BlockDiagramContentProvider(this);

		// ラベル
		labelProvider_ = new BlockDiagramLabelProvider();

		// ビューア設定

		// リフレッシュ
		graphView_.refresh();
		// New providers are created on every build, so the block-object map used by the toolbar
		// handlers is replaced each time; they are set before the input so the viewer builds its
		// elements from this diagram.
		graphView_.setContentProvider(contentProvider_);
		graphView_.setLabelProvider(labelProvider_);

		graphView_.setInput(blockDiagram_);

		// グラフを見やすく表示
		graphView_.setLayoutAlgorithm(new HorizontalTreeLayoutAlgorithm(1), false);
	}

	/**
	 * アクティビティ図を更新します.
	 */
	public void updateDiagram() {

		// 更新
		graphView_.refresh();
		// Refresh picks up the changes made directly on the BlockDiagram model, and applyLayout
		// then repositions the nodes.
		graphView_.applyLayout();
	}

	/**
	 * アクティビティ図を取得します.
	 * 
	 * @return アクティビティ図
	 */
	public BlockDiagram getBlockDiagram() {
		return blockDiagram_;
	}

	/**
	 * テキスト情報を更新します.
	 */
	public void updateText() {
		// Lets block objects ask the editor to regenerate its text through this widget.
		editor_.updateText();
	}

	/**
	 * コンテンツプロバイダを取得します.
	 * 
	 * @return コンテンツプロバイダ
	 */
	public BlockDiagramContentProvider getContentProvider() {
		return contentProvider_;
	}

	/**
	 * ビューアを取得します.
	 * 
	 * @return ビューア
	 */
	public GraphViewer getGraphView() {
		return graphView_;
	}

	/**
	 * ブロックを削除します.
	 * 
	 * @param obj
	 *            ブロックオブジェクト
	 */
	private void remove(final IBlockObject obj) {

		// ブロック一覧から削除
		Iterator<AbstractBlock> it = blockDiagram_.getBlocks().iterator();
		while (it.hasNext()) {
			AbstractBlock iobj = it.next();
			// Removal is by identity with the model block, so another block that merely compares
			// equal stays.
			if (iobj == obj.getBlock()) {
				it.remove();
			}
		}

		// ブロック名を取得
		String blkName = obj.getBlock().getName();

		// 接続一覧から関連する接続を削除

		// 接続
		Iterator<Connection> it1 = blockDiagram_.getConnections().iterator();
		while (it1.hasNext()) {
			Connection iobj = it1.next();
			// Connections are matched by block name on either end, so every connection touching
			// the removed block goes; the else branch keeps a connection from being removed twice.
			if (iobj.getInputPortReference().getBlockName().equals(blkName)) {
				it1.remove();
			} else if (iobj.getOutputPortReference().getBlockName().equals(blkName)) {
				it1.remove();
			}
		}
	}

	/**
	 * 接続を削除します.
	 * 
	 * @param obj
	 *            接続オブジェクト
	 */
	private void remove(final ConnectionObject obj) {

		// 接続一覧から削除
		Iterator<Connection> it = blockDiagram_.getConnections().iterator();
		while (it.hasNext()) {
			Connection iobj = it.next();
			// Matched by identity with the model connection behind the view object.
			if (iobj == obj.getConnection()) {
				it.remove();
			}
		}
	}

	/**
	 * オブジェクトを選択し、プロパティ表示。
	 * 
	 * @param objs
	 *            オブジェクト
	 */
	private void selectObjects(final Object... objs) {
		// Besides selecting in the viewer, the property sheet is opened or created and told
		// directly about the selection with the editor as source; any failure there is only
		// logged, so the edit itself stands.
		StructuredSelection sel = new StructuredSelection(objs);
		graphView_.setSelection(sel, true);
		try {
			PropertySheet ps = (PropertySheet) editor_.getSite().getWorkbenchWindow().getActivePage()
					.showView(IPageLayout.ID_PROP_SHEET, null, IWorkbenchPage.VIEW_CREATE);
			if (ps != null) {
				ps.selectionChanged(editor_, sel);
			}
		} catch (Exception ex) {
			LOG.warn("Exception", ex);
		}
	}
}
