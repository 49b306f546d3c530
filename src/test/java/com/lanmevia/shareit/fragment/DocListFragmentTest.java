package com.lanmevia.shareit.fragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.DocumentAdapter;
import com.lanmevia.shareit.adapter.stickyheader.StickyLayoutManager;
import com.lanmevia.shareit.bean.DocBean;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.TitleCountHeader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.FakeMediaStore;

/**
 * Picking documents: the media index's files of one category, grouped by type under headers that
 * stay pinned on top while their section scrolls.
 */
@RunWith(RobolectricTestRunner.class)
public class DocListFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        FakeMediaStore.install();
    }

    @Test
    public void ebooksAreGroupedByTypeSortedByNameUnderPinnedHeaders() throws Exception {
        FakeMediaStore.files.add(file("c.pdf", 100));
        FakeMediaStore.files.add(file("b.txt", 10));
        FakeMediaStore.files.add(file("A.pdf", 300));
        for (int i = 0; i < 30; i++) {
            FakeMediaStore.files.add(file(String.format("p%02d.pdf", i), 10));
        }
        FakeMediaStore.files.add(file("song.mp3", 10));

        AppCompatActivity activity = show(2, "E-books");
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        DocumentAdapter adapter = (DocumentAdapter) list.getAdapter();
        FakeMediaStore.await(() -> adapter.getItemCount() > 0);

        assertEquals("E-books", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        List<String> rows = rows(adapter.getItems2());
        assertEquals(List.of("TXT(1)", "b.txt", "PDF(32)", "A.pdf", "c.pdf", "p00.pdf"), rows.subList(0, 6));
        assertEquals(35, rows.size());

        StickyLayoutManager layout = (StickyLayoutManager) list.getLayoutManager();
        assertEquals(1, list.getItemDecorationCount());
        assertEquals(0, layout.getStickyHeaderPosition());
        layout.scrollToPosition(20);
        layout(list);
        assertEquals(20, layout.findFirstVisibleItemPosition());
        assertEquals(2, layout.getStickyHeaderPosition());
        list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void largeFilesComeLargestFirstWithoutHeaders() throws Exception {
        FakeMediaStore.files.add(file("small.iso", 10));
        FakeMediaStore.files.add(file("big.mkv", 300));
        FakeMediaStore.files.add(file("mid.zip", 100));

        RecyclerView list = show(4, "Large files").findViewById(R.id.recyclerview);
        DocumentAdapter adapter = (DocumentAdapter) list.getAdapter();
        FakeMediaStore.await(() -> adapter.getItemCount() > 0);

        assertEquals(List.of("big.mkv", "mid.zip", "small.iso"), rows(adapter.getItems2()));
    }

    private AppCompatActivity show(int category, String title) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DocBean bean = new DocBean();
        bean.progress = category;
        bean.title = title;
        Bundle args = new Bundle();
        args.putParcelable("data", bean);
        DocListFragment fragment = new DocListFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        layout(activity.findViewById(R.id.recyclerview));
        return activity;
    }

    private static void layout(RecyclerView list) {
        ViewGroup root = (ViewGroup) list.getRootView();
        root.measure(exactly(480), exactly(800));
        root.layout(0, 0, 480, 800);
    }

    private static int exactly(int size) {
        return android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY);
    }

    private static List<String> rows(List<?> items) {
        List<String> rows = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof TitleCountHeader) {
                rows.add(((TitleCountHeader) item).title + "(" + ((TitleCountHeader) item).count + ")");
            } else {
                rows.add(((FileListItem) item).file.getName());
            }
        }
        return rows;
    }

    private File file(String name, int size) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
