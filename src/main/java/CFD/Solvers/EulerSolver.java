/*
 * Drives a native flow solver from a Swing program. loadC flattens the observed Grid into arrays
 * and hands them to native start, whose returned handle array cdata is passed to every later
 * native call. A SwingWorker loops in the background, calling iterate every few milliseconds while
 * running is set, and on every third iteration it publishes per-node values and stores an analysis
 * array. On the event thread these go into the Solution and out to this object's observers. Grid
 * and option changes arrive through update: grid changes force a rebuild on the next run, and
 * option changes are pushed to a running native solver at once.
 */
package CFD.Solvers;

import CFD.GUI.EulerOptions;
import CFD.Structures.Grid;
import CFD.Structures.Solution;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Observes both the options panel and the grid, and is itself observed by whatever displays the
 * analysis values it sends.
 */
public class EulerSolver extends Observable implements Observer {

    /**
     * Positions in the analysis array that observers receive; only the convergence slot is read
     * here, where a negative value stops the run.
     */
    public static final int CONVERGENCE_INDEX = 1;
    public static final int LIFT_INDEX = 2;
    public static final int DRAG_INDEX = 3;
    public static final int RATIO_INDEX = 4;

    public EulerSolver() {
        // Loading the native library in the constructor means an unsupported platform ends the
        // program before any solver call can be made.
        loadLibrary();
    }

    /**
     * Null is ignored, so a grid set earlier stays in place; the grid is only read when loadC next
     * runs.
     */
    public void set(Grid grid) {
        if (grid != null) {
            this.grid = grid;
        }
    }

    public void set(Solution solution) {
        if (solution != null) {
            this.solution = solution;
        }
    }

    /**
     * Reports the worker's state, not the request: paused becomes false only once the worker has
     * done an iteration, and true again after running is cleared, so this can lag pause() by one
     * loop pass.
     */
    public boolean isRunning() {
        return !paused;
    }

    /**
     * Does nothing until both grid and solution are set. The first call, or the first after a grid
     * change cleared started, builds the native state and starts a worker; later calls only resume
     * a paused run.
     */
    public synchronized void run() {
        if (grid != null && solution != null) {
            if (!started) {
                if (iterator != null) { // a new grid: end the old flow first
                    iterator.cancel(true);
                    cleanup(cdata);
                }
                // loadC reads the current counts, so it must come after cleanup of the old handles
                // and before the new worker reads cdata.
                loadC();
                started = true;
                iterator = new Worker();
                iterator.execute();
            }
            // running is set even when a worker already exists, which is how a paused run resumes.
            running = true;
        }
    }

    /**
     * Unlike run, always discards the native state and builds it again from the current grid and
     * parameters, with the iteration counter at zero so publishing restarts on the every-third
     * schedule.
     */
    public synchronized void restart() {
        if (!started) {
            run();
            return;
        }
        // Clearing running first keeps the old worker from starting another iteration while it is
        // being cancelled.
        running = false;
        iterator.cancel(true);
        iteration = 0;
        cleanup(cdata);
        loadC();
        running = true;
        iterator = new Worker();
        iterator.execute();
    }

    /**
     * Only clears the flag; the worker finishes its current pass and then reports paused.
     */
    public void pause() {
        running = false;
    }

    public void exit() {

    }

    /**
     * Option arrays from EulerOptions hold Double values, and the viscous and steady flags are
     * truncated with intValue. Grid arrays carry the five counts in Grid's index order.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof EulerOptions) {
            if (arg instanceof Double[]) {
                Double[] d = (Double[]) arg;
                mach = d[EulerOptions.MACH_INDEX];
                angle = d[EulerOptions.ANGLE_INDEX];
                reynolds = d[EulerOptions.REYNOLDS_INDEX];
                viscous = d[EulerOptions.VISCOUS_INDEX].intValue();
                unsteady = d[EulerOptions.STEADY_INDEX].intValue();

                System.out.println("Unsteady: " + unsteady);
                // New options reach a running simulation through the native update with a freshly
                // built parameter array, with running cleared for the length of the call.
                // Otherwise the values wait in the fields until the next loadC, that is a restart
                // or a run after a grid change.
                if (started && running) {
                    running = false;
                    update(cdata, getParams());
                    running = true;
                }
            } else if (arg instanceof Integer[]) {

            }
        } else if (o instanceof Grid) {
            if (arg instanceof Integer[]) {
                // Clearing started makes the next run rebuild the native state with these counts
                // instead of reusing the old handles.
                started = false;
                Integer[] values = (Integer[]) arg;
                nodes = values[Grid.NODES_INDEX];
                triangles = values[Grid.TRIANGLES_INDEX];
                quads = values[Grid.QUADS_INDEX];
                numBF = values[Grid.BFACES_INDEX];
                numBT = values[Grid.TYPES_INDEX];
            }
        }
    }


    /**
     * Emits Double[] chunks of per-node values; process may receive several chunks at once and
     * uses only the last.
     */
    private class Worker extends SwingWorker<Void, Double[]> {

        @Override
        protected Void doInBackground() {
            // cancel(true) both sets the cancelled flag and interrupts the sleep; the interrupt is
            // swallowed, so the loop ends by this isCancelled check.
            while (!isCancelled()) {
                try {
                    // The sleep runs outside the lock, giving run, restart and the other
                    // synchronized methods a window to take it.
                    Thread.sleep(WAIT_TIME);
                } catch (InterruptedException e) {}

                synchronized (EulerSolver.this) { // restart frees nothing while this uses it
                    if (started && running) {
                        // paused is cleared only when an iteration actually runs.
                        paused = false;
                        iteration++;
                        double[] values = iterate(cdata);
                        // With NUM_SUB_ITER at 3, iterations 3, 6, 9 and so on publish; the two in
                        // between only advance the solver. Only the first 3*nodes entries of the
                        // result are copied, three per node, in the order Solution.update reads
                        // them.
                        if (iteration % NUM_SUB_ITER == 0) {
                            //do publish stuff
                            Double[] data = new Double[3*nodes];
                            for (int i=0;i<3*nodes;i++) {
                                data[i] = new Double(values[i]);
                            }

                            // Stored in a field and read later by process on the event thread,
                            // which sees whichever analysis is newest when it runs.
                            currentAnalysis = analysis(cdata);
                            publish(data);
                        }
                    }
                }
                // Checked after releasing the lock, so a pause is reported within one loop pass.
                if (!running)  {
                    paused = true;
                }
            }
            return null;
        }

        /**
         * Runs on the Swing event thread. A non-negative convergence value hands the newest chunk
         * to the Solution and then notifies observers with the analysis array.
         */
        @Override
        protected void process(List<Double[]> chunks) {
            if (currentAnalysis[CONVERGENCE_INDEX] >= 0) {
                Double[] data = chunks.get(chunks.size() - 1);
                solution.update(data);
                setChanged();
                notifyObservers(currentAnalysis);
            } else {
                // On a negative value the run is paused, and this thread waits until the worker
                // loop reports paused before showing the dialog; the worker keeps looping but no
                // longer iterates.
                pause();
                System.out.print("Waiting");
                while (!paused) {
                    System.out.print(".");
                }

                JOptionPane.showMessageDialog(null, "The residual magnitude of the simulation is bad."
                        + "\nThe simulation is ending...", "Simulation Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Copies the whole grid into flat arrays: two doubles per node, and three, four and three ints
     * per triangle, quad and boundary face. These go with the parameters to native start.
     */
    private void loadC() {

        //create values to send
        double[] nodeArray = new double[2 * nodes];
        // With no triangles or quads the array stays null rather than empty.
        int[] triangleArray = null;
        if (triangles > 0) {
            triangleArray = new int[3 * triangles];
        }
        int[] quadArray = null;
        if (quads > 0) {
            quadArray = new int[4 * quads];
        }
        int[] bFaceArray = new int[3 * numBF];
        int[] bTypeArray = new int[numBT];
        double[] paramArray = getParams();

        //fill arrays
        for (int i = 0; i < nodes; i++) {
            Double[] node = grid.getNode(i);

            nodeArray[2 * i] = node[0];
            nodeArray[2 * i + 1] = node[1];
        }

        for (int i = 0; i < triangles; i++) {
            Integer[] tri = grid.getTriangle(i);

            // Element node indices are shifted up by one, so triangle (0, 1, 2) is sent as (1, 2,
            // 3); boundary face values below are copied unshifted.
            triangleArray[3 * i] = tri[0] + 1;
            triangleArray[3 * i + 1] = tri[1] + 1;
            triangleArray[3 * i + 2] = tri[2] + 1;
        }

        for (int i = 0; i < quads; i++) {
            Integer[] quad = grid.getQuadrilateral(i);

            quadArray[4 * i] = quad[0] + 1;
            quadArray[4 * i + 1] = quad[1] + 1;
            quadArray[4 * i + 2] = quad[2] + 1;
            quadArray[4 * i + 3] = quad[3] + 1;
        }

        for (int i = 0; i < numBF; i++) {
            Integer[] face = grid.getBoundaryFace(i);

            bFaceArray[3 * i] = face[0];
            bFaceArray[3 * i + 1] = face[1];
            bFaceArray[3 * i + 2] = face[2];
        }

        for (int i = 0; i < numBT; i++) {
            bTypeArray[i] = grid.getBoundaryType(i);
        }
        System.out.println("Boundary Types");
        for (int i = 0; i < numBT; i++) {
            System.out.println(bTypeArray[i] + "");
        }

        // The returned handle array replaces cdata, so any earlier one must already be cleaned up,
        // as run and restart do.
        cdata = start(nodes, nodeArray, triangles, triangleArray, quads, quadArray, numBF, bFaceArray, numBT, bTypeArray, paramArray);

    }

    /**
     * Builds the 15-slot parameter array sent to both native start and native update. Slot
     * positions are fixed, and only the Mach number, angle, Reynolds number and the viscous and
     * unsteady flags change at run time, through update.
     */
    private double[] getParams() {
        //create param array
        double a[] = new double[15];

        // The first slot always holds this fixed constant.
        a[0] = 10E6;
        a[1] = order;
        a[2] = chi;
        a[3] = timeStep;
        a[4] = solvChoice;
        a[5] = unsteady;
        a[6] = nSubIter;
        a[7] = cfl; //cfl
        a[8] = tZero;
        a[9] = dt; //time step
        a[10] = mach;
        a[11] = beta;
        a[12] = angle;
        a[13] = viscous;
        a[14] = reynolds;
        return a;
    }

    /**
     * Send data to C to start solver
     * @param nodes the number of total nodes
     * @param nodeArray the position of each node
     * @param triangles the number of triangles
     * @param triangleArray the triangular elements
     * @param quads the number of quad elements
     * @param quadArray the quad elements
     * @param numBF the number of boundary faces
     * @param bFaceArray the order of the boundary faces
     * @param numBT the number of boundary types
     * @param bTypeArray the order of boundary types
     * @param paramArray the solver parameters
     * @return an array of pointers
     */
    private static native long[] start(int nodes, double[] nodeArray, int triangles, int[] triangleArray,
                                       int quads, int[] quadArray, int numBF, int[] bFaceArray,
                                       int numBT, int[] bTypeArray, double[] paramArray);

    /**
     * Send pointers to native C and do an iteration
     * @param data an array of pointers
     * @return an array of data values
     */
    private static native double[] iterate(long[] data);

    /**
     * Send a signal to native C to change variables
     * @param data an array of pointers
     * @param params the array of params
     */
    private static native void update(long[] data, double[] params);

    /**
     * Do an analysis
     * @param data an array of pointers
     * @return an array of analysis data
     */
    private static native double[] analysis(long[] data);

    /**
     * Cleans up everything in C
     * @param data an array of pointers
     */
    private static native void cleanup(long[] data);

    /**
     * Picks a native library by platform: an os.arch of exactly x86 selects the 32-bit variant,
     * and any arch containing 64, such as amd64, selects the x64 one. System.loadLibrary maps the
     * name to the platform file name, for example liblinux_x64.so on Linux. Unsupported
     * combinations show a dialog and end the program with exit status 0.
     */
    private void loadLibrary() {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        if (osName.contains("Windows")) {
            if (osArch.equals("x86")) {
                System.loadLibrary("windows_x86");
            } else if (osArch.contains("64")) {
                System.loadLibrary("windows_x64");
            } else {
                JOptionPane.showMessageDialog(null, "Windows is ok, but architecture not supported."
                        + "\n" + osName + osArch + "\nNow Exiting...", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        } else if (osName.contains("Linux")) {
            if (osArch.equals("x86")) {
                System.loadLibrary("linux_x86");
            } else if (osArch.contains("64")) {
                System.loadLibrary("linux_x64");
            } else {
                JOptionPane.showMessageDialog(null, "Linux is ok, but architecture not supported."
                        + "\n" + osName + osArch + "\nNow Exiting...", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        } else if (osName.contains("Mac")) {
            if (osArch.equals("x86")) {
                System.loadLibrary("mac_x86");
            } else if (osArch.contains("64")) {
                System.loadLibrary("mac_x64");
            } else {
                JOptionPane.showMessageDialog(null, "Mac OS is ok, but architecture not supported."
                        + "\n" + osName + osArch + "\nNow Exiting...", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        } else {
            JOptionPane.showMessageDialog(null, "OS Not Supported\nNow Exiting...\n" + osName + " " + osArch, "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    //basic stuff
    private Grid grid;
    private Solution solution;
    private int iteration = 0;
    /**
     * volatile because it is written from the event thread and read by the worker.
     */
    private volatile boolean running = false;
    /**
     * Set by run and cleared by a grid change; false means the next run must build new native
     * state.
     */
    private boolean started = false;

    //grid data
    private int nodes;
    private int triangles;
    private int quads;
    private int numBF;
    private int numBT;

    /**
     * The current background worker, replaced on each build after the old one is cancelled.
     */
    private Worker iterator;

    //analysis variables
    private double[] currentAnalysis;

    //global solver Params
    private int order = 2;
    private double chi = .5;
    private int timeStep = 1;
    private int solvChoice = 2;
    private int unsteady = 0;
    private int nSubIter = 1;
    private double cfl = 10;
    private int tZero = 0;
    private double dt = .001;

    //global free stream conditions
    private double mach = .5;
    private double beta = 15;
    private double angle = 0.0;
    private int viscous = 0;
    private double reynolds = 1000;

    /**
     * Starts true, so isRunning is false before the first iteration.
     */
    private volatile boolean paused = true;

    private static final int NUM_SUB_ITER = 3;

    /**
     * Time between moving iterations in ms
     */
    private static final int WAIT_TIME = 5;

    /**
     * Handle array from native start, passed unchanged to every other native call and released by
     * cleanup.
     */
    private long[] cdata;
}
