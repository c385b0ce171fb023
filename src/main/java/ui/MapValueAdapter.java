/*
 * Exposes one key of a map held in another value model as a value model of its own. Reads look the
 * key up in the current map, and writes put into that same map and notify this adapter's
 * listeners.
 */
package ui;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

/**
 * The value under one key of the map held by a value model.
 */
public class MapValueAdapter extends AbstractValueModel {
	private final ValueModel map;
	private final Object key;

	public MapValueAdapter(ValueModel map, Object key) {
		this.map = map;
		this.key = key;
	}

	@SuppressWarnings("rawtypes")
	public Object getValue() {
		// The map is fetched on every call, so a replaced map is followed; a null map reads as
		// null.
		Map m = (Map)map.getValue();
		return m == null ? null : m.get(key);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void setValue(Object value) {
		// The old value is read before the put, so the change event carries both values.
		Object old = getValue();
		((Map)map.getValue()).put(key, value);
		fireValueChange(old, value);
	}
}
