/*
 * Holds an immutable snapshot of a user's identity, credentials and verification state, and is
 * marked Serializable. Every field is final, so a changed user needs a new instance. The
 * no-argument constructor gives empty strings, level 0 and false flags. The full constructor takes
 * state before session, and callers must match that order because both are strings.
 */
package cn.m4399.operate;

import java.io.Serializable;

/** 用户信息 */
public final class UserInfo implements Serializable {
    private final String uid;
    private final String name;
    private final String token;
    private final String session;
    private final String state;
    private final boolean adult;
    private final int level;
    private final boolean verified;

    public UserInfo() {
        this.uid = "";
        this.name = "";
        this.token = "";
        this.state = "";
        this.session = "";
        this.adult = false;
        this.level = 0;
        this.verified = false;
    }

    public UserInfo(
            String uid,
            String name,
            String token,
            String state,
            String session,
            boolean adult,
            int level,
            boolean verified
    ) {
        this.uid = uid;
        this.name = name;
        this.token = token;
        this.state = state;
        this.session = session;
        this.adult = adult;
        this.level = level;
        this.verified = verified;
    }

    public int getLevel() {
        return level;
    }

    /** 获取用户 id */
    public String getUid() {
        return uid;
    }

    @Override
    public @androidx.annotation.NonNull String toString() {
        // Lists only uid, name, token and state, leaving out session, adult, level and verified.
        return "User: [" + getUid() + "," + name + ", " + token + ", " + state + "]";
    }

    public boolean isVerified() {
        return verified;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getSession() {
        return session;
    }

    public String getState() {
        return state;
    }

    public boolean isAdult() {
        return adult;
    }
}
