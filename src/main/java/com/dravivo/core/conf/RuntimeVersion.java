/*
 * Represents a version as its dot-separated parts and orders versions part by part. parse splits a
 * string on dots, toString joins the parts back, and getInstance builds the running version from
 * the package manifest; Configuration.RUNTIME_VERSION holds that instance. A null version has no
 * parts, prints as an empty string and sorts before every other version.
 */
package com.dravivo.core.conf;

import com.dravivo.core.component.MxRuntime;

import org.apache.commons.lang3.ObjectUtils;

public class RuntimeVersion implements Comparable<RuntimeVersion> {
    private String[] versionParts;

    public RuntimeVersion(String... versionParts) {
        this.versionParts = versionParts;
    }

    public static RuntimeVersion parse(String version) {
        if (version == null)
            return new RuntimeVersion((String[]) null);
        return new RuntimeVersion(version.split("\\."));
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (versionParts != null) {
            for (int i = 0; i < versionParts.length; i++) {
                if (i > 0)
                    result.append('.');
                result.append(versionParts[i]);
            }
        }
        return result.toString();
    }

    @Override
    public int compareTo(RuntimeVersion other) {
        return compareTo(versionParts, other != null ? other.versionParts : null);
    }

    private static int compareTo(String[] version1, String[] version2) {
        // ObjectUtils.equals on arrays only matches the same array or two nulls; different arrays
        // with equal parts still reach 0 through the loop below.
        if (ObjectUtils.equals(version1, version2))
            return 0;

        // null is before everything
        if (version1 == null)
            return -1;
        else if (version2 == null)
            return 1;

        for (int i = 0; i < version1.length; i++) {
            if (i >= version2.length) {
                // Example: 5.6.0.1 is after 5.6.0, and before 5.6.0.trunk, 5.7...
                return 1;
            }

            // simple string compare (no fancy SemVer logic)
            int result = version1[i].compareTo(version2[i]);
            // Parts compare as strings, so "10" sorts before "9", and 5.10 comes before 5.9.
            if (result != 0)
                return result;
        }

        // compare the rest only if there is anything left
        if (version1.length >= version2.length)
            return 0;
        else
            return -1;
    }

    public static RuntimeVersion getInstance() {
        // get the full runtime version from the MxRuntime class
        Package runtimeComponentPackage = MxRuntime.class.getPackage();

        // Reads the Implementation-Version of the MxRuntime package. Without one, the version
        // becomes the single part "unreleased".
        String versionstr = runtimeComponentPackage.getImplementationVersion();
        if (versionstr == null)
            versionstr = "unreleased";
        return parse(versionstr);
    }
}
