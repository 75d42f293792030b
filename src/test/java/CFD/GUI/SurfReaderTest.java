/*
 * Checks that SurfReader lists its cases in a combo box and, when one is selected, loads it into
 * the Grid it was given, which notifies its observers with an Integer array. Selecting a second
 * case afterwards must replace the first one's data, as seen in the newly published array, the
 * boundary types and the first triangle.
 */
package CFD.GUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import CFD.Structures.Grid;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;

import org.junit.Test;

public class SurfReaderTest {

    @Test
    public void listsTheCasesAndReadsTheChosenOneIntoAFreshGrid() {
        Grid grid = new Grid();
        SurfReader reader = new SurfReader();
        reader.set(grid);
        // The one-element array lets the lambda observer keep the latest notification argument,
        // since a lambda cannot assign a local variable.
        final Integer[][] published = new Integer[1][];
        grid.addObserver((o, arg) -> published[0] = (Integer[]) arg);

        reader.populateCases();
        // The combo box is taken to be the first child of the reader's view.
        JComboBox<?> combo = (JComboBox<?>) reader.getView().getComponent(0);
        Set<Object> names = new HashSet<Object>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            names.add(combo.getItemAt(i));
        }
        assertEquals(Set.of("naca0012", "ellipse"), names);

        combo.setSelectedItem("naca0012");
        assertArrayEquals(new Integer[] {504, 0, 448, 112, 2}, published[0]);
        assertEquals("Airfoil", grid.getBoundaryName(0));
        assertEquals(2, (int) grid.getBoundaryType(0));
        assertEquals(-9.5, grid.xMin(), 1e-9);
        assertEquals(10.5, grid.xMax(), 1e-9);

        combo.setSelectedItem("ellipse");
        assertArrayEquals(new Integer[] {360, 640, 0, 80, 2}, published[0]);
        assertEquals(3, (int) grid.getBoundaryType(0));
        assertEquals(1, (int) grid.getBoundaryType(1));
        assertArrayEquals(new Integer[] {0, 1, 41}, grid.getTriangle(0));
    }
}
