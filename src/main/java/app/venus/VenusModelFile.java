/*
 * Maps a model file name to a path under the app's files directory and copies the file out of the
 * assets the first time it is needed. prepareModel looks for the file in the current model
 * directory. If it is absent, prepareModel wipes older model directories and any same-family files
 * with other names, then extracts the asset. The nested classes only fix the prefix and suffix
 * that identify each model family, which is how stale versions are recognized.
 */
package app.venus;

import android.content.Context;

import app.device.ApkUtils;
import base.AppContextHolder;
import com.google.common.base.Preconditions;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * A model file bundled in the assets, extracted on demand into the app's files directory.
 */
public abstract class VenusModelFile {
    private static final String TAG = "VenusModel";

    /**
     * prefix and suffix mark files of the same model family; fileName is the wanted version, which
     * cleanup keeps.
     */
    public final String prefix;
    public final String suffix;
    public final String fileName;

    public VenusModelFile(String prefix, String suffix, String fileName) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.fileName = fileName;
    }

    public static void extractModel(Context context, String assetFileName, File outputFile) throws IOException {
        File parentFile = outputFile.getParentFile();
        Preconditions.checkNotNull(parentFile);
        // An existing directory is accepted; if mkdirs fails on a missing one, the method aborts
        // with IOException.
        if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
            throw new IOException("Could not create directory at " + parentFile.getAbsolutePath());
        }
        final int maxAttemptCount = 5;
        // Up to five attempts swallow ZipException, while any other IOException leaves at once. A
        // sixth, unguarded call then lets its ZipException reach the caller.
        for (int i = 0; i < maxAttemptCount; i++) {
            try {
                ApkUtils.extractAsset(context, assetFileName, outputFile);
                return;
            } catch (ZipException e) {
                // Suppress error
            }
        }
        ApkUtils.extractAsset(context, assetFileName, outputFile);
    }

    public static void deleteMatchingFiles(File directory, FilenameFilter filter) {
        // listFiles returns null when the directory is missing or unreadable, and that case is
        // treated as nothing to delete.
        File[] files = directory.listFiles(filter);
        if (files != null) {
            deleteFiles(files);
        }
    }

    public static void deleteFiles(File... files) {
        for (File file : files) {
            Logger.debug(TAG, "deleteFile=" + file.getAbsolutePath());
            // A failed delete is only warned about when the file still exists, so a file already
            // gone is not reported.
            if (!file.delete() && file.exists()) {
                Logger.warn(TAG, "Delete file failed. file=" + file.getAbsolutePath());
            }
        }
    }

    public static void clearModelCache(Context context, VenusModelFile venusModel) {
        // `/files/venus_model/*/` 제거
        FileUtils.deleteRecursive(new File(resolvePath(context, "venus_model/")));

        // Deletes venus_model_2 through venus_model_5. venus_model_6, the current directory, is
        // only cleaned file by file below.
        final int versionOfVenusModel_ = 6;
        for (int i = 2; i < versionOfVenusModel_; i++) {
            FileUtils.deleteRecursive(new File(resolvePath(context, "venus_model_" + i)));
        }

        // `/files/venus_model_$versionOfVenusModel_/*.*` 제거
        deleteOldModels(context, venusModel);
    }

    /**
     * 기존에 사용했던 model file들을 일괄 삭제한다.
     */
    public static void deleteOldModels(Context context, VenusModelFile venusModel) {
        File outputDir = new File(getModelDirectory(context));
        deleteMatchingFiles(outputDir, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // For WrinkleModel with fileName skin_wrinkle_net_b.bin, skin_wrinkle_net_a.bin is
                // deleted, while skin_wrinkle_net_b.bin and files of other families stay.
                return name.startsWith(venusModel.prefix) && name.endsWith(venusModel.suffix) && !name.equals(venusModel.fileName);
            }
        });
    }

    public static String getModelDirectory(Context context) {
        // The trailing slash matters because callers append the file name directly.
        return resolvePath(context, "venus_model_6/");
    }

    public static String resolvePath(Context context, String path) {
        // Example: "venus_model_6/" becomes the files directory's absolute path, a slash, then
        // venus_model_6/.
        return context.getFilesDir().getAbsolutePath() + "/" + path;
    }

    public static String prepareModel(VenusModelFile venusModel) {
        final Context context = AppContextHolder.getContext();
        final String assetFileName = "model/" + venusModel.fileName;
        final String outputFileName = getModelDirectory(context) + venusModel.fileName;
        final File outputFile = new File(outputFileName);
        // Only existence is checked, not size or content, so a file that is present is reused as
        // is.
        if (!outputFile.exists()) {
            // 새로 추출해야 할 것 같다.
            // outputFile이 아닌 (구) 파일을 삭제한다.
            clearModelCache(context, venusModel);
            try {
                extractModel(context, assetFileName, outputFile);
            } catch (IOException e) {
                // IOException is wrapped so that getModelPath needs no throws clause.
                throw new RuntimeException("Cannot copy model. fileName=" + venusModel.fileName, e);
            }
        }
        return outputFileName;
    }

    public String getModelPath() {
        // May extract this model on first use; later calls return the same path without copying.
        return prepareModel(this);
    }

    /**
     * Each subclass only fixes the prefix and suffix that deleteOldModels uses to find other
     * versions of the same model.
     */
    public static final class DavinciModel extends VenusModelFile {
        public DavinciModel(String fileName) {
            super("YMK_Davinci_", "_t.model", fileName);
        }
    }

    public static final class VenusModel extends VenusModelFile {
        public VenusModel(String fileName) {
            super("YMK_Venus_", "_android_tflite.regressor", fileName);
        }
    }

    public static final class SkinMapModel extends VenusModelFile {
        public SkinMapModel(String fileName) {
            super("skin_map_net_", ".bin", fileName);
        }
    }

    public static final class ContourSecondStepModel extends VenusModelFile {
        public ContourSecondStepModel(String fileName) {
            super("second_step_contour_model_", "_t.model", fileName);
        }
    }

    public static final class MakeupRegionModel extends VenusModelFile {
        public MakeupRegionModel(String fileName) {
            super("makeup_region_model_", "_t.model", fileName);
        }
    }

    public static final class EyeglassDetectModel extends VenusModelFile {
        public EyeglassDetectModel(String fileName) {
            super("eyeglass_detect_", ".bin", fileName);
        }
    }

    public static final class EyeSecondStepModel extends VenusModelFile {
        public EyeSecondStepModel(String fileName) {
            super("second_step_eye_model_", "_t.model", fileName);
        }
    }

    public static final class MouthSecondStepModel extends VenusModelFile {
        public MouthSecondStepModel(String fileName) {
            super("second_step_mouth_model_", "_t.model", fileName);
        }
    }

    public static final class WrinkleModel extends VenusModelFile {
        public WrinkleModel(String fileName) {
            super("skin_wrinkle_net_", ".bin", fileName);
        }
    }

    public static final class RednessModel extends VenusModelFile {
        public RednessModel(String fileName) {
            super("skin_redness_net_", ".bin", fileName);
        }
    }

    public static final class AgeSpotModel extends VenusModelFile {
        public AgeSpotModel(String fileName) {
            super("skin_age_spot_net_", ".bin", fileName);
        }
    }

    public static final class WrinkleRemovalModel extends VenusModelFile {
        public WrinkleRemovalModel(String fileName) {
            super("skin_wrinkle_removal_net_", ".bin", fileName);
        }
    }

    public static final class SkinPoreModel extends VenusModelFile {
        public SkinPoreModel(String fileName) {
            super("skin_pore_net_", ".bin", fileName);
        }
    }
}
