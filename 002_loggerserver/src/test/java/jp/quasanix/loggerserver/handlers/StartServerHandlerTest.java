/*
 * Drives StartServerHandler with a real SWT display and shell. Its modal dialogs are answered from
 * timer callbacks, because each dialog's open() blocks the test thread in that dialog's own event
 * loop. execute builds the evaluation context from which HandlerUtil reads the shell and
 * selection. answer queues one action per dialog expected, and the recorded label texts show which
 * messages the user saw. tearDown stops any server left running so the static state does not carry
 * into the next test.
 */
package jp.quasanix.loggerserver.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import jp.quasanix.loggerserver.HascLoggerServer;
import jp.quasanix.stubs.LocalWorkspace;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISources;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartServerHandlerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Display.getDefault makes the test thread the UI thread, so timers run on it while a dialog's
	 * loop spins.
	 */
	private final Display display = Display.getDefault();

	private final Shell shell = new Shell(display);

	private final List<String> messages = new ArrayList<>();

	@After
	public void tearDown() throws Exception {
		shell.dispose();
		if (HascLoggerServer.server != null) {
			HascLoggerServer.toggleServer(null);
		}
	}

	private void execute(Object selected) throws Exception {
		EvaluationContext context = new EvaluationContext(null, selected);
		context.addVariable(ISources.ACTIVE_SHELL_NAME, shell);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
		// The event has no command or trigger; HandlerUtil needs only the application context.
		new StartServerHandler().execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
	}

	@SafeVarargs
	private final void answer(Consumer<Shell>... answers) {
		// Answers are used in order, one for each dialog found.
		Deque<Consumer<Shell>> queue = new ArrayDeque<>(Arrays.asList(answers));
		// Polls every 20 ms. A tick that finds no dialog uses no answer and re-arms while answers
		// remain. The timer is re-armed before the answer runs, so the next answer is already
		// scheduled when this one closes its dialog.
		display.timerExec(20, new Runnable() {
			@Override
			public void run() {
				// A shell is taken as a dialog when its data is a JFace Dialog, which Window
				// stores on the shells it creates.
				Shell dialog = Arrays.stream(display.getShells()).filter(s -> s.getData() instanceof Dialog).findFirst().orElse(null);
				Consumer<Shell> next = (dialog != null) ? queue.poll() : null;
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
	 * Depth-first search over the whole control tree, each parent checked before its children.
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
		// The icon label has no text and is filtered out, so for a MessageDialog this records the
		// message text.
		find(dialog, Label.class).stream().map(Label::getText).filter(t -> !t.isEmpty()).forEach(messages::add);
		// Sending SWT.Selection acts as a click, so the dialog's own OK handling closes it and
		// open() returns OK.
		dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
	}

	private static Consumer<Shell> enterPort(String port) {
		return dialog -> {
			// The input dialog's only Text is its entry field. setText fires Modify, so the
			// validator runs before OK is pressed.
			find(dialog, Text.class).get(0).setText(port);
			dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		};
	}

	@Test
	public void startsOnTheEnteredPortThenStops() throws Exception {
		int port;
		// The OS reports a free port, and the socket is closed again so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Two dialogs appear in order: the port input, then the confirmation message.
		answer(enterPort(String.valueOf(port)), this::readAndPressOk);
		execute(LocalWorkspace.folder(temp.getRoot()));
		assertNotNull(HascLoggerServer.server);
		assertEquals(port, HascLoggerServer.portNum);
		// Checks that the Jetty connector is really bound to that port, not just that portNum was
		// stored.
		assertEquals(port, ((org.eclipse.jetty.server.ServerConnector) HascLoggerServer.server.getConnectors()[0]).getLocalPort());

		answer(this::readAndPressOk);
		// With a server running the selection is never examined, so a plain string still stops it.
		execute("anything");
		assertNull(HascLoggerServer.server);
		// Only the two confirmations are recorded, because enterPort reads no labels.
		assertEquals(Arrays.asList(Messages.StartServerHandler_StartServer, Messages.StartServerHandler_StopServer), messages);
	}

	@Test
	public void refusesASelectionThatIsNotAFolder() throws Exception {
		answer(this::readAndPressOk);
		execute("not a folder");
		assertNull(HascLoggerServer.server);
		assertEquals(Arrays.asList(Messages.StartServerHandler_SelectDataFolder), messages);
	}

	@Test
	public void acceptsOnlyAPortFromOneTo65535() throws Exception {
		// Tests the validator through the OK button's enabled state, with values just outside and
		// just inside 1 to 65535. It then cancels, so the handler returns before starting
		// anything.
		answer(dialog -> {
			Text text = find(dialog, Text.class).get(0);
			Button ok = dialog.getDefaultButton();
			for (String port : new String[] { "0", "65536", "80a", "" }) {
				text.setText(port);
				assertFalse(port, ok.isEnabled());
			}
			for (String port : new String[] { "1", "65535" }) {
				text.setText(port);
				assertTrue(port, ok.isEnabled());
			}
			// Cancel is found by its label, since the default button is OK.
			find(dialog, Button.class).stream().filter(b -> b.getText().equals(IDialogConstants.CANCEL_LABEL)).findFirst().get()
					.notifyListeners(SWT.Selection, new Event());
		});
		execute(LocalWorkspace.folder(temp.getRoot()));
		assertNull(HascLoggerServer.server);
	}
}
