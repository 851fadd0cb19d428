/*
 * Shows a table of contents as a horizontal popup with one action item per TOC entry, each
 * carrying the entry's title and a thumbnail path from the DataCallback. setTOC fills the items. A
 * tap reports a page through the Listener given to setListener, and taps made while no listener is
 * set are dropped.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.radaee.reader.ActionItem;
import com.radaee.reader.QuickAction;

import java.util.ArrayList;

import library.bookreader.api.model.TOC;

public class TOCPopupView extends QuickAction {

    public interface Listener {
        void goToPage(int position);
    }

    public interface DataCallback {
        String getThumbnailPath(int page);
    }

    private Listener listener;

    public TOCPopupView(Context context) {
        super(context, LinearLayout.HORIZONTAL);
        setOnActionItemClickListener(new OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (listener != null) {
                    // Each item's action id is its TOC page number, so subtracting one gives the
                    // position passed on; an entry for page 5 calls goToPage(4).
                    listener.goToPage(actionId - 1);
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                TOCPopupView.this.dismiss();
            }
        });
    }

    public void setTOC(TOC toc, DataCallback dataCallback) {
        final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
        // A TOC whose pages list is null adds no items, and the callback is never asked for
        // thumbnails.
        if (toc.pages != null) {
            for (int page = 0; page < toc.pages.size(); page++) {
                final TOC.PageDescription pd = toc.pages.get(page);
                String pth = dataCallback.getThumbnailPath(pd.page);
                items.add(new ActionItem(pd.page, pd.content, pth));
                addActionItem(items.get(page));
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
