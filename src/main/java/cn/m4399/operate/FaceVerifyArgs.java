/*
 * Holds the arguments for a face-verification session, read from a server response, and turns them
 * into the forms other code needs. The response parser contract is used in order: isSuccess
 * records the response code, and parse then branches on that stored code. Code 200 fills the full
 * set of session arguments, while code 201 fills only the verification outcome. After parsing,
 * toBundle and toInputData package the fields for the face SDK, and toParams packages them as
 * request parameters.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

import cn.m4399.operate.result.Params;

public class FaceVerifyArgs implements ResponseParser {
    /**
     * This is mutable and static; each instance copies it into verifyMode when constructed, so
     * changing it affects only objects created afterwards.
     */
    public static FaceVerifyStatus.Mode defaultVerifyMode = FaceVerifyStatus.Mode.GRADE;
    public String faceId;
    public String agreementNo;
    public String openApiAppId;
    public String openApiAppVersion;
    public String openApiNonce;
    public String openApiUserId;
    public String openApiSign;
    /**
     * This starts from defaultVerifyMode and is replaced only when parse runs for a code-200
     * response.
     */
    private FaceVerifyStatus.Mode verifyMode = defaultVerifyMode;
    public String keyLicence;
    /**
     * code is written by isSuccess and read by parse. verifySuccess is set only for code 201 and
     * otherwise stays 0.
     */
    public int code, verifySuccess;

    /**
     * The input data is built from the current fields, so this gives a usable bundle only after
     * parse has filled them. The success and fail pages are always switched off here, while
     * language, colour, video and voice come from options.
     */
    public Bundle toBundle(FaceVerifyOptions options) {
        Bundle bundle = new Bundle();
        WbCloudFaceVerifySdk.InputData inputData = toInputData();
        bundle.putSerializable("inputData", inputData);
        bundle.putString("WBFaceVerifyLanguage", options.language);
        bundle.putBoolean("showSuccessPage", false);
        bundle.putBoolean("showFailPage", false);
        bundle.putString("colorMode", options.color);
        bundle.putBoolean("videoUpload", options.recordVideo);
        bundle.putBoolean("playVoice", options.playVoice);
        bundle.putString("customerLongTip", "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！");
        bundle.putString("compareType", "idCard");
        bundle.putBoolean("isEnableLog", false);
        return bundle;
    }

    /**
     * Only six fields are checked. openApiAppVersion, openApiNonce and verifyMode may still be
     * empty when this returns true.
     */
    public boolean isComplete() {
        return !TextUtils.isEmpty(faceId)
                && !TextUtils.isEmpty(agreementNo)
                && !TextUtils.isEmpty(openApiAppId)
                && !TextUtils.isEmpty(openApiUserId)
                && !TextUtils.isEmpty(openApiSign)
                && !TextUtils.isEmpty(keyLicence);
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // A missing or non-numeric code reads as 0, which matches neither branch and so fails.
        code = json.optInt("code");
        if (code == 201) return true;
        if (code == 200) {
            // For code 200, JsonChecker checks that result and its faceId and agreementNo entries
            // are non-empty. Code 201 needs no payload check.
            return new JsonChecker()
                    .requireNonEmpty("result")
                    .requireNonEmpty("result", "faceId")
                    .requireNonEmpty("result", "agreementNo")
                    .check(json);
        }
        return false;
    }

    @Override
    public void parse(JSONObject json) {
        if (code == 200) {
            faceId = json.optString("faceId");
            agreementNo = json.optString("agreementNo");
            openApiAppId = json.optString("openApiAppId");
            openApiAppVersion = json.optString("openApiAppVersion");
            openApiNonce = json.optString("openApiNonce");
            openApiUserId = json.optString("openApiUserId");
            openApiSign = json.optString("openApiSign");
            // A missing key falls back to "GRADE", but any value that is not an exact Mode
            // constant name, including "", makes valueOf throw IllegalArgumentException out of
            // parse.
            verifyMode = FaceVerifyStatus.Mode.valueOf(json.optString("verifyMode", "GRADE"));
            keyLicence = json.optString("keyLicence");
        } else if (code == 201) {
            // A missing isSuccess key reads as 0.
            verifySuccess = json.optInt("isSuccess");
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + openApiAppId + '\'' +
                ", openApiAppVersion='" + openApiAppVersion + '\'' +
                ", openApiNonce='" + openApiNonce + '\'' +
                ", openApiUserId='" + openApiUserId + '\'' +
                ", openApiSign='" + openApiSign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + verifySuccess +
                '}';
    }

    /**
     * verifyMode is sent as its enum name, for example "GRADE", and verifySuccess as decimal text
     * such as "1".
     */
    public Params<String, String> toParams() {
        return new Params<String, String>()
                .with("faceId", faceId)
                .with("agreementNo", agreementNo)
                .with("openApiAppId", openApiAppId)
                .with("openApiAppVersion", openApiAppVersion)
                .with("openApiNonce", openApiNonce)
                .with("openApiUserId", openApiUserId)
                .with("openApiSign", openApiSign)
                .with("verifyMode", String.valueOf(verifyMode))
                .with("keyLicence", keyLicence)
                .with("isSuccess", String.valueOf(verifySuccess));
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        // The arguments are positional, so their order must match the InputData constructor.
        return new WbCloudFaceVerifySdk.InputData(faceId, agreementNo, openApiAppId, openApiAppVersion,
                openApiNonce, openApiUserId, openApiSign, verifyMode, keyLicence);
    }
}
