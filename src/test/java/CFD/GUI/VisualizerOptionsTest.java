/*
 * Wires a Grid, a Solution and VisualizerOptions into an observer loop and checks what the options
 * panel shows and publishes. The Solution is fed a flat array of pressure, x-velocity and
 * y-velocity for three nodes. The options then show the Min and Max of the chosen variable and
 * pass on an Object array read through VARIABLE_INDEX, MIN_INDEX and MAX_INDEX. The second test
 * ticks Max or Min so that typed limits replace the computed ones, and it checks that limits which
 * would cross each other or are not numbers are refused.
 */
package CFD.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import CFD.Structures.Grid;
import CFD.Structures.Solution;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/**
 * VisualizerOptions joined to the Solution as Frame joins them.
 */
public class VisualizerOptionsTest {

    private final Grid grid = new Grid();
    private final Solution solution = new Solution();
    private final VisualizerOptions options = new VisualizerOptions();
    /**
     * Read as triples per node, this gives pressures 0.7, 0.9, 0.6, x-velocities 0.5, -0.2, 0.3
     * and y-velocities 0.0, 0.1, -0.4; these are the minima and maxima the tests expect, for
     * example 0.9 and 0.6 for Pressure.
     */
    private final Double[] result = {0.7, 0.5, 0.0, 0.9, -0.2, 0.1, 0.6, 0.3, -0.4}; // p, u, v of three nodes
    private Object[] pushed;

    @Before
    public void join() {
        // The options and the Grid both notify the Solution, and the Solution notifies the options
        // back, so both a new result and a new variable choice reach the displayed limits.
        options.addObserver(solution);
        grid.addObserver(solution);
        solution.addObserver(options);
        options.set(solution);
        // Keeps the array most recently published by the options.
        options.addObserver((o, arg) -> pushed = (Object[]) arg);
        // Three nodes, matching the three triples in result.
        grid.addNode(0.0, 0.0);
        grid.addNode(1.0, 0.0);
        grid.addNode(0.0, 1.0);
    }

    @Test
    public void theChosenVariableRecoloursAndMinMaxFollow() {
        // Choosing before any result checks that the choice is kept and applied once update
        // arrives.
        select("X-Velocity"); // before any result
        solution.update(result);
        assertEquals(Solution.X_VELOCITY, pushed[VisualizerOptions.VARIABLE_INDEX]);
        assertEquals("0.5", max().getText());
        assertEquals("-0.2", min().getText());
        select("Pressure");
        assertEquals("0.9", max().getText());
        assertEquals("0.6", min().getText());
        select("Y-Velocity");
        assertEquals("0.1", max().getText());
        assertEquals("-0.4", min().getText());
        // With Blank chosen, both limits read 0.
        select("Blank");
        assertEquals("0", max().getText());
        assertEquals("0", min().getText());
    }

    @Test
    public void aTickedMaxOrMinIsUsedWhileItKeepsMinBelowMax() {
        solution.update(result);
        AbstractButton maxButton = button("Max: ");
        maxButton.doClick();
        assertTrue(max().isEditable() && !min().isEditable());
        // 0.5 is below the current Min of 0.6, so the field goes back to 0.9; the text x is
        // refused in the same way.
        Controls.type(max(), "0.5"); // below Min
        assertEquals("0.9", max().getText());
        Controls.type(max(), "x");
        assertEquals("0.9", max().getText());
        Controls.type(max(), "1.2"); // used at once, with no new result
        assertEquals(1.2, pushed[VisualizerOptions.MAX_INDEX]);
        // Min is not ticked, so its slot is published as null.
        assertNull(pushed[VisualizerOptions.MIN_INDEX]);
        assertEquals("1.2", max().getText());

        button("Min: ").doClick();
        // 1.5 is above the typed Max of 1.2, so it is refused and Min goes back to 0.6.
        Controls.type(min(), "1.5"); // above Max
        assertEquals("0.6", min().getText());
        Controls.type(min(), "0.65");
        assertEquals(0.65, pushed[VisualizerOptions.MIN_INDEX]);

        // After Max is unticked, the next result publishes a null Max and shows the computed 0.9
        // again.
        maxButton.doClick();
        assertTrue(!max().isEditable());
        solution.update(result);
        assertNull(pushed[VisualizerOptions.MAX_INDEX]);
        assertEquals("0.9", max().getText());
    }

    private void select(String variable) {
        // Controls.of looks only at direct children of the view, so these helpers rely on the
        // combo box and text fields sitting directly in it, with Min as the first text field and
        // Max as the second.
        Controls.of(options.getView(), JComboBox.class).get(0).setSelectedItem(variable);
    }

    private JTextField min() {
        return Controls.of(options.getView(), JTextField.class).get(0);
    }

    private JTextField max() {
        return Controls.of(options.getView(), JTextField.class).get(1);
    }

    private AbstractButton button(String text) {
        return Controls.button(options.getView(), text);
    }
}
