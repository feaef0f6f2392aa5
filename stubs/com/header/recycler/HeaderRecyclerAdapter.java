// Small replacement for the header recycler library (not served by any registry): wraps an adapter
// and shows header views above its items.
package com.header.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions 0..getHeaderCount()-1 are headers, the rest are the wrapped adapter's items shifted by
 * the header count. Each setHeader call gives its slot a new view type, so after a replacement the
 * RecyclerView creates a fresh header view; setHeader does not notify, call notifyDataSetChanged to
 * show the change. Stable ids are left off.
 */
public class HeaderRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter<VH> wrapped;
    private final List<HeaderViewCreator> creators = new ArrayList<>();
    private final List<Integer> viewTypes = new ArrayList<>();
    private int nextViewType = Integer.MIN_VALUE;
    private boolean showHeadersWhenEmpty = true;

    public HeaderRecyclerAdapter(RecyclerView.Adapter<VH> wrapped) {
        this.wrapped = wrapped;
        wrapped.registerAdapterDataObserver(new ForwardingObserver());
    }

    /**
     * Sets or replaces the creator of header slot index; a slot past the end is added.
     */
    public void setHeader(HeaderViewCreator creator, int index) {
        final int viewType = nextViewType++;
        if (index < creators.size()) {
            creators.set(index, creator);
            viewTypes.set(index, viewType);
        } else {
            creators.add(creator);
            viewTypes.add(viewType);
        }
    }

    /**
     * With false, no header is shown while the wrapped adapter has no items.
     */
    public void setShowHeadersWhenEmpty(boolean show) {
        showHeadersWhenEmpty = show;
    }

    /**
     * The number of header slots, whether or not they are shown right now.
     */
    public int getHeaderCount() {
        return creators.size();
    }

    private int shownHeaderCount() {
        if (!showHeadersWhenEmpty && wrapped.getItemCount() == 0) {
            return 0;
        }
        return creators.size();
    }

    @Override
    public int getItemCount() {
        return shownHeaderCount() + wrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        final int headers = shownHeaderCount();
        if (position < headers) {
            return viewTypes.get(position);
        }
        return wrapped.getItemViewType(position - headers);
    }

    @Override
    public long getItemId(int position) {
        final int headers = shownHeaderCount();
        if (position < headers) {
            return RecyclerView.NO_ID;
        }
        return wrapped.getItemId(position - headers);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int slot = viewTypes.indexOf(viewType);
        if (slot < 0) {
            return wrapped.onCreateViewHolder(parent, viewType);
        }
        final View view = creators.get(slot).createView(parent);
        // a creator may hand back the same view it gave an earlier holder
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return new HeaderHolder(view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            return;
        }
        wrapped.onBindViewHolder((VH) holder, position - shownHeaderCount());
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Passes the wrapped adapter's changes on, shifted by the header count; a change that shows or
     * hides the headers refreshes everything.
     */
    private class ForwardingObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart + shownHeaderCount(), itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart + shownHeaderCount(), itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (!showHeadersWhenEmpty && wrapped.getItemCount() == itemCount) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(positionStart + shownHeaderCount(), itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (!showHeadersWhenEmpty && wrapped.getItemCount() == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeRemoved(positionStart + shownHeaderCount(), itemCount);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            final int headers = shownHeaderCount();
            if (itemCount == 1) {
                notifyItemMoved(fromPosition + headers, toPosition + headers);
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
