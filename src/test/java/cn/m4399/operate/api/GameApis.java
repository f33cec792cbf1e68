package cn.m4399.operate.api;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.example.Example;

/** The game's side of the game APIs in tests: callbacks that print what they get. */
final class GameApis {
    private GameApis() {
    }

    static <T> ResultCallback<T> print(final String name) {
        return new ResultCallback<T>() {
            @Override
            public void onResult(int code, String message, T data) {
                Example.print("callback " + name + " " + code + " " + (data instanceof List ? describe((List<?>) data) : message));
            }
        };
    }

    /** Achievements as "id step/target completed/all", ranking roles as "rank name score". */
    static String describe(List<?> items) {
        List<String> texts = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof UserInfo) {
                UserInfo a = (UserInfo) item;
                texts.add(a.id + " " + a.progress.step + "/" + a.targetStep + " " + a.rarity.completed + "/" + a.rarity.total);
            } else if (item instanceof RoleInfo) {
                RoleInfo r = (RoleInfo) item;
                texts.add(r.rank + " " + r.roleName + " " + r.score);
            } else if (item instanceof RankingInfo) {
                texts.add(((RankingInfo) item).rankingId);
            }
        }
        return texts.toString();
    }
}
