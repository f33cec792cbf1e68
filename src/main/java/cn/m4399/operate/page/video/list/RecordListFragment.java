/*
 * Screen listing every stored recording, with a navigation bar holding an edit button and a drafts
 * button. Items come from listAllRecords on the container's record storage, and rows are built by
 * RecordItemHolder. updateEditState recomputes the drafts button's visibility and the nav state.
 * It runs after a delay on resume and again whenever the adapter reports a data change, through
 * the observer registered in initViews. interceptBack, also wired to the bar's return button,
 * restores the account callback's orientation and finishes the hosting activity.
 */
package cn.m4399.operate.page.video.list;

import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.BindableItem;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ui.video.share.StorageModel;
import cn.m4399.operate.ui.base.NavigationBar;
import cn.m4399.operate.video.record.container.RecordContainer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordListFragment extends RecordVideoListFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the navigation buttons a little later.
        getContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateEditState();
            }
        }, 800);
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper2.layoutId("m4399_record_list_my_video_fragment");
    }

    @Override
    public int getItemLayoutId() {
        return ResourceHelper2.layoutId("m4399_record_list_my_video_item");
    }

    @Override
    public Class<? extends BindableItem<StorageModel>> getItemClass() {
        return RecordItemHolder.class;
    }

    /**
     * Hides the drafts button unless edit mode is on and the list has items. It then sets the nav
     * state to 1 if any valid record still has its video file, and to 0 otherwise. For example,
     * with three valid records and no video files, the state stays 0.
     */
    public void updateEditState() {
        int ic2Cancel = ResourceHelper2.res2Id("m4399_record_id_nav_tv_drafts");
        setInvisible(ic2Cancel, !editMode || items.size() == 0);
        int to = 0;
        // Only whether at least one file exists matters, so the loop stops at the first match.
        for (StorageModel model : getContainer().recordStorage.listValidRecords()) {
            if (getContainer().recordStorage.hasVideoFile(model)) {
                to = 1;
                break;
            }
        }
        setNavState(to, ResourceHelper2.res2Id("m4399_record_id_nav_tv_drafts"));
    }

    @Override
    public int getColumnCount() {
        return 0;
    }

    @Override
    public StorageModel[] getItems() {
        return RecordContainer.getInstance().recordStorage.listAllRecords();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Setup for navigation bar.
        new NavigationBar(rootView).setTitle(ResourceHelper2.stringId
                ("m4399_record_menu_my_video"))
                .addTools(ResourceHelper2.layoutId("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.NavButton(ResourceHelper2.res2Id("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Entering edit mode shows the drafts button based on editMode
                                // alone, without the empty-list check that updateEditState
                                // applies.
                                setEditMode(true);
                                setInvisible(ResourceHelper2.res2Id("m4399_record_id_nav_tv_drafts"), !editMode);
                            }
                        }),

                        new NavigationBar.NavButton(ResourceHelper2.res2Id("m4399_record_id_nav_tv_drafts"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showFragment(new DraftListFragment(), true);
                            }
                        })
                ).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interceptBack();
            }
        });

        // Any adapter data change re-runs updateEditState, so the buttons follow the current
        // items.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEditState();
            }
        });

        // Default state.
        setNavState(items.size(), ResourceHelper2.res2Id("m4399_record_id_nav_tv_edit"));
    }

    @Override
    public boolean interceptBack() {

        // The orientation reported by the account callback is applied before the activity is
        // finished.
        setOrientation(OperateSdk4.getInstance().getAccountCallback().getOrientation());
        finishActivity2();

        // Returning true reports the back press as handled.
        return true;
    }
}
