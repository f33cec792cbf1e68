/*
 * Plain holder for profile lists (tasks, boxes, generic items and levels), plus a total count and
 * a hasMore flag. The lists start empty, so callers can add to them at once. Each item class
 * extends TripleHolder and passes it an icon, a title and a third string.
 */
package cn.m4399.operate.api;

import java.util.ArrayList;
import java.util.List;

public class ProfileData {
    public static class LevelItem extends TripleHolder {
        public int level;

        /**
         * levelText goes to TripleHolder while the numeric level is kept here.
         */
        public LevelItem(String icon, String title, String levelText, int level) {
            super(icon, title, levelText);
            this.level = level;
        }
    }

    public static class TaskItem extends TripleHolder {
        public String taskName;
        public String taskUrl;
        public boolean done;

        /**
         * status is a Boolean unboxed into done, so null throws NullPointerException; the same
         * holds for BoxItem's status.
         */
        public TaskItem(String icon,
                        Boolean status,
                        String task,
                        String url,
                        String title,
                        String key) {
            super(icon, title, key);
            done = status;
            taskName = task;
            taskUrl = url;
        }
    }

    public static class BoxItem extends TripleHolder {
        public String boxName;
        public boolean opened;

        public BoxItem(String icon, String box, String title, String key, Boolean status) {
            super(icon, title, key);
            boxName = box;
            opened = status;
        }
    }

    public boolean hasMore;
    public List<TaskItem> tasks = new ArrayList<>();
    public List<BoxItem> boxes = new ArrayList<>();
    public List<TripleHolder> items = new ArrayList<>();
    public List<LevelItem> levels = new ArrayList<>();
    public int total;
}
