/*
 * Makes sure a model bundled as an APK asset exists as a file under the app's files directory, and
 * returns its absolute path. getPath calls ensureModelFile, which targets
 * venus_model_6/<fileName>. Only when that file is missing does it first delete the older model
 * directories and the other files of the same family. It then extracts model/<fileName> through
 * copyWithRetry. Each nested subclass fixes a prefix and suffix that mark one model family, so
 * installing one file of a family deletes every other file of that family in the directory.
 */
package com.torletro.youcammakeup.core;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipException;

import base.AppContextHolder;
import app.device.ApkUtils;
import com.google.common.io.Files;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Logger;

public class ModelFile {
    /**
     * prefix and suffix together select the files of this model's family, and fileName is both the
     * asset name and the target name that survives the stale-file cleanup.
     */
    private final String prefix;
    private final String suffix;
    private final String fileName;

    public ModelFile(String prefix, String suffix, String fileName) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.fileName = fileName;
    }

    /**
     * May extract the asset on first use, so this can do disk I/O and throws RuntimeException when
     * extraction fails.
     */
    public String getPath() {
        return ensureModelFile(this);
    }

    public static void copyWithRetry(Context context, String assetPath, File target) throws IOException {
        File parent = target.getParentFile();
        Files.createParentDirs(target);
        // The parent is checked again after createParentDirs, and creation is retried once before
        // giving up.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Could not create directory at " + parent.getAbsolutePath());
        } else {
            // Retry on zip errors; the final attempt lets its exception propagate.
            int attempt = 0;

            // A ZipException on attempts 0 through 4 is swallowed, so persistent zip errors run
            // extractAsset six times in all; any other IOException leaves the method at once.
            while(attempt < 5) {
                try {
                    ApkUtils.extractAsset(context, assetPath, target);
                    return;
                } catch (ZipException e) {
                    ++attempt;
                }
            }

            ApkUtils.extractAsset(context, assetPath, target);
        }
    }

    private static void deleteMatching(File dir, FilenameFilter filter) {
        // listFiles returns null when dir is missing or cannot be read, and that case deletes
        // nothing.
        File[] files = dir.listFiles(filter);
        if (files != null) {
            deleteFiles(files);
        }

    }

    private static void deleteFiles(File... files) {
        for (File file : files) {
            Logger.debug("VenusModel", "deleteFile=" + file.getAbsolutePath());
            // A warning is logged only when the delete fails and the file is still there, so a
            // file that has already vanished is not reported.
            if (!file.delete() && file.exists()) {
                Logger.warn("VenusModel", "Delete file failed. file=" + file.getAbsolutePath());
            }
        }

    }

    /**
     * Deletes the directories venus_model/ and venus_model_2 through venus_model_5 (four names
     * from the loop) under the files directory, then the stale files of this model's family in
     * venus_model_6/.
     */
    private static void clearOldModels(Context context, ModelFile model) {
        FileUtils.deleteRecursive(new File(resolvePath(context, "venus_model/")));

        for(int i = 2; i < 6; ++i) {
            FileUtils.deleteRecursive(new File(resolvePath(context, "venus_model_" + i)));
        }

        deleteStaleVersions(context, model);
    }

    /**
     * Existence is the only check, so a file already on disk is returned with no cleanup or
     * hashing; for fileName a.bin the asset model/a.bin ends up at <filesDir>/venus_model_6/a.bin.
     */
    private static String ensureModelFile(ModelFile model) {
        Context context = AppContextHolder.get();
        String assetPath = "model/" + model.fileName;
        String path = getModelDirectory(context) + model.fileName;
        File file = new File(path);
        if (!file.exists()) {
            clearOldModels(context, model);

            try {
                copyWithRetry(context, assetPath, file);
            } catch (IOException e) {
                // Wrapping the IOException unchecked lets getPath declare no checked exception.
                throw new RuntimeException("Cannot copy model. fileName=" + model.fileName, e);
            }
        }

        return path;
    }

    private static void deleteStaleVersions(Context context, ModelFile model) {
        deleteMatching(new File(getModelDirectory(context)), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // For SkinMapNet with fileName skin_map_net_2.bin, a file skin_map_net_1.bin
                // matches the prefix and suffix and is deleted, while skin_map_net_2.bin itself is
                // kept.
                return name.startsWith(model.prefix) && name.endsWith(model.suffix) && !name.equals(model.fileName);
            }
        });
    }

    private static String getModelDirectory(Context context) {
        return resolvePath(context, "venus_model_6/");
    }

    static String resolvePath(Context context, String name) {
        // Joins with a single '/', so a directory name needs its own trailing slash, because
        // getModelDirectory's result is later followed directly by a file name.
        return context.getFilesDir().getAbsolutePath() + '/' + name;
    }

    /**
     * Each subclass only fixes the family markers; a DavinciNet file, for instance, must start
     * with YMK_Davinci_ and end with .tflite to count as a sibling to delete.
     */
    public static final class DavinciNet extends ModelFile {
        public DavinciNet(String fileName) {
            super("YMK_Davinci_", ".tflite", fileName);
        }
    }

    public static final class VenusRegressor extends ModelFile {
        public VenusRegressor(String fileName) {
            super("YMK_Venus_", "_android_tflite.regressor", fileName);
        }
    }

    public static final class SegInitNet extends ModelFile {
        public SegInitNet(String fileName) {
            super("seg_init_net_", "_android.tflite", fileName);
        }
    }

    public static final class SkinMapNet extends ModelFile {
        public SkinMapNet(String fileName) {
            super("skin_map_net_", ".bin", fileName);
        }
    }

    public static final class SkinWrinkleNet extends ModelFile {
        public SkinWrinkleNet(String fileName) {
            super("skin_wrinkle_net_", ".bin", fileName);
        }
    }

    public static final class SkinRednessNet extends ModelFile {
        public SkinRednessNet(String fileName) {
            super("skin_redness_net_", ".bin", fileName);
        }
    }

    public static final class SkinAgeSpotNet extends ModelFile {
        public SkinAgeSpotNet(String fileName) {
            super("skin_age_spot_net_", ".bin", fileName);
        }
    }

    public static final class SkinWrinkleRemovalNet extends ModelFile {
        public SkinWrinkleRemovalNet(String fileName) {
            super("skin_wrinkle_removal_net_", ".bin", fileName);
        }
    }

    public static final class SkinPoreNet extends ModelFile {
        public SkinPoreNet(String fileName) {
            super("skin_pore_net_", ".bin", fileName);
        }
    }
}
