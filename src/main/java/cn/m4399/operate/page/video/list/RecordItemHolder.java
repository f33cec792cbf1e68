/*
 * Binds one stored recording to a list row, showing its thumbnail image and its formatted
 * duration. setupView must run first to look up the two views; bindData then fills them. Decoded
 * thumbnails are reused through a cache held statically by RecordVideoListFragment, keyed by
 * thumbnail path, with a file decode only on a cache miss.
 */
package cn.m4399.operate.page.video.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.BindableItem;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ui.video.share.StorageModel;
import cn.m4399.operate.video.record.container.RecordContainer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordItemHolder extends BindableItem<StorageModel> {
    private TextView durationView;
    private ImageView thumbnail2;

    @Override
    protected void bindData(int position, StorageModel model) {

        // The shared cache is created lazily by whichever row binds first, so it exists before the
        // get and put calls below.
        if (RecordVideoListFragment.thumbnailCache == null) RecordVideoListFragment.initThumbnailCache();

        Bitmap bitmap;
        if (RecordVideoListFragment.thumbnailCache.get(model.getThumbnail()) == null) {
            bitmap = BitmapFactory.decodeFile(model.getThumbnail(), RecordVideoListFragment.thumbnailOptions);
        } else {
            bitmap = RecordVideoListFragment.thumbnailCache.get(model.getThumbnail());
        }
        // When the decode fails, nothing is cached and the image view keeps whatever bitmap it
        // showed before.
        if (bitmap != null) {
            // This put also runs on a cache hit, storing the same bitmap again under the same path
            // key.
            RecordVideoListFragment.thumbnailCache.put(model.getThumbnail(), bitmap);
            thumbnail2.setImageBitmap(bitmap);
        }

        durationView.setText(RecordContainer.getInstance().recordStorage.formatDuration(
                model.getDuration()));
    }

    @Override
    protected void setupView(View holder) {
        thumbnail2 = (ImageView) holder.findViewById(ResourceHelper2.res2Id("m4399_record_video_thumbnail"));
        durationView = (TextView) holder.findViewById(ResourceHelper2.res2Id("m4399_record_video_item_duration"));
    }
}
