/*
 * Feeds a WaveViewWidget through its input port as a live stream would: BEGIN first, then one
 * vector message per CSV row, then a begin and an end message for each label row. All of this
 * happens before the shell opens. toTime converts times given in seconds into SignalMessage's time
 * unit.
 */
package jp.quasanix.examples;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import jp.quasanix.hasctool.core.data.LabelInfo;
import jp.quasanix.hasctool.core.data.LabelSignalMessage;
import jp.quasanix.hasctool.core.data.SignalMessage;
import jp.quasanix.hasctool.core.data.VectorSignalMessage;
import jp.quasanix.hasctool.core.messaging.MessageProcessor;
import jp.quasanix.hasctool.ui.views.WaveViewWidget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the samples of a CSV file (seconds, values...) and, when a second file is named, its labels
 * (begin seconds, end seconds, label) in a WaveViewWidget.
 */
public class WaveViewExample {

    public static void main(String[] args) throws Exception {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Wave view");
        shell.setLayout(new FillLayout());
        WaveViewWidget waveView = new WaveViewWidget(shell, SWT.NONE);
        MessageProcessor input = waveView.getInputPort();
        input.processMessage(SignalMessage.BEGIN);
        // Every line is parsed, so a header or a blank line throws NumberFormatException; an empty
        // line splits into one empty field, which toTime cannot parse.
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] fields = line.split(",");
            // The first field is the time. For example, "0.5, 1, 2" gives time 0.5 s and values
            // {1.0, 2.0}.
            double[] values = new double[fields.length - 1];
            for (int i = 1; i < fields.length; i++) {
                values[i - 1] = Double.parseDouble(fields[i].trim());
            }
            input.processMessage(new VectorSignalMessage(toTime(fields[0]), values));
        }
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] fields = line.split(",");
                // A row needs at least three fields, or fields[2] throws
                // ArrayIndexOutOfBoundsException. The begin and end messages share one LabelInfo
                // object.
                LabelInfo label = new LabelInfo(fields[2].trim());
                input.processMessage(new LabelSignalMessage(toTime(fields[0]), label, LabelSignalMessage.Type.BEGIN));
                input.processMessage(new LabelSignalMessage(toTime(fields[1]), label, LabelSignalMessage.Type.END));
            }
        }
        shell.setSize(800, 400);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    private static long toTime(String seconds) {
        // Multiplies seconds by the units in one second and truncates toward zero. If TIME_UNIT
        // were milliseconds, "1.2345" would give 1234.
        return (long) (Double.parseDouble(seconds.trim()) * SignalMessage.TIME_UNIT.convert(1, TimeUnit.SECONDS));
    }
}
