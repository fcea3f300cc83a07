package com.lanbevio.jsp.skins;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for caching Skins. 
 * To use: 
 * SkinCache sCache = SkinCache.getInstance();
 * 
 * sCache.getSkin(skinName); 
 * -or-
 * sCache.storeSkin(skinName, skinObject);
 * sCache.flush();
 */
public final class SkinCache
{
	/**
	 * The map is static but assigned in the constructor. That is safe only because the single
	 * instance is created during class initialisation. HashMap is not synchronized, so concurrent
	 * callers need external locking.
	 */
	private static Map cache = null;

	private static SkinCache instance = new SkinCache();
	
	
	private SkinCache()
	{
		cache = new HashMap();
	}
	
	
	public static SkinCache getInstance()
	{
		return instance;
	}
	
	
	public void storeSkin(String skinName, Skin skin)
	{
		cache.put(skinName, skin);
	}
	
	
	public Skin getSkin(String skinName)
	{
		// Look up skin in cache and see if we can use it
		Skin skin = (Skin) cache.get(skinName);
		// isOld() resets the timestamp when it returns true, so the expired entry must be removed
		// here or the next lookup would return it as fresh.
		if (skin != null && skin.isOld())
		{
			// Remove skin from cache so caller does not see it
			cache.remove(skinName);
			// Returning null after eviction tells the caller to reload the skin and store it
			// again.
			return null;
		}
		
		return skin;
	}


	public void flush()
	{
		cache.clear();
	}
}
