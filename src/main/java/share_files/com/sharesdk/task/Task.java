/*
 * Holds the state of one transfer: path, name, size, bytes done (current), a numeric state and,
 * for multi-file transfers, the file paths and sub-tasks. Senders update it in place while
 * running, group and statistics code read its state, size and current, and it is passed between
 * components as a Parcelable. prepareFile creates a destination file under savePath, refusing
 * names that resolve outside it and renaming on collision.
 */
package share_files.com.sharesdk.task;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import unnamed.FileUtils;
import unnamed.MediaTypes;

public class Task implements Parcelable, Cloneable {
    private String id;
    //当前传输的位置
    private long current;
    //当前任务对应文件的大小
    private long size;
    private String path = "";
    private String host;
    private String name;
    //媒体实际的文件类型
    private int mediaType;
    private int category;
    private int type;
    //任务的传输类型（单文件或多文件）
    private int transferType;
    /**
     * State values used here: 0 and 1 count as active and -1 and -3 as cancelled; FileSendWorker
     * also sets -2 on error and 2 when a transfer ends.
     */
    private int state = 0;
    /**
     * Parallel to subTasks: FileSendWorker pairs entry i of each list.
     */
    private List<String> filePaths;
    //子任务列表
    private List<SubTask> subTasks;
    private String groupId;
    private String hash;
    /**
     * FileSendWorker stores System.currentTimeMillis() here when it starts sending.
     */
    private long startPosition;
    private long endPosition;
    /**
     * Difference between the two stored positions, clamped at zero, e.g. start 2000 and end 5000
     * give 3000, while start 2000 with an unset end of 0 gives 0.
     */
    public long getTransferSize(){
        return Math.max(endPosition-startPosition,0);
    }

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setHost(String host) {
        this.host = host;
    }

    private String savePath;

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * Needs setSavePath and a name first. Returns true only when a new empty file was created,
     * after which path points at it; an existing file is never overwritten, and a timestamped name
     * is tried instead.
     */
    public boolean prepareFile() {
        if (savePath == null || name == null) {
            return false;
        }
        File file = new File(savePath, name);
        // A name such as "../x" that resolves outside savePath is refused before any directory is
        // created.
        if (!isInsideSavePath(file)) {
            return false;
        }
        if (!file.getParentFile().exists()) {
            // The mkdirs result is not checked; if the parent is still missing, createNewFile
            // throws an IOException and the method returns false.
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                boolean result = file.createNewFile();
                if (result) {
                    setPath(file.getAbsolutePath());
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String extension = FileUtils.getFileExtension(name);
            // Puts the current millisecond time between the base name and the extension from
            // FileUtils, leaving out the dot when the extension is null.
            file = new File(savePath, FileUtils.getBaseName(name) + System.currentTimeMillis() + (extension == null ? "" : "." + extension));
            // The rebuilt name is checked again before use.
            if (!isInsideSavePath(file)) {
                return false;
            }
            try {
                // name is updated before creation, so it changes even if createNewFile then fails.
                name = file.getName();
                boolean result = file.createNewFile();
                if (result) {
                    setPath(file.getAbsolutePath());
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator added to the
     * base stops a sibling such as "/save2/x" from matching base "/save", and savePath itself is
     * rejected; any IOException counts as outside.
     */
    private boolean isInsideSavePath(File file) {
        try {
            String basePath = new File(savePath).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getHost() {
        return host;
    }

    public void setCategory(int category) {
        this.category = category;
    }


    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setFilePaths(List<String> filePaths) {
        this.filePaths = filePaths;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public List<String> getFilePaths() {
        return filePaths;
    }

    public void setTransferType(int transferType) {
        this.transferType = transferType;
    }

    public int getTransferType() {
        return transferType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName2() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }

    public void setSubTasks(List<SubTask> subTasks) {
        this.subTasks = subTasks;
    }

    public List<SubTask> getSubTasks() {
        return subTasks;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Task() {
    }

    /**
     * Must read in writeToParcel's order; hash, category, enabled, savePath and the start and end
     * positions are not parceled, so a Task rebuilt from a Parcel has their default values.
     */
    protected Task(Parcel in) {
        id = in.readString();
        current = in.readLong();
        size = in.readLong();
        path = in.readString();
        name = in.readString();
        mediaType = in.readInt();
        type = in.readInt();
        state = in.readInt();
        transferType = in.readInt();
        filePaths = in.createStringArrayList();
        groupId = in.readString();
        subTasks = in.createTypedArrayList(SubTask.CREATOR);
        host = in.readString();
    }

    /**
     * name is always null at this point, so it is taken from the file name of path, and the media
     * type is derived from path through MediaTypes.
     */
    public Task(String id, String path) {
        this.id = id;
        this.path = path;
        if (name == null) {
            name = new File(path).getName();
        }
        setMediaType(MediaTypes.getFileType(path));
    }

    public long getCurrent() {
        return current;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * Builds an http address on port 9956 of host with the task id as query parameter; a null host
     * becomes the text "null".
     */
    public String getIconUrl() {
        return "http://" + host + ":9956/icon?id=" + id;
    }

    public boolean isActive() {
        return state == 1 || state == 0;
    }

    /**
     * Only -1 and -3 count; FileSendWorker checks this between chunks to stop sending.
     */
    public boolean isCancelled() {
        return state == -1 || state == -3;
    }

    /**
     * An existing name is kept, so a name set earlier or by prepareFile is not replaced, but the
     * media type is always recomputed from the new path.
     */
    public void setPath(String path) {
        this.path = path;
        if (name == null) {
            name = new File(path).getName();
        }
        setMediaType(MediaTypes.getFileType(path));
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // filePaths is printed under the label subList.
        StringBuffer buffer = new StringBuffer();
        return buffer.append("[")
                .append("id:")
                .append(id)
                .append(",")
                .append("name:")
                .append(name)
                .append(",")
                .append("path:")
                .append(path)
                .append(",")
                .append("size:")
                .append(size)
                .append(",")
                .append("current:")
                .append(current)
                .append(",")
                .append("mediaType:")
                .append(mediaType)
                .append(",")
                .append("type:")
                .append(type)
                .append(",")
                .append("TransferType:")
                .append(transferType)
                .append(",")
                .append("state:")
                .append(state)
                .append(",")
                .append("subList:")
                .append(filePaths)
                .append("groupId:")
                .append(groupId)
                .append("]")
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(current);
        dest.writeLong(size);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(mediaType);
        dest.writeInt(type);
        dest.writeInt(state);
        dest.writeInt(transferType);
        dest.writeStringList(filePaths);
        dest.writeString(groupId);
        dest.writeTypedList(subTasks);
        dest.writeString(host);
    }

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator() {
        public Task parse(Parcel in) {
            return new Task(in);
        }

        public Task[] create(int size) {
            return new Task[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return parse(in);
        }

        @Override
        public Object[] newArray(int size) {
            return create(size);
        }
    };
}
