/*
 * Drives the wave view widget inside a real shell. Messages enter through its input port, and the
 * display loop is pumped so that the widget's queued work runs before anything is checked. The
 * tests cover the view range and the slider that mirrors it in milliseconds, the toolbar zooms,
 * and mouse markers with their time link. They also cover capacity trimming, clearing on BEGIN,
 * nested object messages, label ordering, and painting while another thread sends labels.
 */
package jp.quasanix.hasctool.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import jp.quasanix.hasctool.core.data.LabelInfo;
import jp.quasanix.hasctool.core.data.LabelSignalMessage;
import jp.quasanix.hasctool.core.data.NullSignalMessage;
import jp.quasanix.hasctool.core.data.ObjectSignalMessage;
import jp.quasanix.hasctool.core.data.SignalMessage;
import jp.quasanix.hasctool.core.data.VectorSignalMessage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WaveViewWidgetTest {

    /**
     * getDefault called on the test thread makes that thread the UI thread for every widget in
     * these tests.
     */
    private final Display display = Display.getDefault();
    private Shell shell;
    private WaveViewWidget widget;

    @Before
    public void openWidget() throws Exception {
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        widget = new WaveViewWidget(shell, SWT.NONE);
        shell.setSize(600, 400);
        shell.open();
        settle();
    }

    @After
    public void closeWidget() throws Exception {
        settle();
        shell.dispose();
    }

    /**
     * Converts milliseconds to the messages' microseconds, so ms(5000) is 5,000,000.
     */
    private static long ms(long millis) {
        return SignalMessage.TIME_UNIT.convert(millis, TimeUnit.MILLISECONDS);
    }

    private void send(Object message) {
        widget.getInputPort().processMessage(message);
    }

    /**
     * Sends one two-element vector every 100 ms with both ends included, so 0 to 5000 gives 51
     * messages.
     */
    private void sendVectors(long fromMillis, long toMillis) {
        for (long t = fromMillis; t <= toMillis; t += 100) {
            send(new VectorSignalMessage(ms(t), Math.sin(t / 500.), Math.cos(t / 500.)));
        }
    }

    private static LabelSignalMessage label(long millis, LabelInfo info, LabelSignalMessage.Type type) {
        return new LabelSignalMessage(ms(millis), info, type);
    }

    /** Runs the scheduled updates, then paints. */
    private void settle() throws InterruptedException {
        // Pumps events for 150 ms and sleeps briefly whenever the queue is empty, then forces a
        // synchronous paint so that drawing errors surface inside the test.
        long end = System.currentTimeMillis() + 150;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                Thread.sleep(5);
            }
        }
        canvas().redraw();
        canvas().update();
    }

    /**
     * Looks only at direct children and gives the first match, or null if there is none.
     */
    private <T extends Control> T child(Class<T> type) {
        for (Control c : widget.getChildren()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        return null;
    }

    private Canvas canvas() {
        return child(Canvas.class);
    }

    /**
     * Fires the tool item's selection listeners directly; the index is the item's position in the
     * toolbar.
     */
    private void click(int tool) {
        widget.getToolBar().getItem(tool).notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Only button and x vary between calls; y is fixed at a point inside the canvas.
     */
    private void mouse(int type, int button, int x) {
        Event e = new Event();
        e.button = button;
        e.x = x;
        e.y = 10;
        canvas().notifyListeners(type, e);
    }

    @Test
    public void messagesSetTheRangeAndTheViewFollowsTheNewestData() throws Exception {
        send(SignalMessage.BEGIN);
        sendVectors(0, 5000);
        settle();
        Slider slider = child(Slider.class);
        // Data from 0 to 5000 ms spans 5000, and the view, 1000 ms wide, sits at the newest end,
        // from 4000 to 5000. The slider counts milliseconds, so its maximum is the span, its thumb
        // is the view width and its selection is the view start.
        assertEquals(ms(5000), widget.getViewTimeMax());
        assertEquals(ms(4000), widget.getViewTimeMin());
        assertEquals(5000, slider.getMaximum());
        assertEquals(1000, slider.getThumb());
        assertEquals(4000, slider.getSelection());

        send(new VectorSignalMessage(ms(6000), 1));
        settle();
        assertEquals(ms(6000), widget.getViewTimeMax());

        widget.setFollowSlider(false);
        // With following turned off, moving the slider to 1000 sets the view to 1000 to 2000 ms,
        // and newer data at 7000 no longer drags it along.
        slider.setSelection(1000);
        slider.notifyListeners(SWT.Selection, new Event());
        assertEquals(ms(2000), widget.getViewTimeMax());
        send(new VectorSignalMessage(ms(7000), 1));
        settle();
        assertEquals(ms(2000), widget.getViewTimeMax());
    }

    @Test
    public void beginClearsWhatIsNamedAndLabelsExtendTheRange() throws Exception {
        // Only the wave bit is cleared on BEGIN, so the label at 5000 ms survives.
        widget.setClearingDataWhenBeginMessage(WaveViewWidget.DATA_BIT_WAVE);
        sendVectors(0, 2000);
        send(label(5000, new LabelInfo("walk"), LabelSignalMessage.Type.END));
        settle();
        assertEquals(ms(5000), widget.getViewTimeMax());

        // After BEGIN the old vectors are gone and the new one starts at 1000 ms, while the kept
        // label still ends the range at 5000, giving a span of 5000 - 1000 = 4000.
        send(SignalMessage.BEGIN);
        send(new VectorSignalMessage(ms(1000), 1));
        settle();
        assertEquals(ms(5000), widget.getViewTimeMax());
        assertEquals(4000, child(Slider.class).getMaximum());

        // With every bit named, BEGIN empties the widget and the range maximum drops to 0.
        widget.setClearingDataWhenBeginMessage(WaveViewWidget.DATA_BITS_ALL);
        send(SignalMessage.BEGIN);
        settle();
        assertEquals(0, widget.getViewTimeMax());
    }

    @Test
    public void capacityTrimsTheOldestVectors() throws Exception {
        // A capacity of 3 keeps the last three of the ten vectors, at 700, 800 and 900 ms, so the
        // slider span is 900 - 700 = 200.
        widget.setSignalDataCapacity(3);
        sendVectors(0, 900);
        settle();
        assertEquals(200, child(Slider.class).getMaximum());
        assertEquals(ms(900), widget.getViewTimeMax());
    }

    @Test
    public void toolItemsZoomTimeAndValues() throws Exception {
        sendVectors(0, 5000);
        settle();
        // Tool 0 halves the view width from 1000 to 500 ms and keeps its end at the newest data;
        // tool 1 doubles the width back.
        click(0);
        assertEquals(ms(500), widget.getViewTimeWidth());
        assertEquals(ms(5000), widget.getViewTimeMax());
        assertEquals(500, child(Slider.class).getThumb());
        click(1);
        assertEquals(ms(1000), widget.getViewTimeWidth());
        // Twenty-five halvings of 1000 ms would fall far below a millisecond, but the width stops
        // at 1 ms and the thumb at 1; one zoom-out then gives 2.
        for (int i = 0; i < 25; i++) {
            click(0);
        }
        settle();
        assertEquals(ms(1), widget.getViewTimeWidth());
        assertEquals(1, child(Slider.class).getThumb());
        click(1);
        assertEquals(ms(2), widget.getViewTimeWidth());
        // Tools 2 and 3 zoom the value axis: the test expects a height of 2 centred on 0, so a
        // minimum of -1, and then a height of 4 with a minimum of -2.
        click(2);
        assertEquals(2, widget.getValueHeight(), 0);
        assertEquals(-1, widget.getValueMin(), 0);
        click(3);
        assertEquals(4, widget.getValueHeight(), 0);
        assertEquals(-2, widget.getValueMin(), 0);
    }

    @Test
    public void mouseSetsTheMarkersAndTheLinkCopiesTheirTimes() throws Exception {
        sendVectors(10000, 15000);
        settle();
        // w is the canvas's inner width less 3 pixels; the asserts show that x = 1 is the view
        // start and x = 1 + w is its end.
        int w = canvas().getSize().x - canvas().getBorderWidth() * 2 - 3;
        Link link = child(Link.class);

        // Dragging from the right edge to the left still gives begin 14000 before end 15000, the
        // two ends of the 1000 ms view over data ending at 15000; the link shows both times in
        // seconds.
        mouse(SWT.MouseDown, 1, 1 + w);
        mouse(SWT.MouseUp, 1, 1);
        assertEquals(Long.valueOf(ms(14000)), widget.getTimeMarkerBegin());
        assertEquals(Long.valueOf(ms(15000)), widget.getTimeMarkerEnd());
        assertEquals("time:<a>14.0,15.0</a>", link.getText());
        settle();

        // After tool 4, a one-pixel drag leaves no end marker, and the link shows r 4.0, which is
        // the begin time of 14000 ms less the first sample at 10000 ms, in seconds.
        click(4);
        mouse(SWT.MouseDown, 1, 1);
        mouse(SWT.MouseUp, 1, 2);
        assertNull(widget.getTimeMarkerEnd());
        assertEquals("time:<a>r 4.0</a>", link.getText());

        // Selecting the link with its text copies that text to the system clipboard.
        Event e = new Event();
        e.text = "r 4.0";
        link.notifyListeners(SWT.Selection, e);
        Clipboard clipboard = new Clipboard(display);
        assertEquals("r 4.0", clipboard.getContents(TextTransfer.getInstance()));
        clipboard.dispose();

        // A right-button press clears both markers and empties the link text after its prefix.
        mouse(SWT.MouseDown, 3, 1);
        assertNull(widget.getTimeMarkerBegin());
        assertEquals("time:", link.getText());
    }

    @Test
    public void pairedObjectMessageAddsTheVectorAndItsLabels() throws Exception {
        LabelInfo walk = new LabelInfo("walk");
        // Builds a nested bundle: an object message whose value is an array holding a pair of
        // labels around a NullSignalMessage.
        SignalMessage labels = new ObjectSignalMessage(ms(1000), new SignalMessage[] {
            label(1000, walk, LabelSignalMessage.Type.BEGIN), new NullSignalMessage(ms(1000)),
            label(3000, walk, LabelSignalMessage.Type.END)});
        send(new VectorSignalMessage(ms(0), 1));
        // The outer object message carries a vector and that bundle; the label end at 3000 ms sets
        // the range maximum, and measured from the first vector at 0 the span is 3000.
        send(new ObjectSignalMessage(ms(1000), new SignalMessage[] {new VectorSignalMessage(ms(1000), 2), labels}));
        settle();
        assertEquals(ms(3000), widget.getViewTimeMax());
        assertEquals(3000, child(Slider.class).getMaximum());
    }

    @Test
    public void aPendingUpdateAfterDisposeAndLabelsArrivingWhileTheCanvasPaintsBreakNothing() throws Exception {
        // A widget disposed straight away must not fail when the display loop later runs anything
        // it queued.
        new WaveViewWidget(shell, SWT.NONE).dispose();
        settle();

        LabelInfo walk = new LabelInfo("walk");
        send(label(1000, walk, LabelSignalMessage.Type.END));
        settle();
        // A second thread sends a label about every 50 microseconds while this thread keeps
        // repainting for 500 ms; the test passes if neither side throws.
        AtomicBoolean sending = new AtomicBoolean(true);
        Thread sender = new Thread(() -> {
            for (int t = 0; sending.get(); t++) {
                send(label(t % 1000, walk, LabelSignalMessage.Type.BEGIN));
                LockSupport.parkNanos(50000);
            }
        });
        sender.start();
        try {
            for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) {
                canvas().redraw();
                display.readAndDispatch();
            }
        } finally {
            // Stopping and joining the sender in finally ensures the thread never outlives the
            // test, even if painting throws.
            sending.set(false);
            sender.join();
        }
    }

    @Test
    public void labelsAtOneTimeAllStayAndTheSearchKeySortsBeforeThem() {
        LabelSignalMessage end = label(1000, new LabelInfo("walk"), LabelSignalMessage.Type.END);
        LabelSignalMessage begin = label(1000, new LabelInfo("run"), LabelSignalMessage.Type.BEGIN);
        TreeSet<LabelSignalMessage> labels = new TreeSet<>();
        // Both labels fall at 1000 ms but have different sequences, so the set keeps both. The
        // search key sorts below them, so nothing is lower than it, and its ceiling is end, which
        // was created first.
        labels.add(end);
        labels.add(begin);
        assertEquals(2, labels.size());
        assertNull(labels.lower(LabelSignalMessage.createEmpty(ms(1000))));
        assertSame(end, labels.ceiling(LabelSignalMessage.createEmpty(ms(1000))));
    }
}
