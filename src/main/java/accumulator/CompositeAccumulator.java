/*
 * Holds an ordered list of child accumulators and a map from each child name to the list positions
 * where children of that name sit, so every lookup by tag goes through the map instead of scanning
 * the list. addChild appends a child and records its position, and the lookups, updates, clone and
 * toString all lock on the children list. toString nests the whole tree into JSON under this
 * accumulator's name. A name held at one position becomes a single value, and a name held at
 * several positions becomes a JSON array.
 */
package accumulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CompositeAccumulator contains a list of Accumulators, which can either be composite or leaf.
 * Upon having a list of Accumulators, it can generate a json of all the accumulators in its hierarchy 
 *  expressed as a single json string. It is also able to add, find, and delete the accumulators
 *  
 */
public class CompositeAccumulator extends Accumulator {
	private String name;
	private List<Accumulator> children;
	/**
	 * Maps a child name to every index holding a child of that name, in insertion order; the
	 * indexes stay valid because this class only appends to children or replaces entries in place.
	 */
	private Map<String, List<Integer>> indexByName = new HashMap<>();

	public CompositeAccumulator(String name) {
		this.name = name;
		this.children = new ArrayList<>();
	}

	/**
	 * A leaf built with ("ssid", "home") keeps the default marker and yields "home", while one
	 * built with ("n", 5) yields 5.
	 */
	private Object getJsonObject(LeafAccumulator leaf) {
		if (leaf.getObjectValue() instanceof Integer) {
			// -999999999 marks a leaf holding a String value
			if (leaf.getObjectValue().equals(-999999999)) {
				return leaf.getValue();
			} else {
				return leaf.getObjectValue();
			}
		} else {
			return leaf.getObjectValue();
		}
	}

	private JSONObject toJsonObject() {
		JSONObject jo = new JSONObject();
		try {

			// A repeated name is met once per entry in the outer loop; e.g. two children named "a"
			// at 0 and 2: the pass at 0 emits both into one array and marks them, and the pass at
			// 2 finds both marked, builds an empty array and skips the put.
			List<Integer> processedIndexes = new ArrayList<>();
			for (Accumulator a : children) {
				List<Integer> indexes = indexByName.get(a.getName());
				if (indexes == null) {
					continue;
				}
				if(indexes!=null && indexes.size()!=1){
					JSONArray ja = new JSONArray();
					String key = "";
					for(int index : indexes){
						if (processedIndexes.contains(index)){
							continue;
						}
						Accumulator child = children.get(index);

						if (child != null) {
							key = child.getName();
							if (child instanceof LeafAccumulator) {
								Object value = getJsonObject((LeafAccumulator) child);
								ja.put(value);
							} else if (child instanceof CompositeAccumulator) {
								JSONObject childJO = ((CompositeAccumulator) child).toJsonObject();
								ja.put(childJO);
							}
						}

						processedIndexes.add(index);
					}

					if(ja.length()>0) {
						jo.put(key, ja);
					}
				}else {
					Object value;
					String key = "";
					if (a instanceof LeafAccumulator) {
						key = a.getName();
						value = getJsonObject((LeafAccumulator) a);
					} else if (a instanceof CompositeAccumulator) {
						key = a.getName();
						value = ((CompositeAccumulator) a).toJsonObject();
					} else {
						continue;
					}

					jo.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.getMessage();
		}

		return jo;
	}

	private void addChild(Accumulator child) {
		synchronized(children){
			if(indexByName.containsKey(child.getName())){
				// Both branches record the current list size, which is the index the child gets
				// from the add below.
				if(children.size()==0) {
					indexByName.get(child.getName()).add(0);
				}else{
					indexByName.get(child.getName()).add(children.size());
				}
			}else {
				List<Integer> l = new ArrayList<>();
				l.add(children.size());
				indexByName.put(child.getName(), l);
			}
			children.add(child);
		}
	}

	public void addAccumulator(CompositeAccumulator ca) {
		addChild(ca);
	}

	public void addLeafAccumulator(LeafAccumulator la) {
		addChild(la);
	}

	@Override
	public CompositeAccumulator clone(){
		synchronized(children){
			// Children are cloned in order and each index list is copied, so the copy's positions
			// match its own children and later adds to either object leave the other unchanged.
			CompositeAccumulator clone = new CompositeAccumulator(name);
			for(Accumulator a: children) {
				clone.children.add(a.clone());
			}
			Iterator iter = indexByName.entrySet().iterator();
			Map.Entry<String, List<Integer>> entry;
			while(iter.hasNext()){
				entry = (Map.Entry<String, List<Integer>>) iter.next();
				List<Integer> idxList = new ArrayList<>();
				for (Integer c : entry.getValue()) {
					idxList.add(Integer.valueOf(c));
				}
				clone.indexByName.put(entry.getKey(), idxList);
			}
			return clone;
		}
	}

	/**
	 * Get a CompositeAccumulator given a tag name
	 * @param tag
	 * @return CompositeAccumulator related to the tag name specified
	 */
	public CompositeAccumulator getAccumulator(String tag){
		synchronized(children){
			// Returns the first composite under the tag and skips leaves sharing the name; null if
			// the tag is unknown or names only leaves.
			List<Integer> indexes = indexByName.get(tag);
			if(indexes!=null){
				for(int index : indexes){
					if(children.get(index) instanceof CompositeAccumulator){
						return (CompositeAccumulator) children.get(index);
					}
				}
			}

			return null;
		}
	}

	public List<CompositeAccumulator> getAllAccumulators(String tag){
		synchronized(children){
			List<Integer> indexes = indexByName.get(tag);
			if(indexes==null){
				return null;
			}

			List<CompositeAccumulator> list = new ArrayList<>();
			for(int index : indexes){
				// Precondition: every child under the tag must be a composite, or this cast throws
				// ClassCastException.
				list.add((CompositeAccumulator) children.get(index));
			}
			return list;
		}
	}

	public List<String> getAllValues(String tag){
		synchronized(children){
			List<Integer> indexes = indexByName.get(tag);
			if(indexes==null){
				return null;
			}

			List<String> list = new ArrayList<>();
			for(int index : indexes){
				// Precondition: every child under the tag must be a leaf, or this cast throws
				// ClassCastException.
				list.add(((LeafAccumulator)children.get(index)).getValue());
			}
			return list;
		}
	}

	public List<Accumulator> getList() {
		return children;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getValue(String tag){
		synchronized(children){
			List<Integer> indexes = indexByName.get(tag);
			if(indexes!=null) {
				for (int index : indexes) {
					if (children.get(index) instanceof LeafAccumulator) {
						return ((LeafAccumulator) children.get(index)).getValue();
					}
				}
			}

			return null;
		}
	}

	public boolean hasChildAccumulator(String tag){
		synchronized(children){
			List<Integer> indexes = indexByName.get(tag);
			if(indexes!=null) {
				for (int index : indexes) {
					if (children.get(index) instanceof CompositeAccumulator) {
						return true;
					}
				}
			}

			return false;
		}
	}

	public void removeAccumulator(String tag) {
		synchronized(children){
			// Only the name entry is dropped and the children stay in the list, but lookups and
			// toJsonObject both go through indexByName, so those children are no longer found or
			// serialized.
			indexByName.remove(tag);
		}
	}

	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		synchronized(children){
			try {
				// Nests the tree under this accumulator's name, e.g. {"root":{"a":1}}.
				jo.put(name, toJsonObject());
			} catch (JSONException e) {
				e.getMessage();
			}
		}
		return jo.toString();
	}

	public void updateLeafAccumulator(LeafAccumulator la){
		// The tag gets a fresh index list, so the new leaf becomes the only child found under that
		// name.
		removeAccumulator(la.getName());
		addChild(la);
	}

	public void updateValue(String tag, String value) {
		synchronized(children){
			List<Integer> indexes = indexByName.get(tag);
			if(indexes!=null) {
				for (int index : indexes) {
					if (children.get(index) instanceof LeafAccumulator) {
						// Keeps the same position, so the index entry stays correct; an unknown
						// tag changes nothing, and composites under the tag are skipped.
						children.set(index, new LeafAccumulator(tag, value));
						break;
					}
				}
			}
		}
	}

}
