/*
 * Builds one vertical list that mixes storage roots with four document categories, and opens the
 * matching screen when a row is tapped. buildEntries adds a StorageBean for each storage path
 * StorageInfo reports, then one DocBean per category. A DocBean's progress field, 1 to 4, acts as
 * the category key. EntryAdapter shows storage rows with free and total space, and category rows
 * with a file count. The count comes from the hosting FileSelectActivity cache, or from a
 * CountLoader that computes it and writes it back to that cache. A tap hands the row's bean to
 * openEntry, which pushes an explorer or list fragment into the parent fragment's container.
 */
package com.lanmevia.shareit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmevia.shareit.FileSelectActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.CommonViewHolder;
import com.lanmevia.shareit.adapter.MyLinearLayoutManager;
import com.lanmevia.shareit.bean.DocBean;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.StorageBean;

import java.util.ArrayList;
import java.util.List;

import unnamed.StorageInfo;
import unnamed.FileCategoryLoader;
import unnamed.FileUtils;
import unnamed.Loader;
import unnamed.ResultCallback;

public class DocSortFragment extends BaseFragment {
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_doc_sort, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        MyLinearLayoutManager mLayoutManager = new MyLinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        // The entry list is built once each time the view is created, so storage sizes are not
        // refreshed while this view lives.
        EntryAdapter adapter = new EntryAdapter(buildEntries(), this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Storage rows come first, internal before SD card. A root is left out when StorageInfo
     * returns null for it, so the positions of the category rows shift with the number of roots
     * found.
     */
    private ArrayList<Object> buildEntries() {
        ArrayList<Object> entries = new ArrayList<>();
        String internal = StorageInfo.getInternalStoragePath();
        if (internal != null) {
            StorageBean bean = new StorageBean();
            bean.freeSize = StorageInfo.getAvailableSpace(internal);
            bean.totalSize = StorageInfo.getTotalSpace(internal);
            bean.title = getString(R.string.internal_storage);
            bean.path = internal;
            bean.icon = R.mipmap.icon_internal_storage;
            entries.add(bean);
        }
        String sd = StorageInfo.getExternalStoragePath();
        if (sd != null) {
            StorageBean bean = new StorageBean();
            bean.freeSize = StorageInfo.getAvailableSpace(sd);
            bean.totalSize = StorageInfo.getTotalSpace(sd);
            bean.title = getString(R.string.sd_card);
            bean.path = sd;
            bean.icon = R.mipmap.icon_sd_card;
            entries.add(bean);
        }

        DocBean bean = new DocBean();
        bean.icon = R.mipmap.icon_document;
        // url only carries the extension hint shown under the title. progress is the category key
        // read by CountLoader.loadCount and by the activity's count cache.
        bean.url = "doc, ppt, xls, wps, etc.";
        bean.title = getString(R.string.documents);
        bean.progress = 1;
        entries.add(bean);

        bean = new DocBean();
        bean.icon = R.mipmap.icon_rbooks;
        bean.url = "pdf, txt, mobi, umd, ebk, chm, etc.";
        bean.title = getString(R.string.ebook);
        bean.progress = 2;
        entries.add(bean);

        bean = new DocBean();
        bean.icon = R.mipmap.icon_archives;
        bean.url = "zip, rar, iso, 7z, etc.";
        bean.title = getString(R.string.archive);
        bean.progress = 3;
        entries.add(bean);

        bean = new DocBean();
        bean.icon = R.mipmap.icon_large_files;
        bean.url = "files > 50MB";
        bean.title = getString(R.string.large_file);
        bean.progress = 4;
        entries.add(bean);
        return entries;
    }

    /**
     * Holds the fragment as owner so it can reach the hosting activity's count cache and send taps
     * back to openEntry. The adapter itself is the click listener of every row.
     */
    static class EntryAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private DocSortFragment owner;
        private ArrayList<Object> items;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((CommonViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public EntryAdapter(ArrayList<Object> items, DocSortFragment owner) {
            this.owner = owner;
            this.items = items;
        }

        // View type 1 is a storage entry, everything else a document category
        public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.storage_item_layout, parent, false));
            }
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.doc_item_layout, parent, false));
        }

        /**
         * Dispatches on the bean's runtime type, the same test getItemViewType uses, so a
         * StorageBean is always bound to a holder inflated from the storage layout.
         */
        public void bindHolder(CommonViewHolder holder, int position) {
            Object bean = items.get(position);
            if (bean instanceof StorageBean) {
                StorageBean storage = (StorageBean) bean;
                holder.findImageView(R.id.cover).setImageResource(storage.icon);
                holder.findTextView(R.id.title).setText(storage.title);
                holder.findTextView(R.id.available).setText(holder.itemView.getContext().getString(R.string.available) + ": " + FileUtils.formatSize(storage.freeSize) + "/"
                        + FileUtils.formatSize(storage.totalSize));
                ProgressBar pb = (ProgressBar) holder.findView(R.id.progress);
                // ProgressBar takes ints, so both sizes are divided by 1000 before the cast, which
                // keeps values up to about 2.1e12 within int range. For a total of 64,000,000 and
                // 16,000,000 free, the bar gets max 64000 and progress 48000, so it shows used
                // space.
                pb.setMax((int) (storage.totalSize / 1000));
                pb.setProgress((int) ((storage.totalSize - storage.freeSize) / 1000));
            } else {
                DocBean doc = (DocBean) bean;
                holder.findTextView(R.id.title).setText(doc.title);
                holder.findTextView(R.id.available).setText(doc.url);
                holder.findImageView(R.id.cover).setImageResource(doc.icon);
                TextView count = holder.findTextView(R.id.count);
                // A negative count means nothing is cached, so a loader is started and the count
                // text keeps what it showed until the result arrives. Otherwise the cached number
                // appears at once.
                int num = countFor(doc);
                if (num < 0) {
                    new CountLoader(doc, count, owner).loadCount();
                } else {
                    // Retagging the view with this doc makes any CountLoader still running for the
                    // row's previous entry fail its tag check in applyCount, so a late result
                    // cannot overwrite this number.
                    count.setTag(doc);
                    count.setText("(" + num + ")");
                }
            }
            // The whole row is tagged with its bean so onClick can recover the entry without
            // looking up a position.
            holder.itemView.setTag(bean);
            holder.itemView.setOnClickListener(this);
        }

        // Cached count from the hosting activity, or -1 if not known yet
        private int countFor(DocBean bean) {
            // getActivity returns null while the fragment is detached, so the parent fragment's
            // activity is tried before giving up.
            FragmentActivity activity = owner.getActivity();
            if (activity == null) {
                Fragment parent = owner.getParentFragment();
                if (parent != null) activity = parent.getActivity();
            }
            if (activity instanceof FileSelectActivity) {
                return ((FileSelectActivity) activity).getIndexedValue(bean.progress);
            }
            // Outside FileSelectActivity this -1 makes every bind start a new count load.
            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            if (item instanceof StorageBean) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // A null list yields an empty adapter instead of a crash.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            owner.openEntry(tag);
        }
    }

    /**
     * A StorageBean opens FileExploreFragment with the root path under key data. A DocBean opens
     * DocListFragment with the bean parcelled under the same key. Any other tag opens nothing.
     */
    private void openEntry(Object tag) {
        Fragment frag = null;
        if (tag instanceof StorageBean) {
            frag = new FileExploreFragment();
            StorageBean bean = (StorageBean) tag;
            Bundle bundle = new Bundle();
            bundle.putString("data", bean.path);
            frag.setArguments(bundle);
        } else if (tag instanceof DocBean) {
            frag = new DocListFragment();
            DocBean doc = (DocBean) tag;
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", doc);
            frag.setArguments(bundle);
        }
        if (frag != null) {
            Fragment top = getParentFragment();
            // The new fragment goes into the parent fragment's child container, so without a
            // parent fragment the tap is ignored.
            if (top == null) return;
            // Adding to the back stack lets Back return to this list. commitAllowingStateLoss lets
            // the transaction run even after the host has saved its state, but then the change is
            // not kept if that state is restored.
            top.getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, frag)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Counts the files in one category and writes the result to a row's count view and to the
     * activity cache. One instance is created for each bind that finds no cached count.
     */
    static class CountLoader {
        DocBean doc;
        TextView countView;
        DocSortFragment owner;

        public CountLoader(DocBean doc, TextView secondCountView, DocSortFragment frag) {
            this.doc = doc;
            this.countView = secondCountView;
            this.owner = frag;
            // Tagging in the constructor, before any load starts, claims the view for this doc;
            // applyCount checks that claim before writing.
            secondCountView.setTag(doc);
        }

        void loadCount() {
            // progress selects the FileCategoryLoader query. Any value outside 1 to 4 starts no
            // load and leaves the count text untouched.
            switch (doc.progress) {
                case 1:
                    countDocs();
                    break;
                case 2:
                    countEbooks();
                    break;
                case 3:
                    countArchives();
                    break;
                case 4:
                    countLargeFiles();
                    break;
            }
        }

        /**
         * Each count method creates its own FileCategoryLoader and forwards the delivered list to
         * applyCount. The loader argument of deliver is not used.
         */
        private void countDocs() {
            FileCategoryLoader loader = new FileCategoryLoader();
            loader.loadDocuments(new ResultCallback<FileListItem>() {
                @Override
                public void deliver(List<FileListItem> allFiles, Loader<FileListItem> loader) {
                    applyCount(allFiles);
                }
            });
        }

        /**
         * All four category callbacks end here, and a null list counts as zero.
         */
        private void applyCount(final List<FileListItem> allFiles) {
            // The view may have been rebound to another entry in the meantime
            if (countView.getTag().equals(doc)) {
                // The count is stored in the DocBean's state, shown in brackets, and then cached
                // in the activity under the category key, so later binds of this category skip the
                // loader.
                doc.state = (allFiles == null ? 0 : allFiles.size());
                countView.setText("(" + doc.state + ")");
                // This is the same activity lookup as countFor, so the cache write is skipped
                // outside FileSelectActivity.
                FragmentActivity activity = owner.getActivity();
                if (activity == null) {
                    Fragment parent = owner.getParentFragment();
                    if (parent != null) activity = parent.getActivity();
                }
                if (activity instanceof FileSelectActivity) {
                    ((FileSelectActivity) activity).putIndexedValue(doc.progress, doc.state);
                }
            }
        }

        /**
         * Same flow as countDocs, using the ebook query.
         */
        private void countEbooks() {
            FileCategoryLoader loader = new FileCategoryLoader();
            loader.loadEbooks(new ResultCallback<FileListItem>() {
                @Override
                public void deliver(List<FileListItem> allFiles, Loader<FileListItem> loader) {
                    applyCount(allFiles);
                }
            });
        }

        /**
         * Same flow as countDocs, using the archive query.
         */
        private void countArchives() {
            FileCategoryLoader loader = new FileCategoryLoader();
            loader.loadArchives(new ResultCallback<FileListItem>() {
                @Override
                public void deliver(List<FileListItem> allFiles, Loader<FileListItem> loader) {
                    applyCount(allFiles);
                }
            });
        }

        /**
         * Same flow as countDocs, using the large-file query.
         */
        private void countLargeFiles() {
            FileCategoryLoader loader = new FileCategoryLoader();
            loader.loadLargeFiles(new ResultCallback<FileListItem>() {
                @Override
                public void deliver(List<FileListItem> allFiles, Loader<FileListItem> loader) {
                    applyCount(allFiles);
                }
            });
        }
    }
}
