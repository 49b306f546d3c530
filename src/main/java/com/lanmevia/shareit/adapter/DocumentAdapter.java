/*
 * Shows a document list made of section header rows and file rows with a checkbox, and mirrors
 * each checkbox into the shared SelectionManager, keyed by the file's key. getItemViewType gives 1
 * for TitleCountHeader items, createHolder inflates the header layout for 1 and the file layout
 * for anything else, and bindItemView fills whichever row it gets. Tapping a file row toggles its
 * checkbox, and the toggle reaches onCheckedChanged. The cover icon of every file row comes from
 * docType, so setDocType has to run before rows are bound.
 */
package com.lanmevia.shareit.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.stickyheader.StickyHeaderSource;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.TitleCountHeader;

import java.util.List;

import unnamed.FileUtils;
import unnamed.SelectionManager;

public class DocumentAdapter extends BaseListAdapter implements CompoundButton.OnCheckedChangeListener,
        StickyHeaderSource {

    /**
     * Picks the cover icon for all file rows: 1, 2 and 3 each have their own icon, and any other
     * value, including the default 0, falls back to a generic one.
     */
    private int docType;

    @Override
    protected void bindItemView(CommonViewHolder holder, int i) {
        Object item = getItem(i);
        if (item instanceof FileListItem) {
            FileListItem fileListItem = (FileListItem) item;
            AppCompatCheckBox checkBox = holder.findView(R.id.select);
            // The listener is removed before setChecked so that restoring a recycled row's state
            // does not fire onCheckedChanged and change SelectionManager; it is attached again
            // right after.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(SelectionManager.getInstance().containsKey(fileListItem.getKey()));
            // The checkbox carries its item so onCheckedChanged knows which file changed.
            checkBox.setTag(fileListItem);
            checkBox.setOnCheckedChangeListener(this);
            // Stored on the row view so onClick can find and toggle this checkbox when the whole
            // row is tapped.
            holder.getItemView().setTag(R.id.select, checkBox);
            holder.findTextView(R.id.name).setText(fileListItem.file.getName());
            holder.findTextView(R.id.size).setText(FileUtils.formatSize(fileListItem.file.length()));
            FileUtils.getFileExtension(fileListItem.getKey());
            holder.findImageView(R.id.cover).setImageResource(getIconRes());
        } else {
            // Any item that is not a FileListItem is treated as a header here.
            TitleCountHeader header = (TitleCountHeader) item;
            holder.findTextView(R.id.name).setText(header.title);
            // A header with count 5 shows "(5)".
            holder.findTextView(R.id.count).setText("(" + header.count + ")");
        }
    }

    private int getIconRes() {
        switch (docType) {
            case 1:
                return R.mipmap.icon_do;
            case 2:
                return R.mipmap.icon_eb;
            case 3:
                return R.mipmap.icon_ar;
        }
        return R.mipmap.icon_la;
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof TitleCountHeader) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object tag = v.getTag(R.id.select);
        if (tag instanceof AppCompatCheckBox) {
            AppCompatCheckBox checkBox = (AppCompatCheckBox) tag;
            // Toggling fires onCheckedChanged, which updates SelectionManager; header rows carry
            // no such tag and are ignored.
            checkBox.toggle();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.doc_type_item,
                    parent, false);
            return new CommonViewHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.doc_list,
                parent, false);
        return new CommonViewHolder(v);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag instanceof FileListItem) {
            // Checking adds the whole item, while unchecking removes it by key only.
            FileListItem fileListItem = (FileListItem) tag;
            if (isChecked) {
                SelectionManager.getInstance().addItem(fileListItem);
            } else {
                SelectionManager.getInstance().removeItemByKey(fileListItem.getKey());
            }
        }
    }

    @Override
    public List<?> getItems2() {
        // Gives the sticky-header logic the same list the adapter binds from.
        return getItems();
    }

    public void setDocType(int docType){
        this.docType = docType;
    }
}
