/*
 * Runs the real block diagram editor inside a shell. init gets a proxy site and a workspace-file
 * stub over a temporary file, and createPartControl builds the widget. Toolbar presses open the
 * widget's dialogs, which the test answers from display timers queued before each press. The tests
 * then check the diagram model, the provider's objects, dirty state and a save-and-reopen round
 * trip. Source and Sink are small beans whose typed ports and properties the editor inspects.
 */
package jp.quasanix.hasctool.ui.views.grapheditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jp.quasanix.hasctool.core.blockdiagram.model.AbstractBlock;
import jp.quasanix.hasctool.core.blockdiagram.model.BeanBlock;
import jp.quasanix.hasctool.core.blockdiagram.model.BlockDiagram;
import jp.quasanix.hasctool.core.blockdiagram.model.Connection;
import jp.quasanix.hasctool.core.blockdiagram.model.PortReference;
import jp.quasanix.hasctool.core.messaging.MessageConnector;
import jp.quasanix.hasctool.core.messaging.MessageProcessor;
import jp.quasanix.stubs.LocalWorkspace;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockDiagramEditorTest {

	/** A bean with the default output port. */
	public static class Source {
		private MessageConnector outputPort_;
		private int rate_;

		/**
		 * The tests expect this MessageConnector getter to supply the default output port, named
		 * outputPort.
		 */
		public MessageConnector getOutputPort() {
			return outputPort_;
		}

		public void setOutputPort(MessageConnector outputPort) {
			outputPort_ = outputPort;
		}

		/**
		 * rate is an int property, so text typed for it is converted; the properties test relies
		 * on this.
		 */
		public int getRate() {
			return rate_;
		}

		public void setRate(int rate) {
			rate_ = rate;
		}
	}

	/** A bean with the default input port. */
	public static class Sink {
		private MessageProcessor inputPort_;
		private String mode_;

		/**
		 * The tests expect this MessageProcessor getter to supply the default input port, named
		 * inputPort.
		 */
		public MessageProcessor getInputPort() {
			return inputPort_;
		}

		public void setInputPort(MessageProcessor inputPort) {
			inputPort_ = inputPort;
		}

		/**
		 * mode appears among a block's properties only after that block is retyped to Sink.
		 */
		public String getMode() {
			return mode_;
		}

		public void setMode(String mode) {
			mode_ = mode;
		}
	}

	/**
	 * These class names are typed into the add dialog.
	 */
	private static final String SOURCE = Source.class.getName();
	private static final String SINK = Sink.class.getName();
	/**
	 * Indices of the editor's toolbar items, in toolbar order.
	 */
	private static final int ADD = 0, CONNECT = 1, DELETE = 2, INFO = 3;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Display display = Display.getDefault();
	/**
	 * Texts read from error and warning dialogs, in the order the dialogs appeared.
	 */
	private final List<String> messages = new ArrayList<>();
	private Shell shell;
	private File file;
	private BlockDiagramEditor editor;
	private BlockDiagramGraphWidget widget;

	@Before
	public void openEditor() throws Exception {
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		file = temp.newFile("test.bd");
		editor = open();
		// createPartControl made the widget the shell's first child; a reopened editor adds a
		// second one.
		widget = (BlockDiagramGraphWidget) shell.getChildren()[0];
		shell.setSize(600, 400);
		shell.open();
	}

	@After
	public void closeEditor() {
		shell.dispose();
	}

	private BlockDiagramEditor open() throws Exception {
		BlockDiagramEditor e = new BlockDiagramEditor();
		// Every call on the proxy site returns null, which init's setSite accepts; the input wraps
		// the temporary file through the workspace stub.
		e.init((IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorSite.class },
				(proxy, method, args) -> null), new FileEditorInput(LocalWorkspace.file(file)));
		e.createPartControl(shell);
		return e;
	}

	@SafeVarargs
	private final void answer(Consumer<Shell>... answers) {
		// Answers are queued before the press because the press blocks in the dialog's own event
		// loop, and these timers fire inside that loop.
		Deque<Consumer<Shell>> queue = new ArrayDeque<>(Arrays.asList(answers));
		display.timerExec(20, new Runnable() {
			@Override
			public void run() {
				// JFace windows store themselves as their shell's data, which is how an open
				// dialog is found here.
				Shell dialog = Arrays.stream(display.getShells()).filter(s -> s.getData() instanceof Dialog).findFirst().orElse(null);
				// An answer is used only while a dialog is open; otherwise it waits for the next
				// tick.
				Consumer<Shell> next = (dialog != null) ? queue.poll() : null;
				// The timer is rescheduled before the answer runs, so polling goes on even if the
				// answer leads straight to another dialog; once the last answer is taken, polling
				// stops.
				if (!queue.isEmpty()) {
					display.timerExec(20, this);
				}
				if (next != null) {
					next.accept(dialog);
				}
			}
		});
	}

	/**
	 * Searches depth-first over all descendants, adding each parent before its children.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(find((Composite) c, type));
			}
		}
		return found;
	}

	private void readAndPressOk(Shell dialog) {
		// Records every non-empty label, which includes the dialog's message, and then presses the
		// default button.
		find(dialog, Label.class).stream().map(Label::getText).filter(t -> !t.isEmpty()).forEach(messages::add);
		dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
	}

	private static Consumer<Shell> enter(String value) {
		return dialog -> {
			// Types into the first text field and presses the default button to accept.
			find(dialog, Text.class).get(0).setText(value);
			dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		};
	}

	private void press(int tool) {
		find(widget, ToolBar.class).get(0).getItem(tool).notifyListeners(SWT.Selection, new Event());
	}

	private BeanBlockObject addBlock(String className) {
		answer(enter(className));
		press(ADD);
		// The widget selects the new block's object after adding it, so the selection gives it
		// back.
		return (BeanBlockObject) widget.getGraphView().getStructuredSelection().getFirstElement();
	}

	private void connect(Object... blocks) {
		// Passing false sets the selection without revealing the items.
		widget.getGraphView().setSelection(new StructuredSelection(blocks), false);
		press(CONNECT);
	}

	private BlockDiagram diagram() {
		return widget.getBlockDiagram();
	}

	private List<String> names() {
		return diagram().getBlocks().stream().map(AbstractBlock::getName).collect(Collectors.toList());
	}

	@Test
	public void addBlockTakesALoadableClassOnly() {
		// Names are the simple class name plus a count per class, giving Source1 and then Source2.
		BeanBlockObject source = addBlock(SOURCE);
		addBlock(SOURCE);
		assertEquals(Arrays.asList("Source1", "Source2"), names());
		assertEquals(SOURCE, source.getBeanBlock().getRuntimeClassName());
		// The provider's map gives back the very object that the selection returned.
		assertEquals(source, widget.getContentProvider().getBlockObjMap().get("Source1"));
		assertTrue(editor.isDirty());

		// The class cannot be loaded, so an error dialog naming the exception appears and no block
		// is added.
		answer(enter("no.such.Block"), this::readAndPressOk);
		press(ADD);
		assertEquals(2, diagram().getBlocks().size());
		assertTrue(messages.get(0).contains("ClassNotFoundException"));
	}

	@Test
	public void connectUsesTheDefaultPortsAndWarnsButConnects() {
		BeanBlockObject source = addBlock(SOURCE);
		BeanBlockObject sink = addBlock(SINK);
		// Connecting uses the beans' default ports and selects the new edge, and the viewer shows
		// exactly one edge.
		connect(source, sink);
		Connection first = diagram().getConnections().get(0);
		assertEquals(new PortReference("Source1", "outputPort"), first.getOutputPortReference());
		assertEquals(new PortReference("Sink1", "inputPort"), first.getInputPortReference());
		assertEquals(first, ((ConnectionObject) widget.getGraphView().getStructuredSelection().getFirstElement()).getConnection());
		assertEquals(1, widget.getGraphView().getConnectionElements().length);

		// A second connection into the same input port only warns. Connecting the other way warns
		// that neither default port exists, yet still adds a connection whose input port name is
		// empty.
		answer(this::readAndPressOk);
		connect(source, sink);
		answer(this::readAndPressOk);
		connect(sink, source);
		assertEquals(3, diagram().getConnections().size());
		// trim removes whitespace around the dialog's text before comparing.
		assertEquals(String.format(Messages.BlockDiagramGraphWidget_DuplicatedInputPortConnections, "Sink1", "inputPort"),
				messages.get(0).trim());
		assertEquals(String.format(Messages.BlockDiagramGraphWidget_NoDefaultOutputPort, "Sink1") + "\n"
				+ String.format(Messages.BlockDiagramGraphWidget_NoDefaultInputPort, "Source1"), messages.get(1).trim());
		assertEquals(new PortReference("Source1", ""), diagram().getConnections().get(2).getInputPortReference());

		// With only one block selected, an error appears and nothing is added.
		answer(this::readAndPressOk);
		connect(source);
		assertEquals(3, diagram().getConnections().size());
		assertEquals(Messages.BlockDiagramGraphWidget_SelectTwoBlocksToConnect, messages.get(2));
	}

	@Test
	public void deleteTakesABlockWithItsConnections() {
		// Source1 and Source2 both feed Sink1; the second connection only warns about the shared
		// input port.
		BeanBlockObject source = addBlock(SOURCE);
		BeanBlockObject sink = addBlock(SINK);
		BeanBlockObject other = addBlock(SOURCE);
		connect(source, sink);
		answer(this::readAndPressOk);
		connect(other, sink);
		Connection kept = diagram().getConnections().get(1);

		// Deleting Source1 also drops its connection and leaves the one from Source2.
		widget.getGraphView().setSelection(new StructuredSelection(source), false);
		press(DELETE);
		assertEquals(Arrays.asList("Sink1", "Source2"), names());
		assertEquals(Arrays.asList(kept), diagram().getConnections());

		// Selecting every edge and deleting removes all connections but keeps the blocks.
		widget.getGraphView().setSelection(new StructuredSelection(widget.getGraphView().getConnectionElements()), false);
		press(DELETE);
		assertEquals(2, diagram().getBlocks().size());
		assertTrue(diagram().getConnections().isEmpty());
	}

	@Test
	public void infoEditsTheComment() {
		// The info dialog sets the diagram comment and marks the editor dirty.
		answer(enter("my diagram"));
		press(INFO);
		assertEquals("my diagram", diagram().getComment());
		assertTrue(editor.isDirty());
	}

	@Test
	public void propertiesRenameRetypeAndSetValues() {
		BeanBlockObject source = addBlock(SOURCE);
		BeanBlockObject sink = addBlock(SINK);
		connect(source, sink);

		// A name already in use is refused. A new name renames the block and also rewrites the
		// connection's reference and the provider's map.
		source.setPropertyValue("P_NAME", "Sink1");
		assertEquals("Source1", source.getBlock().getName());
		source.setPropertyValue("P_NAME", "Head");
		assertEquals(new PortReference("Head", "outputPort"), diagram().getConnections().get(0).getOutputPortReference());
		assertEquals(source, widget.getContentProvider().getBlockObjMap().get("Head"));

		// Text is converted to the bean property's int type. Text that cannot be converted is
		// ignored, and the previous value comes back as text.
		source.setPropertyValue("P_PROPERTIES_rate", "25");
		assertEquals(25, source.getBeanBlock().getProperty("rate"));
		source.setPropertyValue("P_PROPERTIES_rate", "fast");
		assertEquals("25", source.getPropertyValue("P_PROPERTIES_rate"));
		// Resetting removes the value, so the property no longer counts as set.
		source.resetPropertyValue("P_PROPERTIES_rate");
		assertFalse(source.isPropertySet("P_PROPERTIES_rate"));

		// An unloadable class name is refused. A loadable one retypes the block, and the
		// descriptors then list the new class's properties, such as mode.
		source.setPropertyValue("P_CLASS", "no.such.Block");
		assertEquals(SOURCE, source.getPropertyValue("P_CLASS"));
		source.setPropertyValue("P_CLASS", SINK);
		assertEquals(SINK, source.getBeanBlock().getRuntimeClassName());
		assertTrue(Arrays.stream(source.getPropertyDescriptors()).anyMatch(d -> d.getId().equals("P_PROPERTIES_mode")));
	}

	@Test
	public void saveAndReopenGiveTheSameDiagram() throws Exception {
		// Builds a diagram holding each kind of saved data: blocks, a connection, a property
		// value, a block comment and a diagram comment.
		BeanBlockObject source = addBlock(SOURCE);
		connect(source, addBlock(SINK));
		source.setPropertyValue("P_PROPERTIES_rate", "25");
		source.setPropertyValue("P_COMMENT", "first");
		answer(enter("my diagram"));
		press(INFO);
		// The null monitor is passed straight through to the file write.
		editor.doSave(null);
		assertFalse(editor.isDirty());
		byte[] saved = Files.readAllBytes(file.toPath());

		// Reopening decodes the saved XML into a second editor whose widget is the shell's second
		// child.
		BlockDiagramEditor reopened = open();
		BlockDiagram bd = ((BlockDiagramGraphWidget) shell.getChildren()[1]).getBlockDiagram();
		assertEquals("my diagram", bd.getComment());
		assertEquals("first", bd.getBlocks().get(0).getComment());
		assertEquals(25, ((BeanBlock) bd.getBlocks().get(0)).getProperty("rate"));
		assertEquals(new PortReference("Sink1", "inputPort"), bd.getConnections().get(0).getInputPortReference());
		// Re-encoding the decoded diagram and saving it gives the same bytes, so the XML round
		// trip is stable.
		reopened.updateText();
		reopened.doSave(null);
		assertEquals(new String(saved), new String(Files.readAllBytes(file.toPath())));
	}
}
