package com.dravodor.friendsapp.utill.SectioningAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter of sections. Subclasses describe sections and items by index; this
 * class lays them out as one list. Each section takes, in order: a ghost header and a header
 * (both only when doesSectionHaveHeader), then its items. The ghost header is the place the header leaves in the list, for a
 * layout manager that pins headers.
 */
public abstract class SectioningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int KIND_GHOST_HEADER = 0;
    private static final int KIND_HEADER = 1;
    private static final int KIND_ITEM = 2;
    // The view type holds the kind in its low bits and the subclass's user type above them.
    private static final int KIND_BITS = 2;
    private static final int KIND_MASK = (1 << KIND_BITS) - 1;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GhostHeaderViewHolder extends RecyclerView.ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract int getNumberOfSections();

    public abstract int getNumberOfItemsInSection(int sectionIndex);

    public abstract boolean doesSectionHaveHeader(int sectionIndex);

    /** Footers are not laid out; the subclass states that it has none. */
    public abstract boolean doesSectionHaveFooter(int sectionIndex);

    /** Tells item views apart within the adapter; handed to onCreateItemViewHolder. */
    public abstract int getSectionItemUserType(int sectionIndex, int itemIndex);

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType);

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType);

    public abstract GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType);

    public abstract void onBindGhostHeaderViewHolder(GhostHeaderViewHolder viewHolder, int sectionIndex);

    /** Call after any change to the sections or their items: the whole list is laid out again. */
    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int s = 0; s < getNumberOfSections(); s++) {
            count += sectionSize(s);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        int userType = at[1] == KIND_ITEM ? getSectionItemUserType(at[0], at[2]) : 0;
        return (userType << KIND_BITS) | at[1];
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int userType = viewType >> KIND_BITS;
        switch (viewType & KIND_MASK) {
            case KIND_GHOST_HEADER:
                return onCreateGhostHeaderViewHolder(parent);
            case KIND_HEADER:
                return onCreateHeaderViewHolder(parent, userType);
            default:
                return onCreateItemViewHolder(parent, userType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        int section = at[0];
        switch (at[1]) {
            case KIND_GHOST_HEADER:
                onBindGhostHeaderViewHolder((GhostHeaderViewHolder) holder, section);
                break;
            case KIND_HEADER:
                onBindHeaderViewHolder((HeaderViewHolder) holder, section, 0);
                break;
            default:
                onBindItemViewHolder((ItemViewHolder) holder, section, at[2], getSectionItemUserType(section, at[2]));
        }
    }

    private int sectionSize(int sectionIndex) {
        return (doesSectionHaveHeader(sectionIndex) ? 2 : 0)
                + getNumberOfItemsInSection(sectionIndex);
    }

    /**
     * The adapter position as {section, kind, item index}; the item index is 0 for the other kinds.
     * Worked out from the subclass each time, so it always follows its current data.
     */
    private int[] locate(int position) {
        int start = 0;
        for (int s = 0; s < getNumberOfSections(); s++) {
            int offset = position - start;
            int size = sectionSize(s);
            if (offset < size) {
                if (doesSectionHaveHeader(s)) {
                    if (offset < 2) {
                        return new int[]{s, offset == 0 ? KIND_GHOST_HEADER : KIND_HEADER, 0};
                    }
                    offset -= 2;
                }
                return new int[]{s, KIND_ITEM, offset};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position + " is past the last section");
    }
}
