// Stands in for the face SDK's verify status: only the verify mode that the server names is used.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE
    }
}
