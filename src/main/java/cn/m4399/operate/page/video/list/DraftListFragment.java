/*
 * Lists saved draft recordings in one column on top of the shared record list screen. The base
 * class loads and filters the records this class supplies and builds the grid. This subclass then
 * adds a navigation bar whose edit button toggles edit mode. Its row holder shows each draft's
 * last update time and hides the divider under the last valid row.
 */
package cn.m4399.operate.page.video.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.BindableItem;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.ui.video.share.StorageModel;
import cn.m4399.operate.ui.base.NavigationBar;
import cn.m4399.operate.video.record.container.RecordContainer;

@RequiresApi(api = 21)
public class DraftListFragment extends RecordVideoListFragment {
    @Override
    protected int getLayoutId() {
        return ResourceIds.layoutId("m4399_record_list_drafts_fragment");
    }

    @Override
    public Class<? extends BindableItem<StorageModel>> getItemClass() {
        return DraftItemHolder.class;
    }

    @Override
    public StorageModel[] getItems() {
        // Returns the records storage reports as valid; the base class still drops any whose video
        // file is missing before showing them.
        return RecordContainer.getInstance().recordStorage.listValidRecords();
    }

    @Override
    protected void initViews() {
        // Must run first: the base class loads items and builds the grid, so items.size() below
        // already reflects the filtered list.
        super.initViews();

        new NavigationBar(rootView)
                .setTitle(ResourceIds.stringId("m4399_record_my_video_drafts"))
                .addTools(ResourceIds.layoutId("m4399_record_list_nav_right_multiple_text")
                        , new NavigationBar.NavButton(ResourceIds.viewId("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Passing true makes an empty list ignore the tap; the
                                        // base class flips the mode from the current indicator
                                        // visibility, so the same button both enters and cancels
                                        // edit mode.
                                        setEditMode(true);
                                    }
                                }))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });
        setNavState(items.size(), ResourceIds.viewId("m4399_record_id_nav_tv_edit"));
        // Recomputes the static validCount that DraftItemHolder reads to find the last row.
        syncItems();
    }

    @Override
    public int getColumnCount() {
        // Besides the grid layout, refreshItems compares each record's type with this value and
        // drops one whose type differs, so 1 also decides which records stay in this list.
        return 1;
    }

    @Override
    public int getItemLayoutId() {
        return ResourceIds.layoutId("m4399_record_list_drafts_item");
    }

    private static class DraftItemHolder extends RecordItemHolder {
        TextView timeView;
        View divider;

        @Override
        protected void bindData(int position, StorageModel storageModel) {
            super.bindData(position, storageModel);

            timeView.setText(StringKit.formatDate(storageModel.getUpdatedAt(), "yyyy-MM-dd HH:mm:ss"));
            // validCount comes from syncItems; with 3 valid drafts, position 2 hides its divider
            // so the last row has none.
            divider.setVisibility(position == validCount - 1 ? View.GONE : View.VISIBLE);
        }

        @Override
        protected void setupView(View view) {
            super.setupView(view);

            timeView = view.findViewById(ResourceIds.viewId("m4399_record_drafts_item_edit_time"));
            divider = view.findViewById(ResourceIds.viewId("m4399_id_divider"));
        }
    }
}
