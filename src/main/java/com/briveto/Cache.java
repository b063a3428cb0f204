/*
 * Keeps entries that each carry an absolute expiration time in milliseconds; they are dropped only
 * when removeExpired runs. The field expires holds the earliest known expiration, so removeExpired
 * can skip the scan when nothing can have expired yet.
 */
package com.briveto;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 	Cache that automatically expires elements.
 */
class Cache<K, V>
{
	private Map<K, CacheEntry> cache = new HashMap<K, CacheEntry>();
	/**
	 * Lower bound on the entries' expiration times; Long.MAX_VALUE means no cleanup pass is due.
	 */
	private long expires = Long.MAX_VALUE;

	@SuppressWarnings("unchecked")
	public V cache(K key, V object, long expiration)
	{
		CacheEntry ref = cache.get(key);
		if(expires > expiration) expires = expiration;

		// if the entry's not there add a new one
		if(ref == null)
		{
			cache.put(key, new CacheEntry(object, expiration));
		}
		else
		{
			ref.expires = expiration;
			ref.object = object;
			object = (V)ref.object;
		}
		return object;
	}

	public void add(K key, V object, long expiration)
	{
		cache(key, object, expiration);
	}

	public int size()
	{
		return cache.size();
	}

	public boolean contains(K key)
	{
		// True even for a key stored with a null value, because the entry itself exists; get
		// cannot tell that case apart from a missing key.
		return cache.get(key) != null;
	}

	@SuppressWarnings("unchecked")
	public V get(K key)
	{
		CacheEntry ref = cache.get(key);
		return (ref != null ? (V)ref.object : null);
	}

	public void removeExpired(long now)
	{
		// Example: entries expiring at 100 and 200 give expires 100; at now 150 the first is
		// removed and expires becomes 200, so a second call at 150 returns without iterating.
		if(now > expires)
		{
			expires = Long.MAX_VALUE;
			Iterator<Map.Entry<K, CacheEntry>> i = cache.entrySet().iterator();
			while(i.hasNext())
			{
				CacheEntry ref = i.next().getValue();
				if(now > ref.expires)
				{
					i.remove();
				}
				else if(expires > ref.expires)
				{
					expires = ref.expires;
				}
			}
		}
	}

	public void removeExpired()
	{
		removeExpired(System.currentTimeMillis());
	}

	private static class CacheEntry
	{
		private Object object;
		private long expires;

		public CacheEntry(Object object, long expires)
		{
			this.object = object;
			this.expires = expires;
		}

		@Override
		public boolean equals(Object rhs)
		{
			return (this == rhs ||
					(rhs instanceof CacheEntry ? object.equals(((CacheEntry)rhs).object) : object.equals(rhs)));
		}

		@Override
        public int hashCode()
        {
			return object.hashCode();
        }
	}
}
