package com.lanmevia.shareit.glide.audio;

import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Glide model for the cover art embedded in an audio file.
 */
public class AudioCoverModel {
    private final String path;

    public AudioCoverModel(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioCoverModel && String.valueOf(path).equals(((AudioCoverModel) o).path);
    }

    @Override
    public int hashCode() {
        return String.valueOf(path).hashCode();
    }

    public static class Factory implements ModelLoaderFactory<AudioCoverModel, InputStream>, ModelLoader<AudioCoverModel, InputStream> {

        @NonNull
        @Override
        public ModelLoader<AudioCoverModel, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return this;
        }

        @Override
        public void teardown() {
        }

        @Override
        public LoadData<InputStream> buildLoadData(@NonNull AudioCoverModel model, int width, int height, @NonNull Options options) {
            return new LoadData<>(new ObjectKey(model), new CoverFetcher(model.path));
        }

        @Override
        public boolean handles(@NonNull AudioCoverModel model) {
            return true;
        }
    }

    static class CoverFetcher implements DataFetcher<InputStream> {
        private final String path;

        CoverFetcher(String path) {
            this.path = path;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            byte[] picture = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                picture = retriever.getEmbeddedPicture();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            if (picture == null) {
                callback.onLoadFailed(new FileNotFoundException("no cover in " + path));
            } else {
                callback.onDataReady(new ByteArrayInputStream(picture));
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
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
