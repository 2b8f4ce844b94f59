/*
 * Exposes license product data as nested maps and validates customer ids.
 */
package com.dravivo.core.conf;

import java.util.Map;

public interface LicenseInfo {
	public Map<String, Map<String, Object>> products();

	public boolean validateCustomerID(String id);
}
