package CFD.Structures;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;

/**
 * Stores the mesh in flat lists: nodes as x,y pairs, and triangles, quads and boundary faces as 3,
 * 4 and 3 entries. Every successful add notifies observers with the five counts.
 */
public class Grid extends Observable {

    /**
     * Positions in the Integer[5] count array sent to observers.
     */
    public static final int NODES_INDEX = 0;
    public static final int TRIANGLES_INDEX = 1;
    public static final int QUADS_INDEX = 2;
    public static final int BFACES_INDEX = 3;
    public static final int TYPES_INDEX = 4;

    /**
     * Initialize all of the ArrayLists and variables.
     */
    public Grid() {
        nodes = new ArrayList<Double>();
        triangles = new ArrayList<Integer>();
        quads = new ArrayList<Integer>();
        boundaryFaces = new ArrayList<Integer>();
        boundaryTypes = new ArrayList<Integer>();
        boundaryNames = new ArrayList<String>();
    }

    /**
     * Returns a string to represent the grid.
     * Consists of number of nodes, triangles, quads and boundary types and names.
     * @return - the string representing this grid
     */
    @Override
    public String toString() {
        String newLine = System.getProperty("line.separator");
        String str = "Nodes: " + (nodes.size() / 2) + newLine + "Triangles: " +
                (triangles.size() / 3) + newLine + "Quadrilaterals: " + (quads.size() / 4)
                + newLine;
        for (int i = 0; i < boundaryTypes.size(); i++) {
            str = str.concat("Boundary " + (i + 1) + ": " + boundaryNames.get(i) + " Type " +
                    boundaryTypes.get(i) + newLine);
        }
        return str;
    }

    /**
     * Resets all variables in the grid
     */
    public void reset() {
        // Observers are told the counts are zero before the lists are replaced.
        Integer[] i = {0, 0, 0, 0, 0};
        setChanged();
        notifyObservers(i);


        nodes = new ArrayList<Double>();
        triangles = new ArrayList<Integer>();
        quads = new ArrayList<Integer>();
        boundaryFaces = new ArrayList<Integer>();
        boundaryTypes = new ArrayList<Integer>();
        boundaryNames = new ArrayList<String>();

        // Extreme indices go back to the positions of the first node's x (0) and y (1).
        xmax = 0;
        xmin = 0;
        ymax = 1;
        ymin = 1;
    }

    /**
     * Add a node to the grid.
     * @param x - x position
     * @param y - y position
     */
    public void addNode(Double x, Double y) {
        // A null coordinate is ignored and sends no notification. Extremes are stored as list
        // positions: before the third node is added the size is 4, so its x sits at 4 and its y at
        // 5.
        if (x != null && y != null) {
            // The first node sets no extreme; the default positions 0 and 1 already point at it.
            if (!nodes.isEmpty()) {
                if (x > xMax()) {
                    xmax = nodes.size();
                } else if (x < xMin()) {
                    xmin = nodes.size();
                }
                if (y > yMax()) {
                    ymax = nodes.size() + 1;
                } else if (y < yMin()) {
                    ymin = nodes.size() + 1;
                }
            }
            nodes.add(x);
            nodes.add(y);
            publish();
        }
    }

    /**
     * Get the values for a node.
     * @param n - the index of the node
     * @return an array of the positions.
     */
    public Double[] getNode(int n) {
        // n is a node number, not a list position.
        Double x = nodes.get(n * 2);
        Double y = nodes.get(n * 2 + 1);
        return new Double[]{x, y};
    }

    /**
     * Add a triangle to the grid.
     * @param a - first node
     * @param b - second node
     * @param c - third node
     */
    public void addTriangle(int a, int b, int c) {
        // Indices are zero-based and must name existing nodes. Otherwise the triangle is dropped
        // without notification.
        int nodeSize = nodes.size() / 2;
        if (0 <= a && a < nodeSize && 0 <= b && b < nodeSize && 0 <= c && c < nodeSize) {
            triangles.add(a);
            triangles.add(b);
            triangles.add(c);
            publish();
        }
    }

    /**
     * Get the node indices for a triangle.
     * @param n - the index of the triangle
     * @return an array with the node indices
     */
    public Integer[] getTriangle(int n) {
        int a = triangles.get(n * 3);
        int b = triangles.get(n * 3+1);
        int c = triangles.get(n * 3+2);
        return new Integer[]{a, b, c};
    }

    /**
     * Add a quadrilateral to the grid.
     * @param a - first node
     * @param b - second node
     * @param c - third node
     * @param d - fourth node
     */
    public void addQuadrilateral(int a, int b, int c, int d) {
        int nodeSize = nodes.size() / 2;
        if (0 <= a && a < nodeSize && 0 <= b && b < nodeSize
                && 0 <= c && c < nodeSize && 0 <= d && d < nodeSize) {
            quads.add(a);
            quads.add(b);
            quads.add(c);
            quads.add(d);
            publish();
        }
    }

    /**
     * Get the node indices of a quadrilateral in order.
     * @param n - the index of the quadrilateral
     * @return an array of the node indices
     */
    public Integer[] getQuadrilateral(int n) {
        int a = quads.get(n * 4);
        int b = quads.get(n * 4+1);
        int c = quads.get(n * 4+2);
        int d = quads.get(n * 4+3);
        return new Integer[]{a, b, c, d};
    }

    /**
     * Add a boundary face to the grid.
     * @param a - first node
     * @param b - second node
     * @param c - third value, stored unchecked
     */
    public void addBoundaryFace(int a, int b, int c) {
        int nodeSize = nodes.size() / 2;
        // Only the first two values are range-checked.
        if (0 <= a && a < nodeSize && 0 <= b && b < nodeSize) {
            boundaryFaces.add(a);
            boundaryFaces.add(b);
            boundaryFaces.add(c);
            publish();
        }
    }

    /**
     * Get the nodes indices for a boundary face in order.
     * @param n - the index of the boundary face
     * @return an array of the nodes of the boundary face.
     */
    public Integer[] getBoundaryFace(int n) {
        int a = boundaryFaces.get(n * 3);
        int b = boundaryFaces.get(n * 3+1);
        int c = boundaryFaces.get(n * 3+2);
        return new Integer[]{a, b, c};
    }

    /**
     * Add a boundary type to the grid.
     * @param type - the number of the boundary
     * @param name - the name of the boundary
     */
    public void addBoundaryType(int type, String name) {
        // Types and names are kept in parallel lists, so index n refers to both.
        boundaryTypes.add(new Integer(type));
        boundaryNames.add(name);
        publish();
    }

    /**
     * Get the number of a boundary type.
     * @param n - the index of the boundary type
     * @return the boundary type.
     */
    public Integer getBoundaryType(int n) {
        return boundaryTypes.get(n);
    }

    /**
     * Get the name of a boundary type.
     * @param n - the index of the boundary type
     * @return the name of the boundary type.
     */
    public String getBoundaryName(int n) {
        return boundaryNames.get(n);
    }

    public void exit() {

    }

    /**
     * @return maximum x value
     */
    public Double xMax() {
        return nodes.get(xmax);
    }

    /**
     * @return minimum x value
     */
    public Double xMin() {
        return nodes.get(xmin);
    }

    /**
     * @return maximum y value
     */
    public Double yMax() {
        return nodes.get(ymax);
    }

    /**
     * @return minimum y value
     */
    public Double yMin() {
        return nodes.get(ymin);
    }

    /**
     * Creates a file to verify the grid generator
     */
    private void checkGrid() {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(new File("gridCheck.txt")));

            bw.write((triangles.size() / 3) + "  " + (quads.size() / 4) + "  " + (nodes.size() / 2));
            bw.newLine();
            for (int i = 0; i < (nodes.size() / 2); i++) {
                bw.write(nodes.get(i * 2) + "  ");
                bw.write(nodes.get(i * 2 + 1) + "\n");
            }
            for (int i = 0; i < (triangles.size() / 3); i++) {
                bw.write(triangles.get(i * 3) + "  ");
                bw.write(triangles.get(i * 3 + 1) + "  ");
                bw.write(triangles.get(i * 3 + 2) + "\n");
            }
            for (int i = 0; i < (quads.size() / 4); i++) {
                bw.write(quads.get(i * 4) + "  ");
                bw.write(quads.get(i * 4 + 1) + "  ");
                bw.write(quads.get(i * 4 + 2) + "  ");
                bw.write(quads.get(i * 4 + 3) + "\n");
            }
            bw.write((boundaryFaces.size() / 3) + "\n");
            for (int i = 0; i < (boundaryFaces.size() / 3); i++) {
                bw.write(boundaryFaces.get(i * 3) + "  ");
                bw.write(boundaryFaces.get(i * 3 + 1) + "  ");
                bw.write(boundaryFaces.get(i * 3 + 2) + "\n");
            }
            bw.write(boundaryTypes.size() + "\n");
            for (int i = 0; i < boundaryTypes.size(); i++) {
                bw.write(boundaryTypes.get(i) + "  ");
                bw.write(boundaryNames.get(i) + "\n");
            }

            bw.close();
        } catch (FileNotFoundException ex) {
        } catch (IOException io) {
        }
    }

    /**
     * Notifies the observers of changes with the state of the grid.
     */
    private void publish() {
        Integer[] i = {new Integer(nodes.size() / 2),
                new Integer(triangles.size() / 3),
                new Integer(quads.size() / 4),
                new Integer(boundaryFaces.size() / 3),
                new Integer(boundaryTypes.size())};
        setChanged();
        notifyObservers(i);
    }

    private ArrayList<Double> nodes;
    private ArrayList<Integer> triangles;
    private ArrayList<Integer> quads;
    private ArrayList<Integer> boundaryFaces;
    private ArrayList<Integer> boundaryTypes;
    private ArrayList<String> boundaryNames;
    private int xmax = 0;
    private int xmin = 0;
    // y values sit at odd positions in the node list
    private int ymax = 1;
    private int ymin = 1;
}
