package com.lanmevia.shareit.glide;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.FileNotFoundException;

import unnamed.ApkUtils;

/**
 * Glide model for the icon of an APK file (an installed app's sourceDir or any .apk path), read
 * through PackageManager.
 */
public class ApkIconModel {
    private final String path;

    public ApkIconModel(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApkIconModel && String.valueOf(path).equals(((ApkIconModel) o).path);
    }

    @Override
    public int hashCode() {
        return String.valueOf(path).hashCode();
    }

    public static class Factory implements ModelLoaderFactory<ApkIconModel, Drawable>, ModelLoader<ApkIconModel, Drawable> {

        @NonNull
        @Override
        public ModelLoader<ApkIconModel, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return this;
        }

        @Override
        public void teardown() {
        }

        @Override
        public LoadData<Drawable> buildLoadData(@NonNull ApkIconModel model, int width, int height, @NonNull Options options) {
            return new LoadData<>(new ObjectKey(model), new IconFetcher(model.path));
        }

        @Override
        public boolean handles(@NonNull ApkIconModel model) {
            return true;
        }
    }

    static class IconFetcher implements DataFetcher<Drawable> {
        private final String path;

        IconFetcher(String path) {
            this.path = path;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
            Drawable icon = path == null ? null : ApkUtils.loadApkIcon(path);
            if (icon == null) {
                callback.onLoadFailed(new FileNotFoundException("no icon in " + path));
            } else {
                callback.onDataReady(icon);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<Drawable> getDataClass() {
            return Drawable.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
