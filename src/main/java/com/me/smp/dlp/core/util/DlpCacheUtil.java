/*
 * Keeps, per customer, a map from browser ID to product vendor ID in the organization map cache,
 * with both IDs stored as strings. The setter reads the whole map, adds one entry and writes it
 * back, while reset drops the customer's map.
 */
package com.me.smp.dlp.core.util;

import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.cache.MapCacheInterface;

import java.util.HashMap;
import java.util.Map;

public class DlpCacheUtil {
	public static class CACHE_KEYS {
		/**
		 * Prefix joined with the customer ID, so customer 5 uses key PRODUCT_VENDOR_MAP_CACHE_5.
		 */
		public static final String PRODUCT_VENDOR_MAP="PRODUCT_VENDOR_MAP_CACHE_";
	}
		public static Long getBrowsersProductVendorIdFromCache(Long browserID, Long customerID) {
			Map<String,String> map = (Map<String,String>)((MapCacheInterface) CacheAccess.getMapImpl().OrgCache.key(CACHE_KEYS.PRODUCT_VENDOR_MAP + customerID.toString())).get();

			if (map == null || map.isEmpty()) {
				return null;
			}
			String productVendorId = map.get(browserID.toString());
			// Values written by the setter are Long strings, so they parse back to the original
			// ID.
			return productVendorId == null ? null : Long.parseLong(productVendorId);
		}		
		public static void setBrowsersProductVendorIdToCache(Long browserId,Long customerID, Long productVendorId){
			Map<String,String> map = (Map<String,String>)((MapCacheInterface) CacheAccess.getMapImpl().OrgCache.key(CACHE_KEYS.PRODUCT_VENDOR_MAP + customerID.toString())).get();
			// A null or empty cached map is replaced by a new HashMap before the entry is added.
			if(map == null || map.isEmpty()) {
				map = new HashMap<>();
			}
			map.put(browserId.toString(), productVendorId.toString());
			((MapCacheInterface) CacheAccess.getMapImpl().OrgCache.key(CACHE_KEYS.PRODUCT_VENDOR_MAP + customerID.toString())).set(map);
		}		
		public static void resetBrowsersProductVendorCache(Long customerID){
			((MapCacheInterface) CacheAccess.getMapImpl().OrgCache.key(CACHE_KEYS.PRODUCT_VENDOR_MAP + customerID.toString())).remove();
		}		
		
	}
