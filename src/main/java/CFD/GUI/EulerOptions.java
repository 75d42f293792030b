/*
 * Builds the flow-parameter panel and broadcasts its values to observers as an Observable. Text
 * fields report on focus loss, and the check box and radio buttons report on action events. Each
 * listener calls the matching update method, which parses the widget, compares it with a cached
 * Double or Boolean, and sets the shared changed flag only on a real difference. The listener then
 * calls pushOptions once and clears the flag, so each edit gives at most one notification.
 */
package CFD.GUI;

import CFD.Structures.Grid;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class EulerOptions extends Observable implements Observer{
	/**
	 * Slot positions in the five-element Double array that pushOptions sends; observers read
	 * values by these constants, not by the order of assignment.
	 */
	public static final int MACH_INDEX = 0;
	public static final int ANGLE_INDEX = 1;
	public static final int REYNOLDS_INDEX = 2;
	public static final int VISCOUS_INDEX = 3;
	public static final int STEADY_INDEX = 4;
	
	/**
	 * Field initializers, including focusListener and buttonListener, run before this body, so
	 * createView attaches non-null listeners.
	 */
	public EulerOptions(){
		createView();
	}
	
	/**
	 * Frame registers this object on the grid; only a Grid source with an Integer[] payload passes
	 * the check, and every other notification is ignored.
	 */
	public void update(Observable o, Object datum){
		if(o instanceof Grid && datum instanceof Integer[]){
			//This should be called when the grid is reconfigured.
			//Don't know how to do this yet.
		}
	}
	
	public JPanel getView(){
		return view;
	}
	
	public String getName(){
		return "Flow Parameters";
	}
	
	public void set(Grid grid){
		this.grid = grid;
	}
	
	/**
	 * Lays widgets on a 20-column GridBag: labels span columns 0 to 15 and inputs 16 to 19, the
	 * two radio buttons span all 20, and each row is two cells high.
	 */
	private void createView(){
		GridBagConstraints constraints;
		JLabel text;
		ButtonGroup button;
		
		view = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		view.setLayout(layout);
		
		//Angle of attack
		text = new JLabel("Angle of Attack (in Degrees)");
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=0;
		constraints.gridy=2;
		constraints.gridwidth=16;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(text, constraints);
		view.add(text);
		
		// Initial text "0.0" parses to the same Double as aoa, so losing focus without an edit
		// leaves changed false.
		AoAField = new JTextField("0.0");
		AoAField.addFocusListener(focusListener);
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=16;
		constraints.gridy=2;
		constraints.gridwidth=4;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(AoAField, constraints);
		view.add(AoAField);
		
		//Viscosity
		text = new JLabel("Viscous");
		text.setHorizontalTextPosition(SwingConstants.RIGHT);
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=0;
		constraints.gridy=4;
		constraints.gridwidth=16;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(text, constraints);
		view.add(text);
		
		viscousBox = new JCheckBox();
		viscousBox.setSelected(false);
		viscousBox.addActionListener(buttonListener);
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=16;
		constraints.gridy=4;
		constraints.gridwidth=4;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.NONE;
		layout.setConstraints(viscousBox, constraints);
		view.add(viscousBox);
		
		text = new JLabel( "Reynolds Number: ");
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=0;
		constraints.gridy=6;
		constraints.gridwidth=16;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(text, constraints);
		view.add(text);
		
		//Reynolds Number
		reynoldsField = new JTextField("1000");
		// "1000" parses to 1000.0, equal to the cached reynolds, so tabbing through the field
		// without editing does not push.
		reynoldsField.addFocusListener(focusListener);
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=16;
		constraints.gridy=6;
		constraints.gridwidth=4;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(reynoldsField, constraints);
		view.add(reynoldsField);
		
		//Assuming time accurate or not:
		steadyButton = new JRadioButton("Steady State");
		steadyButton.addActionListener(buttonListener);
		steadyButton.setHorizontalTextPosition(SwingConstants.LEFT);
		steadyButton.setSelected(true);
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=0;
		constraints.gridy=8;
		constraints.gridwidth=20;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(steadyButton, constraints);
		view.add(steadyButton);
		
		timeButton = new JRadioButton("Time Accurate");
		timeButton.addActionListener(buttonListener);
		timeButton.setHorizontalTextPosition(SwingConstants.LEFT);
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=0;
		constraints.gridy=10;
		constraints.gridwidth=20;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		layout.setConstraints(timeButton, constraints);
		view.add(timeButton);
		
		// The group keeps at most one button selected, and only the clicked button fires an
		// action, so updateSteady and updateTimeAccurate each work out the mode from their own
		// button.
		button = new ButtonGroup();
		button.add(steadyButton);
		button.add(timeButton);
	}
	
	//Pushes the flow options to the observers.
	private void pushOptions(){
		// Booleans are encoded as 1.0 or 0.0. Example: aoa 5.0, viscous on and steady mode give
		// [0.5, 5.0, 1000.0, 1.0, 0.0], since Reynolds sits at index 2 and the viscous flag at
		// index 3.
		Double values[] = new Double[5];
		values[MACH_INDEX] = mach;
		values[ANGLE_INDEX] = aoa;
		if(viscous)
			values[VISCOUS_INDEX] = oneDouble;
		else
			values[VISCOUS_INDEX] = zeroDouble;
		values[REYNOLDS_INDEX] = reynolds;
		if(unsteady)
			values[STEADY_INDEX] = oneDouble;
		else
			values[STEADY_INDEX] = zeroDouble;
		
		// Observable.notifyObservers does nothing unless setChanged was called first, and it
		// clears the flag again after notifying.
		setChanged();
		notifyObservers(values);
	}
	
	private void pushBoundaries(){
		
	}
	
	private class TextFieldListener implements FocusListener{
		public void focusLost(FocusEvent ev){
			String mach, aoa, reyn;
			boolean visc;
			mach = machNumberField.getText();
			aoa = AoAField.getText();
			visc = viscousBox.isSelected();
			reyn = reynoldsField.getText();
			Double values[] = new Double[4];
			values[0] = new Double(mach);
			values[1] = new Double(aoa);
			if(visc)
				values[2] = 1.0d;
			else
				values[2] = 0.0d;
			values[3] = new Double(reyn);
			updateReynolds();
			notifyObservers(values);
		}
		
		public void focusGained(FocusEvent ev){}
	}
	
	/**
	 * On unparsable text the field is reset to the last accepted angle, so "abc" becomes "0.0" and
	 * nothing is marked changed. Double.equals compares bit patterns, so "-0" after 0.0 still
	 * counts as a change.
	 */
	private void updateAoA(){
		String val = AoAField.getText();
		try{
			Double aoavar = new Double(val);
			if(!aoavar.equals(aoa)){
				aoa = aoavar;
				changed = true;
			}
		}
		catch(NumberFormatException nfe){
			AoAField.setText(aoa.toString());
		}
	}
	
	private void updateViscous(){
		Boolean visc = new Boolean(viscousBox.isSelected());
		if(!visc.equals(viscous)){
			viscous = visc;
			changed = true;
		}
	}
	
	/**
	 * Values below reynoldsMin are clamped: "50" stores 100.0, shows "100.0" and marks a change
	 * even if 100.0 was already stored. NaN fails the >= test and is clamped the same way.
	 * Unparsable text restores the last value.
	 */
	private void updateReynolds(){
		String val = reynoldsField.getText();
		try{
			Double s = new Double(val);
			if(s >= reynoldsMin){
				if(!s.equals(reynolds)){
					reynolds = s;
					changed = true;
				}
			}
			else{
				reynolds = reynoldsMin;
				changed = true;
				reynoldsField.setText(reynolds.toString());
			}
		}
		catch(NumberFormatException nfe){
			reynoldsField.setText(reynolds.toString());
		}
		System.out.println(reynolds);
	}
	
	/**
	 * The cache is consistent when unsteady is the opposite of the steady button's state, so
	 * equality means it is stale. Example: clicking Steady while unsteady is true gives bval true,
	 * which equals unsteady, so unsteady becomes false.
	 */
	private void updateSteady(){
		Boolean bval = new Boolean(steadyButton.isSelected());
		if(bval.equals(unsteady)){
			unsteady = !bval;
			changed = true;
		}
	}
	
	/**
	 * Mirror of updateSteady: clicking Time Accurate while unsteady is false makes !unsteady true,
	 * which equals bval, so unsteady becomes true.
	 */
	private void updateTimeAccurate(){
		Boolean bval = new Boolean(timeButton.isSelected());
		if(bval.equals(!unsteady)){
			unsteady = bval;
			changed = true;
		}
	}
	
	private Grid grid;
	private JPanel view;
	
	//The Mach, Angle of Attack, and Reynolds variables shouldn't need to be Double
	//objects, but it makes it easier later to push them across.
	private JTextField machNumberField;
	private Double mach = new Double(0.5d);
	private Double oneDouble = new Double(1.0d); private Double zeroDouble = new Double(0.0d);
	
	private JTextField AoAField;
	private Double aoa = new Double(0.0d);
	
	private JCheckBox viscousBox;
	private Boolean viscous = new Boolean(false);
	
	private JTextField reynoldsField;
	private Double reynolds = new Double(1000.0d);
	private Double reynoldsMin = new Double(100.0d);
	
	/**
	 * Shared dirty flag: the update methods set it, and the listeners read it and clear it after a
	 * push.
	 */
	private boolean changed = false;
	
	private JRadioButton steadyButton;
	private JRadioButton timeButton;
	private boolean unsteady = false;
	
	/**
	 * Boundary widgets read by tab2Listener; bt holds one type code per entry of the boundaries
	 * combo box, indexed by its selected index.
	 */
	private JComboBox boundaries;
	private JRadioButton outer;
	private JRadioButton slip;
	private JRadioButton zero;
	private Integer bt[];
	
	/**
	 * Dispatches on the component that lost focus; the changed check runs after whichever update
	 * applied, so one push covers the edit.
	 */
	private FocusListener focusListener = new FocusListener(){
		public void focusLost(FocusEvent ev){
			if(ev.getSource()==AoAField)
				updateAoA();
			else if(ev.getSource()==viscousBox)
				updateViscous();
			else if(ev.getSource()==reynoldsField)
				updateReynolds();
			if(changed){
				pushOptions();
				changed=false;
			}
		}
		
		public void focusGained(FocusEvent ev){}
	};
	
	private ActionListener buttonListener = new ActionListener(){
		public void actionPerformed(ActionEvent ev){
			if(ev.getSource()==viscousBox){
				updateViscous();
				if(changed){
					pushOptions();
					changed=false;
				}
			}
			else if(ev.getSource()==steadyButton){
				updateSteady();
				if(changed){
					pushOptions();
					changed=false;
				}
			}
			else if(ev.getSource()==timeButton){
				updateTimeAccurate();
				if(changed){
					pushOptions();
					changed=false;
				}
			}
		}
	};
	
	/**
	 * Choosing a combo entry syncs the radio buttons to its bt code: 0 disables all three, and 1
	 * to 3 enable them and select outer, slip or zero. The radio branches write into bt at the
	 * selected index, then call pushBoundaries.
	 */
	private ActionListener tab2Listener = new ActionListener(){
		public void actionPerformed(ActionEvent ev){
			if(ev.getSource()==boundaries){
				int selection = boundaries.getSelectedIndex();
				int value = bt[selection];
				if(value == 0){
					outer.setEnabled(false);
					slip.setEnabled(false);
					zero.setEnabled(false);
				}
				else{
					outer.setEnabled(true);
					slip.setEnabled(true);
					zero.setEnabled(true);
					switch(value){
						case 1:
							outer.setSelected(true); break;
						case 2:
							slip.setSelected(true); break;
						case 3:
							zero.setSelected(true); break;
					}
				}
			}
			else if(ev.getSource()==outer){
				int selection = boundaries.getSelectedIndex();
				bt[selection] = 1;
				pushBoundaries();
			}
			else if(ev.getSource()==slip){
				int selection = boundaries.getSelectedIndex();
				bt[selection] = 1;
				pushBoundaries();
			}
			else if(ev.getSource()==zero){
				int selection = boundaries.getSelectedIndex();
				bt[selection] = 1;
				pushBoundaries();
			}
		}
	};
}
