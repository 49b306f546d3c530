/*
 * Wraps a file as a list entry: the key is its absolute path (null without a file), the title
 * falls back to the file name, and progress is reported as the type. FileMeta groups path, size,
 * md5 and a type code.
 */
package com.lanmevia.shareit.bean;

import java.io.File;

import unnamed.Item;

public class FileListItem implements Item {
    public File file;
    public String displayName;
    public int progress;
    public FileMeta meta;

    @Override
    public int getType() {
        return this.progress;
    }

    @Override
    public String getKey() {
        return this.file == null ? null : this.file.getAbsolutePath();
    }

    @Override
    public CharSequence getTitle() {
        return this.displayName == null ? file.getName() : this.displayName;
    }

    public static class FileMeta {
        public String path;
        public long size;
        public String md5;
        public int type;
    }
}
