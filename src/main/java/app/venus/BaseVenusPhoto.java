/*
 * Wraps the native photo engine and feeds it model file paths in three groups: internal face
 * models, skin emulation models and face-lift models. Each load method first makes sure the effect
 * engine is initialized. It then gets the paths (from the abstract resolvers for internal and
 * face-lift models, from getEmulationModels for emulation) and hands them to the native setter,
 * logging and rethrowing any failure. The engine reports model versions through
 * UIFaceModelCacheVector, and VenusModelFile turns those into extracted files. waitForModels is
 * meant to follow the loads and polls until the engine reports its models are loaded.
 */
package app.venus;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torletro.youcammakeup.jniproxy.CUIVenusPhoto;
import com.torletro.youcammakeup.jniproxy.UIFaceModelCacheVector;
import com.pf.common.utility.Logger;
import com.pf.common.utility.Throwables;

import java.util.concurrent.locks.ReentrantLock;

import engine.EffectEngineInit;

/** Helps you use the Venus API for images (photos). */
public abstract class BaseVenusPhoto extends CUIVenusPhoto {
    private static final String TAG = "BaseVenusPhoto";

    /**
     * Last resolved internal paths, kept so waitForModels can describe the model files if waiting
     * fails; null until loadInternalModels runs.
     */
    public volatile InternalModelPaths internalModels;
    /**
     * Flag passed to the last loadInternalModels call, shown again in the waitForModels failure
     * report.
     */
    public volatile boolean aiTracking;
    /**
     * Fair lock: waiting threads acquire it in arrival order.
     */
    public final ReentrantLock lock = new ReentrantLock(true/*fair*/);

    /** Resolves the internal model files and passes their paths to the engine. */
    public void loadInternalModels(boolean aiTracking) {
        // The engine must be ready before the resolver below queries it for model versions.
        EffectEngineInit.ensureInitialized();

        // Stored before the native call, so the paths are still available to waitForModels even if
        // setting them fails.
        final InternalModelPaths internalModels = this.internalModels = resolveInternalFiles();
        this.aiTracking = aiTracking;

        try {
            Logger.debug(TAG, "[Crash track] loadInternalModels started");
            // The override below throws on any nonzero result, so reaching the next log line means
            // the engine accepted every path.
            setInternalModelPaths(
                    internalModels.detect,
                    internalModels.align,
                    internalModels.skinMap,
                    internalModels.hairMask,
                    internalModels.eyeSecondStep,
                    internalModels.mouthSecondStep,
                    aiTracking);
            Logger.debug(TAG, "[Crash track] loadInternalModels finished");
        } catch (Throwable e) {
            Logger.fatal(TAG, "SetInternalModelPaths failed", e);
            // Logged as fatal, then rethrown through Throwables.propagate so the caller still
            // fails.
            throw Throwables.propagate(e);
        }
    }

    public void loadEmulationModels() {
        EffectEngineInit.ensureInitialized();

        // Resolving may extract model files from the assets. It runs outside the try, so its
        // errors reach the caller without the fatal log.
        final EmulationModelPaths emulationModels = getEmulationModels();
        try {
            Logger.debug(TAG, "[Crash track] loadEmulationModels started");
            boolean result = setEmulationModelPaths(
                    emulationModels.wrinkle,
                    emulationModels.redness,
                    emulationModels.poreDetect,
                    emulationModels.ageSpot,
                    emulationModels.textureRemoval,
                    emulationModels.wrinkleRemoval
            );
            // Unlike the other setters, this one reports success as a boolean. False becomes an
            // exception listing every path, which the catch below logs and rethrows.
            if (!result) {
                throw new RuntimeException("SetEmulationModelPaths failed." +
                        " result=" + result +
                        ", wrinkle=" + emulationModels.wrinkle +
                        ", redness=" + emulationModels.redness +
                        ", ageSpot=" + emulationModels.ageSpot +
                        ", wrinkleRemoval=" + emulationModels.wrinkleRemoval +
                        ", poreDetect=" + emulationModels.poreDetect +
                        ", textureRemoval=" + emulationModels.textureRemoval
                );
            }
            Logger.debug(TAG, "[Crash track] loadEmulationModels finished");
        } catch (Throwable e) {
            Logger.fatal(TAG, "SetEmulationModelPaths failed", e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * oimgProfileFolder is only handed to resolveFaceLiftFiles and may be null; DefaultVenusPhoto
     * does not use it.
     */
    public void loadFaceLiftModels(@Nullable String oimgProfileFolder) {
        EffectEngineInit.ensureInitialized();

        // As with the emulation models, resolution and extraction happen outside the try and skip
        // the fatal log on failure.
        final FaceLiftModelPaths paths = resolveFaceLiftFiles(oimgProfileFolder);
        try {
            Logger.debug(TAG, "[Crash track] loadFaceliftInternalModels started");
            // The override below turns a nonzero native result into an exception carrying all
            // three paths.
            setFaceLiftModelPaths(paths.contourSecondStep, paths.makeupRegion, paths.eyeglassDetect);
            Logger.debug(TAG, "[Crash track] loadFaceliftInternalModels finished");
        } catch (Throwable e) {
            Logger.fatal(TAG, "SetFaceLiftInternalModelPaths failed", e);
            throw Throwables.propagate(e);
        }
    }

    /** Blocks the caller until the initialized models get ready for use. */
    public final void waitForModels() {
        try {
            // Polls every 10 ms with no time limit until isModelLoaded returns true; an interrupt
            // keeps its status and ends the wait with the InterruptedException.
            while (!isModelLoaded()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Logger.error(TAG, "waitModelLoaded", e);
                    Thread.currentThread().interrupt();
                    throw Throwables.propagate(e);
                }
            }
            Logger.debug(TAG, "[Crash track] waitModelLoaded finished");
        } catch (Throwable e) {
            final ModelFileProbe.FileInfo detect = ModelFileProbe.getFileInfo(internalModels.detect);
            final ModelFileProbe.FileInfo align = ModelFileProbe.getFileInfo(internalModels.align);
            final ModelFileProbe.FileInfo skinMap = ModelFileProbe.getFileInfo(internalModels.skinMap);
            final ModelFileProbe.FileInfo hairMask = ModelFileProbe.getFileInfo(internalModels.hairMask);
            // Each FileInfo supplies its own braces through toString, so the records are joined
            // without separators.
            String info = "isAiTracking:" + aiTracking + " "
                    + detect
                    + align
                    + skinMap
                    + hairMask;
            Logger.fatal(TAG, "isModelLoaded failed.", new RuntimeException(info, e));
            // Rethrows the original Throwable, not the RuntimeException that carries the file
            // report.
            throw e;
        }
    }

    /**
     * Must return a path for every required internal model; only hairMask may be null. Called once
     * per loadInternalModels.
     */
    public abstract @NonNull InternalModelPaths resolveInternalFiles();

    /**
     * May receive null; the returned paths go straight to setFaceLiftModelPaths.
     */
    public abstract @NonNull FaceLiftModelPaths resolveFaceLiftFiles(@Nullable String oimgProfileFolder);

    /**
     * Immutable face-lift model paths, in the same order setFaceLiftModelPaths takes them.
     */
    public static final class FaceLiftModelPaths {
        @NonNull public final String contourSecondStep;
        @NonNull public final String makeupRegion;
        @NonNull public final String eyeglassDetect;

        public FaceLiftModelPaths(@NonNull String contourSecondStep, @NonNull String makeupRegion, @NonNull String eyeglassDetect) {
            this.contourSecondStep = contourSecondStep;
            this.makeupRegion = makeupRegion;
            this.eyeglassDetect = eyeglassDetect;
        }
    }

    /**
     * Immutable emulation model paths. The field order differs from the native setter's argument
     * order, so loadEmulationModels names each field explicitly.
     */
    public static final class EmulationModelPaths {
        @NonNull public final String wrinkle;
        @NonNull public final String redness;
        @NonNull public final String ageSpot;
        @Nullable public final String textureRemoval;
        @NonNull public final String wrinkleRemoval;
        @NonNull public final String poreDetect;

        /**
         * Argument order is wrinkle, redness, ageSpot, textureRemoval, wrinkleRemoval, poreDetect,
         * and getEmulationModels must follow it.
         */
        public EmulationModelPaths(@NonNull String wrinkle, @NonNull String redness,
                @NonNull String ageSpot, @Nullable String textureRemoval,
                @NonNull String wrinkleRemoval, @NonNull String poreDetect) {
            this.wrinkle = wrinkle;
            this.redness = redness;
            this.ageSpot = ageSpot;
            this.textureRemoval = textureRemoval;
            this.wrinkleRemoval = wrinkleRemoval;
            this.poreDetect = poreDetect;
        }
    }

    /**
     * Immutable internal model paths; hairMask is the only one allowed to be null.
     */
    public static final class InternalModelPaths {
        @NonNull public final String detect;
        @NonNull public final String align;
        @NonNull public final String skinMap;
        @Nullable public final String hairMask;
        @NonNull public final String eyeSecondStep;
        @NonNull public final String mouthSecondStep;

        public InternalModelPaths(@NonNull String detect, @NonNull String align, @NonNull String skinMap,
                @Nullable String hairMask, @NonNull String eyeSecondStep, @NonNull String mouthSecondStep) {
            this.detect = detect;
            this.align = align;
            this.skinMap = skinMap;
            this.hairMask = hairMask;
            this.eyeSecondStep = eyeSecondStep;
            this.mouthSecondStep = mouthSecondStep;
        }
    }

    public final @NonNull EmulationModelPaths getEmulationModels() {
        EffectEngineInit.ensureInitialized();
        // Reads entries 0 to 3 and 5 of the version list, so the list must hold at least six.
        // Entry 4 is not read, and textureRemoval is always null.
        final UIFaceModelCacheVector versions = getEmulationModelVersions();
        // Each getModelPath call extracts the file if it is not yet in the model directory, so
        // this method can do disk work and throw RuntimeException.
        final String wrinkle = new VenusModelFile.WrinkleModel(versions.get(0)).getModelPath();
        final String redness = new VenusModelFile.RednessModel(versions.get(1)).getModelPath();
        final String poreDetect = new VenusModelFile.SkinPoreModel(versions.get(2)).getModelPath();
        final String ageSpot = new VenusModelFile.AgeSpotModel(versions.get(3)).getModelPath();
        final String wrinkleRemoval = new VenusModelFile.WrinkleRemovalModel(versions.get(5)).getModelPath();
        return new EmulationModelPaths(
                wrinkle,
                redness,
                ageSpot,
                null,
                wrinkleRemoval,
                poreDetect
        );
    }

    public final @NonNull UIFaceModelCacheVector getEmulationModelVersions() {
        UIFaceModelCacheVector v = new UIFaceModelCacheVector();
        // The native call fills v in place and reports success as a boolean.
        boolean result = getEmulationModelVersion(v);
        if (!result) {
            throw new RuntimeException("GetEmulationModelVersion failed." +
                    " result=" + result);
        }
        return v;
    }

    public final @NonNull UIFaceModelCacheVector getFaceLiftModelVersions() {
        final UIFaceModelCacheVector v = new UIFaceModelCacheVector();
        int result = getFaceLiftInternalModelVersion(v);
        // Zero means success. Any other code is shown in hex, e.g. -1 becomes ffffffff.
        if (result != 0) {
            throw new RuntimeException("GetFaceLiftInternalModelVersion failed." +
                    " result=" + Integer.toHexString(result));
        }
        return v;
    }

    public final @NonNull UIFaceModelCacheVector getInternalModelVersions() {
        final UIFaceModelCacheVector v = new UIFaceModelCacheVector();
        int result = getInternalModelVersion(v);
        // Same convention as the face-lift versions: 0 is success and anything else throws with a
        // hex code.
        if (result != 0) {
            throw new RuntimeException("GetInternalModelVersion failed." +
                    " result=" + Integer.toHexString(result));
        }
        return v;
    }

    @Override
    public final int setFaceLiftModelPaths(String contourSecondStep, String makeupRegion, String eyeglassDetect) {
        // Every nonzero result throws, so a returned value is always 0.
        final int result = super.setFaceLiftModelPaths(contourSecondStep, makeupRegion, eyeglassDetect);
        if (result != 0) {
            String hResult = Integer.toHexString(result);
            throw new RuntimeException(
                    "SetFaceLiftInternalModelPaths failed. result=" + hResult +
                            ", contourSecondStep=" + contourSecondStep +
                            ", makeupRegion=" + makeupRegion +
                            ", eyeglassDetect=" + eyeglassDetect
            );
        }
        return result;
    }

    @Override
    public final int setInternalModelPaths(
            String detect,
            String align,
            String skinMap,
            String hairMask,
            String eyeSecondStep,
            String mouthSecondStep,
            boolean aiTrackingLandmark) {

        // Nonzero native codes become exceptions that list every path, so both loadInternalModels
        // and direct callers fail loudly.
        final int result = super.setInternalModelPaths(
                detect,
                align,
                skinMap,
                hairMask,
                eyeSecondStep,
                mouthSecondStep,
                aiTrackingLandmark
        );

        if (result != 0) {
            throw new RuntimeException("SetInternalModelPaths failed." +
                    " result=" + Integer.toHexString(result) +
                    ", detect=" + detect +
                    ", align=" + align +
                    ", skinMap=" + skinMap +
                    ", hairMask=" + hairMask +
                    ", contourSecondStep=" + "" +
                    ", eyeSecondStep=" + eyeSecondStep +
                    ", mouthSecondStep=" + mouthSecondStep
            );
        }
        return result;
    }
}
