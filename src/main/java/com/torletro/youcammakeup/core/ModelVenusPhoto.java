/*
 * Extends the native photo engine with steps that resolve model file paths and hand them to the
 * native side. The native version queries fill a UIFaceModelCacheVector with file names. Each
 * index is wrapped in its ModelFile family, extracted to disk through getPath, and passed to
 * setInternalModelPaths or setEmulationModelPaths. applyInternalPaths stores the resolved internal
 * paths and the tracking flag so that waitModelLoaded can log each model file's existence, hash
 * and length if waiting fails. readInternalPaths and both apply methods call
 * EffectEngineInit.ensureInitialized first, and native failure results become RuntimeExceptions
 * that name the result and paths.
 */
package com.torletro.youcammakeup.core;

import com.torletro.youcammakeup.jniproxy.CUIVenusPhoto;
import com.torletro.youcammakeup.jniproxy.UIFaceModelCacheVector;

import java.util.concurrent.locks.ReentrantLock;

import com.pf.common.utility.Logger;
import com.pf.common.utility.Throwables;

import engine.EffectEngineInit;

public class ModelVenusPhoto extends CUIVenusPhoto {
    /**
     * A fair lock, so threads waiting for it acquire it in arrival order.
     */
    final ReentrantLock modelLock = new ReentrantLock(true);
    /**
     * Volatile so that waitModelLoaded on another thread sees the values applyInternalPaths last
     * stored; internalPaths stays null until that method runs.
     */
    private volatile boolean aiTracking;
    private volatile ModelVenusPhoto.InternalPaths internalPaths;

    /**
     * Reads indices 0, 1, 2, 3 and 5 of the emulation vector, and textureRemoval is built as null;
     * each getPath may extract an asset.
     */
    private ModelVenusPhoto.EmulationPaths buildEmulationPaths() {
        EffectEngineInit.ensureInitialized();
        UIFaceModelCacheVector vector = fetchEmulationVersions();
        String wrinkle = (new ModelFile.SkinWrinkleNet(vector.get(0))).getPath();
        String redness = (new ModelFile.SkinRednessNet(vector.get(1))).getPath();
        String poreDetect = (new ModelFile.SkinPoreNet(vector.get(2))).getPath();
        String ageSpot = (new ModelFile.SkinAgeSpotNet(vector.get(3))).getPath();
        String wrinkleRemoval = (new ModelFile.SkinWrinkleRemovalNet(vector.get(5))).getPath();
        return new ModelVenusPhoto.EmulationPaths(wrinkle, redness, ageSpot, null, wrinkleRemoval, poreDetect);
    }

    private UIFaceModelCacheVector fetchEmulationVersions() {
        UIFaceModelCacheVector vector = new UIFaceModelCacheVector();
        // This native query reports a boolean, unlike the int status of the internal query, and
        // false aborts with an exception.
        boolean result = getEmulationModelVersion(vector);
        if (!result) {
            throw new RuntimeException("GetEmulationModelVersion failed. result=" + result);
        } else {
            return vector;
        }
    }

    private UIFaceModelCacheVector fetchInternalVersions() {
        UIFaceModelCacheVector vector = new UIFaceModelCacheVector();
        int result = getInternalModelVersion(vector);
        // 0 means success; any other code is shown in hex, so 255 appears as ff.
        if (result != 0) {
            throw new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(result));
        } else {
            return vector;
        }
    }

    /**
     * Overrides the five-path form so that a nonzero native status becomes an exception naming
     * every path; a value that is returned is therefore always 0.
     */
    @Override
    public final int setInternalModelPaths(String detect, String align, String skinMap, String hairMask, boolean aiTracking) {
        int result = super.setInternalModelPaths(detect, align, skinMap, hairMask, aiTracking);
        if (result != 0) {
            throw new RuntimeException("SetInternalModelPaths failed. result=" + Integer.toHexString(result) + ", detect=" + detect + ", align=" + align + ", skinMap=" + skinMap + ", hairMask=" + hairMask);
        } else {
            return result;
        }
    }

    /**
     * Indices 0 to 3 map to detect, align, skinMap and hairMask; the result is not stored here,
     * and each getPath may delete older model files and extract new ones.
     */
    public ModelVenusPhoto.InternalPaths readInternalPaths() {
        EffectEngineInit.ensureInitialized();
        UIFaceModelCacheVector vector = fetchInternalVersions();
        String detect = (new ModelFile.DavinciNet(vector.get(0))).getPath();
        String align = (new ModelFile.VenusRegressor(vector.get(1))).getPath();
        String skinMap = (new ModelFile.SkinMapNet(vector.get(2))).getPath();
        String hairMask = (new ModelFile.SegInitNet(vector.get(3))).getPath();
        return new ModelVenusPhoto.InternalPaths(detect, align, skinMap, hairMask);
    }

    public void applyEmulationPaths() {
        EffectEngineInit.ensureInitialized();
        ModelVenusPhoto.EmulationPaths paths = buildEmulationPaths();

        try {
            // Native argument order is wrinkle, redness, poreDetect, ageSpot, textureRemoval,
            // wrinkleRemoval, which differs from the EmulationPaths constructor order, so fields
            // are matched by name.
            boolean result = this.setEmulationModelPaths(paths.wrinkle, paths.redness, paths.poreDetect, paths.ageSpot, paths.textureRemoval, paths.wrinkleRemoval);
            if (!result) {
                throw new RuntimeException("SetEmulationModelPaths failed. result=" + result + ", wrinkle=" + paths.wrinkle + ", redness=" + paths.redness + ", ageSpot=" + paths.ageSpot + ", wrinkleRemoval=" + paths.wrinkleRemoval + ", poreDetect=" + paths.poreDetect + ", textureRemoval=" + paths.textureRemoval);
            }
        } catch (Throwable e) {
            Logger.error("BaseVenusPhoto", "SetEmulationModelPaths failed", e);
            throw Throwables.propagate(e);
        }
    }

    public void applyInternalPaths(boolean aiTracking) {
        EffectEngineInit.ensureInitialized();
        // Both fields are set before the native call, so a later waitModelLoaded failure can still
        // report these paths even when setInternalModelPaths throws.
        this.internalPaths = this.readInternalPaths();
        this.aiTracking = aiTracking;

        try {
            this.setInternalModelPaths(this.internalPaths.detect, this.internalPaths.align, this.internalPaths.skinMap, this.internalPaths.hairMask, aiTracking);
        } catch (Throwable e) {
            Logger.error("BaseVenusPhoto", "SetInternalModelPaths failed", e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Polls every 10 ms with no timeout. An interrupt is logged, keeps its status and ends the
     * wait with the InterruptedException.
     */
    public final void waitModelLoaded() {
        try {
            while(true) {
                // The method returns normally only once isModelLoaded is true; any throwable,
                // including one from isModelLoaded itself, reaches the diagnostic catch below.
                if (this.isModelLoaded()) {
                    return;
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    Logger.info("BaseVenusPhoto", "waitModelLoaded", e);
                    Thread.currentThread().interrupt();
                    throw Throwables.propagate(e);
                }
            }
        } catch (Throwable e) {
            // Report the state of every model file before rethrowing; paths never stored read as
            // empty ones.
            ModelVenusPhoto.InternalPaths paths = this.internalPaths != null ? this.internalPaths : new ModelVenusPhoto.InternalPaths(null, null, null, null);
            ModelFileInfoReader.FileInfo detect = ModelFileInfoReader.getFileInfo(paths.detect);
            ModelFileInfoReader.FileInfo align = ModelFileInfoReader.getFileInfo(paths.align);
            ModelFileInfoReader.FileInfo skinMap = ModelFileInfoReader.getFileInfo(paths.skinMap);
            ModelFileInfoReader.FileInfo hairMask = ModelFileInfoReader.getFileInfo(paths.hairMask);
            // The message is isAiTracking:<flag> followed by four FileInfo records back to back,
            // for detect, align, skinMap and hairMask in that order.
            String message = "isAiTracking:" + this.aiTracking + " " + detect + align + skinMap + hairMask;
            Logger.error("BaseVenusPhoto", "isModelLoaded failed.", new RuntimeException(message, e));
            // The caught throwable is rethrown unchanged; the RuntimeException built above only
            // carries the diagnostics into the log.
            throw e;
        }
    }

    /**
     * Absolute paths of the four internal models, in the order setInternalModelPaths takes them.
     */
    static final class InternalPaths {
        final String detect;
        final String align;
        final String skinMap;
        final String hairMask;

        InternalPaths(String detect, String align, String skinMap, String hairMask) {
            this.detect = detect;
            this.align = align;
            this.skinMap = skinMap;
            this.hairMask = hairMask;
        }
    }

    /**
     * Absolute paths for the emulation models; textureRemoval is null as built by
     * buildEmulationPaths.
     */
    static final class EmulationPaths {
        final String wrinkle;
        final String redness;
        final String textureRemoval;
        final String ageSpot;
        final String wrinkleRemoval;
        final String poreDetect;

        EmulationPaths(String wrinkle, String redness, String ageSpot, String textureRemoval, String wrinkleRemoval, String poreDetect) {
            this.wrinkle = wrinkle;
            this.redness = redness;
            this.ageSpot = ageSpot;
            this.textureRemoval = textureRemoval;
            this.wrinkleRemoval = wrinkleRemoval;
            this.poreDetect = poreDetect;
        }
    }
}
