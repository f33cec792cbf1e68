/*
 * Base screen that shows stored video records in a grid, with a checkbox edit mode for deleting
 * several at once. Subclasses supply the records, item holder, item layout and column count.
 * initViews loads the records that still have a video file, builds a CheckableGridAdapter over
 * them, and wires item taps, the delete button and the select-all box. items and checkedStates are
 * parallel lists that must stay the same length and index-aligned, and the static deleteCount
 * tracks how many entries are checked, which drives the delete button and select-all state. On
 * later resumes a delayed refresh prunes records against storage, and confirmDelete removes
 * checked records from storage and the list.
 */
package cn.m4399.operate.page.video.list;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.BindableItem;
import cn.m4399.operate.CheckableGridAdapter;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.component.OperateBaseFragment;
import cn.m4399.operate.ui.video.share.StorageModel;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RequiresApi(api = 21)
abstract class RecordVideoListFragment extends OperateBaseFragment {
    /**
     * Number of records from getItems that still have a video file, set by syncItems; static so
     * item holders can read it.
     */
    static int validCount;
    /**
     * Number of checked entries, kept in step with checkedStates by the checkbox listener,
     * select-all and the removal paths.
     */
    private static int deleteCount;
    /**
     * Bitmap cache measured in kilobytes, created in loadItems and emptied in onDestroy; being
     * static, it is shared by every instance of every subclass.
     */
    static LruCache<String, Bitmap> thumbnailCache;
    /**
     * Set in loadItems to decode at a quarter of the width and height, a sixteenth of the pixels.
     */
    static BitmapFactory.Options thumbnailOptions;
    List<StorageModel> items = new ArrayList<>();
    CheckableGridAdapter<StorageModel> adapter;
    boolean editMode;
    private boolean skipResume;
    private GridView gridView;
    private CheckBox selectAllBox;
    private TextView deleteButton;
    private List<Boolean> checkedStates = new ArrayList<>();

    public abstract StorageModel[] getItems();

    public abstract Class<? extends BindableItem<StorageModel>> getItemClass();

    public abstract int getItemLayoutId();

    public abstract int getColumnCount();

    RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }

    @Override
    protected void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        StatusBarHelper.applyImmersive(requireHostActivity());
        skipResume = true;
        // Must run before the adapter is built, because loadItems replaces items and checkedStates
        // with new lists and the adapter keeps the reference it is given; later code changes these
        // lists in place.
        loadItems();
        gridView = (GridView) findView(ResourceIds.viewId("m4399_record_video_grid_videos"));
        adapter = new CheckableGridAdapter<StorageModel>(gridView, items,
                getItemClass(), getItemLayoutId()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                CheckBox indicatorView = itemView.findViewById(ResourceIds.viewId("m4399_record_video_indicator"));
                indicatorView.setVisibility(editMode ? View.VISIBLE : View.GONE);

                // 1、先将原先的 listener 置空；2、更新数据（checkbox 的选中状态）；3、重新设置监听器（其中用到的是
                // 新传入的 position）。这样就可以避免之前的 listener.
                // 能标记选中状态的前提：checkedStates 数据总数要与 items 数据的一致，否则状态很难管理得很好
                indicatorView.setOnCheckedChangeListener(null);
                // Adds an unchecked entry when the view asks for the position one past the end of
                // checkedStates, keeping it as long as items.
                if (position == checkedStates.size()) {
                    checkedStates.add(false);
                }
                indicatorView.setChecked(checkedStates.get(position));
                // The listener captures this call's position, so a recycled row view updates the
                // entry for the row it now shows rather than an earlier one.
                indicatorView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        checkedStates.set(position, isChecked);
                        if (isChecked) {
                            // Every toggle moves the count by one, including toggles made from
                            // code through setChecked.
                            deleteCount++;
                        } else {
                            deleteCount--;
                        }
                        updateDeleteButton();
                    }
                });
                return itemView;
            }
        };
        gridView.setAdapter(adapter);
        // remove default list selector
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    CheckBox indicatorView = view.findViewById(ResourceIds.viewId("m4399_record_video_indicator"));
                    // Flipping the box fires its listener, which updates checkedStates and
                    // deleteCount.
                    indicatorView.setChecked(!indicatorView.isChecked());
                } else {
                    if (!AppCheck.isContextAlive(requireHostActivity())) {
                        return;
                    }

                    long now = SystemClock.elapsedRealtime();
                    // lastClickTime is updated on every tap, so taps at 0, 500 and 900 ms open the
                    // editor only for the first; a tap at 2000 ms would open it again.
                    if (now - lastClickTime > 1000) {
                        VideoEditLauncher.startVideoEdit(requireHostActivity(),
                                items.get(position).getMp4(),
                                getContainer().recordStorage.createVideoPath());
                    }
                    // Double-tap disabled
                    lastClickTime = now;
                }
            }
        });

        deleteButton = (TextView) findView(ResourceIds.viewId("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked the tap does nothing, so the dialog only appears with a
                // selection.
                if (deleteCount > 0) {
                    confirmDelete(adapter);
                }
            }
        });

        selectAllBox = (CheckBox) findView(ResourceIds.viewId("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            boolean checked;
            CheckBox box;

            @Override
            public void onClick(View v) {
                checked = selectAllBox.isChecked();
                // Only rows currently laid out have child views; the others pick up the new state
                // from checkedStates when the adapter builds them.
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    box = (CheckBox) gridView.getChildAt(i)
                            .findViewById(ResourceIds.viewId("m4399_record_video_indicator"));
                    box.setChecked(checked);
                }

                // Overwrites the count the per-row listeners changed above, since off-screen rows
                // had no view and fired no listener.
                if (checked) {
                    deleteCount = checkedStates.size();
                } else {
                    deleteCount = 0;
                }
                updateDeleteButton();
                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, checked);
                }
            }
        });

        // Toggles the empty-content view by whether any record was loaded.
        setInvisible(ResourceIds.viewId("m4399_record_video_empty_content"), items.size() == 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume right after initViews skips the delayed refresh
        if (!skipResume) {
            // Re-reads storage 800 ms after resuming, since records or files may have changed
            // while this screen was not resumed.
            getContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshItems();
                }
            }, 800);
        }
        skipResume = false;
    }

    @Override
    public void onDestroy() {
        // Make sure to clean
        if (thumbnailCache != null) {
            // Being static, the cache is dropped here for all instances; loadItems creates a new
            // one next time.
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }
        super.onDestroy();
    }

    /**
     * Counts into validCount the records from getItems that have a video file; the step below then
     * adds at most one entry per call, so 5 valid against 4 listed adds one, and 6 against 4 still
     * adds just one.
     */
    void syncItems() {
        validCount = 0;
        for (StorageModel storageModel : getItems()) {
            if (getContainer().recordStorage.hasVideoFile(storageModel)) {
                validCount++;
            }
        }

        // Prepend the first stored item when the storage holds more valid items than the list
        if (validCount > items.size()) {
            items.add(0, getItems()[0]);
            // Inserted at the same index so checkedStates stays aligned with items.
            checkedStates.add(0, false);
        }
    }

    /**
     * Disables and greys the nav view when size is 0, otherwise enables it with a ripple
     * background; for the edit button the label is edit unless the list is non-empty and edit mode
     * is on, when it reads cancel.
     */
    void setNavState(int size, int navId) {
        TextView tv = (TextView) findView(navId);
        tv.setClickable(size != 0);
        tv.setTextColor(ResourceIds.getColor(ResourceIds.colorId(size == 0
                ? "m4399_ope_color_bbbbbb" : "m4399_ope_color_333333")));
        tv.setBackground(size == 0 ? null
                : ResourceIds.getDrawable(ResourceIds.drawableId("m4399_ope_support_ripple_border_radius_grey")));

        if (navId == ResourceIds.viewId("m4399_record_id_nav_tv_edit")) {
            tv.setText(ResourceIds.getString(ResourceIds.stringId(
                    size == 0 || !editMode ? "m4399_record_video_edit" : "m4399_action_cancel")));
        }
    }

    /**
     * changed is true for a user toggle: it refuses to start on an empty list and unchecks visible
     * boxes when entering. confirmDelete passes false after deleting in edit mode, which turns
     * edit mode off. If the grid holds no indicator view, editMode comes out false.
     */
    void setEditMode(boolean changed) {
        if (items.size() <= 0 && changed) {
            return;
        }

        // Enter edit mode only when the indicators are currently hidden, otherwise leave it
        editMode = gridView
                .findViewById(ResourceIds.viewId("m4399_record_video_indicator")) != null
                && gridView
                .findViewById(ResourceIds.viewId("m4399_record_video_indicator"))
                .getVisibility() == View.GONE;
        setText2(ResourceIds.viewId("m4399_record_id_nav_tv_edit"),
                ResourceIds.getString(ResourceIds.stringId(editMode ? "m4399_action_cancel"
                        : "m4399_record_video_edit")));
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View childView = gridView.getChildAt(i);
            CheckBox indicatorView = childView.findViewById(ResourceIds.viewId("m4399_record_video_indicator"));
            indicatorView.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (editMode && changed) {
                // Unchecking fires the row listeners, which lower deleteCount for boxes that were
                // checked.
                indicatorView.setChecked(false);
            }
        }
        setInvisible(ResourceIds.viewId("m4399_record_video_rl_edit"), editMode);

        if (items.size() == 0) {
            // With no items the edit bar is forced into the state it has when editMode is false.
            setInvisible(ResourceIds.viewId("m4399_record_video_rl_edit"), false);
        }
        updateGridMargin();
        updateDeleteButton();
    }

    /**
     * Rebuilds items and checkedStates as fresh lists holding only records that have a video file.
     * It also resets deleteCount and edit mode and recreates the thumbnail cache and decode
     * options.
     */
    private void loadItems() {
        items = new ArrayList<>();
        checkedStates = new ArrayList<>();
        deleteCount = 0;
        for (StorageModel storageModel : getItems()) {
            if (getContainer().recordStorage.hasVideoFile(storageModel)) {
                items.add(storageModel);
                checkedStates.add(false);
            }
        }
        initThumbnailCache();
        thumbnailOptions = new BitmapFactory.Options();
        thumbnailOptions.inSampleSize = 4;

        editMode = false;
    }

    /**
     * Walks items and checkedStates together. Records whose video file is gone are deleted from
     * storage and removed from both lists, and deleteCount drops if they were checked. Among
     * records still present, the last one whose stored type differs from getColumnCount is
     * remembered and removed after the loop, only from the list. At most one such record is
     * removed per refresh.
     */
    private void refreshItems() {
        int idx = -1;
        Iterator<Boolean> sit = checkedStates.iterator();
        Iterator<StorageModel> ite = items.iterator();
        while (sit.hasNext() && ite.hasNext()) {
            boolean checked = sit.next();
            StorageModel sm = ite.next();
            if (getContainer().recordStorage.hasVideoFile(sm)) {
                if (getContainer().recordStorage.findRecord(
                        sm.getMp4()).getType() != getColumnCount()) {
                    idx = items.indexOf(sm);
                }
            } else {
                // Remove items which is not in existence
                if (checked) {
                    deleteCount--;
                }
                sit.remove();
                getContainer().recordStorage.deleteRecord(sm, true);
                ite.remove();
            }
        }
        if (idx != -1) {
            items.remove(idx);
            // remove(int) on a List<Boolean> returns the removed flag, so deleteCount drops only
            // when that entry was checked.
            if (checkedStates.remove(idx)) {
                deleteCount--;
            }
        }

        if (items.size() == 0) {
            setInvisible(ResourceIds.viewId("m4399_record_video_rl_edit"), false);
        } else {
            updateDeleteButton();
        }

        setInvisible(ResourceIds.viewId("m4399_record_video_empty_content"), items.size() == 0);
        setNavState(items.size(), ResourceIds.viewId("m4399_record_id_nav_tv_edit"));
        // Runs after the removals so validCount and any added record match current storage.
        syncItems();
        adapter.notifyDataSetChanged();
    }

    private void updateGridMargin() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        float height = editMode ? 48 : 0;
        int bottomMargin = ResourceIds.dpToPx(height);
        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottomMargin);
        gridView.setLayoutParams(lp);
    }

    private void confirmDelete(final CheckableGridAdapter<StorageModel> adapter) {
        new MessageDialog(requireHostActivity(),
                new BaseDialog.DialogBuilder()
                        .setTitleRes(ResourceIds.stringId("m4399_record_video_is_delete_title"))
                        .setNegativeButton(ResourceIds.stringId("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(ResourceIds.stringId("m4399_record_video_delete"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Advances both iterators in step so each flag stays
                                        // paired with its record, removing every checked pair and
                                        // deleting its record from storage.
                                        Iterator<Boolean> sit = checkedStates.iterator();
                                        Iterator<StorageModel> ite = items.iterator();
                                        while (sit.hasNext() && ite.hasNext()) {
                                            boolean checked = sit.next();
                                            StorageModel sm = ite.next();
                                            if (checked) {
                                                sit.remove();
                                                getContainer().recordStorage.deleteRecord(sm, true);
                                                ite.remove();
                                            }
                                        }
                                        // All checked entries are gone, so the count is reset
                                        // outright rather than decremented.
                                        deleteCount = 0;
                                        // Edit mode was on, so the visible indicators make this
                                        // call switch it off.
                                        setEditMode(false);
                                        setNavState(items.size(),
                                                ResourceIds.viewId("m4399_record_id_nav_tv_edit"));
                                        syncItems();
                                        setInvisible(ResourceIds.viewId(
                                                "m4399_record_video_empty_content"), items.size() == 0);
                                        adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                }),
                ResourceIds.stringId("m4399_record_video_is_delete_content")).show();
    }

    /**
     * Shows the count with green styling when anything is checked, otherwise the plain label in
     * grey, then brings the select-all box into line.
     */
    private void updateDeleteButton() {
        if (deleteCount > 0) {
            deleteButton.setText(ResourceIds.formatString(ResourceIds.stringId("m4399_record_video_delete_count")
                    , deleteCount));
            deleteButton.setTextColor(Color.WHITE);
            deleteButton.setBackgroundResource(ResourceIds.drawableId("m4399_ope_ripple_r4_green"));
        } else {
            deleteButton.setText(ResourceIds.stringId("m4399_record_video_delete"));
            deleteButton.setTextColor(Color.BLACK);
            deleteButton.setBackgroundResource(ResourceIds.drawableId("m4399_ope_shape_r4_gray"));
        }

        // Changing the select-all box from code does not run its click listener, so rows are left
        // as they are; it is ticked once every listed item is checked and cleared when none are or
        // the count no longer matches.
        if (deleteCount > 0 && deleteCount == items.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (deleteCount <= 0 || deleteCount != items.size() && selectAllBox.isChecked()) {
            selectAllBox.setChecked(false);
        }
    }

    static void initThumbnailCache() {
        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception.
        // Stored in kilobytes as LruCache takes an int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;
        // For a 256 MB heap, maxMemory is 262144 KB and the cache holds up to 65536 KB of bitmaps.
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }
}
