/*
 * A Double input port that reports fixed min and max bounds, given at construction, instead of
 * InputPort's null ones.
 */
package org.welrano.decklight.ports;

/**
 * A number input with the range a control should offer.
 */
public class InDouble extends InputPort<Double> {

	/**
	 * These bounds are only offered to controls: read and write do not clamp to them.
	 */
	private final Double minValue;
	private final Double maxValue;

	public InDouble(String name, String description, double defaultValue, double minValue, double maxValue) {
		super(Double.class, name, description, defaultValue);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public Double getMinValue() {
		return minValue;
	}

	@Override
	public Double getMaxValue() {
		return maxValue;
	}
}
