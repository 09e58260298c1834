import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.process.ByteProcessor;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs NeuronPersistentJ_ in real ImageJ, as its Plugins menu does, on stacks made here.
 * A helper thread answers the plug-in's dialogs (Median..., Process all N images?) with OK and Yes.
 */
public class NeuronPersistentJTest {
	/** Levels that each neuron survives, left to right. */
	private static final int[] SURVIVES = {1, 3, 4};
	private static final int LEVELS = 4;

	/** ImageJ itself, as the host: without it, the images that the plug-in's commands make stay hidden. */
	@BeforeClass
	public static void startImageJ() {
		new ImageJ();
	}

	@After
	public void closeAll() {
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++) {
			ImagePlus imp = WindowManager.getImage(ids[i]);
			// Cleared so close() does not ask to save.
			imp.changes = false;
			imp.close();
		}
	}

	/**
	 * A filtration mask, neurons 255 shown black on white: each neuron a filled oval with a straight dendrite,
	 * in the levels from first to the one it survives.
	 */
	private static ImagePlus filtration(int first, int... survives) {
		ImageStack stack = new ImageStack(200, 100);
		for (int level = 1; level <= LEVELS; level++) {
			ByteProcessor bp = new ByteProcessor(200, 100);
			bp.invertLut();
			bp.setColor(255);
			bp.setLineWidth(5);
			for (int i = 0; i < survives.length; i++) {
				if (level >= first && level <= survives[i]) {
					// Ovals span x 20 to 50 in steps of 60, so neurons never touch.
					bp.fillOval(20 + 60 * i, 10, 30, 30);
					bp.drawLine(35 + 60 * i, 25, 35 + 60 * i, 90);
				}
			}
			stack.addSlice("level " + level, bp);
		}
		return new ImagePlus("filtration", stack);
	}

	/** Clicks OK or Yes on every dialog that opens while the plug-in runs. */
	private static Thread answerDialogs() {
		Thread answerer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing())
						click((Dialog) w);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon, it cannot keep the JVM alive if the interrupt is missed.
		answerer.setDaemon(true);
		answerer.start();
		return answerer;
	}

	private static void click(Container c) {
		for (Component part : c.getComponents()) {
			if (part instanceof Button) {
				Button b = (Button) part;
				String label = b.getLabel().trim();
				if (label.equals("OK") || label.equals("Yes"))
					EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
			} else if (part instanceof Container)
				click((Container) part);
		}
	}

	/** Runs the plug-in on the filtration, the one image open, and returns its barcode. */
	private static Plot barcode(ImagePlus filtration) {
		filtration.show();
		// Started before the run, since the plug-in's modal dialogs block this thread until they
		// are answered.
		Thread answerer = answerDialogs();
		IJ.runPlugIn("NeuronPersistentJ_", "");
		answerer.interrupt();
		return ((PlotWindow) WindowManager.getImage("Barcode of the filtration").getWindow()).getPlot();
	}

	/** Where each bar of the plot starts, bottom row first. */
	private static TreeMap<Float, Float> barStarts(Plot plot) {
		TreeMap<Float, Float> barStart = new TreeMap<>();
		float[][] data;
		// getDataObjectArrays gives null past the last data object.
		for (int i = 0; (data = plot.getDataObjectArrays(i)) != null; i++) {
			for (int j = 0; j < data[0].length; j++) {
				// Each y is a neuron's row, and its bar starts at the smallest x drawn in that
				// row, whatever data object holds it.
				barStart.merge(data[1][j], data[0][j], Math::min);
				assertTrue("bars end at the last level", data[0][j] <= LEVELS);
			}
		}
		return barStart;
	}

	@Test
	public void barcodeHasOneBarPerNeuronAsLongAsItsLevels() {
		Plot plot = barcode(filtration(1, SURVIVES));
		TreeMap<Float, Float> barStart = barStarts(plot);
		assertEquals("one row per neuron", Arrays.asList(1f, 2f, 3f), new ArrayList<>(barStart.keySet()));
		List<Float> starts = new ArrayList<>(barStart.values());
		Collections.sort(starts);
		// A bar starts at LEVELS minus the level its neuron survives: 4 - 4 = 0, 4 - 3 = 1, 4 - 1
		// = 3.
		assertEquals("bars of 4, 3 and 1 levels", Arrays.asList(0f, 1f, 3f), starts);
		// The top row, at y = 3, must lie below the upper y limit.
		assertTrue("last row inside the frame", plot.getLimits()[3] > 3);

		ImagePlus tracing = WindowManager.getImage("Tracing");
		for (int i = 0; i < SURVIVES.length; i++)
			assertEquals("neuron " + i, SURVIVES[i] == LEVELS ? 255 : 0, tracing.getProcessor().get(35 + 60 * i, 25));
	}

	@Test
	public void goesOnWhenNoNeuronReachesALevel() {
		// none reaches the last level
		Plot plot = barcode(filtration(1, 1, 2, 2));
		List<Float> starts = new ArrayList<>(barStarts(plot).values());
		Collections.sort(starts);
		assertEquals("bars of 2, 2 and 1 levels", Arrays.asList(2f, 2f, 3f), starts);
		assertEquals("empty tracing", 0, (int) WindowManager.getImage("Tracing").getStatistics().max);
		// The plug-in refuses a second open stack, so the first run's windows are closed first.
		closeAll();

		// the first level empty
		barcode(filtration(2, 3, 4));
		assertEquals("empty tracing", 0, (int) WindowManager.getImage("Tracing").getStatistics().max);
	}

	@Test
	public void refusesNoImageAndMoreThanOne() {
		// The error goes to IJ.getErrorMessage instead of a dialog that nothing answers here; it
		// is set again before each run.
		IJ.redirectErrorMessages();
		IJ.runPlugIn("NeuronPersistentJ_", "");
		assertEquals("No images are open.", IJ.getErrorMessage());

		filtration(1, SURVIVES).show();
		filtration(1, SURVIVES).show();
		IJ.redirectErrorMessages();
		IJ.runPlugIn("NeuronPersistentJ_", "");
		assertEquals("There must be only one stack open.", IJ.getErrorMessage());
	}
}
