/*
 * Runs EulerSolver on the naca0012 and ellipse cases loaded through SurfReader and checks the
 * analysis arrays it publishes. Index 0 of each array grows while the flow runs and falls back on
 * restart; convergence, lift, drag and their ratio sit at the EulerSolver index constants. The
 * open method wires the observers and loads a case, each test then drives run, pause, restart or
 * the EulerOptions controls, and waitFor polls the latest array until a condition holds. Option
 * changes and pause go through the Swing thread, and after each test the solver is paused so the
 * flow stops before the next test.
 */
package CFD.Solvers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import CFD.GUI.Controls;
import CFD.GUI.EulerOptions;
import CFD.GUI.SurfReader;
import CFD.Structures.Grid;
import CFD.Structures.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the native solver joined to the Grid, Solution and EulerOptions as Frame joins them.
 */
public class EulerSolverTest {

    private final Grid grid = new Grid();
    private final Solution solution = new Solution();
    private final SurfReader reader = new SurfReader();
    private final EulerOptions options = new EulerOptions();
    private final EulerSolver solver = new EulerSolver();
    /**
     * These fields are volatile because the solver's notifications write them while the test
     * thread polls them.
     */
    private volatile double[] analysis;
    private volatile Double[] pressure;

    /**
     * Must be called first in each test. It wires the observers and hands the Grid and Solution to
     * the reader and solver; selecting the case then fills the Grid, which notifies the Solution
     * and the solver.
     */
    private void open(String caseName) {
        options.addObserver(solver);
        grid.addObserver(solution);
        grid.addObserver(solver);
        solution.addObserver((o, arg) -> pressure = (Double[]) arg);
        solver.addObserver((o, arg) -> analysis = (double[]) arg);
        reader.set(grid);
        solver.set(grid);
        solver.set(solution);
        reader.populateCases();
        ((JComboBox<?>) reader.getView().getComponent(0)).setSelectedItem(caseName);
    }

    @After
    public void stop() throws Exception {
        // Pausing on the Swing thread stops the flow so that it does not keep running into later
        // tests.
        SwingUtilities.invokeAndWait(solver::pause);
    }

    @Test
    public void runGivesAFiniteFlowWithLiftOfTheRightSign() throws Exception {
        open("naca0012");
        type(0, "2");
        solver.run();
        // The first published convergence value is the yardstick: once index 0 reaches 1500,
        // convergence must have dropped below one hundredth of it.
        double first = waitFor(a -> true)[EulerSolver.CONVERGENCE_INDEX];
        double[] a = waitFor(a1 -> a1[0] >= 1500);
        assertTrue(Arrays.toString(a), a[EulerSolver.CONVERGENCE_INDEX] >= 0 && a[EulerSolver.CONVERGENCE_INDEX] < first / 100);
        assertTrue(Arrays.toString(a), a[EulerSolver.LIFT_INDEX] > 0.1 && a[EulerSolver.LIFT_INDEX] < 0.4);
        assertTrue(Arrays.toString(a), a[EulerSolver.DRAG_INDEX] > 0 && a[EulerSolver.DRAG_INDEX] < 0.05);
        // The ratio slot must equal lift divided by drag.
        assertEquals(a[EulerSolver.LIFT_INDEX] / a[EulerSolver.DRAG_INDEX], a[EulerSolver.RATIO_INDEX], 1e-9);
        // the highest pressure stands at the leading edge
        Double[] p = pressure;
        // Finds the index of the largest pressure; that node's x coordinate must lie within 0.02
        // of 0.
        int max = 0;
        for (int i = 0; i < p.length; i++) {
            assertTrue(Double.isFinite(p[i]));
            max = p[i] > p[max] ? i : max;
        }
        assertEquals(0.0, grid.getNode(max)[0], 0.02);
    }

    @Test
    public void pauseHoldsTheFlowAndRunGoesOnFromThere() throws Exception {
        open("ellipse");
        solver.run();
        waitFor(a -> a[0] >= 60);
        assertTrue(solver.isRunning());
        SwingUtilities.invokeAndWait(solver::pause);
        // After the pause and a 200 ms settle, index 0 must not move during the next 300 ms.
        Thread.sleep(200);
        assertFalse(solver.isRunning());
        double held = analysis[0];
        Thread.sleep(300);
        assertEquals(held, analysis[0], 0);
        solver.run();
        double[] a = waitFor(a1 -> a1[0] > held);
        // On resume the count goes on from the held value instead of starting over; the first new
        // value may lie up to 30 beyond it.
        assertTrue(a[0] <= held + 30 && a[EulerSolver.CONVERGENCE_INDEX] >= 0);
    }

    @Test
    public void restartStartsAgainFromTheFreeStreamWithTheCurrentParameters() throws Exception {
        open("naca0012");
        List<Throwable> thrown = new ArrayList<Throwable>();
        // Records anything thrown on the Swing thread while restart is called repeatedly, so the
        // later check can require that nothing was thrown.
        SwingUtilities.invokeAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e)));
        SwingUtilities.invokeAndWait(solver::restart); // before any Run: starts the flow
        waitFor(a -> a[0] >= 300);
        // Restarts 100 times at uneven gaps of 0 to 12 ms while the flow runs; afterwards index 0
        // must fall back below 100.
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(solver::restart);
            Thread.sleep(i % 13);
        }
        waitFor(a -> a[0] < 100);
        assertEquals("[]", thrown.toString()); // no result of a freed flow
        SwingUtilities.invokeAndWait(solver::pause);
        type(0, "-2"); // not passed on while paused
        SwingUtilities.invokeAndWait(solver::restart);
        waitFor(a -> a[0] < 30);
        double[] a = waitFor(a1 -> a1[0] >= 1000);
        // A negative lift shows that the restart took the angle of -2 typed while paused.
        assertTrue(Arrays.toString(a), a[EulerSolver.LIFT_INDEX] < -0.1);
    }

    @Test
    public void angleChangedWhileRunningTurnsTheFreeStream() throws Exception {
        open("naca0012");
        solver.run();
        double[] a = waitFor(a1 -> a1[0] >= 600);
        // Before any angle is typed, lift must stay within 0.02 of zero.
        assertEquals(0.0, a[EulerSolver.LIFT_INDEX], 0.02);
        type(0, "3");
        a = waitFor(a1 -> a1[0] >= 1800);
        assertTrue(Arrays.toString(a), a[EulerSolver.LIFT_INDEX] > 0.2);
    }

    @Test
    public void viscousRaisesTheDragAndALargerReynoldsNumberLowersIt() throws Exception {
        open("ellipse");
        solver.run();
        double inviscid = waitFor(a -> a[0] >= 600)[EulerSolver.DRAG_INDEX];
        // The Viscous check box is found by its empty text.
        SwingUtilities.invokeAndWait(button("")::doClick); // the Viscous box
        double viscous = waitFor(a -> a[0] >= 1800)[EulerSolver.DRAG_INDEX];
        assertTrue(viscous + " vs " + inviscid, viscous > 2 * inviscid);
        type(1, "10000");
        double thinner = waitFor(a -> a[0] >= 3000)[EulerSolver.DRAG_INDEX];
        // A Reynolds number of 10000 must bring drag below 0.7 of the viscous value while keeping
        // it above the inviscid one.
        assertTrue(thinner + " vs " + viscous, thinner < 0.7 * viscous && thinner > inviscid);

        type(1, "50"); // set back to 100, which the solver takes too
        assertEquals("100.0", field(1).getText());
        double slower = waitFor(a -> a[0] >= 4200)[EulerSolver.DRAG_INDEX];
        // With the value back at 100, drag must then rise above the first viscous value.
        assertTrue(slower + " vs " + viscous, slower > viscous);
        type(1, "abc");
        assertEquals("100.0", field(1).getText());
    }

    @Test
    public void timeAccurateStaysFiniteAndSteadyStateConvergesAgain() throws Exception {
        open("naca0012");
        solver.run();
        waitFor(a -> a[0] >= 300);
        SwingUtilities.invokeAndWait(button("Time Accurate")::doClick);
        double[] a = waitFor(a1 -> a1[0] >= 900);
        // In Time Accurate mode convergence stays above 1e-3; switching back to Steady State must
        // bring it below 1e-5.
        assertTrue(a[EulerSolver.CONVERGENCE_INDEX] > 1e-3);
        SwingUtilities.invokeAndWait(button("Steady State")::doClick);
        waitFor(a1 -> a1[EulerSolver.CONVERGENCE_INDEX] < 1e-5);
    }

    private double[] waitFor(Predicate<double[]> done) throws InterruptedException {
        // Polls every 10 ms for up to 120 s. Only arrays of length 5 count, and each is checked
        // for non-negative convergence before done is tested; a timeout fails with the last array
        // seen.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            double[] a = analysis;
            if (a != null && a.length == 5) {
                assertTrue(Arrays.toString(a), a[EulerSolver.CONVERGENCE_INDEX] >= 0);
                if (done.test(a)) {
                    return a;
                }
            }
        }
        fail("timed out at " + Arrays.toString(analysis));
        return null;
    }

    private JTextField field(int index) {
        return Controls.of(options.getView(), JTextField.class).get(index);
    }

    private AbstractButton button(String text) {
        return Controls.button(options.getView(), text);
    }

    /** types into the angle (0) or Reynolds number (1) field and leaves it */
    private void type(int index, String text) throws Exception {
        // Typing runs on the Swing thread, as a user's input would.
        SwingUtilities.invokeAndWait(() -> Controls.type(field(index), text));
    }
}
