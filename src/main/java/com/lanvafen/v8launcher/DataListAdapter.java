/*
 * Lays out a RecyclerView list as an optional header at position 0, then the data rows of a
 * ListModel, then an optional load-more row, then an optional footer at the end. Every adapter
 * position is turned into a data index by subtracting the header count. Header, footer, load-more
 * and empty rows use reserved view types. Any other type comes from the model and is passed to
 * ViewFactory. Item views that implement ItemBinder are bound and unbound as holders are recycled.
 * SpanSizeLookup keeps the header, footer and load-more rows full width in a grid.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvafen.vsharelauncher.R;

import hugo.weaving.DebugLog;

public class DataListAdapter<DataType extends ListModel> extends RecyclerView.Adapter {
    public interface ItemBinder {
        void bind(Object model);

        void unbind();
    }

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        /**
         * The data index this holder is bound to, or -1 for a row that is not data; clicks are
         * delivered only when it is not -1.
         */
        public int position = -1;

        public ItemHolder(View itemView, final ItemClickListener listener) {
            super(itemView);
            if (listener != null) {
                // The listener receives the data index, not the adapter position.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null && position != -1) {
                            listener.onItemClick(position);
                        }
                    }
                });
            }
        }

    }

    public interface ViewFactory {
        View createView(int type, ViewGroup parent);
    }

    public static class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        public interface SpanSizeProvider {
            int getSpanSize();
        }

        private int spanSize;
        private DataListAdapter adapter;

        public SpanSizeLookup(DataListAdapter adapter, int spanCount) {
            if (adapter == null) {
                throw new NullPointerException();
            }
            if (spanCount <= 0) {
                throw new IllegalArgumentException();
            }
            this.spanSize = spanCount;
            this.adapter = adapter;
        }

        @Override
        public int getSpanSize(int pos) {
            int size = spanSize;
            // Header, footer and load-more rows span the whole grid. A data row also spans the
            // whole grid unless its item implements SpanSizeProvider; for example, with spanCount
            // 3 and an item returning 1, three such items share a row.
            switch (adapter.getItemViewType(pos)) {
                case TYPE_DEFAULT_HEADER:
                case TYPE_DEFAULT_FOOTER:
                case TYPE_DEFAULT_LOAD_MORE:
                    size = spanSize;
                    break;
                default:
                    int headerCount = adapter.hasHeader() ? 1 : 0;
                    Object itemData = adapter.getDataItem(pos - headerCount);
                    if (itemData != null && itemData instanceof SpanSizeProvider) {
                        size = ((SpanSizeProvider) itemData).getSpanSize();
                    }
                    break;
            }
            return size;
        }
    }


    public static final String TAG = DataListAdapter.class.getSimpleName();
    /**
     * Given for data positions when no model is set; createHolder turns it into a bare TextView.
     */
    private static final int TYPE_EMPTY = -99;
    // view types
    private static final int TYPE_DEFAULT_HEADER = 425;
    private static final int TYPE_DEFAULT_LOAD_MORE = 1025;
    private static final int TYPE_DEFAULT_FOOTER = 650;
    protected DataType model;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_NO_LOAD_MORE = 1;
    public static final int MODE_LOAD_MORE = 2;


    private LayoutInflater inflater;
    private View headerView;
    private View footerView;
    private int mode = MODE_DEFAULT;

    private Context context;
    private ViewFactory viewFactory;

    private ItemClickListener clickListener;

    public DataListAdapter(Context context, ViewFactory viewFactory) {
        if (context == null || viewFactory == null) {
            throw new NullPointerException();
        }
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.viewFactory = viewFactory;
    }

    private int getDataItemType(int position) {
        return model == null ? TYPE_EMPTY : model.getItemType(position);
    }

    private boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    private boolean isFooterPosition(int position) {
        return hasFooter() && getItemCount() - 1 == position;
    }

    private int getDataCount() {
        return model == null ? 0 : model.getListItemCount();
    }

    private <T> T getDataItem(int index) {
        return (T) (model == null ? null : model.getItem(index));
    }

    private boolean hasMore() {
        return model == null ? false : model.hasMoreToLoad();
    }

    @Override
    public int getItemCount() {
        int count;
        // In MODE_DEFAULT a load-more row is always added when there is data. For example, 5 items
        // plus a header give 5 + 1 + 1 = 7 positions, while no data with no header or footer gives
        // 0.
        if (mode == MODE_DEFAULT) {
            count = getDataCount();
            // one extra row for the load-more item when there is data
            count = count == 0 ? 0 : count + 1;
        } else if (mode == MODE_LOAD_MORE) {
            count = getDataCount();
            // MODE_LOAD_MORE shows the load-more row only while the model reports more to load,
            // and shows it even when there are no items.
            count += hasMore() ? 1 : 0;
        } else if (mode == MODE_NO_LOAD_MORE) {
            count = getDataCount();
        } else {
            count = 0;
        }
        // The header and footer are added last in every mode, so an unknown mode still shows them.
        count = count + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return TYPE_DEFAULT_HEADER;
        }
        if (isFooterPosition(position)) {
            return TYPE_DEFAULT_FOOTER;
        }
        int type;
        int newPosition = position - (hasHeader() ? 1 : 0);
        // The first index past the data is the load-more row. With a header and 5 items, position
        // 6 gives index 5, which equals the count, so it gets TYPE_DEFAULT_LOAD_MORE. The footer
        // is checked before this.
        if (newPosition == getDataCount()) {
            type = TYPE_DEFAULT_LOAD_MORE;
        } else {
            type = getDataItemType(newPosition);
        }
        return type;
    }

    @Override
    @DebugLog
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        unbindItem((ItemHolder) holder);
    }

    @Override
    @DebugLog
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder) holder, position);
    }

    public void setHeaderView(View header) {
        headerView = header;
        // Adding or removing the header shifts every later position, so the whole list is
        // refreshed.
        notifyDataSetChanged();
    }

    public void unbindItem(ItemHolder holder) {
        if (holder.itemView instanceof ItemBinder) {
            ((ItemBinder) holder.itemView).unbind();
        }
    }

    @DebugLog
    public void bindItem(ItemHolder holder, int index) {
        if (isHeaderPosition(index)) {
        } else if (isFooterPosition(index)) {
        } else {
            // Reset first so that a holder reused for a row past the data ignores clicks.
            holder.position = -1;
            int newPosition = index - (hasHeader() ? 1 : 0);
            // Indices at or past the data count belong to the load-more row, which has nothing to
            // bind.
            if (model != null && newPosition < getDataCount()) {
                Object modelData = getDataItem(newPosition);
                holder.position = newPosition;
                if (holder.itemView instanceof ItemBinder) {
                    bindData((ItemBinder) holder.itemView, modelData);
                }
            }
        }
    }

    @DebugLog
    public void bindData(ItemBinder binder, Object model) {
        if (binder != null) {
            binder.bind(model);
        }
    }

    public void setModel(DataType model2) {
        model = model2;
    }

    public void setFooterView(View footer) {
        footerView = footer;
        notifyDataSetChanged();
    }

    @DebugLog
    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        ItemHolder holder;
        if (viewType == TYPE_DEFAULT_HEADER) {
            // Header and footer holders wrap the single view instance that was set, not a new
            // view.
            holder = new ItemHolder(headerView, null);
        } else if (viewType == TYPE_DEFAULT_FOOTER) {
            holder = new ItemHolder(footerView, null);
        } else if (viewType == TYPE_DEFAULT_LOAD_MORE) {
            // The load-more row is inflated with the parent for layout params but is not attached
            // to it.
            View v = inflater.inflate(R.layout.small_load_item, parent, false);
            holder = new ItemHolder(v, null);
        } else if (viewType == TYPE_EMPTY) {
            TextView textView = new TextView(context);
            holder = new ItemHolder(textView, null);
        } else {
            View v = viewFactory.createView(viewType, parent);
            try {
                // Only views made by the factory get the click listener. Any exception here is
                // rethrown with the view type added to the message.
                holder = new ItemHolder(v, clickListener);
            } catch (Exception ex) {
                throw new RuntimeException("Type:" + viewType + "--->" + ex.toString());
            }
        }
        return holder;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void release() {
        // Clearing the model and both decorative views drops the count to 0. The inflater is
        // nulled, so the adapter is not meant to create holders after this.
        setModel(null);
        context = null;
        headerView = null;
        footerView = null;
        inflater = null;
    }

    public boolean hasHeader() {
        return headerView != null;
    }

    public boolean hasFooter() {
        return footerView != null;
    }

}
