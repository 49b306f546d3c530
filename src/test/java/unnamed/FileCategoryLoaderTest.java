package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lanmevia.shareit.bean.AppListItem;
import com.lanmevia.shareit.bean.FileListItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FileCategoryLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        FakeMediaStore.install();
    }

    @Test
    public void imagesComeNewestFirstWithoutMissingOrEmptyFiles() throws Exception {
        File old = file("b_old.jpg", 10, 1_000_000_000_000L);
        File recent = file("a_recent.jpg", 10, 1_600_000_000_000L);
        FakeMediaStore.files.add(old);
        FakeMediaStore.files.add(new File(folder.getRoot(), "deleted.jpg"));
        FakeMediaStore.files.add(file("empty.jpg", 0, 1_700_000_000_000L));
        FakeMediaStore.files.add(recent);

        List<FileListItem> images = load(new FileCategoryLoader()::loadImages);

        assertEquals(2, images.size());
        assertEquals(recent, images.get(0).file);
        assertEquals(old, images.get(1).file);
        assertEquals(5, images.get(0).getType());
    }

    @Test
    public void failedQueryDeliversAnEmptyList() throws Exception {
        FakeMediaStore.failing = true;
        assertEquals(0, load(new FileCategoryLoader()::loadDocuments).size());
        assertEquals(0, load(new FileCategoryLoader()::loadRecentFiles).size());
    }

    @Test
    public void appsAreUserAppsSelfFirstThenByNameWithTitlesOutsideLettersLast() throws Exception {
        install("com.example.zoo", "Zoo", 0);
        install("com.example.game", "2048", 0);
        install("com.example.apple", "apple", 0);
        install("com.example.system", "Settings", ApplicationInfo.FLAG_SYSTEM);

        List<String> titles = new ArrayList<>();
        for (AppListItem app : load(new FileCategoryLoader()::loadApps)) {
            titles.add(app.getTitle().toString());
        }

        String self = RuntimeEnvironment.getApplication().getString(com.lanmevia.shareit.R.string.app_name);
        assertEquals(List.of(self, "apple", "Zoo", "2048"), titles);
    }

    interface LoadCall<T> {
        void load(ResultCallback<T> callback);
    }

    private static <T> List<T> load(LoadCall<T> call) throws InterruptedException {
        AtomicReference<List<T>> result = new AtomicReference<>();
        call.load((list, loader) -> result.set(list));
        FakeMediaStore.await(() -> result.get() != null);
        assertNotNull(result.get());
        return result.get();
    }

    private File file(String name, int size, long modified) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        return file;
    }

    public static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
