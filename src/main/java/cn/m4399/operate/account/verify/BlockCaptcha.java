/*
 * Turns a slider captcha response into two bitmaps and an id. isSuccess accepts the response only
 * when its code field is 100, and parse decodes the base64 img and img2 fields and keeps
 * captchaId.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

class BlockCaptcha implements ResponseParser {

    Bitmap sliceImage;
    Bitmap pieceImage;
    String captchaId;

    @Override
    public boolean isSuccess(int errNo, JSONObject json) {
        return json.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        //Slice
        byte[] sliceBuff = Base64.decode(json.optString("img"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(sliceBuff, 0, sliceBuff.length);
        // Only the top third of the decoded image is kept as the slice. For a 300x450 image, the
        // slice is 300x150, cut from the top-left corner.
        sliceImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() / 3);

        //Piece
        byte[] pieceBuff = Base64.decode(json.optString("img2"), Base64.DEFAULT);
        pieceImage = BitmapFactory.decodeByteArray(pieceBuff, 0, pieceBuff.length);
        captchaId = json.optString("captchaId");
    }
}
