package CFD.Visualizers;

import CFD.GUI.ColorBar;
import CFD.GUI.EulerOptions;
import CFD.GUI.VisualizerOptions;
import CFD.Structures.Grid;
import CFD.Structures.Solution;

import com.jogamp.opengl.util.FPSAnimator;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import com.jogamp.opengl.DebugGL2;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.glu.GLU;
import javax.swing.JPanel;

public class ColoredContourGraph implements Observer, GLEventListener {

    /** ---------------------------------------------------------------------------
     * Constructs the ColoredContourGraph and adds listeners and a panel
     * --------------------------------------------------------------------------*/
    public ColoredContourGraph() {
	createCanvas();
	addListeners();
    } // end ColoredContourGraph()


    /** --------------------------------------------------------------------------
     * Method to get the GUI.
     * @return the top level GUI for this Grid
     * -------------------------------------------------------------------------*/
    public JPanel getView() {
	return this.canvas;
    } // end getView()



    /** 
     * Sets the Grid for the ColoredContourGraph
     * @param grid
     **/
    public void set(Grid grid) {
	this.grid = grid;
    } // end set()



    /** 
     * Sets the Solution for the ColoredContourGraph
     * @param solution
     **/
    public void set(Solution solution) {
	this.solution = solution;
    } // end set()


    
    /**
     * @return the name of this visualizer 
     */
    public String getName() {
	return "Colored Contour Graph";
    } // end getName()


	
    // ******************* //
    // Observer Methodes   //
    // ******************* //

    /** ------------------------------------------------------------------------
     * Handle updates from Observable Objects.
     * @param o, observable object
     * @param arg, value of the update 
     * -----------------------------------------------------------------------*/
    public void update(Observable o, Object arg) {
	if(o instanceof Grid) {
	    if(arg instanceof Integer[]) {
		Integer[] numSize = (Integer[])arg;
		int oldN = numNode;
		numNode = numSize[Grid.NODES_INDEX];
		numTri = numSize[Grid.TRIANGLES_INDEX];
		numQuad = numSize[Grid.QUADS_INDEX];
		// At least three nodes and one element are needed to draw anything; otherwise display
		// shows the placeholder triangle.
		if(numNode >= 3 && (numTri >=1 || numQuad >= 1)) {
		    // Bounds are recomputed only when the node count changes or nothing has been scaled
		    // yet, so a refresh with the same node count keeps the current zoom.
		    if(oldN != numNode || scaled.isEmpty()) {
			this.xmax = grid.xMax().floatValue(); 
			this.xmin = grid.xMin().floatValue();
			this.ymax = grid.yMax().floatValue(); 
			this.ymin = grid.yMin().floatValue();
			this.xmid = (xmax + xmin) / 2;
			this.ymid = (ymax + ymin) / 2;
			this.centerX = xmid;
			this.centerY = ymid;
			this.deltax = xmax - xmin;
			this.deltay = ymax - ymin;
			scale();
		    }
		    drawingGrid = true;
		} else {
		    // With no nodes the old screen coordinates are dropped, so display cannot index stale
		    // nodes.
		    if(numNode == 0) { scaled = new ArrayList<Float>(); }
		    drawingGrid = false;
		}
	    }
	} else if(o instanceof Solution) {
	    if(arg instanceof Double[]) {
		// Values are indexed by node number, matching the element entries used in display.
		sol = (Double[])arg;
		solMax = solution.max();
		solMin = solution.min();
	    }
	} else if(o instanceof EulerOptions) {
	    if(arg instanceof Double[]) {
		// the angle and the solution need to rotate together
		angle = ((Double[])arg)[EulerOptions.ANGLE_INDEX];
		// rotate right now
		scale();
	    }
	} else if(o instanceof VisualizerOptions) {
	    if(arg instanceof Object[]) {
		Object[] rArray = (Object[])arg;
	     	if(rArray[VisualizerOptions.MAX_INDEX] instanceof Double) {
		    Double temp = (Double)rArray[VisualizerOptions.MAX_INDEX];
		    if(temp != null) { //Specific
			solMax = temp;
		    } else { //Default
			solMax = solution.max();
		    }
		}
		if(rArray[VisualizerOptions.MIN_INDEX] instanceof Double) { 
		    Double temp = (Double)rArray[VisualizerOptions.MIN_INDEX];
		    if(temp != null) { //Specific
			solMin = temp;
		    } else { //Default
			solMin = solution.min();
		    }
		}
		if(rArray[VisualizerOptions.ZOOM_INDEX] instanceof Integer) {
		    zoomFlag = (Integer)rArray[VisualizerOptions.ZOOM_INDEX];
		}
		// A reset restores the full-extent view, just as a new grid does.
		Boolean flag = (Boolean)rArray[VisualizerOptions.RESET_INDEX];
		if(flag) {
		    xmid = (xmax + xmin) / 2;
		    ymid = (ymax + ymin) / 2;
		    centerX = xmid;
		    centerY = ymid;
		    deltax = xmax - xmin;
		    deltay = ymax - ymin;
		    scale();
		}
	    }
	}
    } // end update()



    // ***************************** 
    // JOGL Methodes
    // *****************************

    /** ----------------------------------------------------------------------------
     * Initialize GL. Set the cleared color to the canvas background, everything else to default...
     * ---------------------------------------------------------------------------*/
    public void init(GLAutoDrawable gLDrawable) {
	createGLCapabilities();

	// Wraps the context so each GL call is checked for GL errors.
	gLDrawable.setGL(new DebugGL2(gLDrawable.getGL().getGL2()));
	final GL2 gl = gLDrawable.getGL().getGL2();

	gl.glEnable(GL.GL_DEPTH_TEST);
	gl.glDepthFunc(GL.GL_LEQUAL);
	// Smooth shading blends the vertex colours across each element, which produces the contour
	// shading.
	gl.glShadeModel(GL2.GL_SMOOTH);
	// Clearing to the panel background makes the drawing area blend with the surrounding GUI.
	gl.glClearColor(canvas.getBackground().getRed()/255.0f, canvas.getBackground().getGreen()/255.0f,
			canvas.getBackground().getBlue()/255.0f, 1.0f);            
	gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);

	// set up the glu
	gl.glViewport(100, 0, 100, 100);
	glu = new GLU();

	// set up animator for constant rendering, once: it goes on across a new GL context
	if(animator == null) {
	    // fps is read only here, so changing it later has no effect on a running animator. At the
	    // default of 1, the view redraws once per second.
	    animator = new FPSAnimator(canvas, fps);
	    animator.start();
	}
    } // end init()



    /** -------------------------------------------------------------------------
     * Renders the graphic.
     * ------------------------------------------------------------------------*/
    public void display (GLAutoDrawable gLDrawable) {
	// Nothing is drawn once the animator has stopped.
	if(!animator.isAnimating()) { return; } 

	final GL2 gl = gLDrawable.getGL().getGL2();
	gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

	glu = new GLU();

	if(!drawingGrid || scaled.isEmpty()) {
	    // set the camera far away and draw something other than the grid
	    setCamera(gl, glu, 45, 100, 0, 0, 0);
	    gl.glBegin(GL.GL_TRIANGLE_FAN);
	    gl.glColor3f(1f, 0f, 0f);
	    gl.glVertex3f(-20, -20, 0);
	    gl.glColor3f(0f, 1f, 0f);
	    gl.glVertex3f(20, -20, 0);
	    gl.glColor3f(0f, 0f, 1f);
	    gl.glVertex3f(0, 20, 0);
	    gl.glEnd();
	} else { 
	    // recalculate the scaleFactor if the frame has changed size
	    if(canvasY != canvas.getHeight()-20 || canvasX != canvas.getWidth()-20) {
		this.canvasX = canvas.getWidth();
		this.canvasY = canvas.getHeight();
		this.canvasX = this.canvasX - 20;
		this.canvasY = this.canvasY - 20;
		scale();
	    }

	    // place the camera far away with a narrow viewing angle so scaled coordinates map to pixels
	    setCamera(gl, glu, 0.572939f, 
		      100 * canvas.getHeight(), 0, 0, 0);
	    
	    // Draw the triangles
	    for(int i = 0; i < numTri; i++) {
		gl.glBegin(GL.GL_TRIANGLE_FAN);
		Integer[] tri = grid.getTriangle(i);
		for(int j = 0; j < 3; j++) {
		    float[] rgb = new float[3];
		    rgb[0] = 0;
		    rgb[1] = 0;
		    rgb[2] = 0;
		    // Vertices stay black when the range is empty, which would divide by zero, or when
		    // there are no values yet.
		    if(solMax != solMin && sol != null) { // a fixed range may come before any result
			// Maps the value to 0..4 for values inside the range; a value a quarter of the way
			// from solMin to solMax gives 1.0.
			rgb = ColorBar.getRGB(4.0f 
					      * (float)((sol[tri[j]] - solMin)
							/ (solMax - solMin)));
		    }
		    gl.glColor3f(rgb[0], rgb[1], rgb[2]);
		    // Element entries are node indices, so node n's coordinates sit at 2*n and 2*n+1.
		    gl.glVertex3f(scaled.get(2*tri[j]), scaled.get(2*tri[j]+1), 0);
		}
		gl.glEnd();
	    }
	    // Draw the quadrilaterals
	    for(int i = 0; i < numQuad; i++) {
		gl.glBegin(GL2.GL_QUADS);
		Integer[] quad = grid.getQuadrilateral(i);
		for(int j = 0; j < 4; j++) {
		    float[] rgb = new float[3];
		    rgb[0] = 0;
		    rgb[1] = 0;
		    rgb[2] = 0;
		    if(solMax != solMin && sol != null) {
			rgb = ColorBar.getRGB(4.0f 
					      * (float)((sol[quad[j]] - solMin)
							/ (solMax - solMin)));
		    }
		    gl.glColor3f(rgb[0], rgb[1], rgb[2]);
		    gl.glVertex3f(scaled.get(2*quad[j]), scaled.get(2*quad[j]+1), 0);
		}
		gl.glEnd();
	    }
	}
    } // end display()



    /** ------------------------------------------------------------------------
     * Sets the camera for gl.
     * @param gl
     * @param glu
     * @param theta, the veiwing angle
     * @param zoom, the distance from the object
     * @param xloc, x-coordinate of the object
     * @param yloc, y-coordinate of the object
     * @param zloc, z-coordinate of the object
     * -----------------------------------------------------------------------*/
    public void setCamera(GL2 gl, GLU glu, float theta, float zoom, 
			  float xloc, float yloc, float zloc) {
	// set up the perspective view
	gl.glMatrixMode(GL2.GL_PROJECTION); // choose projection matrix
	gl.glLoadIdentity(); // reset projection matrix
	// The aspect ratio uses the full panel size, matching the viewport that reshape sets.
	glu.gluPerspective(theta, (float) canvas.getWidth() / (float) canvas.getHeight(), 
			   (double)zoom / 1.2, (double)zoom);
	// Looks down the z axis from distance zoom, so the z = 0 plane where the nodes lie is at the
	// far plane.
	glu.gluLookAt(0, 0, zoom, xloc, yloc, zloc, 0, 1, 0);

	// Switch to modelling transform, select the model view matrix
	gl.glMatrixMode(GL2.GL_MODELVIEW);
	gl.glLoadIdentity();
    } // end setCamera()



    /** ----------------------------------------------------------------------------
     * Reset the glview
     * ---------------------------------------------------------------------------*/
    public void reshape(GLAutoDrawable gLDrawable, int x, int y, int width, int height) {
	GL gl = gLDrawable.getGL();
	// The viewport covers the whole panel, replacing the one set in init.
	gl.glViewport(0, 0, width, height);
    } // end reshape()
    
    
    
    /** ----------------------------------------------------------------------------
     * When the display mode changes clear the color and depth buffers
     * ---------------------------------------------------------------------------*/
    public void displayChanged(GLAutoDrawable gLDrawable, boolean modeChanged, boolean deviceChanged) {    
	gLDrawable.getGL().glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);    
    } // end displayChanged()



    /** ----------------------------------------------------------------------------
     * Nothing to release when the GL context goes away
     * ---------------------------------------------------------------------------*/
    public void dispose(GLAutoDrawable gLDrawable) {
    } // end dispose()


    

    // *********************
    // Setup Methodes
    // *********************

    /** ---------------------------------------------------------------------------
     * Creates the GL capabilities
     * --------------------------------------------------------------------------*/
    private void createGLCapabilities() {
	glcaps = new GLCapabilities(GLProfile.getDefault());
	glcaps.setRedBits(8);
	glcaps.setBlueBits(8);
	glcaps.setGreenBits(8);
	glcaps.setAlphaBits(8);  
    } // end createGLCapabilities()
    
    

    /** --------------------------------------------------------------------------
     * Creates the JOGL canvas
     * -------------------------------------------------------------------------*/
    private void createCanvas() {
	canvas = new GLJPanel();
    } // end createCanvas()


    
    /** -------------------------------------------------------------------------
     * Constructs mouse listener
     * ------------------------------------------------------------------------*/
    private void addListeners() {
	canvas.addGLEventListener(this);
	canvas.addMouseListener(new MouseListener() {
		public void mouseClicked(MouseEvent e) {
		    switch(zoomFlag) {
		    case VisualizerOptions.ZOOM_IN:
		    {
			clickedX  = e.getX();
			clickedY = e.getY();
			if(drawingGrid) {
			    // Converts the click from pixels to grid coordinates and makes it the new centre.
			    // The y term is negated because AWT y grows downward.
			    centerX = (clickedX - canvas.getWidth()/2f)/scaleFactor + centerX;
			    centerY = -((clickedY - canvas.getHeight()/2f)/scaleFactor) + centerY;
			    // zoomFactor 0.5 halves the region, which doubles scaleFactor.
			    deltax = deltax * zoomFactor;
			    deltay = deltay * zoomFactor;
			    scale();
			}
		    }
		    break;
		    case VisualizerOptions.ZOOM_OUT:
		    {
			clickedX  = e.getX();
			clickedY = e.getY();
			if(drawingGrid) {
			    centerX = (clickedX - canvas.getWidth()/2f)/scaleFactor + centerX;
			    centerY = -((clickedY - canvas.getHeight()/2f)/scaleFactor) + centerY;
			    // Doubles the region; calculateScaleFactor caps it at the full grid extent.
			    deltax = deltax * (1/zoomFactor);
			    deltay = deltay * (1/zoomFactor);
			    scale();
			}
		    }
		    break;
		    default: 
			break;
		    } // end switch(zoomFlag)
		} // end mouseClicked()

		public void mouseEntered(MouseEvent e) {}

		public void mouseExited(MouseEvent e) {}
	
		public void mousePressed(MouseEvent e) {
		    switch(zoomFlag) {
	 	    case VisualizerOptions.ZOOM_BOX:
		    {
			pressX = e.getX();
			pressY = e.getY();
		    }
		    break;
		    default:
			break;
		    } // end switch(zoomFlag)
		} // end mousePressed

		public void mouseReleased(MouseEvent e) {
		    switch(zoomFlag) {
		    case VisualizerOptions.ZOOM_BOX:
		    {
			relX = e.getX();
			relY = e.getY();
			if(drawingGrid && (relX != pressX || relY != pressY)) { // a box, not a click
			    // The pixel press and release points are replaced by their grid coordinates. Abs
			    // below makes the drag direction irrelevant.
			    pressX = (pressX - canvas.getWidth()/2f)/scaleFactor + centerX;
			    pressY = -((pressY - canvas.getHeight()/2f)/scaleFactor) + centerY;
			    relX = (relX - canvas.getWidth()/2f)/scaleFactor + centerX;
			    relY = -((relY - canvas.getHeight()/2f)/scaleFactor) + centerY;
			    centerX = (relX + pressX)/2;
			    centerY  = (relY + pressY)/2;
			    deltax = Math.abs(relX - pressX);
			    deltay = Math.abs(relY -  pressY);
			    scale();
			}
		    }
		    break;
		    default:
			break;
		    } // end switch(zoomFlag)
		} // end mouseReleased()
	    });
    } // end addListeners


   
    /** ------------------------------------------------------------------------
     * Calculates the scale factor
     * -----------------------------------------------------------------------*/
    private void calculateScaleFactor() {
	// A region wider or taller than the whole grid, as after repeated zoom-out, snaps back to the
	// full extent and centre.
	if(deltax > (xmax-xmin) || deltay > (ymax - ymin)) { // out of boundary, reset 
	    deltax = xmax - xmin;
	    deltay = ymax - ymin;
	    centerX = xmid;
	    centerY = ymid;
	}
	// Fits the view region to the drawing area by its limiting side. For example, with a 780x580
	// area and a 10x5 region, 580/780 = 0.74 >= 0.5, so the width limits and scaleFactor = 78
	// pixels per unit.
	if(canvasY/canvasX >= (deltay)/(deltax)) {
	    scaleFactor = (canvasX)/(deltax);
	} else {
	    scaleFactor = (canvasY)/(deltay);
	} 
    } // end calculateScaleFactor()



    /**------------------------------------------------------------------------
     * Scales the grid.
     * -----------------------------------------------------------------------*/
    private void scale() {
	// Rebuilds the flat coordinate list on every call: entry 2*i holds node i's screen x and entry
	// 2*i+1 its y, so its size is always 2*numNode.
	this.scaled = new ArrayList<Float>();
	calculateScaleFactor(); // for zoom and rotation
	for(int i = 0; i < numNode; i++) {
	    Double[] coor = grid.getNode(i);
	    float x = (coor[0].floatValue() - centerX) * scaleFactor;
	    float y = (coor[1].floatValue() - centerY) * scaleFactor;
	    // Degrees to radians, since 4*atan(1) is pi; for example 90 degrees gives pi/2.
	    float radians = (angle.floatValue()/180.0f) *4.0f*(float)Math.atan(1.0);
	    // Rotates each shifted point by the solver angle; at 90 degrees a point (x, y) becomes (y,
	    // -x).
	    scaled.add((float)Math.cos(radians) * x + (float)Math.sin(radians) * y); //x
	    scaled.add(-(float)Math.sin(radians) * x + (float)Math.cos(radians) * y); //y
	}
    } // end scale()
  
	

    // ******************* 
    // Properties
    // *******************

    private ArrayList<Float> scaled = new ArrayList<Float>();

    private Grid grid;
    private Solution solution;

    private int numNode = 0;
    private int numTri = 0;
    private int numQuad = 0;

    /**
     * True only while the last grid update had enough nodes and elements to draw.
     */
    public boolean drawingGrid = false;

    public FPSAnimator animator;
    public GLU glu;
    private GLCapabilities glcaps;
    /**
     * Frames per second for the animator.
     */
    public static int fps = 1;
    private GLJPanel canvas;

    private double solMax = 0.0;
    private double solMin = 0.0;
    private Double[] sol;

    private float xmid = 0.0f;
    private float ymid = 0.0f;
    private float xmax = 0.0f;
    private float xmin = 0.0f;
    private float ymax = 0.0f;
    private float ymin = 0.0f;

    private float clickedX;
    private float clickedY;
    private float relX;
    private float relY;
    private float pressX;
    private float pressY;
    private float centerX;
    private float centerY;
    private float canvasX;
    private float canvasY;
    private float deltax = 0.0f;
    private float deltay = 0.0f;
   
    private Double angle = 0.0;
    private float scaleFactor;

    private static final float zoomFactor = 0.5f;

    private int zoomFlag = VisualizerOptions.ZOOM_IN;

} // end ColoredContourGraph
