/*
 * Gathers the constants of an enum report column. The list stays null until addEnumConstants first
 * receives a non-null array, and a null array is ignored.
 */
package com.dravivo.webui.reporting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EnumType {

	private List<EnumConstant> enumConstants;

	public List<EnumConstant> getEnumConstants() {
		return enumConstants;
	}

    public void addEnumConstants(EnumConstant... enumConstants) {
        if (enumConstants == null) {
            return;
        }
        if (this.enumConstants == null) {
            this.enumConstants = new ArrayList<EnumConstant>();
        }
        this.enumConstants.addAll(Arrays.asList(enumConstants));
    }
}
