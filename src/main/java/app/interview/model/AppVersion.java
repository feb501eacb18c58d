/*
 * Version data read by Gson from the APP_VERSION and APP_UPDATE_TIME keys. Both values are kept as
 * raw strings, with no parsing or comparison.
 */
package app.interview.model;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public final class AppVersion {
    /**
     * 版本
     */
    @SerializedName("APP_VERSION")
    @Nullable
    public String version;

    /**
     * 更新时间
     */
    @SerializedName("APP_UPDATE_TIME")
    @Nullable
    public String updateTime;


    /**
     * Returns null when the reply had no APP_VERSION key.
     */
    @Nullable
    public final String getVersion() {
        return this.version;
    }

    public final void setVersion(@Nullable String version) {
        this.version = version;
    }

    @Nullable
    public final String getUpdateTime() {
        return this.updateTime;
    }

    public final void setUpdateTime(@Nullable String updateTime) {
        this.updateTime = updateTime;
    }

}
