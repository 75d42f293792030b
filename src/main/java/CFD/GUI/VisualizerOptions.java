package CFD.GUI;

import CFD.Solvers.EulerSolver;
import CFD.Structures.Solution;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * This class handles the options attached to the right of the Visualizer. 
 * Options handled here are dropdown menus and text fields that allow the 
 * user to control what is being outputted by the visualizer.
 */
public class VisualizerOptions extends Observable implements Observer	{
	
	/**
	 * Sent to Visualizer notifying it of the index of the Solution variable 
	 * to use.
	 */
	public static final int VARIABLE_INDEX = 0;
	
	/**
	 * This is the max of the data displayed by the visualizer, according to 
	 * the user's specifications
	 */
	public static final int MAX_INDEX = 1;
	
	/**
	 * This is the min of the data displayed by the visualizer, according to 
	 * the user's specifications
	 */
	public static final int MIN_INDEX = 2;
	
	/**
	 * This is the type of zooming to be performed by the Visualizer
	 */
	public static final int ZOOM_INDEX = 3;
	
	/**
	 * Informs the Visualizer that zooming is to be reset.
	 */
	public static final int RESET_INDEX = 4;
	
	/**
	 * Indicates that the Visualizer should zoom in upon action 
	 */
	public static final int ZOOM_IN = 1;
	
	/**
	 * Indicates that the Visualizer should zoom out upon action
	 */
	public static final int ZOOM_OUT = 2;
	
	/**
	 * Indicates that the visualizer should create a zoom box upon action
	 */
	public static final int ZOOM_BOX = 3;
	
	/**
	 * Simple Constructor creates the GUI to be used by the Visualizer.
	 */
	public VisualizerOptions() {
		createView();
	}
	
	/**
	 * This method is called when the Solution is changed to a new variable,
	 * where it updates the Min and Max values based on the user's options,
	 * or when the EulerSolver reports new lift and drag results.
	 */
	public void update(Observable o, Object arg) {
		// A bound whose radio button is unselected follows the solution's current max or min. A
		// selected one keeps the user's value.
		if (o instanceof Solution) {
			// is checkbox for max selected? if not Max needs to be updated 
			// from Solution
			if (!maxButton.isSelected()) {
				// df keeps up to five fraction digits and drops trailing zeros, e.g. 3.14159265
				// shows as "3.14159". Only the text is rounded; the stored max keeps full
				// precision.
				maxVarField.setText(df.format(solution.max()));
				max = solution.max();
			}
			
			// is checkbox for min selected? if not Min needs to be updated 
			// from Solution
			if (!minButton.isSelected()) {
				minVarField.setText(df.format(solution.min()));
				min = solution.min();
			}
			
			pushOptions();
		} else if (o instanceof EulerSolver) {
			// The solver's array ends with lift, drag and ratio in that order, e.g. {..., 0.8,
			// 0.02, 40.0} shows 0.8, 0.02 and 40. Non-array arguments are ignored, and an array
			// shorter than three throws.
			if (arg instanceof double[]) {
				double[] analysis = (double[]) arg;
				liftField.setText(df.format(analysis[analysis.length-3]));
				dragField.setText(df.format(analysis[analysis.length-2]));
				ratioField.setText(df.format(analysis[analysis.length-1]));
			}
		}
	}
	
	/**
	 * This method returns to the caller a reference to this controller's 
	 * main JPanel.
	 */
	public JPanel getView() {
		return view;
	}
	
    /**
     * Returns the name of this specific controller.
     */
	public String getName() {
		return "Visualizer Options";
	}
	
	/**
	 * Sets the Solution used for the Min and Max values and variable changes.
	 */
	public void set(Solution sol) {
		solution = sol;
	}
	
	/**
	 * This method aggregates all the option data and sends it following 
	 * the Observer pattern to whatever is observing this controller.
	 */
	private void pushOptions() {
		// Slots are addressed by the *_INDEX constants, which run from 0 to 4, so the array holds
		// exactly five entries that observers read by those constants.
		Object[] options = new Object[5];
		options[VARIABLE_INDEX] = new Integer(variableComboBox.getSelectedIndex());
		
		try {
			if (maxButton.isSelected()) {
				// A null bound tells observers that no user override is active for it; a Double is
				// the user's fixed value.
				options[MAX_INDEX] = max;
			} else {
				options[MAX_INDEX] = null;
			}
			
			if (minButton.isSelected()) {
				options[MIN_INDEX] = min;
			} else {
				options[MIN_INDEX] = null;
			}
		} catch (NumberFormatException e) {
			options[MAX_INDEX] = null;
			options[MIN_INDEX] = null;
		}
		
		// add zoom flag
		options[ZOOM_INDEX] = new Integer(zoomFlag);
		
		// add reset flag
		options[RESET_INDEX] = new Boolean(resetFlag);
		// Reset is one-shot. It is cleared right after being packed, so only this notification
		// carries true, while zoomFlag stays as it was.
		resetFlag = false;
		// Observable.notifyObservers does nothing unless the changed flag is set first.
		setChanged();
		notifyObservers(options);
	}
	
	/**
	 * Private function to create the View components
	 */
	private void createView() {
		view = new JPanel();
		viewLayout = new GridBagLayout();
		view.setLayout(viewLayout);

		varComboBox();
		minMax();
		colorBar();
		zoomButtons();
		analysis();
	}
	
	/**
	 * Creates the variable combo box to be selected by the user. 
	 * Changing the selection switches the Solution to the chosen variable.
	 */
	private void varComboBox() {
		variableComboBox = new JComboBox();
		
		for (String str : VARIABLE_NAMES) {
			variableComboBox.addItem(str);
		}
		variableComboBox.setSelectedIndex(0);
		// The listener is attached after the initial selection, so building the view never calls
		// solution.change while solution is still null.
		variableComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The combo index is passed straight to Solution.change and is also sent as
				// VARIABLE_INDEX, so VARIABLE_NAMES must stay in the same order as the Solution's
				// variables.
				int variableIndex = variableComboBox.getSelectedIndex();
				solution.change(variableIndex);
			}
		});
		
		// create constraint object
		GridBagConstraints constraint = new GridBagConstraints();
		
		// set layout to resize with window
		constraint.weightx = 100;
		constraint.weighty = 100;
		
		// place in top left corner of page
		constraint.gridx = 0;
		constraint.gridy = 0;
		
		// span 3 horizontal units
		constraint.gridwidth = 3;
		constraint.gridheight = 1;
		
		// set Combo Box width to fill boundaries in x direction 
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.WEST;
		
		// add contraints to Variable Combo Box
		viewLayout.setConstraints(variableComboBox, constraint);
		view.add(variableComboBox);
	}
	
	/**
	 * Creates fields and buttons for the max and min of the solution data
	 */
	private void minMax() {
		minButton = new JRadioButton("Min: ");    
		
		/* set events for min radio button. It allows the user to change the
		 * min value while the radio button is selected
		 */
		minButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Toggling only locks or unlocks the field. The override reaches observers at the
				// next pushOptions, which comes from a field edit, a zoom action or a Solution
				// update.
				if (minButton.isSelected()) {
					minVarField.setEditable(true);
				} else {
					minVarField.setEditable(false);
				}
			}
		});
		
		// add layout and constraints
		GridBagConstraints constr = new GridBagConstraints();
		constr.weightx = 10;
		constr.weighty = 100;
		constr.gridx = 0;
		// Min sits in row 8, below the color bar's rows 2 to 7, while max is in row 1 above it.
		constr.gridy = 8;
		constr.gridwidth = 1;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.BOTH;
		viewLayout.setConstraints(minButton, constr);
		view.add(minButton);
		
		// create max radio button
		maxButton = new JRadioButton("Max: ");
		
		/* set events for max radio button. It allows the user to change the
		 * max value while the radio button is selected
		 */
		maxButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (maxButton.isSelected()) {
					maxVarField.setEditable(true);
				} else {
					maxVarField.setEditable(false);
				}
			}
		});
		
		// create layout and constraints for max 
		constr = new GridBagConstraints();
		constr.weightx = 10;
		constr.weighty = 100;
		constr.gridx = 0;
		constr.gridy = 1;
		constr.gridwidth = 1;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.BOTH;
		constr.insets = new Insets(10, 0, 0, 0);
		viewLayout.setConstraints(maxButton, constr);
		view.add(maxButton);
		
		// create minimum field
		minVarField = new JTextField("0.0");
		
		/* Creates Listener event for minVarField. Checks to make sure the user 
		 * entered a floating point number and also checks that the number 
		 * is less than max. If not, the previous value is restored. 
		 */
		minVarField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			
			// The entry is accepted only if it parses and is strictly below max; otherwise the
			// field shows the current min again. With max 5, typing 7 or 5 restores the old text.
			// "NaN" parses but fails the comparison, so it is restored too.
			public void focusLost(FocusEvent e) {
				try {
					Double temp = new Double(minVarField.getText());
					
					// if temp < max, change min otherwise restore min
					if (temp < max) {
						min = temp;
						pushOptions();
					} else {
						minVarField.setText(df.format(min));
					}
				} catch (NumberFormatException exception) {
					minVarField.setText(df.format(min));
				}
			}
		});
		
		minVarField.setEditable(false);
		
		// create layout and constraints for minVarField
		constr = new GridBagConstraints();
		constr.weightx = 90;
		constr.weighty = 100;
		constr.gridx = 1;
		constr.gridy = 8;
		constr.gridwidth = 2;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.CENTER;
		constr.insets = new Insets(0, 0, 0, 20);
		viewLayout.setConstraints(minVarField, constr);
		view.add(minVarField);
		
		// create max field
		maxVarField = new JTextField("0.0");
		
		/* Creates Listener event for maxVarField. Checks to make sure the user 
		 * entered a floating point number and also checks that the number 
		 * is greater than min. If not, the previous value is restored. 
		 */
		maxVarField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			
			// This mirrors the min check: the entry must parse and be strictly above min, or the
			// current max is shown again.
			public void focusLost(FocusEvent e) {
				try {
					Double temp = new Double(maxVarField.getText());
					
					// if temp > min, change max otherwise restore max
					if (temp > min) {
						max = temp;
						pushOptions();
					} else {
						maxVarField.setText(df.format(max));
					}
				} catch (NumberFormatException exception) {
					maxVarField.setText(df.format(max));
				}
			}
		});
		
		maxVarField.setEditable(false);
		
		// create layout and constraints for maxVarField
		constr = new GridBagConstraints();
		constr.weightx = 90;
		constr.weighty = 20;
		constr.gridx = 1;
		constr.gridy = 1;
		constr.gridwidth = 2;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.CENTER;
		constr.insets = new Insets(10, 0, 0, 20);
		viewLayout.setConstraints(maxVarField, constr);
		view.add(maxVarField);
	}
	
	/**
	 * Creates the user interface color bar.
	 */
	private void colorBar() {
		// The bar spans rows 2 to 7, the same six rows used by the lift, drag and ratio labels and
		// fields in column 3.
		colorBar = new ColorBar(50, 250); 
		
		// create and set constraints for colorBar
		GridBagConstraints constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 0;
		constr.gridy = 2;
		constr.gridwidth = 3;
		constr.gridheight = 6;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.CENTER;
		constr.ipadx = 0;
		constr.ipady = 0;
		constr.insets = new Insets(0, 45, 0, 0);
		viewLayout.setConstraints(colorBar, constr);
		view.add(colorBar);
	}
	
	/**
	 * Creates and displays Lift and Drag coefficients, as well as lift 
	 * to Drag ratio.
	 */
	private void analysis() {
		JLabel tempLabel = new JLabel("Lift Coefficient");
		
		// create constraints for tempLabel
		GridBagConstraints constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 3;
		constr.gridy = 2;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.CENTER;
		viewLayout.setConstraints(tempLabel, constr);
		view.add(tempLabel);
		
		// create lift JTextField
		liftField = new JTextField();
		liftField.setEditable(false);
		
		// create constraints for liftField
		constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 3;
		constr.gridy = 3;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.CENTER;
		constr.insets = new Insets(0, 0, 35, 20);
		viewLayout.setConstraints(liftField, constr);
		view.add(liftField);

		// create drag coefficient label
		tempLabel = new JLabel("Drag Coefficient");
		
		// create constraints for tempLabel
		constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 3;
		constr.gridy = 4;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.CENTER;
		viewLayout.setConstraints(tempLabel, constr);
		view.add(tempLabel);	
		
		// create dragField JTextField
		dragField = new JTextField();
		dragField.setEditable(false);
		
		// create constraints for dragField
		constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 3;
		constr.gridy = 5;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.CENTER;
		constr.insets = new Insets(0, 0, 35, 20);
		viewLayout.setConstraints(dragField, constr);
		view.add(dragField);
		
		// create ratio label
		tempLabel = new JLabel("Lift to Drag Ratio");
		
		// create constraints for tempLabel
		constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 3;
		constr.gridy = 6;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.CENTER;
		viewLayout.setConstraints(tempLabel, constr);
		view.add(tempLabel);
		
		// create ratioField JTextField
		ratioField = new JTextField();
		ratioField.setEditable(false);
		
		// create constraints for ratioField
		constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 3;
		constr.gridy = 7;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.CENTER;
		constr.insets = new Insets(0, 0, 35, 20);
		viewLayout.setConstraints(ratioField, constr);
		view.add(ratioField);
	}
	
	/**
	 * Create zoom options and construct constraints.
	 */
	private void zoomButtons() {
		// create and add constraints to zoomInButton
		zoomInRadio = new JRadioButton("Zoom In");
		// Zoom In starts selected to match the initial zoomFlag of ZOOM_IN.
		zoomInRadio.setSelected(true);
		// zoomListener is a field initializer, which runs before the constructor body, so it is
		// already set when createView attaches it here.
		zoomInRadio.addActionListener(zoomListener);
		
		GridBagConstraints constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 0;
		constr.gridy = 9;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.BOTH;
		constr.anchor = GridBagConstraints.WEST;
		viewLayout.setConstraints(zoomInRadio, constr);
		view.add(zoomInRadio);
		
		// create and add constraints to zoomOutButton
		zoomOutRadio = new JRadioButton("Zoom Out");
		zoomOutRadio.addActionListener(zoomListener);
		
		constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 0;
		constr.gridy = 10;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.BOTH;
		constr.anchor = GridBagConstraints.WEST;
		viewLayout.setConstraints(zoomOutRadio, constr);
		view.add(zoomOutRadio);
		
		// create and add constraints to zoomBoxButton
		zoomBoxRadio = new JRadioButton("Zoom Box");
		zoomBoxRadio.addActionListener(zoomListener);
		
		constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 3;
		constr.gridy = 9;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.BOTH;
		constr.anchor = GridBagConstraints.EAST;
		viewLayout.setConstraints(zoomBoxRadio, constr);
		view.add(zoomBoxRadio);
		
		// group the zoom radio buttons
		ButtonGroup group = new ButtonGroup();
		// Grouping makes the three zoom modes mutually exclusive. The min and max buttons are not
		// in any group, so each toggles independently.
		group.add(zoomInRadio);
		group.add(zoomOutRadio);
		group.add(zoomBoxRadio);
		
		// create and add constraints to resetZoomButton
		resetZoomButton = new JButton("Reset Zoom");
		resetZoomButton.addActionListener(zoomListener);
		
		constr = new GridBagConstraints();
		constr.weightx = 100;
		constr.weighty = 100;
		constr.gridx = 3;
		constr.gridy = 10;
		constr.gridwidth = 3;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.anchor = GridBagConstraints.EAST;
		constr.insets = new Insets(0, 0, 0, 20);
		viewLayout.setConstraints(resetZoomButton, constr);
		view.add(resetZoomButton);
	}
	
	/**
	 * Listener for handling zooming changes
	 */
	private ActionListener zoomListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == zoomInRadio) {
				zoomFlag = ZOOM_IN;
			} else if (e.getSource() == zoomOutRadio) {
				zoomFlag = ZOOM_OUT;
			} else if (e.getSource() == zoomBoxRadio) {
				zoomFlag = ZOOM_BOX;
			} else if (e.getSource() == resetZoomButton) {
				// Reset leaves zoomFlag unchanged; pushOptions sends the flag once and then clears
				// it.
				resetFlag = true;
			}
			
			// Every zoom click resends the full option set, including the current bounds and
			// variable index.
			pushOptions();
		}
	};
	
	// default names to be used in data field
	private static String[] VARIABLE_NAMES = {"Pressure", "X-Velocity", "Y-Velocity",
		"Energy", "Velocity Magnitude", "Blank"};
	
	private Double min = new Double(0.0); // min value of solution
	private JTextField maxVarField; // max value text field
	private Double max = new Double(0.0); // max value of solution
	private ColorBar colorBar; // color pane display for gui

	// analysis output fields
	private JTextField liftField;
	private JTextField dragField;
	private JTextField ratioField;
	
	// zoom attributes
	private JRadioButton zoomInRadio;
	private JRadioButton zoomOutRadio;
	private JRadioButton zoomBoxRadio;
	private JButton resetZoomButton;
	private int zoomFlag = ZOOM_IN;
	private boolean resetFlag = false;
	
	// formatting and view pieces
	private DecimalFormat df = new DecimalFormat("###.#####");
	private JPanel view;
	private Solution solution; // reference to solution object
	private GridBagLayout viewLayout;
	private JComboBox variableComboBox;
	private JRadioButton minButton;
	private JRadioButton maxButton;
	private JTextField minVarField;
	
	static class VisualizerOptionsClosure7 implements ActionListener {
		final VisualizerOptions options;
		
		VisualizerOptionsClosure7(VisualizerOptions options) {
			this.options = options;
		}
		
		public void actionPerformed(ActionEvent e) {
		}
	}
	
	static class VisualizerOptionsClosure8 implements ActionListener {
		final VisualizerOptions options;
		
		VisualizerOptionsClosure8(VisualizerOptions options) {
			this.options = options;
		}
		
		public void actionPerformed(ActionEvent e) {
		}
	}
	
	static class VisualizerOptionsClosure9 implements ActionListener {
		final VisualizerOptions options;
		
		VisualizerOptionsClosure9(VisualizerOptions options) {
			this.options = options;
		}
		
		public void actionPerformed(ActionEvent arg0) {
		}
	}
}
