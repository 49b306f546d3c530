/*
 * Lists the files of one document category, grouped by extension under count headers, in a list
 * whose header rows can stick at the top. onViewCreated reads a DocBean from the "data" argument.
 * Its title becomes a tab, and its progress value picks the loader: 1 for documents, 2 for ebooks,
 * 3 for archives and any other value for large files. The loader's callback calls showDocuments,
 * which hides the progress view and either shows the empty view or builds a mixed list of
 * TitleCountHeader and FileListItem objects for DocumentAdapter. Between onViewCreated and
 * onDestroyView the fragment listens to the shared SelectionManager so rows can rebind.
 */
package com.lanmevia.shareit.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.DocumentAdapter;
import com.lanmevia.shareit.adapter.stickyheader.StickyLayoutManager;
import com.lanmevia.shareit.adapter.stickyheader.TopSnappedStickyLayoutManager;
import com.lanmevia.shareit.bean.DocBean;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.TitleCountHeader;

import java.util.ArrayList;
import java.util.List;

import unnamed.FileCategoryLoader;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.Item;
import unnamed.Loader;
import unnamed.ResultCallback;
import unnamed.SelectionManager;

public class DocListFragment extends BaseFragment implements
        View.OnClickListener, SelectionManager.SelectionListener {

    /**
     * Both views come from frag_doc_list. showDocuments hides the progress view and shows the
     * empty view when there is nothing to list.
     */
    private View emptyView;
    private View progressView;

    /**
     * Built with the adapter so it can find the header rows among the items.
     */
    private StickyLayoutManager stickyLayoutManager;
    private DocumentAdapter adapter;

    private LinearLayout childContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_doc_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SelectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_layout);
        progressView = view.findViewById(R.id.progress);

        TextView header = (TextView) view.findViewById(R.id.header);
        // Adds the underline flag with OR so that the paint's existing flags are kept.
        header.getPaint().setFlags(header.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        header.setOnClickListener(this);

        // Paired with removeListener in onDestroyView. Without that call the singleton manager
        // would keep calling into a destroyed view.
        SelectionManager.getInstance().addListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        adapter = new DocumentAdapter();
        stickyLayoutManager = new TopSnappedStickyLayoutManager(getActivity(), adapter);
        stickyLayoutManager.setHeadersElevated(false);
        recyclerView.setLayoutManager(stickyLayoutManager);
        recyclerView.setAdapter(adapter);
        childContainer = (LinearLayout) view.findViewById(R.id.child_content);

        Bundle arguments = getArguments();
        // With no arguments or no "data" parcelable, no loader is started and the list stays
        // empty.
        if (arguments != null) {
            DocBean docBean = arguments.getParcelable("data");
            if (docBean != null) {
                addCategoryTab(docBean);
                showDocType(docBean);
                // The adapter receives the same progress value that selected the loader.
                adapter.setDocType(docBean.progress);
            }
        }
    }

    private void showDocType(DocBean docBean) {
        // Example: a DocBean with progress 2 loads ebooks, while 0 or 4 both fall to the default
        // and load large files.
        switch (docBean.progress) {
            case 1:
                loadDocuments();
                break;
            case 2:
                loadEbooks();
                break;
            case 3:
                loadArchives();
                break;
            default:
                loadLargeFiles();
                break;
        }
    }

    private void loadDocuments() {
        FileCategoryLoader loader1 = new FileCategoryLoader();
        loader1.loadDocuments(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> result, Loader<FileListItem> loader) {
                // Passes false, so showDocuments groups these results by extension.
                showDocuments(result, false);
            }
        });
    }

    private void loadEbooks() {
        FileCategoryLoader loader1 = new FileCategoryLoader();
        loader1.loadEbooks(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> result, Loader<FileListItem> loader) {
                showDocuments(result, false);
            }
        });
    }

    private void loadArchives() {
        FileCategoryLoader loader1 = new FileCategoryLoader();
        loader1.loadArchives(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> result, Loader<FileListItem> loader) {
                showDocuments(result, false);
            }
        });
    }

    private void loadLargeFiles() {
        FileCategoryLoader loader1 = new FileCategoryLoader();
        loader1.loadLargeFiles(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> result, Loader<FileListItem> loader) {
                // Passes true, so showDocuments puts every result into one ungrouped list and
                // skips the extension check.
                showDocuments(result, true);
            }
        });
    }

    private void addCategoryTab(DocBean docBean) {
        // Inflating with a null parent drops the layout's own layout parameters, so width and
        // height are set explicitly before the tab is added.
        View tab = View.inflate(getActivity(), R.layout.fileexplore_tab, null);
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        TextView nameView = (TextView) tab.findViewById(R.id.name);
        nameView.setText(docBean.title);
        childContainer.addView(tab);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showDocuments(List<FileListItem> result, boolean largeFile) {
        progressView.setVisibility(View.GONE);
        // A null or empty result shows the empty view and leaves the adapter untouched.
        if (result == null || result.isEmpty()) {
            showEmptyView();
            return;
        }

        List<FileListItem> pptList = new ArrayList<>();
        List<FileListItem> docList = new ArrayList<>();
        List<FileListItem> excelList = new ArrayList<>();
        List<FileListItem> pdfList = new ArrayList<>();
        List<FileListItem> zipList = new ArrayList<>();
        List<FileListItem> txtList = new ArrayList<>();
        List<FileListItem> rarList = new ArrayList<>();
        List<FileListItem> _7zList = new ArrayList<>();
        List<FileListItem> isoList = new ArrayList<>();
        List<FileListItem> mobiList = new ArrayList<>();
        List<FileListItem> epubList = new ArrayList<>();
        List<FileListItem> umdList = new ArrayList<>();
        List<FileListItem> ebkList = new ArrayList<>();
        List<FileListItem> chmList = new ArrayList<>();
        List<FileListItem> largeList = new ArrayList<>();

        for (FileListItem fileListItem : result) {
            // In large-file mode every item is kept, even one without an extension.
            if(largeFile){
                largeList.add(fileListItem);
                continue;
            }
            // The extension comes from the item's key and is lower-cased, so "Report.PDF" goes to
            // pdfList. Items with no extension, or with one that no case matches, are left out of
            // the list.
            String extension = FileUtils.getFileExtension(fileListItem.getKey());
            if (extension == null) continue;
            switch (extension.toLowerCase()) {
                case "txt":
                    txtList.add(fileListItem);
                    break;
                case "ppt":
                case "pptx":
                    pptList.add(fileListItem);
                    break;
                case "doc":
                case "docx":
                    docList.add(fileListItem);
                    break;
                case "xls":
                case "xlsx":
                    excelList.add(fileListItem);
                    break;
                case "pdf":
                    pdfList.add(fileListItem);
                    break;
                case "zip":
                    zipList.add(fileListItem);
                    break;
                case "rar":
                    rarList.add(fileListItem);
                    break;
                case "7z":
                    _7zList.add(fileListItem);
                    break;
                case "iso":
                    isoList.add(fileListItem);
                    break;
                case "mobi":
                    mobiList.add(fileListItem);
                    break;
                case "epub":
                    epubList.add(fileListItem);
                    break;
                case "umd":
                    umdList.add(fileListItem);
                    break;
                case "ebk":
                    ebkList.add(fileListItem);
                    break;
                case "chm":
                    chmList.add(fileListItem);
                    break;
            }
        }

        // Sections always come in this order: TXT, PDF, WORD, EXCEL, PPT, ZIP, RAR, 7Z, ISO, MOBI,
        // EPUB, UMD, EBK, CHM, then large files. Empty groups get no header. Example: one txt and
        // three pdf files give [TXT(1), txt, PDF(3), pdf, pdf, pdf].
        ArrayList<Object> items = new ArrayList<>();

        if (txtList.size() > 0) {
            // The header count is the size of the group, and sorting does not change it.
            items.add(new TitleCountHeader("TXT", txtList.size()));
            FileTypeUtils.sortFiles(2, txtList);
            items.addAll(txtList);
        }

        if (pdfList.size() > 0) {
            items.add(new TitleCountHeader("PDF", pdfList.size()));
            FileTypeUtils.sortFiles(2, pdfList);
            items.addAll(pdfList);
        }

        if (docList.size() > 0) {
            items.add(new TitleCountHeader("WORD", docList.size()));
            FileTypeUtils.sortFiles(2, docList);
            items.addAll(docList);
        }

        if (excelList.size() > 0) {
            items.add(new TitleCountHeader("EXCEL", excelList.size()));
            FileTypeUtils.sortFiles(2, excelList);
            items.addAll(excelList);
        }

        if (pptList.size() > 0) {
            items.add(new TitleCountHeader("PPT", pptList.size()));
            FileTypeUtils.sortFiles(2, pptList);
            items.addAll(pptList);
        }

        if (zipList.size() > 0) {
            items.add(new TitleCountHeader("ZIP", zipList.size()));
            FileTypeUtils.sortFiles(2, zipList);
            items.addAll(zipList);
        }

        if (rarList.size() > 0) {
            items.add(new TitleCountHeader("RAR", rarList.size()));
            FileTypeUtils.sortFiles(2, rarList);
            items.addAll(rarList);
        }

        if (_7zList.size() > 0) {
            items.add(new TitleCountHeader("7Z", _7zList.size()));
            FileTypeUtils.sortFiles(2, _7zList);
            items.addAll(_7zList);
        }

        if (isoList.size() > 0) {
            items.add(new TitleCountHeader("ISO", isoList.size()));
            FileTypeUtils.sortFiles(2, isoList);
            items.addAll(isoList);
        }

        if (mobiList.size() > 0) {
            items.add(new TitleCountHeader("MOBI", mobiList.size()));
            FileTypeUtils.sortFiles(2, mobiList);
            items.addAll(mobiList);
        }

        if (epubList.size() > 0) {
            items.add(new TitleCountHeader("EPUB", epubList.size()));
            FileTypeUtils.sortFiles(2, epubList);
            items.addAll(epubList);
        }

        if (umdList.size() > 0) {
            items.add(new TitleCountHeader("UMD", umdList.size()));
            FileTypeUtils.sortFiles(2, umdList);
            items.addAll(umdList);
        }

        if (ebkList.size() > 0) {
            items.add(new TitleCountHeader("EBK", ebkList.size()));
            FileTypeUtils.sortFiles(2, ebkList);
            items.addAll(ebkList);
        }

        if (chmList.size() > 0) {
            items.add(new TitleCountHeader("CHM", chmList.size()));
            FileTypeUtils.sortFiles(2, chmList);
            items.addAll(chmList);
        }

        if (largeList.size() > 0) {
            // Large files are added without a header and are sorted through the three-argument
            // overload of sortFiles.
            FileTypeUtils.sortFiles(3, largeList,true);
            items.addAll(largeList);
        }

        // Replaces the whole list and refreshes every row, since headers and positions may all
        // have moved.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionChanged(SelectionManager manager, int source, List<Item> selection) {
        // Rebinds every row with the payload 1213. RecyclerView hands this payload to the
        // adapter's onBindViewHolder.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header:
                // Requires this fragment to be nested. It pops the parent's child back stack,
                // closing this list inside the parent's container.
                getParentFragment().getChildFragmentManager().popBackStackImmediate();
                break;
        }
    }

}
