package accumulator;

/**
 * A leaf accumulator contains a value, which can be either in Object or String format
 * Leaf accumulators are used within Composite accumulators to obtain information
 * about a certain description
 * 
 */
public class LeafAccumulator extends Accumulator{
	private String name;
	private String value;
	/**
	 * Sentinel read by CompositeAccumulator: this value means "holds a String", so the String
	 * constructor keeps it.
	 */
	private Object objectValue= -999999999;

	public LeafAccumulator(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public LeafAccumulator(String name, Object value){
		this.name = name;
		this.objectValue = value;
	}

	@Override
	public LeafAccumulator clone(){
		// Both fields are copied so either kind of leaf clones faithfully; objectValue is shared,
		// not deep copied.
		LeafAccumulator la = new LeafAccumulator(name, value);
		la.objectValue = objectValue;
		return la;
	}

	public String getName(){
		return this.name;
	}

	public Object getObjectValue(){
		return this.objectValue;
	}

	public String getValue(){
		return this.value;
	}

    @Override
	public String toString(){
	    // Always empty; JSON output comes from CompositeAccumulator, which reads the value fields
	    // directly.
	    return "";
    }
}
