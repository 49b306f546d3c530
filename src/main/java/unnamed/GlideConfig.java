package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.lanmevia.shareit.glide.ApkIconModel;
import com.lanmevia.shareit.glide.audio.AudioCoverModel;

import java.io.InputStream;

/**
 * The app's Glide set-up: Glide's annotation processor makes GlideApp from it, and it adds the
 * loaders of APK icons and embedded audio covers.
 */
@GlideModule
public final class GlideConfig extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.append(ApkIconModel.class, Drawable.class, new ApkIconModel.Factory());
        registry.append(AudioCoverModel.class, InputStream.class, new AudioCoverModel.Factory());
    }
}
