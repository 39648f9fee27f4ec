package org.welrano.pitchbox.utils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * A GridBagLayout that places the components it is given in rows of a number of columns, left
 * to right; a component added without constraints takes the default ones, and one whose
 * gridwidth spans several columns takes that many cells.
 */
public class TableLayout extends GridBagLayout {

	private static final long serialVersionUID = 1L;

	private final int columns;
	private final GridBagConstraints dfltConstraint;
	private int column = 0;
	private int row = 0;

	public TableLayout(int columns) {
		this(columns, new GridBagConstraints());
	}

	public TableLayout(int columns, GridBagConstraints dfltConstraint) {
		this.columns = columns;
		this.dfltConstraint = dfltConstraint;
	}

	/**
	 * The constraints of components added without any, not copied: changes apply to later adds.
	 */
	public GridBagConstraints getDfltConstraint() {
		return dfltConstraint;
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		GridBagConstraints given = constraints instanceof GridBagConstraints ? (GridBagConstraints) constraints : dfltConstraint;
		GridBagConstraints gbc = (GridBagConstraints) given.clone();
		int width = Math.max(1, Math.min(gbc.gridwidth, columns));
		if (column + width > columns) {
			column = 0;
			row++;
		}
		gbc.gridx = column;
		gbc.gridy = row;
		gbc.gridwidth = width;
		column += width;
		if (column == columns) {
			column = 0;
			row++;
		}
		super.addLayoutComponent(comp, gbc);
	}
}
