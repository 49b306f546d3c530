/*
 * Describes one file inside a multi-file Task: its path, name, size and bytes transferred
 * (current), plus ids linking it to a group and a parent. It is passed between components as a
 * Parcelable, so the Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. FileSendWorker sends name as the sub-task id and reads size and current to resume or skip
 * files.
 */
package share_files.com.sharesdk.task;

import android.os.Parcel;
import android.os.Parcelable;

public class SubTask implements Parcelable, Cloneable {

    private String id;
    private String path;
    private String name;
    private long size;
    private long current;
    private int type;
    private String hash;
    private String groupId;
    private String parentId;

    public SubTask() {
    }

    /**
     * Leaves id, hash, groupId and parentId null.
     */
    public SubTask(String path, String name, long size, long current, int type) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.type = type;
        this.current = current;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Reads path, name, size, current, type, hash, groupId, id, parentId in the same order as
     * writeToParcel; a new field must be added at the same position in both.
     */
    protected SubTask(Parcel in) {
        path = in.readString();
        name = in.readString();
        size = in.readLong();
        current = in.readLong();
        type = in.readInt();
        hash = in.readString();
        groupId = in.readString();
        id=in.readString();
        parentId=in.readString();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getId() {
        return id;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeLong(current);
        dest.writeInt(type);
        dest.writeString(hash);
        dest.writeString(groupId);
        dest.writeString(id);
        dest.writeString(parentId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Raw Creator whose overrides delegate to parse and create, so createFromParcel builds a
     * SubTask from the Parcel and newArray returns a SubTask array of the given length.
     */
    public static final Parcelable.Creator<SubTask> CREATOR = new Parcelable.Creator() {
        public SubTask parse(Parcel in) {
            return new SubTask(in);
        }

        public SubTask[] create(int size) {
            return new SubTask[size];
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
