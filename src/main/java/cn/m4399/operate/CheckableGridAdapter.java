package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter for grids and lists that creates a BindableItem holder for each row by reflection and
 * marks one checked row through the AbsListView's checked-item state. An optional filter disables
 * rows that fail it and dims them to 0.8 alpha. applyFilter checks the first row that passes both
 * the stored filter and the predicate given to it.
 */
public class CheckableGridAdapter<M> extends BaseAdapter {
    private final AbsListView listView;
    private final List<M> items;
    /**
     * When null, every row is enabled.
     */
    private Predicate<M> filter;
    private final Class<? extends BindableItem<M>> itemViewClass;
    private final int itemLayoutRes;

    public CheckableGridAdapter(AbsListView lv, List<M> items, Class<? extends BindableItem<M>> viewClass, int layoutId) {
        this.listView = lv;
        this.items = items;
        itemViewClass = viewClass;
        itemLayoutRes = layoutId;
    }

    public void setCheckedPosition(int position) {
        listView.setItemChecked(position, true);
        notifyDataSetChanged();
    }

    public void applyFilter(Predicate<M> filter) {
        for (int i = 0; i < items.size(); ++i) {
            M item = items.get(i);
            // The stored filter must also pass, so a disabled row is never chosen; the loop stops
            // at the first match.
            if ((this.filter == null || this.filter.test(item)) && filter.test(item)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
    }

    public void addItems(List<M> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the row id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BindableItem<M> view;
        if (convertView == null) {
            view = Instantiator.newInstance(itemViewClass);
            if (view != null) {
                convertView = view.createView(itemLayoutRes);
            }
        } else {
            // A reused row's holder is read from its tag; a row without a holder of this class is
            // returned without rebinding.
            Object holder = convertView.getTag();
            if (itemViewClass.isInstance(holder)) {
                view = itemViewClass.cast(holder);
            } else {
                view = null;
            }
        }

        if (view != null) {
            convertView.setAlpha(isEnabled(position) ? 1.0f : 0.8f);
            convertView.setEnabled(isEnabled(position));
            // The checked state is read from the parent on every bind, so the notifyDataSetChanged
            // call in setCheckedPosition redraws the selection.
            boolean checked = ((AbsListView) parent).getCheckedItemPosition() == position;

            View targetView = convertView.findViewById(ResourceIds.getId("m4399_item_view_container"));
            if (targetView != null) {
                targetView.setSelected(checked);
            }
            view.bindData(position, getItem(position));
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return filter == null || filter.test(getItem(position));
    }

    public void setFilter(Predicate<M> filter) {
        this.filter = filter;
    }
}
