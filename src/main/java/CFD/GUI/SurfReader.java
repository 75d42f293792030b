package CFD.GUI;

import CFD.Structures.Grid;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This class reads in surface ".surf" case data files and stores the cases in
 * the current grid model object. The GUI contains a combo box for selecting
 * the case name.
 */
public class SurfReader {

	public SurfReader() {
		createView();
	}

    /**
     * Populates this controller's combo box with all the surface file names. If
     * the default directory cannot be listed, a file chooser will launch
     * forcing the user to pick a directory. If no directory is selected, the
     * program will exit
     */
	public void populateCases() {
		combo.removeAllItems();
		String[] fileNames = new File(dir).list();

		// File.list returns null when dir is missing or is not a directory. chooseDirectory either
		// sets a new dir or exits, so the loop ends only with a listable directory. An existing
		// directory with no .surf files leaves the combo empty and hasCase false.
		while (fileNames == null) {
			chooseDirectory();
			fileNames = new File(dir).list();
		}

		ArrayList<String> temp = new ArrayList<String>();
		for (String file : fileNames) {
			if (file.endsWith(".surf")) {
				// Strips the 5-character extension, e.g. "wing.surf" becomes "wing"; read()
				// appends it back.
				temp.add(file.substring(0, file.length() - 5));
			}
		}

		// read() finds the file name in caseNames by the combo's selected index, so both are
		// appended together in the same order.
		for (String file : temp) {
			caseNames.add(file);
			combo.addItem(file);
		}
	}

    /**
     * Returns this controller's main view panel for attaching to the driver's
     * main JFrame.
     */
	public JPanel getView() {
		return view;
	}

    /**
     * Returns the name of this specific controller.
     */
    public String getName(){
        return "Select Geometry";
    }

    /**
     * This method sets this controller's directory of case files.
     */
    public void set(String s) {
        // read() builds the path as dir + name + ".surf", so dir needs a trailing slash, e.g.
        // "cases" becomes "cases/".
        if(!s.endsWith("/"))
            s = s.concat("/");

        dir = s;
    }

    /**
     * Sets the model object to hold data.
     */
    public void set(Grid model) {
        grid = model;
    }

    /**
     * Enables or disables the case combo box. False deactivates, true activates.
     */
    public void setActive(boolean a) {
        combo.setEnabled(a);
    }

    /**
     * Returns a boolean indicating if this controller has geometry files. A
     * true value could indicate there are geometry files, and false would
     * indicate there are no files.
     */
    public boolean hasCase() {
        return !caseNames.isEmpty();
    }

	public void createView() {
		view = new JPanel();
		view.setLayout(new FlowLayout());
		combo = new JComboBox();
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Selection events can arrive before set(Grid) is called; with no grid there is
				// nowhere to store data, so nothing is read.
				if (grid == null)
					return;

				// Clearing first keeps the previous case's nodes and faces from mixing with the
				// newly selected one.
				grid.reset();
				read();
			}
		});
		view.add(combo);
	}
	
	private void chooseDirectory() {
		JFileChooser chooser = new JFileChooser();
		int choice = JOptionPane.showConfirmDialog(null, "The default cases directory is empty. Would you like to choose one?",
			"Cases Directory", JOptionPane.YES_NO_OPTION);
		if (choice == JOptionPane.YES_OPTION) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			choice = chooser.showOpenDialog(null);
			if (choice == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				set(file.getPath());
			} else {
				JOptionPane.showMessageDialog(null, "You did not choose a cases directory",
					"Error", JOptionPane.ERROR_MESSAGE);
				// populateCases cannot continue without a directory, so cancelling either dialog
				// ends the program.
				System.exit(0);
			}
		} else {
			JOptionPane.showMessageDialog (null, "You must have a cases directory for the application to " +
				"run correctly. Now exiting...", "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}

    /**
     * Reads in the data contained within the selected case. The method is
     * called once the user selects the desired case using the GUI
     */
	private void read() {
		Integer iTriangles, iQuads, iNodes, bComps;
        Integer node1, node2, node3, node4, edge, color;
        String name;
        Double x, y;

		// Attempts to open the case file by choosing the appropriate file from
        // the case names list and the case combo box's index. If the given file
        // is not found, the program will exit.
		try (Scanner file = new Scanner(new File(dir
						+ caseNames.get(combo.getSelectedIndex()) + ".surf"))) {

			// The file starts with the triangle, quad and node counts in that order. Every loop
			// below is driven by these counts, so a short or malformed file makes Scanner throw an
			// unchecked exception out of this method.
			iTriangles = file.nextInt();
			iQuads = file.nextInt();
			iNodes = file.nextInt();

			for (int i = 0; i < iNodes; i++) {
				x = file.nextDouble();
				y = file.nextDouble();
				grid.addNode(x, y);
				file.nextDouble(); // z coordinate is not used
			}

			// Nodes were added in file order, so a triangle line "1 2 3" refers to the first three
			// nodes and is stored as 0, 1 and 2.
			for (int i = 0; i < iTriangles; i++) {
				node1 = file.nextInt() - 1; // converts 1-based to 0-based index
				node2 = file.nextInt() - 1;
				node3 = file.nextInt() - 1;
				grid.addTriangle(node1, node2, node3);
			}

			for (int i = 0; i < iQuads; i++) {
				node1 = file.nextInt() - 1; // converts 1-based to 0-based index
				node2 = file.nextInt() - 1;
				node3 = file.nextInt() - 1;
				node4 = file.nextInt() - 1;
				grid.addQuadrilateral(node1, node2, node3, node4);
			}

			// Each boundary face is two 1-based node numbers followed by an edge value, which is
			// kept as read.
			bComps = file.nextInt();
			for (int i = 0; i < bComps; i++) {
              node1 = file.nextInt() - 1; // converts 1-based to 0-based index
              node2 = file.nextInt() - 1;
			  edge = file.nextInt();

              grid.addBoundaryFace(node1, node2, edge);
            }

			// The second count lists boundary types: an integer color, then the rest of that same
			// line, trimmed, as its name.
			bComps = file.nextInt();
			for (int i = 0; i < bComps; i++) {
				color = file.nextInt();
				name = file.nextLine().trim();
				// Color 0 is always stored as "Empty", whatever name follows it on the line.
				if (color == 0)
					name = "Empty";
				grid.addBoundaryType(color, name);
			}
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null, "One of your case files was " +
				"not found. Program Exiting....", "File Not Found Error",
				JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

    private String dir = "./cases/"; // directory holding the case files
    private JPanel view; // Controller's view panel
	private JComboBox combo; // Combo box for selecting case to read data from
    private ArrayList<String> caseNames = new ArrayList<String>(); // case names obtained from files
    private Grid grid; // Model holding case information of geometry, etc.
}
