package cn.m4399.operate;

import android.app.Activity;

/**
 * Entry of fused face verification for the anti-addiction popups, the exit popups and the user
 * center page.
 */
public class OperateFacade {

    /**
     * The callback gets the code, the message and the order number.
     */
    public static void loginWithCredentials(Activity activity, String gameKey, String uid, String orderNo,
                                            ResultCallback<String> callback) {
        if (FaceVerify.getInstance().getConfig() == null) {
            FaceVerifier.init(activity, new FvClient(gameKey, FvClient.TYPE_PRIMARY));
        }
        FaceVerifier.startFaceVerify(activity, new WorkOrder(uid, orderNo), callback);
    }
}
