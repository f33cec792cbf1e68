/*
 * Talks to the cloud archive service. Each request builds a JSON payload of game key, certificate
 * hash, channel id and user fields, encrypts it with the shared PayloadEncryptor cipher and posts
 * it to its endpoint. A non-success result becomes an exception. For fetch and list, a successful
 * body is signature-checked, AES-decrypted and parsed into ErrorInfo objects. The constructor must
 * run first, because it sets up the cipher that both encryption and decryption use.
 */
package cn.m4399.operate.service.archive;

import androidx.annotation.NonNull;

import cn.m4399.operate.CryptoHelper;
import cn.m4399.operate.ErrorInfo;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PayloadEncryptor;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.TextTriple;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ArchiveApi {
    private static final String BASE_URL = "https://archive.cloud-save.example/archive/api/";
    private static final String GET_URL = BASE_URL + "get";
    private static final String LIST_URL = BASE_URL + "list";
    private static final String SAVE_URL = BASE_URL + "save";

    /**
     * Initializes a process-wide singleton cipher, so the key of the most recently constructed
     * ArchiveApi applies to every request.
     */
    ArchiveApi(@NonNull String publicKey) {
        PayloadEncryptor.INSTANCE.initCipher(publicKey);
    }

    @NonNull
    private JSONObject decryptResponse(@NonNull ArchiveResponse response)
            throws GeneralSecurityException, JSONException {
        String data = response.data;
        String sign = response.sign;
        CryptoHelper cipher = PayloadEncryptor.INSTANCE.getCipher();

        // The signature is checked on the still-encrypted data before any decryption. A mismatch
        // raises SignatureException, a GeneralSecurityException subtype, with a localized message.
        if (!cipher.verifySignature(data, sign)) {
            throw new SignatureException(
                    ResourceIds.getString(ResourceIds.getResourceId("m4399_cloud_archive_signature_error")));
        }

        String decryptedOrg = cipher.aesDecrypt(data);
        return new JSONObject(decryptedOrg);
    }

    /**
     * Always throws and never returns: callers invoke it only on failure and rely on it to skip
     * response parsing. Special-code results become an IOException with a network error text; all
     * others become an ArchiveException with the server's code and message.
     */
    private void throwIfFailed(@NonNull Result<ArchiveResponse> result)
            throws IOException, ArchiveException {
        if (result.isSpecialCode()) {
            throw new IOException(ResourceIds.getString(ResourceIds.getResourceId("m4399_cloud_archive_network_error")));
        }

        throw new ArchiveException(result.getCode(), result.getMessage());
    }

    @NonNull
    public ErrorInfo fetchArchive(@NonNull TextTriple user, int index)
            throws GeneralSecurityException, JSONException, ArchiveException, IOException {
        // user.first is sent as uid and user.second as state; ArchiveManager checks that both are
        // non-empty before calling.
        String payload = new JSONObject()
                .put("gamekey", OperateSdk4.getInstance().getAccountCallback().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getChannelId())
                .put("uid", user.first)
                .put("state", user.second)
                .put("index", index)
                .toString();
        Result<ArchiveResponse> result = ApiRequest.post()
                .setUrl(GET_URL)
                .setBody(PayloadEncryptor.INSTANCE.encryptPayload(payload))
                .execute(ArchiveResponse.class);
        if (!result.isSuccess()) {
            throwIfFailed(result);
        }

        // Even after a successful result, a body that fails the signature check or JSON parsing
        // still throws here, from decryptResponse.
        return parseArchive(decryptResponse(result.getData()));
    }

    @NonNull
    public ErrorInfo parseArchive(@NonNull JSONObject response) throws JSONException {
        // Every key is required: getInt and getString throw JSONException when a key is missing or
        // an int field cannot be read as a number, so a partial archive fails the whole fetch.
        int index = response.getInt("index");
        String title = response.getString("title");
        int updateTime = response.getInt("updateTime");
        String data = response.getString("data");
        return new ErrorInfo(index, title, updateTime, data);
    }

    @NonNull
    public List<ErrorInfo> fetchArchiveList(@NonNull TextTriple user)
            throws GeneralSecurityException, JSONException, ArchiveException, IOException {
        String payload = new JSONObject()
                .put("gamekey", OperateSdk4.getInstance().getAccountCallback().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getChannelId())
                .put("uid", user.first)
                .put("state", user.second)
                .toString();
        Result<ArchiveResponse> result = ApiRequest.post()
                .setUrl(LIST_URL)
                .setBody(PayloadEncryptor.INSTANCE.encryptPayload(payload))
                .execute(ArchiveResponse.class);
        if (!result.isSuccess()) {
            throwIfFailed(result);
        }

        return parseArchiveList(decryptResponse(result.getData()));
    }

    public void uploadArchive(@NonNull TextTriple user, @NonNull ErrorInfo archive)
            throws GeneralSecurityException, JSONException, ArchiveException, IOException {
        // The ErrorInfo fields map onto wire names: code is sent as index, message as title and
        // detail as data.
        String payload = new JSONObject()
                .put("gamekey", OperateSdk4.getInstance().getAccountCallback().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getChannelId())
                .put("uid", user.first)
                .put("state", user.second)
                .put("index", archive.code)
                .put("title", archive.message)
                .put("data", archive.detail)
                .toString();
        Result<ArchiveResponse> result = ApiRequest.post()
                .setUrl(SAVE_URL)
                .setBody(PayloadEncryptor.INSTANCE.encryptPayload(payload))
                .execute(ArchiveResponse.class);
        // On success the response body is neither verified nor decrypted; returning normally is
        // the only success signal.
        if (!result.isSuccess()) {
            throwIfFailed(result);
        }
    }

    @NonNull
    public List<ErrorInfo> parseArchiveList(@NonNull JSONObject response) throws JSONException {
        List<ErrorInfo> archives = new ArrayList<>();
        // A missing list key throws, while an empty array yields an empty list.
        JSONArray archiveList = response.getJSONArray("list");
        for (int i = 0, len = archiveList.length(); i < len; i++) {
            JSONObject object = archiveList.getJSONObject(i);
            int index = object.getInt("index");
            String title = object.getString("title");
            int updateTime = object.getInt("updateTime");
            // List entries carry no archive data
            archives.add(new ErrorInfo(index, title, updateTime, null));
        }
        return archives;
    }
}
