/*
 * A scope that answers the name "params", case-insensitively, with its argument list, and keeps
 * every other name in a map created on first write. "params" always resolves to the arguments,
 * even if the map also holds that key.
 */
package coldfusion.document;

import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;
import coldfusion.util.ObjectArrayEnumeration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentScope extends Scope {

	List arguments;
	Map map;

	public DocumentScope() {
		arguments = new ArrayList();
		map = null;
	}

	public DocumentScope(List args, Map values) {
		arguments = args;
		map = values;
	}

	public DocumentScope(List args) {
		arguments = args;
		map = null;
	}

	/**
	 * @return Returns the map.
	 */
	private Map getMap() {
		// Reads never create the map; only bind and unbind do.
		if (map == null) {
			map = new Struct();
		}
		return map;
	}

	public void bindName(String name, Object value) {
		getMap().put(name, value);
	}

	public void bindName_Final(String name, Object value) {
		bindName(name, value);
	}


	public void unbindName(String name) {
		getMap().remove(name);
	}

	public Object resolveName(String name) {
		if (name.equalsIgnoreCase("params")) {
			return arguments;
		}
		return (map == null) ? null : map.get(name);
	}

	public boolean containsName(String name) {
		if (name.equalsIgnoreCase("params")) {
			return true;
		}
		return map != null && map.containsKey(name);
	}

	public Iterator getNames() {
		// Without a map only "params" is listed; once the map exists, only its keys are listed,
		// without "params".
		if (map != null) {
			return map.keySet().iterator();
		}
		else {
			return new ObjectArrayEnumeration(new Object[] { "params" });
		}
	}

	public int size() {
		if (map != null) {
			return map.size();
		}
		else {
			// Counts the implicit "params" name while no map exists.
			return 1;
		}
	}

	public void clear() {
		if (map != null) {
			map.clear();
		}
	}

	public Set entrySet() {
		return (map == null) ? Collections.EMPTY_SET : map.entrySet();
	}

	public Set keySet() {
		return (map == null) ? Collections.EMPTY_SET : map.keySet();
	}

	public Collection values() {
		return (map == null) ? Collections.EMPTY_LIST : map.values();
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
