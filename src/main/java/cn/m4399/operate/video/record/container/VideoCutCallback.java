/*
 * Completes a trim started by VideoCutTask: on success it deletes the full-length source and makes
 * a thumbnail of the trimmed file; on failure both files stay.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

class VideoCutCallback implements ResponseCallback<Void> {

    final VideoCutTask task;

    VideoCutCallback(VideoCutTask task) {
        this.task = task;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            FileUtils.deleteFile(task.src);
            task.container.recordStorage.generateThumbnail(task.dest, 2);
        }
    }
}
