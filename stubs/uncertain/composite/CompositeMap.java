package uncertain.composite;

import java.util.LinkedHashMap;

/**
 * Stand-in for the framework class uncertain.composite.CompositeMap, which is not published: a
 * named element whose attributes are String pairs, kept in insertion order. Only what the callers
 * in this project use is here.
 */
public class CompositeMap extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
	private String name;

	public CompositeMap() {
	}

	public CompositeMap(String name) {
		this.name = name;
	}
}
