/*
 * Maps a model file read-only into memory, either from the app's assets or from a file path, and
 * returns the buffer that the inference classes consume. The app context comes from
 * `AppContextHolder`, so that holder must be set before loading.
 */
package com.torletro.clgpuimage.fxlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Objects;

import base.AppContextHolder;

/**
 * Helper that creates a read-only MappedByteBuffer for a model file.
 * Two modes: 1. From asset. 2. From a file path.
 */
public abstract class ModelLoader {
    public static MappedByteBuffer mapFile(FileInputStream inputStream, long offset, long size) throws IOException {
        // Maps only the region [offset, offset+size). A mapping stays valid after its channel is
        // closed, which is why the callers can close their streams before returning.
        return inputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, size);
    }

    /**
     * @param modelPath Support both assets:// or file:///android_asset/ system, otherwise a file path.
     * @return A read only byte-buffer.
     */
    public static MappedByteBuffer loadModel(String modelPath) throws IOException {
        Context context = AppContextHolder.getContext();
        if (modelPath.startsWith("assets://") || modelPath.startsWith("file:///android_asset/")) {
            if (modelPath.startsWith("assets://")) modelPath = modelPath.substring("assets://".length());
            else modelPath = modelPath.substring("file:///android_asset/".length());
            AssetManager assets = context.getResources().getAssets();
            // `openFd` works only for assets stored uncompressed. The start offset is needed
            // because the asset lies inside the package file rather than at offset 0.
            try (AssetFileDescriptor assetFileDescriptor = assets.openFd(modelPath)) {
                try (FileInputStream inputStream = new FileInputStream(assetFileDescriptor.getFileDescriptor())) {
                    return mapFile(inputStream, assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());
                }
            }
        } else {
            // The path is turned into a file Uri and opened for reading through the content
            // resolver.
            try (ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(Uri.fromFile(new File(modelPath)), "r")) {
                Objects.requireNonNull(fileDescriptor);
                try (FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
                    // Maps the entire file, from offset 0 to the channel's size.
                    return mapFile(inputStream, 0, inputStream.getChannel().size());
                }
            }
        }
    }
}
