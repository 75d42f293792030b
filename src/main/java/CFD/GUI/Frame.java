/*
 * Builds the main window: it creates the grid, solution, solver and option panels, lays them out
 * with the contour graph on the right, and links them. Models and views talk through Observer
 * registrations made in createObservations, plus direct references handed over in setupStructures,
 * so a change in one object reaches the others without the frame relaying it. The Run, Restart,
 * Pause and Exit buttons drive the solver and switch the surface reader inactive once a run
 * starts.
 */
package CFD.GUI;

import CFD.Solvers.EulerSolver;
import CFD.Structures.Grid;
import CFD.Structures.Solution;
import CFD.Visualizers.ColoredContourGraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class Frame extends JFrame {
	
	public Frame(){
		setTitle("Interactive CFD Incompressible Solver");
		setExtendedState(JFrame.MAXIMIZED_BOTH);
		setSize(new Dimension(650,650));
		layout = new GridBagLayout();
		setLayout(layout);
		// JFrame runs window listeners before its default close operation, so ClosingAdapter shuts
		// down the solver, solution and grid before EXIT_ON_CLOSE ends the process.
		addWindowListener(new ClosingAdapter());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Order matters: views must exist before they are laid out, and every link is made before
		// the window is shown, so populateCases runs with all observers and references in place.
		createComponents();
		assembleGUI();
		createObservations();
		setupStructures();
		
		setVisible(true);
		
		reader.populateCases();
	}
	
	/**
	 * Creates every model and view unconnected; createObservations and setupStructures wire them
	 * together afterwards.
	 */
	private void createComponents(){
		grid = new Grid();
		solution = new Solution();
		solver = new EulerSolver();
		
		reader = new SurfReader();
		eulerOptions = new EulerOptions();
		visOptions = new VisualizerOptions();
		
		graph = new ColoredContourGraph();
	}
	
	/**
	 * The left column (x 0, width 3) stacks the reader, controls, flow options and visualizer
	 * options with vertical weights 10, 15, 35 and 40, and rows 4 and 5 stay empty. The graph
	 * takes x 3 with width 10 over all 18 rows, and since it alone has nonzero weightx it receives
	 * all extra width.
	 */
	private void assembleGUI(){
		JPanel surfReaderView = reader.getView();
		surfReaderView.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createLineBorder(Color.GRAY, 5),reader.getName()));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weightx=0;
		constraints.weighty=10;
		constraints.gridx=0;
		constraints.gridy=0;
		constraints.gridwidth=3;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.BOTH;
		constraints.anchor=GridBagConstraints.NORTHWEST;
		layout.setConstraints(surfReaderView, constraints);
		add(surfReaderView);
		
		// controller must exist before addControls, which sets its layout and adds the buttons.
		controller = new JPanel();
		addControls();
		controller.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.GRAY, 5), "Simulation Controls"));
		constraints = new GridBagConstraints();
		constraints.weightx=0;
		constraints.weighty=15;
		constraints.gridx=0;
		constraints.gridy=2;
		constraints.gridwidth=3;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.BOTH;
		layout.setConstraints(controller, constraints);
		add(controller);
		
		JPanel eulerPanel = eulerOptions.getView();
		eulerPanel.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createLineBorder(Color.GRAY, 5),eulerOptions.getName()));
		constraints = new GridBagConstraints();
		constraints.weightx=0;
		constraints.weighty=35;
		constraints.gridx=0;
		constraints.gridy=6;
		constraints.gridwidth=3;
		constraints.gridheight=6;
		constraints.fill=GridBagConstraints.BOTH;
		constraints.anchor=GridBagConstraints.NORTHWEST;
		layout.setConstraints(eulerPanel, constraints);
		add(eulerPanel);
		
		JPanel visPanel = visOptions.getView();
		visPanel.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createLineBorder(Color.GRAY, 5),visOptions.getName()));
		constraints = new GridBagConstraints();
		constraints.weightx=0;
		constraints.weighty=40;
		constraints.gridx=0;
		constraints.gridy=12;
		constraints.gridwidth=3;
		constraints.gridheight=6;
		constraints.fill=GridBagConstraints.BOTH;
		constraints.anchor=GridBagConstraints.NORTHWEST;
		layout.setConstraints(visPanel, constraints);
		add(visPanel);
		
		JPanel visualizationView = graph.getView();
		visualizationView.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createLineBorder(Color.GRAY, 5), graph.getName()));
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=3;
		constraints.gridy=0;
		constraints.gridwidth=10;
		constraints.gridheight=18;
		constraints.fill=GridBagConstraints.BOTH;
		constraints.anchor=GridBagConstraints.NORTHWEST;
		layout.setConstraints(visualizationView, constraints);
		add(visualizationView);
	}
	
	/**
	 * The solver and the solution each report back to visOptions, which closes a loop with
	 * visOptions' own observers, solution and solver.
	 */
	private void createObservations(){
		eulerOptions.addObserver(graph);
		eulerOptions.addObserver(solver);
		visOptions.addObserver(solution);
		visOptions.addObserver(solver);
		visOptions.addObserver(graph);
		grid.addObserver(eulerOptions);
		grid.addObserver(graph);
		grid.addObserver(solution);
		grid.addObserver(solver);
		solution.addObserver(visOptions);
		solution.addObserver(graph);
		solver.addObserver(visOptions);
	}
	
	/**
	 * Direct references complement the observer links: the reader gets only the grid, the solver
	 * and graph get both grid and solution, and each options panel gets the one structure it
	 * watches.
	 */
	private void setupStructures(){
		reader.set(grid);
		solver.set(grid);
		graph.set(grid);
		eulerOptions.set(grid);
		solver.set(solution);
		graph.set(solution);
		visOptions.set(solution);
	}
	
	/**
	 * Places the four buttons two by two, with Run and Restart above and Pause and Exit below,
	 * each cell five columns wide; this layout belongs to the controller and is separate from the
	 * frame's layout field.
	 */
	private void addControls(){
		GridBagLayout layout = new GridBagLayout();
		controller.setLayout(layout);
		run = new JButton("Run");
		run.addActionListener(controlListener);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=0;
		constraints.gridy=0;
		constraints.gridwidth=5;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.NONE;
		constraints.anchor=GridBagConstraints.CENTER;
		layout.setConstraints(run, constraints);
		controller.add(run);
		
		restart = new JButton("Restart");
		restart.addActionListener(controlListener);
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=5;
		constraints.gridy=0;
		constraints.gridwidth=5;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.NONE;
		constraints.anchor=GridBagConstraints.CENTER;
		layout.setConstraints(restart, constraints);
		controller.add(restart);
		
		pause = new JButton("Pause");
		pause.addActionListener(controlListener);
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=0;
		constraints.gridy=2;
		constraints.gridwidth=5;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.NONE;
		constraints.anchor=GridBagConstraints.CENTER;
		layout.setConstraints(pause, constraints);
		controller.add(pause);
		
		exit = new JButton("Exit");
		exit.addActionListener(controlListener);
		constraints = new GridBagConstraints();
		constraints.weightx=100;
		constraints.weighty=100;
		constraints.gridx=5;
		constraints.gridy=2;
		constraints.gridwidth=5;
		constraints.gridheight=2;
		constraints.fill=GridBagConstraints.NONE;
		constraints.anchor=GridBagConstraints.CENTER;
		layout.setConstraints(exit, constraints);
		controller.add(exit);
	}
	
	private Grid grid;
	private Solution solution;
	private EulerSolver solver;
	private GridBagLayout layout;
	private SurfReader reader;
	private JPanel controller;
	private EulerOptions eulerOptions;
	private VisualizerOptions visOptions;
	private ColoredContourGraph graph;
	private JButton run;
	private JButton restart;
	private JButton pause;
	private JButton exit;
	
	
	/**
	 * Same shutdown sequence as the Exit button, minus System.exit, which EXIT_ON_CLOSE supplies.
	 */
	private class ClosingAdapter extends WindowAdapter{
		public void windowClosing(WindowEvent ev){
			solver.exit();
			solution.exit();
			grid.exit();
		}
	}
	
	/**
	 * Run and Restart disable Run, enable Pause and Restart, and call reader.setActive(false)
	 * before starting the solver. Pause re-enables Run but never calls setActive(true), so the
	 * reader stays inactive after a pause.
	 */
	private ActionListener controlListener = new ActionListener(){
		public void actionPerformed(ActionEvent ev){
			if(ev.getSource()==run){
				run.setEnabled(false);
				restart.setEnabled(true);
				pause.setEnabled(true);
				reader.setActive(false);
				solver.run();
			}
			else if(ev.getSource()==restart){
				run.setEnabled(false);
				restart.setEnabled(true);
				pause.setEnabled(true);
				reader.setActive(false);
				solver.restart();
			}
			else if(ev.getSource()==pause){
				run.setEnabled(true);
				restart.setEnabled(true);
				pause.setEnabled(false);
				solver.pause();
			}
			else if(ev.getSource()==exit){
				// The models are shut down before System.exit(0), which ends the process without
				// returning.
				solver.exit();
				solution.exit();
				grid.exit();
				System.exit(0);
			}
		}
	};
}
