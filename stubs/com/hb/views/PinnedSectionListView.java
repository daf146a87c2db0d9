/*
 * Stand-in for the PinnedSectionListView widget (com.hb.views), which no package registry serves.
 * A plain ListView with the adapter interface the app implements; only the members the app calls.
 * Section headers scroll like any other row here instead of being pinned to the top.
 */
package com.hb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {

    /** An adapter whose view types may be marked as pinned section headers. */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
