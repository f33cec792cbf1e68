package cn.m4399.operate;

import android.view.View;

/**
 * Bindable item, for binding data.
 */
public abstract class BindableItem<M> {

    /**
     * Create a view for the item and tag it with this item.
     *
     * @param layoutId The layout id of this item.
     * @return The view.
     */
    public View createView(int layoutId) {
        // setupView runs before tagging. The tag lets a view be mapped back to the item that
        // created it.
        View view = OperateSdk2.inflateLayout(layoutId);
        setupView(view);
        view.setTag(this);

        return view;
    }

    /**
     * Setup the view, e.g: add event listener.
     *
     * @param view The new view to be set up.
     */
    protected abstract void setupView(final View view);

    /**
     * Bind data to the view.
     *
     * @param offset The offset of the item.
     * @param data   The bound data for the item.
     */
    protected abstract void bindData(final int offset, final M data);
}
