/*
 * Drives ActionLauncher through the Example harness: each action is built from JSON, launched on
 * the example game and followed by a short settle, and the harness's printed lines then show what
 * it did. It covers a toast, an outer link opened as a VIEW intent, an app action that falls back
 * to a popup, and an app fallback that also fails.
 */
package cn.m4399.operate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Server actions by type, and the fallback an app action takes when nothing resolves it. */
@RunWith(RobolectricTestRunner.class)
public class ActionTypesTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void actionsRunByTypeAndFallBack() throws Exception {
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init");
        // Each action copies this trace through toString, so its own puts never change the shared
        // object.
        JSONObject trace = new JSONObject().put("intent_external_trace", "t").put("location", "l");
        assertEquals(36, launch("toast", new JSONObject(trace.toString()).put("prompt", "已领取"), null, null));
        assertNotNull(example.line("toast 已领取"));
        assertEquals(33, launch("outer_link", new JSONObject(trace.toString()).put("url", "http://vendor.example/a.html"), null, null));
        assertNotNull(example.line("intent android.intent.action.VIEW http://vendor.example/a.html"));
        // vendor.example is not installed, so the popup fallback shows a MessageDialog with its
        // title.
        launch("app", new JSONObject(trace.toString()).put("action", "vendor.example.OPEN").put("package", "vendor.example"),
                "popup", new JSONObject(trace.toString()).put("title", "未安装").put("prompt", "请先安装应用")
                        .put("positive_text", "好").put("negative_text", "取消"));
        assertNotNull(example.line("dialog MessageDialog 未安装"));
        // A fallback that is an app nothing resolves either ends there.
        launch("app", new JSONObject(trace.toString()).put("action", "vendor.example.OPEN").put("package", "vendor.example"),
                "app", new JSONObject(trace.toString()).put("action", "vendor.example.VIEW").put("package", "vendor.example"));
    }

    private int launch(String type, JSONObject args, String fallback, JSONObject fallbackArgs) throws Exception {
        ActionLauncher.ActionInfo action = new ActionLauncher.ActionInfo();
        // putOpt skips null values, so a launch without a fallback leaves both fallback keys out.
        action.parse(new JSONObject().put("key", "k").put("action_type", type).put("action_args", args)
                .putOpt("fallback_type", fallback).putOpt("fallback_args", fallbackArgs));
        int code = ActionLauncher.launch(example.game(), action);
        // Lets posted UI work run for 300 ms so its lines are printed before the caller checks
        // them.
        example.settle(300);
        return code;
    }
}
