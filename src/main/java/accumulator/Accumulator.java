package accumulator;

/**
 * Abstract class for Composite Data Accumulator, where it can either be a 
 *  LeafAccumulator or CompositeAccumulator.
 *  
 */
public abstract class Accumulator {
	/**
	 * Every Accumulator must have a name (composite or leaf)
	 * @return name of Accumulator
	 */
	public abstract String getName();
	
	/**
	 * Clones an existing accumulator (composite or leaf)
	 */
	public abstract Accumulator clone();
}
