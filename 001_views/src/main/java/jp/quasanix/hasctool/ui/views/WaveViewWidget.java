/*
 * Plots incoming vector signal samples as line graphs over a scrolling time window, with shaded
 * label intervals, a drag-selected time marker, toolbar zoom buttons and a horizontal slider.
 * Messages reach inputPort_ and are added to two sorted sets, each locked on itself. Each addition
 * asks for a deferred update, and repeated requests collapse into a single pending one. About 33
 * ms later that update runs on the display thread: it trims the wave set to capacity, recomputes
 * the data time span, resizes the slider, clamps viewTimeMax_ and repaints. Painting reads only
 * the part of each set near the visible window, under the same locks.
 */
package jp.quasanix.hasctool.ui.views;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import jp.quasanix.hasctool.core.data.DefaultVectorSignalComparator;
import jp.quasanix.hasctool.core.data.LabelInfo;
import jp.quasanix.hasctool.core.data.LabelSignalMessage;
import jp.quasanix.hasctool.core.data.NullSignalMessage;
import jp.quasanix.hasctool.core.data.ObjectSignalMessage;
import jp.quasanix.hasctool.core.data.SignalMessage;
import jp.quasanix.hasctool.core.data.VectorSignalMessage;
import jp.quasanix.hasctool.core.data.VectorSignalMessages;
import jp.quasanix.hasctool.core.messaging.MessageProcessor;
import jp.quasanix.hasctool.core.util.CoreUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class WaveViewWidget extends Composite {

    private static final Log LOG = LogFactory.getLog(WaveViewWidget.class);

    /**
     * Integer division gives 33 ms, which caps deferred updates and redraws at about 30 per
     * second.
     */
    private static final int REFRESH_DELAY_MS = 1000 / 30;

    private Canvas canvas_;
    private Slider slider_;
    /**
     * Number of SignalMessage.TIME_UNIT ticks in one slider step; the constructor sets it to one
     * millisecond. Every slider value is (time - waveDataTimeMin_) / sliderUnitTime_.
     */
    private long sliderUnitTime_;
    private Label topLabel_;
    /**
     * Shows the marker times in seconds as a link; clicking the link copies that text.
     */
    private Link timeLabel_;
    private ToolBar toolBar_;

    private boolean showScale_ = true;

    /**
     * Absolute times, with no offset applied. Begin is set on a left press and end on a left drag
     * release; any other button clears both to null.
     */
    private Long timeMarkerBegin_ = null, timeMarkerEnd_ = null;

    /**
     * A negative value means no limit. Otherwise doRequestedUpdateTimeRange removes the surplus
     * from the front of waveData_.
     */
    private int signalDataCapacity_ = -1;
    /**
     * Elements the comparator calls equal are not added again, by TreeSet semantics. The set is
     * also the lock for its own contents.
     */
    private NavigableSet<VectorSignalMessage> waveData_ = new TreeSet<>(
                                                                      new DefaultVectorSignalComparator());
    private NavigableSet<LabelSignalMessage> labelData_ = new TreeSet<>();
    /**
     * Right edge of the visible window; the window covers viewTimeMax_ - viewTimeWidth_ up to
     * viewTimeMax_.
     */
    private long viewTimeMax_ = 0;
    private long viewTimeWidth_ = SignalMessage.TIME_UNIT.convert(1000,
                                                                  TimeUnit.MILLISECONDS);
    /**
     * Subtracted only from displayed times. Zero shows absolute times; otherwise the times are
     * relative to the data start at the moment "rt" was pressed.
     */
    private long viewTimeOffset_ = 0;

    /**
     * Span of both the wave and the label data. It bounds the slider range and the clamping in
     * setViewTimeMax.
     */
    private long waveDataTimeMin_ = 0;
    private long waveDataTimeMax_ = 0;

    private double valueMin_ = -2;
    /**
     * With valueMin_ = -2 the height is 4, so the default vertical range is -2 to 2.
     */
    private double valueHeight_ = -valueMin_ * 2;

    /**
     * Indexed by vector component, cycling after five components.
     */
    private Color[] waveColores_ = {new Color(null, 0, 0, 255), // blue
            new Color(null, 255, 0, 0), // red
            new Color(null, 0, 255, 0), // green
            new Color(null, 0, 255, 255), // cyan
            new Color(null, 255, 0, 255), // magenta
    };

    /**
     * Assigned to label strings in the order they are first seen, cycling after seven.
     */
    private Color[] labelColors_ = {new Color(null, 255, 255, 128),
            new Color(null, 200, 255, 255), new Color(null, 255, 200, 255),
            new Color(null, 255, 200, 128), new Color(null, 200, 200, 255),
            new Color(null, 200, 255, 128), new Color(null, 200, 200, 200),};

    private Color backgroundColor_ = new Color(null, 255, 255, 255);
    private Color markerRangeColor_ = new Color(null, 200, 200, 200);
    private Color lineColor_ = new Color(null, 0, 0, 0);
    private Color markerColor_ = new Color(null, 64, 64, 128);

    /**
     * Never cleared, so a label string keeps its color across clearData.
     */
    private Map<String, Color> labelColorMap_ = new HashMap<>();
    /**
     * True while a deferred range update is pending, or while preventUpdates(true) is in force;
     * further requests return at once.
     */
    private boolean requestedUpdateTimeRangeAndRedraw = false;
    /**
     * True while a redraw is pending; onCanvasPaint clears it.
     */
    private boolean requestedRedraw_ = false;
    /**
     * When true, each range update moves the window to end at the newest data time.
     */
    private boolean followSlider_ = true;

    private MessageProcessor inputPort_ = new MessageProcessor() {

        @Override
        public void processMessage(Object message) {
            if (message instanceof VectorSignalMessage) {
                processVectorSignalMessage((VectorSignalMessage) message);
            } else if (message instanceof LabelSignalMessage) {
                processLabelMessage((LabelSignalMessage) message);
            } else if (message instanceof ObjectSignalMessage) {
                ObjectSignalMessage osm = (ObjectSignalMessage) message;
                // The value must be a SignalMessage array. Only the pair form [vector sample,
                // ObjectSignalMessage holding labels] is handled; arrays of any other shape are
                // ignored.
                SignalMessage[] sigs = (SignalMessage[]) osm.getValue();
                if (sigs.length == 2
                    && sigs[0] instanceof VectorSignalMessage
                    && sigs[1] instanceof ObjectSignalMessage) {
                    processVectorSignalMessage((VectorSignalMessage) sigs[0]);

                    ObjectSignalMessage labelMsgs = (ObjectSignalMessage) sigs[1];
                    for (SignalMessage lbl : (SignalMessage[]) labelMsgs
                            .getValue()) {
                        if (lbl instanceof LabelSignalMessage) {
                            processLabelMessage((LabelSignalMessage) lbl);
                        } else if (!(lbl instanceof NullSignalMessage)) {
                            LOG.warn("Unknown signal:" + lbl);
                        }
                    }
                }
            } else if (message == SignalMessage.BEGIN) {
                // Clears whichever sets clearingDataWhenBeginMessage_ selects, which by default is
                // both.
                clearData(clearingDataWhenBeginMessage_);
            } else if (message == SignalMessage.END) {
                LOG.debug("got END message.");
            }
        }

        private void processLabelMessage(LabelSignalMessage lbl) {
            // Adding under the lock and then requesting an update is cheap when an update is
            // already pending, so a burst of messages costs one update.
            synchronized (labelData_) {
                labelData_.add(lbl);
                requestUpdateTimeRangeAndRedraw();
            }
        }

        private void processVectorSignalMessage(VectorSignalMessage we) {
            synchronized (waveData_) {
                waveData_.add(we);
                requestUpdateTimeRangeAndRedraw();
            }
        }

    };

    public static final int DATA_BIT_WAVE = 0x01;
    public static final int DATA_BIT_LABEL = 0x02;
    /**
     * Bit flags for clearData and setClearingDataWhenBeginMessage.
     */
    public static final int DATA_BITS_ALL = DATA_BIT_WAVE | DATA_BIT_LABEL;
    private int clearingDataWhenBeginMessage_ = DATA_BITS_ALL;

    public WaveViewWidget(Composite parent, int style) {
        super(parent, style);

        // The toolbar runs down the right edge at full height. The title takes the top left up to
        // 70% of the width, with the time link beside it. The slider sits along the bottom and the
        // canvas fills the space between.
        setLayout(new FormLayout());

        toolBar_ = new ToolBar(this, SWT.VERTICAL);
        {
            FormData fd = new FormData();
            fd.top = new FormAttachment(0, 1);
            fd.right = new FormAttachment(100, -1);
            fd.bottom = new FormAttachment(100, -1);
            toolBar_.setLayoutData(fd);
        }
        ToolItem ti = new ToolItem(toolBar_, SWT.NONE);
        ti.setText("+t");
        ti.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Keeps the right edge fixed while halving the width, down to one slider unit so
                // that the width and the thumb never reach zero. The range update runs first
                // so the thumb reflects the new width before setViewTimeMax recomputes the
                // selection. The update may also move viewTimeMax_ while following, and
                // setViewTimeMax(pos) restores it.
                long pos = getViewTimeMax();
                setViewTimeWidth(Math.max(getViewTimeWidth() / 2, sliderUnitTime_));
                doRequestedUpdateTimeRange();
                setViewTimeMax(pos);
                doRedraw();
            }
        });
        ToolItem ti1 = new ToolItem(toolBar_, SWT.NONE);
        ti1.setText("-t");
        ti1.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                long pos = getViewTimeMax();
                // Doubles the width with no upper bound. If the new width exceeds the data span,
                // setViewTimeMax pins the right edge at the newest time and the window starts
                // before the data. For example, data from 0 to 500 ms with width 1000 ms shows
                // -500 to 500 ms.
                setViewTimeWidth(getViewTimeWidth() * 2);
                doRequestedUpdateTimeRange();
                setViewTimeMax(pos);
                doRedraw();
            }
        });
        ToolItem ti2 = new ToolItem(toolBar_, SWT.NONE);
        ti2.setText("+v");
        ti2.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Halving both the height and the minimum keeps zero at the same relative height:
                // -2..2 becomes -1..1. The time range is untouched, so a redraw is enough.
                setValueHeight(getValueHeight() / 2);
                setValueMin(getValueMin() / 2);
                requestRedraw();
            }
        });
        ToolItem ti3 = new ToolItem(toolBar_, SWT.NONE);
        ti3.setText("-v");
        ti3.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setValueHeight(getValueHeight() * 2);
                setValueMin(getValueMin() * 2);
                requestRedraw();
            }
        });
        ToolItem ti4 = new ToolItem(toolBar_, SWT.NONE);
        ti4.setText("rt");
        ti4.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Toggles between absolute and relative display. Only text changes. The current
                // link text is not rebuilt until the next click.
                if (viewTimeOffset_ == 0) {
                    viewTimeOffset_ = waveDataTimeMin_;
                } else {
                    viewTimeOffset_ = 0;
                }
                requestRedraw();
            }
        });

        topLabel_ = new Label(this, SWT.WRAP);
        {
            FormData fd = new FormData();
            fd.top = new FormAttachment(0, 1);
            fd.left = new FormAttachment(0, 1);
            fd.right = new FormAttachment(70, -1);
            topLabel_.setLayoutData(fd);
        }

        timeLabel_ = new Link(this, SWT.WRAP);
        {
            FormData fd = new FormData();
            fd.top = new FormAttachment(0, 1);
            fd.left = new FormAttachment(topLabel_, 1);
            fd.right = new FormAttachment(toolBar_, -1);
            timeLabel_.setText("time:");
            timeLabel_.setLayoutData(fd);
            // The time text is wrapped in an anchor with no href, so SWT passes the anchor text in
            // e.text to the listener.
            timeLabel_.addSelectionListener(new CopyLinkSelectionListener());

        }

        slider_ = new Slider(this, SWT.NONE);
        {
            FormData fd = new FormData();
            fd.left = new FormAttachment(0, 1);
            fd.bottom = new FormAttachment(100, -1);
            fd.right = new FormAttachment(toolBar_, -1);
            sliderUnitTime_ = SignalMessage.TIME_UNIT.convert(1,
                                                              TimeUnit.MILLISECONDS);
            slider_.setLayoutData(fd);
            slider_.setMinimum(0);
            // With one-millisecond units, an arrow click moves 10 ms.
            slider_.setIncrement(10);
            slider_.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    synchronized (waveData_) {
                        synchronized (labelData_) {
                            // Selection plus thumb is the right edge in slider units. With a 1 ms
                            // unit, selection 200 and thumb 1000, the right edge is the data start
                            // plus 1200 ms. No clamping happens here. If followSlider_ is true,
                            // the next range update moves the window back to the newest data. The
                            // locks are taken in the order waveData_ then labelData_.
                            int pos = slider_.getSelection()
                                    + slider_.getThumb();
                            viewTimeMax_ = pos * sliderUnitTime_ + waveDataTimeMin_;
                        }
                    }
                    doRedraw();
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {

                }
            });
        }

        canvas_ = new Canvas(this, SWT.BORDER | SWT.DOUBLE_BUFFERED);
        {
            FormData fd = new FormData();
            fd.top = new FormAttachment(topLabel_, 1);
            fd.left = new FormAttachment(0, 1);
            fd.bottom = new FormAttachment(slider_, -1);
            fd.right = new FormAttachment(toolBar_, -1);
            canvas_.setLayoutData(fd);
        }
        canvas_.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                onCanvasPaint(e);
            }
        });

        canvas_.addMouseListener(new MouseListener() {

            // The press position, used to tell a click from a drag.
            int downX_, downY_;

            @Override
            public void mouseUp(MouseEvent e) {
                if (e.button == 1) {
                    // Movement of more than 2 pixels on either axis counts as a drag. A plain
                    // click leaves only the begin marker set.
                    if (Math.abs(downX_ - e.x) > 2
                        || Math.abs(downY_ - e.y) > 2) {
                        timeMarkerEnd_ = getTimeAtCanvasX(e.x, getCanvasWidth());
                        // Swapped so that begin is never after end, whichever way the drag went.
                        if (timeMarkerEnd_ < timeMarkerBegin_) {
                            Long tmp = timeMarkerBegin_;
                            timeMarkerBegin_ = timeMarkerEnd_;
                            timeMarkerEnd_ = tmp;
                        }
                        // The "r " prefix marks times relative to viewTimeOffset_.
                        timeLabel_.setText("time:<a>"
                                + (viewTimeOffset_ == 0 ? "" : "r ")
                                + timeToSecond(timeMarkerBegin_
                                               - viewTimeOffset_)
                                + ","
                                + timeToSecond(timeMarkerEnd_
                                               - viewTimeOffset_) + "</a>");
                        requestRedraw();
                    }
                }
            }

            @Override
            public void mouseDown(MouseEvent e) {
                if (e.button == 1) {
                    downX_ = e.x;
                    downY_ = e.y;
                    timeMarkerBegin_ = getTimeAtCanvasX(downX_, getCanvasWidth());
                    timeMarkerEnd_ = null;

                    timeLabel_.setText("time:<a>"
                            + (viewTimeOffset_ == 0 ? "" : "r ")
                            + timeToSecond(timeMarkerBegin_ - viewTimeOffset_)
                            + "</a>");
                    requestRedraw();
                } else {
                    timeMarkerEnd_ = timeMarkerBegin_ = null;
                    timeLabel_.setText("time:");
                    requestRedraw();
                }
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {

            }
        });

        // Resets both sets and schedules the first range update, which sets the slider maximum and
        // thumb.
        clearData(DATA_BITS_ALL);
    }

    public static double timeToSecond(Long time) {
        // toMillis drops any fraction of a millisecond before the division, so 1500 ms gives 1.5.
        return SignalMessage.TIME_UNIT.toMillis(time) / 1000.;
    }

    private final class CopyLinkSelectionListener implements SelectionListener {

        @Override
        public void widgetSelected(SelectionEvent e) {
            String text = e.text;
            LOG.debug("toClipboard: " + text);
            CoreUtil.copyToClipboard(getShell().getDisplay(), text);

        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {

        }
    }

    private int getCanvasWidth() {
        // Client width inside the border on both sides; getCanvasHeight does the same vertically.
        return canvas_.getSize().x - canvas_.getBorderWidth() * 2;
    }

    private int getCanvasHeight() {
        return canvas_.getSize().y - canvas_.getBorderWidth() * 2;
    }

    /**
     * Paints in layers, each over the last: background, label bands, marker range, wave lines,
     * zero axis, scale text, label lines and names, marker lines. The order decides what stays
     * visible where they overlap.
     */
    private void onCanvasPaint(PaintEvent e) {
        // Cleared first, so a requestRedraw made during or after this paint schedules a new one.
        requestedRedraw_ = false;
        GC gc = e.gc;

        int cw = getCanvasWidth();
        int ch = getCanvasHeight();

        gc.setBackground(backgroundColor_);
        gc.fillRectangle(0, 0, cw, ch);

        NavigableSet<LabelSignalMessage> labels = null;
        synchronized (labelData_) {
            if (!labelData_.isEmpty()) {
                // The range starts at the last label strictly before the window start and ends at
                // the first label past the right edge. This way a BEGIN or END lying outside the
                // window still bounds a band inside it. The range is copied so painting runs
                // without holding the lock.
                LabelSignalMessage first = labelData_
                        .lower(LabelSignalMessage.createEmpty(viewTimeMax_
                                                              - viewTimeWidth_));
                if (first == null) {
                    first = labelData_.first();
                }
                LabelSignalMessage last = labelData_
                        .ceiling(LabelSignalMessage.createEmpty(viewTimeMax_ + 1));
                if (last == null) {
                    last = labelData_.last();
                }
                labels = new TreeSet<>(labelData_.subSet(first, true, last, true));
            }
        }

        if (labels != null) {
            // Pairs each END with the latest unmatched BEGIN of an equal LabelInfo. An END with no
            // BEGIN in the copied range is shaded from the left edge (x = 0). A second BEGIN for
            // the same LabelInfo replaces the first.
            Map<LabelInfo, LabelSignalMessage> beginSigs = new HashMap<>();
            for (LabelSignalMessage lblSig : labels) {
                gc.setBackground(getLabelBgColor(lblSig.getLabelInfo()));
                switch (lblSig.getType()) {
                case BEGIN:
                    beginSigs.put(lblSig.getLabelInfo(), lblSig);
                    break;
                case END:
                    LabelSignalMessage beginSig = beginSigs
                            .get(lblSig.getLabelInfo());
                    int x0 = 0;
                    int x1 = getWaveX(lblSig.getTime(), cw);
                    if (beginSig != null) {
                        beginSigs.remove(lblSig.getLabelInfo());
                        x0 = getWaveX(beginSig.getTime(), cw);
                    }
                    gc.fillRectangle(x0, 0, x1 - x0, ch);
                    break;
                }
            }

            // for BEGIN marker which is not closed
            for (LabelSignalMessage beginSig : beginSigs.values()) {
                gc.setBackground(getLabelBgColor(beginSig.getLabelInfo()));
                int x0 = getWaveX(beginSig.getTime(), cw);
                gc.fillRectangle(x0, 0, cw - x0, ch);
            }
            beginSigs.clear();
        }

        gc.setBackground(markerRangeColor_);
        // The band needs both ends, so it appears only after a drag.
        if (timeMarkerBegin_ != null && timeMarkerEnd_ != null) {
            int x0 = getWaveX(timeMarkerBegin_, cw);
            int x1 = getWaveX(timeMarkerEnd_, cw);
            gc.fillRectangle(x0, 0, x1 - x0, ch);
        }

        // draw wave lines
        synchronized (waveData_) {
            // Picks the same neighbourhood of the window as the labels. Unlike the labels, the
            // subset is iterated without copying, so producers wait while this paints.
            if (!waveData_.isEmpty()) {
                VectorSignalMessage first = waveData_
                        .lower(VectorSignalMessages.createEmpty(viewTimeMax_
                                                                - viewTimeWidth_));
                if (first == null) {
                    first = waveData_.first();
                }
                VectorSignalMessage last = waveData_
                        .ceiling(VectorSignalMessages.createEmpty(viewTimeMax_
                                                                  + 1));
                if (last == null) {
                    last = waveData_.last();
                }

                // Starts at 1 and grows as larger vectors are seen, so the outer loop makes one
                // pass per component up to the largest size. For example, elements of size 3 give
                // passes 0, 1 and 2. Elements too short for a component are skipped, and the line
                // joins across them.
                int maxVectorSize = 1;
                for (int idx = 0; idx < maxVectorSize; idx++) {
                    SignalMessage prevElem = null;
                    int prevX = 0, prevY = 0;
                    Color color = waveColores_[idx % waveColores_.length];
                    gc.setForeground(color);
                    gc.setBackground(color);
                    for (VectorSignalMessage elem : waveData_.subSet(first,
                                                                     true,
                                                                     last,
                                                                     true)) {
                        int vsize = elem.getVectorSize();
                        if (vsize <= idx) {
                            continue;
                        }
                        if (maxVectorSize < vsize) {
                            maxVectorSize = vsize;
                        }

                        int x = getWaveX(elem.getTime(), cw);
                        int y = getWaveY(elem.getVectorElement(idx), ch);

                        if (prevElem != null) {
                            gc.drawLine(prevX, prevY, x, y);
                        }
                        // A 3x3 dot centered on each sample.
                        gc.fillRectangle(x - 1, y - 1, 3, 3);

                        prevElem = elem;
                        prevX = x;
                        prevY = y;
                    }

                }
            }
        }

        gc.setForeground(lineColor_);
        // The zero line falls outside the canvas when 0 is outside the value range.
        int zeroy = getWaveY(0, ch);
        gc.drawLine(0, zeroy, cw, zeroy);

        if (isShowScale()) {
            gc.setForeground(lineColor_);

            FontMetrics fm = gc.getFontMetrics();

            // time, hor scale
            String s;
            // Window start and end, minus viewTimeOffset_, written just below the zero line. The
            // end text is right-aligned with a 4-pixel margin.
            int zeroty = zeroy + 1;
            s = getTimeString(viewTimeMax_ - viewTimeWidth_ - viewTimeOffset_);
            gc.drawText(s, 0, zeroty, true);
            s = getTimeString(viewTimeMax_ - viewTimeOffset_);
            gc.drawText(s, cw - gc.stringExtent(s).x - 4, zeroty, true);

            // value, ver scale
            double valueMax = valueMin_ + valueHeight_;
            // A range limit of exactly 0 is not written.
            if (valueMax != 0) {
                gc.drawText(valueMax + "", 0, 0, true);
            }
            if (valueMin_ != 0) {
                gc.drawText(valueMin_ + "",
                            0,
                            ch - fm.getHeight(),
                            true);
            }
        }

        if (labels != null) {
            gc.setForeground(lineColor_);
            for (LabelSignalMessage lblSig : labels) {
                gc.setBackground(getLabelBgColor(lblSig.getLabelInfo()));
                int x1 = getWaveX(lblSig.getTime(), cw);
                // Label names sit in a strip at the bottom, one text line plus 4 pixels high. A
                // BEGIN name goes right of its line and an END name left of it, on an opaque
                // background in the label's color.
                int h = gc.getFontMetrics().getHeight() + 4;

                gc.drawLine(x1, 0, x1, ch);

                String lblStr = lblSig.getLabelInfo().getLabel();
                switch (lblSig.getType()) {
                case BEGIN:
                    gc.drawText(lblStr, x1 + 2, ch - h + 2, false);
                    break;
                case END:
                    int w = gc.stringExtent(lblStr).x;
                    gc.drawText(lblStr, x1 - 2 - w, ch - h + 2, false);
                    break;
                }
            }
        }
        // Marker lines are drawn last so they stay above everything else.
        gc.setForeground(markerColor_);
        if (timeMarkerBegin_ != null) {
            int x = getWaveX(timeMarkerBegin_, cw);
            gc.drawLine(x, 0, x, ch);
        }
        if (timeMarkerEnd_ != null) {
            int x = getWaveX(timeMarkerEnd_, cw);
            gc.drawLine(x, 0, x, ch);
        }

    }

    /**
     * Keyed by label string, so different LabelInfo objects with the same text share a color. A
     * new string gets the color at index (number of strings seen) % 7.
     */
    private Color getLabelBgColor(LabelInfo labelInfo) {
        String lblstr = labelInfo.getLabel();
        Color c = labelColorMap_.get(lblstr);
        if (c != null) {
            return c;
        }
        c = labelColors_[labelColorMap_.size() % labelColors_.length];
        labelColorMap_.put(lblstr, c);
        return c;
    }

    public static String getTimeString(long t) {
        // Truncates to whole milliseconds, then divides as a float: 2500 ms gives "2.5s".
        return TimeUnit.MILLISECONDS.convert(t,
                                             SignalMessage.TIME_UNIT) / 1000.f
                + "s";
    }

    /**
     * Inverse of getWaveX. With canvasWidth 403, w is 400: x = 401 maps to viewTimeMax_, x = 1 to
     * the window start, and x = 201 to viewTimeMax_ - viewTimeWidth_ / 2.
     */
    private long getTimeAtCanvasX(int x, int canvasWidth) {
        int w = canvasWidth - 3;
        return (x - 1 - w) * viewTimeWidth_ / w + viewTimeMax_;
    }

    private int getWaveX(long time, int canvasWidth) {
        int w = canvasWidth - 3;
        // One pixel of margin each side: time = viewTimeMax_ gives 1 + w, and time = viewTimeMax_
        // - viewTimeWidth_ gives 1. Times outside the window land off-canvas.
        return 1 + (int) (w + w * (time - viewTimeMax_) / viewTimeWidth_);
    }

    private int getWaveY(double d, int canvasHeight) {
        int h = canvasHeight - 3;
        // Value valueMin_ maps to the bottom (1 + h) and valueMin_ + valueHeight_ to the top (1).
        // With the default -2..2 and h = 400, value 0 lands at 201.
        return 1 + (int) (h - h * (d - valueMin_) / valueHeight_);
    }

    /**
     * Touches the slider, so it must run on the display thread. It runs from the deferred
     * runnable, the zoom buttons and preventUpdates(false). With an empty wave set, the previous
     * span is kept, and labels can only widen it.
     */
    private void doRequestedUpdateTimeRange() {
        synchronized (waveData_) {
            if (!waveData_.isEmpty()) {
                if (signalDataCapacity_ >= 0) {
                    int trimmingNum = waveData_.size() - signalDataCapacity_;
                    if (trimmingNum > 0) {
                        Iterator<VectorSignalMessage> it = waveData_.iterator();
                        // Removes the first (size - capacity) elements in set order. For example,
                        // capacity 100 and size 130 removes 30.
                        for (; it.hasNext() && trimmingNum > 0; trimmingNum--) {
                            it.next();
                            it.remove();
                        }
                    }
                }
                waveDataTimeMin_ = waveData_.first().getTime();
                waveDataTimeMax_ = waveData_.last().getTime();
            }
        }
        synchronized (labelData_) {
            if (!labelData_.isEmpty()) {
                long labelTimeMin = labelData_.first().getTime();
                long labelTimeMax = labelData_.last().getTime();
                if (waveDataTimeMin_ > labelTimeMin) {
                    waveDataTimeMin_ = labelTimeMin;
                }
                if (waveDataTimeMax_ < labelTimeMax) {
                    waveDataTimeMax_ = labelTimeMax;
                }
            }
        }
        if (followSlider_) {
            viewTimeMax_ = waveDataTimeMax_;
        }
        if (!slider_.isDisposed()) {
            // The maximum is the data span in slider units and the thumb is the window width in
            // slider units, both cast to int.
            slider_.setMaximum((int) ((waveDataTimeMax_ - waveDataTimeMin_) / sliderUnitTime_));
            slider_.setThumb((int) (viewTimeWidth_ / sliderUnitTime_));
        }
        // Re-clamps the window to the new span and syncs the slider selection.
        setViewTimeMax(viewTimeMax_);
    }

    public void preventUpdates(boolean b) {
        // Setting both flags makes later requests return early, so data accumulates without
        // repaints. Passing false clears only the range flag and updates at once, on the calling
        // thread. The paint then clears requestedRedraw_.
        if (b) {
            requestedUpdateTimeRangeAndRedraw = true;
            requestedRedraw_ = true;
        } else {
            requestedUpdateTimeRangeAndRedraw = false;
            doRequestedUpdateTimeRange();
            doRedraw();
        }
    }

    public void requestUpdateTimeRangeAndRedraw() {
        if (requestedUpdateTimeRangeAndRedraw) {
            return;
        }
        // Also marks a redraw as pending, so requestRedraw calls before the paint schedule nothing
        // extra. The runnable clears the flag before working, so data arriving during the update
        // schedules a new one.
        requestedUpdateTimeRangeAndRedraw = true;
        requestedRedraw_ = true;
        asyncTimerExec(REFRESH_DELAY_MS, new Runnable() {
            @Override
            public void run() {
                requestedUpdateTimeRangeAndRedraw = false;
                doRequestedUpdateTimeRange();
                doRedraw();
            }
        });
    }

    private void doRedraw() {
        if (!canvas_.isDisposed()) {
            // Only marks the canvas dirty; SWT paints it later in the event loop.
            canvas_.redraw();
        }
    }

    public void requestRedraw() {
        if (requestedRedraw_) {
            return;
        }
        requestedRedraw_ = true;
        asyncTimerExec(REFRESH_DELAY_MS, new Runnable() {
            @Override
            public void run() {
                doRedraw();
            }
        });
    }

    private void asyncTimerExec(final int milliseconds, final Runnable runnable) {
        final Display display = getDisplay();
        // Display.timerExec works only on the display thread, so the call first hops there with
        // asyncExec. Callers on any thread can therefore schedule. The delay counts from when that
        // hop runs.
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                display.timerExec(milliseconds, runnable);
            }
        });
    }

    void setVectorData(Collection<VectorSignalMessage> waveData) {
        synchronized (waveData_) {
            waveData_.clear();
            // Replaces the contents rather than merging; setLabelData does the same for labels.
            waveData_.addAll(waveData);
            requestUpdateTimeRangeAndRedraw();
        }
    }

    void setLabelData(Collection<LabelSignalMessage> labelData) {
        synchronized (labelData_) {
            labelData_.clear();
            labelData_.addAll(labelData);
            requestUpdateTimeRangeAndRedraw();
        }
    }

    public MessageProcessor getInputPort() {
        return inputPort_;
    }

    public void clearData(int dataToClear) {
        // Clearing only labels requests no update; the view changes at the next scheduled update
        // or redraw. Clearing waves also zeroes the data span.
        if ((dataToClear & DATA_BIT_LABEL) != 0) {
            synchronized (labelData_) {
                labelData_.clear();
            }
        }

        if ((dataToClear & DATA_BIT_WAVE) != 0) {
            synchronized (waveData_) {
                waveData_.clear();
                waveDataTimeMin_ = 0;
                waveDataTimeMax_ = 0;
                requestUpdateTimeRangeAndRedraw();
            }
        }
    }

    public int getSignalDataCapacity() {
        return signalDataCapacity_;
    }

    /*
     * n 0 未満であれば、数の制限無し。
     */
    public void setSignalDataCapacity(int signalDataCapacity) {
        // Takes effect at the next range update.
        signalDataCapacity_ = signalDataCapacity;
    }

    public long getViewTimeWidth() {
        return viewTimeWidth_;
    }

    public void setViewTimeWidth(long viewTimeWidth) {
        // Neither clamps nor moves the slider thumb; the zoom buttons call
        // doRequestedUpdateTimeRange afterwards for that.
        viewTimeWidth_ = viewTimeWidth;
    }

    public double getValueMin() {
        return valueMin_;
    }

    public void setValueMin(double valueMin) {
        // These value setters do not redraw; callers request one.
        valueMin_ = valueMin;
    }

    public double getValueHeight() {
        return valueHeight_;
    }

    public void setValueHeight(double valueHeight) {
        valueHeight_ = valueHeight;
    }

    public boolean isShowScale() {
        return showScale_;
    }

    public void setShowScale(boolean showGraduations) {
        showScale_ = showGraduations;
    }

    public void setTitleName(String s) {
        topLabel_.setText(s);
    }

    public boolean isFollowSlider() {
        return followSlider_;
    }

    public void setFollowSlider(boolean followSlider) {
        // With false, new data no longer moves the window, and the slider position holds.
        followSlider_ = followSlider;
    }

    public long getViewTimeMax() {
        return viewTimeMax_;
    }

    public void setViewTimeMax(long viewTimeMax) {
        // Raises the edge to at least data start plus width first, then caps it at the data end,
        // so the cap wins when the width exceeds the span. With data from 0 to 5000 ms, width 1000
        // ms and a request of 500 ms, the edge becomes 1000 ms and the selection 1000 - 1000 = 0.
        viewTimeMax_ = viewTimeMax;

        if (viewTimeMax_ < waveDataTimeMin_ + viewTimeWidth_) {
            viewTimeMax_ = waveDataTimeMin_ + viewTimeWidth_;
        }
        if (viewTimeMax_ > waveDataTimeMax_) {
            viewTimeMax_ = waveDataTimeMax_;
        }

        if (!slider_.isDisposed()) {
            slider_.setSelection((int) ((viewTimeMax_ - waveDataTimeMin_) / sliderUnitTime_)
                                 - slider_.getThumb());
        }
    }

    public long getViewTimeMin() {
        return viewTimeMax_ - viewTimeWidth_;
    }

    public void setViewTimeMin(long viewTimeMin) {
        // Goes through setViewTimeMax, so the same clamping applies.
        setViewTimeMax(viewTimeMin + viewTimeWidth_);
    }

    public ToolBar getToolBar() {
        return toolBar_;
    }

    public Long getTimeMarkerBegin() {
        return timeMarkerBegin_;
    }

    public Long getTimeMarkerEnd() {
        return timeMarkerEnd_;
    }

    public int getClearingDataWhenBeginMessage() {
        return clearingDataWhenBeginMessage_;
    }

    public void setClearingDataWhenBeginMessage(int clearDataWhenBeginMessage) {
        // Takes a combination of the DATA_BIT_* flags; 0 keeps all data when BEGIN arrives.
        this.clearingDataWhenBeginMessage_ = clearDataWhenBeginMessage;
    }

}
