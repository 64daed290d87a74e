package com.siemens.polarion.rt.utils;

import com.polarion.core.util.ObjectUtils;
import com.polarion.core.util.StringUtils;
import com.polarion.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

public class RtSourceFileUtils {
    /**
     * The getters are called only for their checks, and their results are discarded. Relative
     * locations fail first with IllegalArgumentException.
     */
    public static void checkLocation(@NotNull ILocation location) {
        checkIsAbsoluteLocation(location);
        getName(location);
        getExtension(location);
        getParentPath(location);
    }

    public static void checkIsAbsoluteLocation(@NotNull ILocation location) {
        if (location.isRelative()) {
            throw new IllegalArgumentException("Invalid location: " + location + " Location should be absolute");
        }
    }

    /**
     * Validate and return name of file
     * @return name of file
     */
    @NotNull
    public static String getName(@NotNull ILocation location) {
         // The name excludes the extension, so "dir/spec.xml" gives "spec".
         return ObjectUtils.notNullArgument("File name of location " + location, location.getLastComponentWithoutExtension());
    }

    /**
     * Return extension of file.
     * If extension is empty returns empty string
     * @return extension of file
     */
    @NotNull
    public static String getExtension(@NotNull ILocation location) {
        // A missing extension becomes an empty string, as in getExtensionOrEmpty, which has the
        // same body.
        return StringUtils.getEmptyIfNull(location.getLastComponentExtension());
    }

    /**
     * Return extension of file.
     * If extension is empty returns empty string
     * @return extension of file or empty string
     */
    @NotNull
    public static String getExtensionOrEmpty(@NotNull ILocation location) {
        return StringUtils.getEmptyIfNull(location.getLastComponentExtension());
    }

    /**
     * Validate and return parent folder of file
     * @return path of parent folder
     */
    @NotNull
    public static String getParentPath(@NotNull ILocation location) {
        // Returns the parent folder's path, not a location object.
        return ObjectUtils.notNullArgument("File parent folder of location " + location, location.getParentLocation()).getLocationPath();
    }
}
