package com.solrevex.extension.modelsimulator;

import com.solrevex.example.ExampleSet;

import java.awt.FlowLayout;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The buttons that a result tab showing data offers: open the data in Turbo Prep or in Auto Model.
 */
public class DataRendererActionComponents extends JPanel {

	private static final long serialVersionUID = 1L;

	public DataRendererActionComponents(Supplier<ExampleSet> exampleSetSupplier) {
		super(new FlowLayout(FlowLayout.LEFT));
		setOpaque(false);
		add(new JButton(new StartTurboPrepResultsAction(exampleSetSupplier)));
		add(new JButton(new StartAutoModelResultsAction(exampleSetSupplier)));
	}
}
