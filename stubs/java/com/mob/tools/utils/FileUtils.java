// Stand-in for MobTools' FileUtils (com.mob.tools.utils.FileUtils): only deleteFile.
package com.mob.tools.utils;

import java.io.File;

public class FileUtils {
    /**
     * Deletes the file at the path; true when it was deleted.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
