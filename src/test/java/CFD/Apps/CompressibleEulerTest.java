/*
 * Starts the application through its main method and checks the window it opens. After the event
 * queue has drained, the test finds the visible CFD.GUI.Frame among all AWT frames. It then walks
 * that frame's component tree to collect every titled-border title and to detect a ColorBar, and
 * finally disposes the window.
 */
package CFD.Apps;

import static org.junit.Assert.assertTrue;

import CFD.GUI.ColorBar;
import CFD.GUI.Frame;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.Test;

public class CompressibleEulerTest {

    @Test
    public void startOpensTheFrameWithItsFivePanelsAndTheColourBar() throws Exception {
        CompressibleEuler.main(new String[0]);
        // An empty task run with invokeAndWait returns only after the events queued before it have
        // run, so any work main posted to the Swing thread is done before the frames are scanned.
        SwingUtilities.invokeAndWait(() -> {});
        Frame frame = null;
        // If several CFD.GUI.Frame windows exist in the JVM, the last one returned by getFrames is
        // kept.
        for (java.awt.Frame f : java.awt.Frame.getFrames()) {
            if (f instanceof Frame) {
                frame = (Frame) f;
            }
        }
        assertTrue(frame != null && frame.isVisible());
        List<String> titles = new ArrayList<String>();
        boolean colourBar = collect(frame.getContentPane(), titles);
        assertTrue(titles.toString(), titles.containsAll(List.of("Select Geometry", "Simulation Controls",
                "Flow Parameters", "Visualizer Options", "Colored Contour Graph")));
        assertTrue(colourBar);
        frame.dispose();
    }

    /**
     * Depth-first walk that adds the title of each JComponent with a TitledBorder, parent before
     * children, and returns true if this container or any descendant is a ColorBar. The
     * OR-assignment keeps one true result from being overwritten by later false ones.
     */
    private static boolean collect(Container c, List<String> titles) {
        boolean colourBar = c instanceof ColorBar;
        if (c instanceof JComponent && ((JComponent) c).getBorder() instanceof TitledBorder) {
            titles.add(((TitledBorder) ((JComponent) c).getBorder()).getTitle());
        }
        for (Component child : c.getComponents()) {
            if (child instanceof Container) {
                colourBar |= collect((Container) child, titles);
            }
        }
        return colourBar;
    }
}
