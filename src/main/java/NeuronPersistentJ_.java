import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.NewImage;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.StackWindow;
import ij.measure.ResultsTable;
import ij.plugin.ImageCalculator;
import ij.plugin.PlugIn;
import ij.process.Blitter;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.util.ArrayList;

/**
 * The NeuronPersistentJ_ class contains the Persistence of an NXN matrix of different neurons, calculating the 
 * evolution of all the dendritic tree during the filtration process or persistence process.
 */
public class NeuronPersistentJ_ implements PlugIn {
	/**
	 * Object of type ImagePlus that will contain the image.
	 */
	private ImagePlus imp;
	/**
	 * Object of type ImageStack containing stacks of the images.
	 */
	protected ImageStack stack;
	
	/**
	 * ImagePlus array that contains the images with more than one slice that are temporary open.
	 */
	private ImagePlus [] image;
	/**
	 * Array containing the x coordinates (pixels) of the centroids of the neuron somas.
	 */
	private int [] x;
	/**
	 * Array containing the y coordinates (pixels) of the centroids of the neuron somas.
	 */
	private int [] y;
	/**
	 * Array containing the x coordinates (pixels) of the centroids of the dendritic tree.
	 */
	private ArrayList<Integer> cx;
	/**
	 * Array containing the y coordinates (pixels) of the centroids of the dendritic tree.
	 */
	private ArrayList<Integer> cy;
	/**
	 * Object of type StackWindow, used to use ROIs.
	 */
	private StackWindow swin;
	/**
	 * Object of type ImagePlus, temporal image.
	 */
	private ImagePlus level;

	/**
	 * Object of type ImagePlus, temporal image.
	 */
	private ImagePlus result;
	/**
	 * Object of type ImagePlus, holding the current image of the stack window. Used as auxiliary
	 */
	private ImagePlus auximp = new ImagePlus();
	/**
	 * Array containing the x coordinates (pixels) of the centroids of the neuron's somas.
	 */
	private int [] px;
	/**
	 * Array containing the y coordinates (pixels) of the centroids of the neuron's somas.
	 */
	private int [] py;
	/**
	 * Array containing the persistence of each neuron
	 */
	private int [] pp;	
	/**
	 * Integer that stores the number of connected components in the neuron matrix.
	 */
	private int nconex = 0;
	/**
	 * Integer that stores the filtrations.
	 */
	private int nfiltrac = 0;
	
/**
 * Method that creates the persistence matrix.
 */
	public void run(String arg) {
		int [] wList = WindowManager.getIDList();
		if (wList==null) {
			IJ.error("No images are open.");
			return;
		}
		int count=0;
		image=new ImagePlus[wList.length];
		for (int i=0; i<wList.length;i++) {
			imp=WindowManager.getImage(wList[i]);
			if (imp.getStackSize()!=1) {
				image[count++]=imp;
			}
		}
		// Runs only when exactly one window is open, so imp is that single image.
		if (wList.length==1 && count<=1) {
			stack = imp.getImageStack();
			nfiltrac = imp.getStackSize();
			IJ.run("Z Project...", "start=1 stop="+imp.getStackSize()+" projection='Max Intensity'");
			WindowManager.setTempCurrentImage(imp);
			IJ.run("Stack to Images");
			IJ.run("Images to Stack");
			IJ.run("Median...");
			imp = WindowManager.getCurrentImage();
			IJ.setAutoThreshold(imp, "Huang");
			IJ.run(imp, "Make Binary", "black thresholded remaining black");
			swin = new StackWindow(imp);
			// Slice 1 is the base, and the first survival test compares it against slice 2.
			int step=2;
			cx  = new ArrayList();
			cy  = new ArrayList();
			swin.showSlice(1);
			// Find Maxima with output=List writes one row per maximum to the results table. Each
			// row is used as the seed point of one connected component.
			IJ.run(imp, "Find Maxima...", "noise=10 output=List");
			ResultsTable rt = ResultsTable.getResultsTable();
			int n = rt.getCounter();
			nconex = n;
			x=new int[n]; 
			y = new int [n];
			pp = new int [n];
			for(int j = 0; j < n; j++) {
				x[j] = (int) rt.getValue("X", j);
				y[j] = (int) rt.getValue("Y", j);
				// Every component starts out persisting through slice 1.
				pp[j] = 1;
			}
			// px and py share the slice-1 arrays. This holds only because x and y are later given
			// new arrays rather than overwritten, so px and py keep the original seeds.
			px = x;
			py = y;
			rt.reset();
			TextWindow tw = ResultsTable.getResultsWindow();
			tw.close();
			for(int k = 0; k < n; k++) {

				WindowManager.setCurrentWindow(swin);
				swin.showSlice(1);
				// The wand selects the connected region around the seed on slice 1, and Create
				// Mask turns that selection into the image titled "Mask".
				IJ.doWand(x[k],y[k]);
				IJ.run("Create Mask", "");		
				ImagePlus mask = WindowManager.getImage("Mask");
				ImageCalculator ic = new ImageCalculator();
				swin.showSlice(step);
				WindowManager.setCurrentWindow(swin);  
				auximp = WindowManager.getCurrentImage();
				boolean inter = false;
				// A nonzero pixel in this AND means the component still overlaps the foreground of
				// slice step.
				result = ic.run("AND create", mask, auximp);
				result.show();
				ImageProcessor ip = result.getProcessor();
				int w = ip.getWidth();
				int h = ip.getHeight();
				// The result is copied into an RGB image so every pixel reads as a packed int,
				// whatever the source type.
				ImagePlus imageAux = NewImage.createRGBImage("aux", w, h, 1, NewImage.FILL_WHITE);
				ImageProcessor inv_ip = imageAux.getProcessor();
				inv_ip.copyBits(ip,0,0, Blitter.COPY); 
				int[] pixels = (int[])inv_ip.getPixels();
				// the component persists if any pixel survives the AND with the next slice
				for (int i=0; i<h; i++) {
					int offset = i*w;
					for (int j=0; j<w; j++) {
						int pos = offset+j;
						int c = pixels[pos];
						int r=(c&0xff0000)>>16;
						int g=(c&0x00ff00)>>8;
						int b=c&0x0000ff;
						if(!(b==0 && g==0 && r==0)) {
							inter = true;
						}
					}
				}
				if(inter == true) {
					cx.add(x[k]);
					cy.add(y[k]);
				}
				// Create Mask draws into any open image titled "Mask", so each per-component mask
				// is closed here. Otherwise the next test would include earlier components.
				mask.close();
				result.close();
			}
			// These masks are not closed, so all surviving components accumulate into one "Mask"
			// image.
			for(int i = 0; i < cx.size(); i++) {
				WindowManager.setCurrentWindow(swin);
				swin.showSlice(1);
				IJ.doWand(cx.get(i),cy.get(i));
				IJ.run("Create Mask", "");
			}
			ImagePlus maskaux = WindowManager.getImage("Mask");
			// no component persists: no mask was created, so the level is empty
			if(maskaux == null) {
				maskaux = new ImagePlus("Mask", imp.getProcessor().createProcessor(imp.getWidth(), imp.getHeight()));
			}
			swin.showSlice(1);
			ImageCalculator ic = new ImageCalculator();
			// Restricting slice 1 to the surviving components gives the next level image.
			ImagePlus maskara = ic.run("AND create", maskaux, imp);
			maskaux.close();
			maskara.setTitle("level_"+String.valueOf(step));
			maskara.show();
			WindowManager.setTempCurrentImage(maskara);
			IJ.run(maskara, "Find Maxima...", "noise=10 output=List");
			rt = ResultsTable.getResultsTable();
			int m = rt.getCounter();
			int [] auxx = new int [m];
			int [] auxy = new int [m];
			for(int j = 0; j < m; j++) {
				auxx[j] = (int) rt.getValue("X", j);
				auxy[j] = (int) rt.getValue("Y", j);
			}
			for(int j = 0; j < nconex; j++) {
				for(int l = 0; l < m; l++) {
					// A component counts as still present only if its original seed is found again
					// at exactly the same pixel.
					if((px[j] == auxx[l]) && (py[j] == auxy[l])) {
						pp[j] = 2;
					}
				}
			}
			rt.reset();
			tw = ResultsTable.getResultsWindow();
			tw.close();
			// Each level is built from the previous level, not from slice 1, so survival is
			// cumulative. A component lost once never returns.
			for(int stp = 3; stp <= imp.getStackSize();stp++) {
				cx  = new ArrayList();
				cy  = new ArrayList();
				String name = "level_"+String.valueOf(stp-1);
				// This name must match the title given when the previous level was created.
				level = WindowManager.getImage(name);
				WindowManager.setTempCurrentImage(level);
				IJ.run(level, "Find Maxima...", "noise=10 output=List");
				rt = ResultsTable.getResultsTable();
				n = rt.getCounter();
				x=new int[n]; 
				y = new int [n];
				for(int j = 0; j < n; j++) {
					x[j] = (int) rt.getValue("X", j);
					y[j] = (int) rt.getValue("Y", j);
				}
				rt.reset();
				tw = ResultsTable.getResultsWindow();
				tw.close();
				for(int k = 0; k < n; k++) {
					WindowManager.setTempCurrentImage(level);
					IJ.doWand(x[k],y[k]);
					IJ.run("Create Mask", "");		
					ImagePlus mask = WindowManager.getImage("Mask");
					ic = new ImageCalculator();
					swin.showSlice(stp);
					WindowManager.setCurrentWindow(swin);  
					auximp = WindowManager.getCurrentImage();
					boolean inter = false;
					result = ic.run("AND create", mask, auximp);
					result.show();
					ImageProcessor ip = result.getProcessor();
					int w = ip.getWidth();
					int h = ip.getHeight();
					ImagePlus imageAux = NewImage.createRGBImage("aux", w, h, 1, NewImage.FILL_WHITE);
					ImageProcessor inv_ip = imageAux.getProcessor();
					inv_ip.copyBits(ip,0,0, Blitter.COPY); 
					int[] pixels = (int[])inv_ip.getPixels();
					for (int i=0; i<h; i++) {
						int offset = i*w;
						for (int j=0; j<w; j++) {
							int pos = offset+j;
							int c = pixels[pos];
							int r=(c&0xff0000)>>16;
							int g=(c&0x00ff00)>>8;
							int b=c&0x0000ff;
							if(!(b==0 && g==0 && r==0)) {
								inter = true;
							}
						}
					}
					if(inter == true) {
						cx.add(x[k]);
						cy.add(y[k]);
					}
					mask.close();
					result.close();
				}
				for(int i = 0; i < cx.size(); i++) {
					WindowManager.setTempCurrentImage(level);
					IJ.doWand(cx.get(i),cy.get(i));
					IJ.run("Create Mask", "");
				}
				maskaux = WindowManager.getImage("Mask");
				if(maskaux == null) {
					maskaux = new ImagePlus("Mask", imp.getProcessor().createProcessor(imp.getWidth(), imp.getHeight()));
				}
				swin.showSlice(1);
				ic = new ImageCalculator();
				maskara = ic.run("AND create", maskaux, imp);
				maskaux.close();
				maskara.setTitle("level_"+String.valueOf(stp));
				maskara.show();
				WindowManager.setTempCurrentImage(maskara);
				IJ.run(maskara, "Find Maxima...", "noise=10 output=List");
				rt = ResultsTable.getResultsTable();
				m = rt.getCounter();
				auxx = new int [m];
				auxy = new int [m];
				for(int j = 0; j < m; j++) {
					auxx[j] = (int) rt.getValue("X", j);
					auxy[j] = (int) rt.getValue("Y", j);
				}
				for(int j = 0; j < nconex; j++) {
					for(int l = 0; l < m; l++) {
						if((px[j] == auxx[l]) && (py[j] == auxy[l])) {
							// pp[j] ends as the last slice at which the seed survived, in the
							// range 1 to the stack size.
							pp[j] = stp;
						}
					}
				}
				rt.reset();
				tw = ResultsTable.getResultsWindow();
				tw.close();
				// The previous level is closed only after the new level has been created from it.
				level.close();
			}
			// The last level stays open and is renamed.
			maskara.setTitle("Tracing");
			PlotWindow.noGridLines = false;  
			String var = " ";
			for(int i = 0; i < pp.length; i++) {
				var = var + String.valueOf(pp[i]) + " ";
			}
			int naux = 0;
			// Component 0 gets pp[0] points ending at nfiltrac. For example, nfiltrac=5 and
			// pp[0]=3 give dx = {3,4,5} at y = 1.
			float [] dx = new float [pp[0]];
			float [] dy = new float [pp[0]];
			dx[0] = nfiltrac;
			dy[0] = 1;
			for(int j = pp[0]-1; j > -1; j--) {	
				dx[j] = nfiltrac-naux;
				dy[j] = 1;
				naux++;
			}
			Plot plot = new Plot("Barcode of the filtration","Filtrations","Tracings",  dx, dy);
			// The y range runs to nconex+1 so that every row k+1 fits.
			plot.setLimits(0, nfiltrac ,0, nconex+1);
			plot.setLineWidth(2);
			plot.addPoints(dx, dy, Plot.CIRCLE);
			// Component 0 was drawn by the constructor, so this loop starts at 1 and draws
			// component k on row k+1.
			for(int k = 1; k < nconex; k++) {
				naux = 0;
				float [] ddx = new float [pp[k]];
				float [] ddy = new float [pp[k]];
				for(int j = pp[k]-1; j >= 0; j--) {
					ddx[j] = nfiltrac-naux;
					ddy[j] = k+1;
					naux++;
				}
				plot.addPoints(ddx, ddy, Plot.CIRCLE);
				plot.addPoints(ddx, ddy, Plot.LINE);
			}
			plot.show();

			return;
		}
		IJ.error("PersintenciaJ","There must be only one stack open.");
	}
}
