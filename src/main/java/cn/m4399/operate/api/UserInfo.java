package cn.m4399.operate.api;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String nickname;

    public String avatar;

    public boolean verified;

    public int age;

    public UserAddress address;

    public UserPoints points;

    // As an achievement: its id, name, whether it is hidden, the steps to reach it, how many
    // players have it (rarity) and the user's progress.
    public String id;

    public String name;

    public boolean hidden;

    public int targetStep;

    public UserPoints rarity;

    public UserAddress progress;

    public static class UserPoints implements Serializable {
        public int available;

        public int total;

        public int completed;
    }

    public static class UserAddress implements Serializable {
        public String province;

        public String city;

        // Completion time, "yyyy/MM/dd HH:mm:ss" or "0".
        public String time;

        public String step;
    }
}
