package com.talbevan.uclient;

import com.talbevan.FileUtils;

import java.io.File;

/**
 * Each type maps a protocol code to a folder under "port" and, optionally, "land".
 */
public enum ResourceType {
    IMAGE(1, "images", true, false),
    SOUND(2, "sounds", true, false),
    SCRIPT(3, "scripts", true, false),
    FONT(4, "fonts", true, false),
    SMILES(5, "smiles", true, false),
    RAW(6, "raws", true, false);

    private final String folderName;
    private final int code;

    /**
     * Null until setBaseDirs has run, so resolveFile and getDir return paths under a null parent
     * before that.
     */
    private File portDir;
    private File landDir;
    private final boolean colonSafe;
    private final boolean hasLandDir;

    ResourceType(int code, String folderName, boolean colonSafe, boolean hasLandDir) {
        this.code = code;
        this.folderName = folderName;
        this.colonSafe = colonSafe;
        this.hasLandDir = hasLandDir;
    }

    /**
     * An unknown code throws an exception rather than returning null.
     */
    public static ResourceType fromCode(int code) {
        switch (code) {
            case 1:
                return IMAGE;
            case 2:
                return SOUND;
            case 3:
                return SCRIPT;
            case 4:
                return FONT;
            case 5:
                return SMILES;
            case 6:
                return RAW;
            default:
                throw new IllegalArgumentException("Unknown resource type: " + code);
        }
    }

    public int getCode() {
        return code;
    }

    public File resolveFile(String name, boolean isLandscape) {
        File dir = getDir(isLandscape);
        if (colonSafe)
            name = name.replace(":", "_");
        return new File(dir, name);
    }

    public File getDir(boolean isLandscape) {
        if (isLandscape)
            return landDir;
        return portDir;
    }

    public String decodeName(String name) {
        // Only the first two underscores are restored, so "a_b_c_d" becomes "a:b:c_d". Names with
        // their own underscores do not round-trip.
        return colonSafe ? name.replaceFirst("_", ":").replaceFirst("_", ":") : name;
    }

    public void setBaseDirs(File externalDir, File altExternalDir) {
        File dir = externalDir;
        // Colon-safe types use the alternate directory when one is given.
        if (colonSafe && altExternalDir != null)
            dir = altExternalDir;
        portDir = FileUtils.subDir(FileUtils.subDir(dir, "port"), folderName);
        // Without a landscape directory, both orientations share the portrait one.
        landDir = hasLandDir ? FileUtils.subDir(FileUtils.subDir(dir, "land"), folderName) : portDir;
    }
}
