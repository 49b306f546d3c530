package com.lanmevia.shareit.bean;

import java.io.File;
import java.util.List;

import unnamed.Item;

public class FolderListItem implements Item {
    public String folderPath;
    public int type;
    public List<String> names;
    public List<FileListItem> files;
    public boolean selected;

    /**
     * The reported type is the category code (3 video, 4 audio, 5 image) of the folder's files.
     */
    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public String getKey() {
        return this.folderPath;
    }

    /**
     * Title is the last path segment of folderPath.
     */
    @Override
    public CharSequence getTitle() {
        return new File(this.folderPath).getName();
    }
}
