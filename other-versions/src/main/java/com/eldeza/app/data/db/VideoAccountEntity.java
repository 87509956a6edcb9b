/*
 * Holds one stored video account as an immutable value of seven fields: id, platform, cookie,
 * nickname, update time, primary flag and remark. Equality, hashing and toString cover every
 * field, so two entities that differ only in cookie are unequal, and copyWithCookie builds exactly
 * such a variant. Through AccountRecord, other code sees the id, nickname, primary flag and remark
 * getters.
 */
package com.eldeza.app.data.db;

import a1.StringBuilders;

import bb.AccountRecord;

import h6.PrimitiveHash;

import lc.Intrinsics;

import rb.DataClassHelpers;

public final class VideoAccountEntity implements AccountRecord {
    public static final int $stable = 0;
    private final String id;
    private final String platform;
    private final String cookie;
    private final String nickname;
    private final long updatedAt;
    private final boolean isPrimary;
    private final String remark;

    /**
     * Parameter order differs from field order: updatedAt comes first and isPrimary last, so
     * positional callers such as copyWithCookie must follow this order, not the field layout.
     */
    public VideoAccountEntity(long updatedAt, String id, String platform, String cookie, String nickname, String remark, boolean isPrimary) {
        // Each string argument goes through a check carrying its own parameter name, and all five
        // checks run before any field is assigned.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(platform, "platform");
        Intrinsics.checkNotNullParameter(cookie, "cookie");
        Intrinsics.checkNotNullParameter(nickname, "nickname");
        Intrinsics.checkNotNullParameter(remark, "remark");
        this.id = id;
        this.platform = platform;
        this.cookie = cookie;
        this.nickname = nickname;
        this.updatedAt = updatedAt;
        this.isPrimary = isPrimary;
        this.remark = remark;
    }

    @Override
    public final String getId() {
        return this.id;
    }

    public final String getPlatform() {
        return this.platform;
    }

    public final String getCookie() {
        return this.cookie;
    }

    @Override
    public final String getNickname() {
        return this.nickname;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    @Override
    public final boolean isPrimary() {
        return this.isPrimary;
    }

    @Override
    public final String getRemark() {
        return this.remark;
    }

    // Returns a copy of the given entity with only the cookie replaced.
    public static VideoAccountEntity copyWithCookie(VideoAccountEntity entity, String cookie) {
        // Only the new cookie is checked; the source entity is read directly, so a null entity
        // fails on the first field access with a NullPointerException.
        Intrinsics.checkNotNullParameter(cookie, "cookie");
        String id = entity.id;
        String platform = entity.platform;
        String nickname = entity.nickname;
        long updatedAt = entity.updatedAt;
        boolean isPrimary = entity.isPrimary;
        String remark = entity.remark;
        return new VideoAccountEntity(updatedAt, id, platform, cookie, nickname, remark, isPrimary);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument fails this instanceof test, so equals(null) returns false without
        // touching any field.
        if (!(o instanceof VideoAccountEntity)) {
            return false;
        }
        VideoAccountEntity entity = (VideoAccountEntity) o;
        if (!Intrinsics.areEqual(id, entity.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(platform, entity.platform)) {
            return false;
        }
        if (!Intrinsics.areEqual(cookie, entity.cookie)) {
            return false;
        }
        if (!Intrinsics.areEqual(nickname, entity.nickname)) {
            return false;
        }
        // Primitive fields compare by value here instead of going through the helper.
        if (updatedAt != entity.updatedAt) {
            return false;
        }
        if (isPrimary != entity.isPrimary) {
            return false;
        }
        if (!Intrinsics.areEqual(remark, entity.remark)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The fold starts from id's hash times 31 and passes 31 to each helper as it takes
        // platform, cookie, nickname, updatedAt and isPrimary in turn; remark's hash is added
        // last, outside the chain.
        int result = PrimitiveHash.hashBoolean(PrimitiveHash.hashLong(DataClassHelpers.hashString(DataClassHelpers.hashString(DataClassHelpers.hashString(id.hashCode() * 31, platform, 31), cookie, 31), nickname, 31), 31,
                updatedAt), 31, isPrimary);
        return remark.hashCode() + result;
    }

    @Override
    public final String toString() {
        String id = this.id;
        String platform = this.platform;
        String cookie = this.cookie;
        String nickname = this.nickname;
        long updatedAt = this.updatedAt;
        boolean isPrimary = this.isPrimary;
        String remark = this.remark;
        // For id a, platform b, cookie c, nickname d, updatedAt 5, primary true and remark e, the
        // result is VideoAccountEntity(id=a, platform=b, cookie=c, nickname=d, updatedAt=5,
        // isPrimary=true, remark=e).
        StringBuilder builder = DataClassHelpers.startBuilder("VideoAccountEntity(id=", id, ", platform=", platform, ", cookie=");
        StringBuilders.appendAll(builder, cookie, ", nickname=", nickname, ", updatedAt=");
        builder.append(updatedAt);
        builder.append(", isPrimary=");
        builder.append(isPrimary);
        builder.append(", remark=");
        builder.append(remark);
        builder.append(")");
        return builder.toString();
    }
}
