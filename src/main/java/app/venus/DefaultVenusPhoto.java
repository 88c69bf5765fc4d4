/*
 * Chooses model files by version for the photo engine. Each resolver asks the engine for its
 * version list, treats each entry as a file name in a VenusModelFile family, and extracts that
 * file if needed. It returns the paths for BaseVenusPhoto to hand back to the engine.
 */
package app.venus;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torletro.youcammakeup.jniproxy.UIFaceModelCacheVector;

import engine.EffectEngineInit;

public class DefaultVenusPhoto extends BaseVenusPhoto {

    @Override
    public @NonNull FaceLiftModelPaths resolveFaceLiftFiles(@Nullable String oimgProfileFolder) {
        EffectEngineInit.ensureInitialized();

        // Entries 0 to 2 become the contour, makeup-region and eyeglass models; oimgProfileFolder
        // is not used.
        final UIFaceModelCacheVector value = getFaceLiftModelVersions();
        final String contourSecondStep = new VenusModelFile.ContourSecondStepModel(value.get(0)).getModelPath();
        final String makeupRegion = new VenusModelFile.MakeupRegionModel(value.get(1)).getModelPath();
        final String eyeglassDetect = new VenusModelFile.EyeglassDetectModel(value.get(2)).getModelPath();
        return new FaceLiftModelPaths(contourSecondStep, makeupRegion, eyeglassDetect);
    }

    @Override
    public @NonNull InternalModelPaths resolveInternalFiles() {
        EffectEngineInit.ensureInitialized();

        // Entries 0 to 2, 4 and 5 are read, so the list needs at least six. Entry 3 is skipped.
        final UIFaceModelCacheVector value = getInternalModelVersions();
        final String detect = new VenusModelFile.DavinciModel(value.get(0)).getModelPath();
        final String align = new VenusModelFile.VenusModel(value.get(1)).getModelPath();
        final String skinMap = new VenusModelFile.SkinMapModel(value.get(2)).getModelPath();
        final String eyeSecondStep = new VenusModelFile.EyeSecondStepModel(value.get(4)).getModelPath();
        final String mouthSecondStep = new VenusModelFile.MouthSecondStepModel(value.get(5)).getModelPath();
        // Always null here, so the engine receives no hair mask path.
        final String hairMask = null;
        return new InternalModelPaths(detect, align, skinMap, hairMask, eyeSecondStep, mouthSecondStep);
    }
}
