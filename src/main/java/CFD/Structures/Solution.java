/*
 * Turns solver output into display values: update takes three values per node (pressure and two
 * velocity components), derives total energy and speed, and stores six slots per node. Observers
 * receive an array with one value per node for the selected variable, and min and max then give
 * its extremes. The node count comes from Grid notifications and the selected variable from
 * VisualizerOptions.
 */
package CFD.Structures;

import CFD.GUI.VisualizerOptions;

import java.util.Observable;
import java.util.Observer;

public class Solution extends Observable implements Observer {

    public static final int PRESSURE = 0;
    public static final int X_VELOCITY = 1;
    public static final int Y_VELOCITY = 2;
    public static final int ENERGY = 3;
    public static final int MACH = 4;
    public static final int BLANK = 5;

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof Grid) {
            if (arg instanceof Integer[]) {
                size = ((Integer[]) arg)[Grid.NODES_INDEX];
                iter = 0;
            }
        } else if (o instanceof VisualizerOptions) {
            if (arg instanceof Object[]) {
                Object[] val = (Object[]) arg;
                if (val[VisualizerOptions.VARIABLE_INDEX] instanceof Integer) {
                    change((Integer) val[VisualizerOptions.VARIABLE_INDEX]);
                }
            }
        }
    }

    /**
     * data needs at least 3*size entries, with size as last set by the grid. Example: pressure 1
     * with velocity (3, 4) gives speed 5 and energy 1/0.4 + 0.5*25 = 15.0; the slot named MACH
     * holds that speed.
     */
    public void update(Double[] data) {
        nodeData = new Double[size * 6];
        Double pressure = 0d;
        Double x_velocity = 0d;
        Double y_velocity = 0d;
        Double totEnergy = 0d;
        Double speed = 0d;
        Double[] values = new Double[size];

        max = 0;
        min = 0;

        for (int i = 0; i < size; i++) {
            pressure = data[i*3];
            x_velocity = data[i*3+1];
            y_velocity = data[i*3+2];
            speed = Math.sqrt(Math.pow(x_velocity, 2) + Math.pow(y_velocity, 2));
            totEnergy = pressure / (GAMMA - 1.0) + .5 * (x_velocity * x_velocity + y_velocity * y_velocity);
            nodeData[i*6+PRESSURE] = pressure;
            nodeData[i*6+X_VELOCITY] = x_velocity;
            nodeData[i*6+Y_VELOCITY] = y_velocity;
            nodeData[i*6+ENERGY] = totEnergy;
            nodeData[i*6+MACH] = speed;
            nodeData[i*6+BLANK] = 0d;

            //find min,max
            values[i] = nodeData[i*6+var];
            // min and max are node indices found in one pass starting from node 0; because of the
            // else, one value cannot move both, and ties keep the earlier node.
            if (values[i] > values[max]) {
                max = i;
            } else if (values[i] < values[min]) {
                min = i;
            }
        }
        iter++;

        setChanged();
        notifyObservers(values);
    }

    public void exit() {

    }

    /**
     * Accepts 0 through 5, and choosing the variable already shown does nothing. When a stored
     * result matches the grid size, it is sent again in the new variable.
     */
    public void change(int var) {
        if (0 <= var && var <= 5 && var != this.var) {
            this.var = var;
            if (nodeData == null || nodeData.length != size * 6) {
                return; // no result for this grid yet: the next one comes in this variable
            }
            Double[] values = new Double[size];
            max = 0;
            min = 0;
            for (int i = 0; i < size; i++) {
                values[i] = nodeData[i*6+this.var];
                if (values[i] > values[max]) {
                    max = i;
                } else if (values[i] < values[min]) {
                    min = i;
                }
            }
            setChanged();
            notifyObservers(values);
        }
    }


    /**
     * Needs at least one stored result; returns the selected variable at the node found by the
     * last scan.
     */
    public Double max() {
        return nodeData[max*6 + var];
    }

    public Double min() {
        return nodeData[min*6 + var];
    }

    /**
     * Used in the energy formula, so changing it affects every later update.
     */
    public static double GAMMA = 1.4;

    private int var;
    private Double[] nodeData;
    private int size;
    private int max = 0;
    private int min = 0;

    /**
     * Counts updates since the last grid notification.
     */
    private int iter = 0;
}
