/*
 * Stores per-account flags for the floating ball in preferences. Each key is a fixed prefix plus
 * the current user's uid, and notice prompts also add the notice id, so every flag is tracked
 * separately per account. The uid is read from SdkCore on each call, so a user must be set before
 * any method runs. consumeFirstCreate and checkPromptOnce read a flag and set it in one call, so
 * each reports its first-time state only once.
 */
package cn.m4399.operate.assist;

import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.provider.SdkCore;

public class BallPrefs {
    private static final String KEY_HAS_CLICKED_BALL = "key_has_clicked_ball";
    private static final String KEY_HAS_PROMPT_NOTICE = "key_has_prompt_notice";
    private static final String KEY_FIRST_CREATE_BALL = "key_first_create_ball";
    private static final String KEY_HAS_CLICK_NEW_MSG = "key_has_click_new_msg";

    private String newMsgKey() {
        return KEY_HAS_CLICK_NEW_MSG + "_" + sdk().getUser().uid;
    }

    private SdkCore sdk() {
        return SdkCore.getInstance();
    }

    private String firstCreateKey() {
        return KEY_FIRST_CREATE_BALL + "_" + sdk().getUser().uid;
    }

    private String promptNoticeKey(String noticeId) {
        return KEY_HAS_PROMPT_NOTICE + "_" + sdk().getUser().uid + "_" + noticeId;
    }

    private String clickedBallKey() {
        return KEY_HAS_CLICKED_BALL + "_" + sdk().getUser().uid;
    }

    /**
     * Returns true only on the first call for the current uid. The default true is read once, then
     * false is written, so every later call reads false.
     */
    boolean consumeFirstCreate() {
        boolean first = PreferenceHelper.readBoolean(firstCreateKey(), true);
        if (first) {
            PreferenceHelper.writeBoolean(firstCreateKey(), false);
        }
        return first;
    }

    /**
     * Compares the given id with the id last stored by saveNewMsg. If nothing is stored, the null
     * default never equals id, so the result is false. id itself must not be null because equals
     * is called on it.
     */
    public boolean isNewMsgClicked(String id) {
        return id.equals(PreferenceHelper.readString(newMsgKey(), null));
    }

    void markShown() {
        PreferenceHelper.writeBoolean(clickedBallKey(), true);
    }

    void saveNewMsg(String id) {
        PreferenceHelper.writeString(newMsgKey(), id);
    }

    boolean isBallNotClicked() {
        return !PreferenceHelper.readBoolean(clickedBallKey(), false);
    }

    /**
     * Returns the previous flag value. For a given uid and notice id, the first call returns false
     * and marks the notice as prompted, and every later call returns true.
     */
    boolean checkPromptOnce(String noticeId) {
        boolean prompted = PreferenceHelper.readBoolean(promptNoticeKey(noticeId), false);
        if (!prompted) {
            PreferenceHelper.writeBoolean(promptNoticeKey(noticeId), true);
        }
        return prompted;
    }
}
