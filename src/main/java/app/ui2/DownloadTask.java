/*
 * Immutable record of one download: task id, URL, version string, integer code, package name,
 * display name and icon. Equality, hashing and toString cover all seven fields, so two tasks with
 * identical values count as the same entry in sets and maps.
 */
package app.ui2;

import java.util.Objects;

public final class DownloadTask {
    public final long taskId;
    public final String url;
    public final String version;
    public final int code;
    public final String pkgName;
    public final String name;
    public final String icon;

    public DownloadTask(long taskId, String url, String version, int code, String pkgName, String name, String icon) {
        this.taskId = taskId;
        this.url = url;
        this.version = version;
        this.code = code;
        this.pkgName = pkgName;
        this.name = name;
        this.icon = icon;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadTask)) {
            return false;
        }
        DownloadTask downloadTask = (DownloadTask) obj;
        return this.taskId == downloadTask.taskId && Objects.equals(this.url, downloadTask.url) && Objects.equals(this.version, downloadTask.version) && this.code == downloadTask.code && Objects.equals(this.pkgName, downloadTask.pkgName) && Objects.equals(this.name, downloadTask.name) && Objects.equals(this.icon, downloadTask.icon);
    }

    public final int hashCode() {
        // Each field is folded in with a multiply-by-31 chain, id first and icon last. Unlike
        // equals, which compares through Objects.equals, this calls hashCode on every String field
        // directly, so hashing needs all five strings non-null.
        int result = Long.hashCode(this.taskId) * 31;
        result = (this.url.hashCode() + result) * 31;
        result = (this.version.hashCode() + result) * 31;
        result = (Integer.hashCode(this.code) + result) * 31;
        result = (this.pkgName.hashCode() + result) * 31;
        result = (this.name.hashCode() + result) * 31;
        return this.icon.hashCode() + result;
    }

    /**
     * The id field is labelled id rather than taskId in the output.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("DownloadTask(id=");
        sb.append(this.taskId);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", version=");
        sb.append(this.version);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", pkgName=");
        sb.append(this.pkgName);
        sb.append(", name=");
        sb.append(this.name);
        return sb.append(", icon=").append(this.icon).append(")").toString();
    }
}
