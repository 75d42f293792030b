/*
 * Shows a ColoredContourGraph in a window with the naca0012 case loaded and checks its zoom
 * through the private float fields centerX, centerY, deltax, scaleFactor and canvasX, read by
 * reflection. A fixed Max is set and the canvas redrawn before any result exists. A single click
 * then zooms in around the clicked point, a dragged box in Zoom Box mode zooms to that box, and a
 * click in that mode leaves the zoom as it is. Reset Zoom must bring back the first centre and
 * width.
 */
package CFD.Visualizers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import CFD.GUI.Controls;
import CFD.GUI.SurfReader;
import CFD.GUI.VisualizerOptions;
import CFD.Structures.Grid;

import com.jogamp.opengl.GLAutoDrawable;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The graph joined to the Grid and VisualizerOptions as Frame joins them, in a window.
 */
public class ColoredContourGraphTest {

    private final JFrame window = new JFrame();

    @After
    public void close() {
        window.dispose();
    }

    @Test
    public void zoomCentresOnTheClickedPointOrBoxAndResetShowsTheWholeMesh() throws Exception {
        Grid grid = new Grid();
        SurfReader reader = new SurfReader();
        VisualizerOptions options = new VisualizerOptions();
        ColoredContourGraph graph = new ColoredContourGraph();
        grid.addObserver(graph);
        options.addObserver(graph);
        graph.set(grid);
        reader.set(grid);
        JPanel canvas = graph.getView();
        // The window is built, shown and loaded on the Swing thread, so the case selection reaches
        // a graph that already has its canvas in place.
        SwingUtilities.invokeAndWait(() -> {
            window.add(canvas);
            window.setSize(420, 420);
            window.setVisible(true);
            reader.populateCases();
            ((JComboBox<?>) reader.getView().getComponent(0)).setSelectedItem("naca0012");
        });
        // Waits up to 20 s for canvasX to turn positive, which the test takes as the sign that the
        // graph has been drawn.
        for (long end = System.currentTimeMillis() + 20000; get(graph, "canvasX") <= 0; Thread.sleep(50)) {
            assertTrue("the graph was never drawn", System.currentTimeMillis() < end);
        }
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f; // the middle of the picture
        // scaleFactor converts pixel offsets into mesh units in the expected values, and deltax is
        // kept as the full-view width that Reset Zoom must restore.
        float scale = get(graph, "scaleFactor"), width = get(graph, "deltax");
        assertEquals(0.5, get(graph, "centerX"), 1e-6);
        assertEquals(0.0, get(graph, "centerY"), 1e-6);
        click(options, "Max: ");
        SwingUtilities.invokeAndWait(() -> Controls.type(Controls.of(options.getView(), JTextField.class).get(1), "1"));
        SwingUtilities.invokeAndWait(((GLAutoDrawable) canvas)::display); // a fixed range before any result

        // Zoom In on a point 40 pixels right of and 20 below the centre
        mouse(canvas, MouseEvent.MOUSE_CLICKED, cx + 40, cy + 20);
        // A point 40 px right of and 20 px below the centre moves centerX by 40/scale and centerY
        // by -20/scale, since screen y grows downward, and halves deltax.
        assertEquals(0.5 + 40 / scale, get(graph, "centerX"), 1e-4);
        assertEquals(-20 / scale, get(graph, "centerY"), 1e-4);
        assertEquals(width / 2, get(graph, "deltax"), 1e-4);

        // Zoom Box over a box left of and below the centre
        click(options, "Reset Zoom");
        click(options, "Zoom Box");
        // scale is read again after Reset Zoom, because the box is measured against the reset
        // view.
        scale = get(graph, "scaleFactor");
        mouse(canvas, MouseEvent.MOUSE_PRESSED, cx - 120, cy + 60);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, cx - 40, cy + 100);
        // The box corners (cx-120, cy+60) and (cx-40, cy+100) have their centre at (cx-80, cy+80)
        // and a width of 80 px, so centerX becomes 0.5-80/scale, centerY becomes -80/scale and
        // deltax becomes 80/scale.
        assertEquals(0.5 - 80 / scale, get(graph, "centerX"), 1e-4);
        assertEquals(-80 / scale, get(graph, "centerY"), 1e-4);
        assertEquals(80 / scale, get(graph, "deltax"), 1e-4);
        mouse(canvas, MouseEvent.MOUSE_PRESSED, cx, cy); // a click, not a box, keeps the zoom
        mouse(canvas, MouseEvent.MOUSE_RELEASED, cx, cy);
        assertEquals(80 / scale, get(graph, "deltax"), 1e-4);

        click(options, "Reset Zoom");
        assertEquals(0.5, get(graph, "centerX"), 1e-6);
        assertEquals(0.0, get(graph, "centerY"), 1e-6);
        assertEquals(width, get(graph, "deltax"), 1e-6);
    }

    /**
     * Reads a private float field by name; a renamed field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private static float get(ColoredContourGraph graph, String name) throws Exception {
        Field f = ColoredContourGraph.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(graph);
    }

    private static void mouse(JPanel canvas, int id, float x, float y) throws Exception {
        // Dispatched on the Swing thread with button 1 and a click count of 1, with the
        // coordinates rounded to whole pixels.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id,
                System.currentTimeMillis(), 0, Math.round(x), Math.round(y), 1, false, MouseEvent.BUTTON1)));
    }

    private static void click(VisualizerOptions options, String text) throws Exception {
        // The graph observes the options, so pressing Zoom Box or Reset Zoom here reaches it.
        SwingUtilities.invokeAndWait(Controls.button(options.getView(), text)::doClick);
    }
}
