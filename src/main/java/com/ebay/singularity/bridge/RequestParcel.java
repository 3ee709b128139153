/*
 * Holds request parameters as string pairs in a Properties table, and getParameter returns null
 * for a key never set.
 */
package com.ebay.singularity.bridge;

import java.util.Properties;

public class RequestParcel {
	private Properties properties = new Properties();
	public void setParameter(String key, String value) {
		properties.setProperty(key, value);
	}
	
	public String getParameter(String key) {
		return properties.getProperty(key);
	}
}
