package org.welrano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class CacheMapTest {

	/** size and isEmpty follow puts and removes; removing an entry through entrySet drops its key. */
	@Test
	public void sizeFollowsPutsAndEntrySetRemoveDropsTheKey() {
		CacheMap<String, Integer> map = new CacheMap<String, Integer>();
		assertTrue(map.isEmpty());
		map.put("a", 1);
		map.put("b", 2);
		map.put("c", 3);
		map.remove("b");
		assertEquals(2, map.size());
		assertFalse(map.isEmpty());

		Map.Entry<String, Integer> first = map.entrySet().iterator().next();
		assertTrue(map.entrySet().remove(first));
		assertNull(map.get("a"));
		assertFalse(map.containsKey("a"));
		assertEquals(1, map.size());
	}

	/** A value collected after its key was put again leaves the newer value in place. */
	@Test
	public void aCollectedOldValueLeavesTheNewerOneOfItsKey() throws Exception {
		CacheMap<String, Integer> map = new CacheMap<String, Integer>();
		map.put("a", 1000);
		Field target = CacheMap.class.getDeclaredField("target");
		target.setAccessible(true);
		Reference<?> first = (Reference<?>) ((Map<?, ?>) target.get(map)).get("a");
		Integer second = 2000;
		map.put("a", second);
		// as the collector does once memory runs short
		first.enqueue();
		assertEquals(second, map.get("a"));
		assertEquals(1, map.size());
	}
}
