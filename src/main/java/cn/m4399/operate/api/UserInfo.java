package cn.m4399.operate.api;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String nickname;

    public String avatar;

    public boolean verified;

    public int age;

    public UserAddress address;

    public UserPoints points;

    public static class UserPoints implements Serializable {
        public int available;

        public int total;
    }

    public static class UserAddress implements Serializable {
        public String province;

        public String city;
    }
}
