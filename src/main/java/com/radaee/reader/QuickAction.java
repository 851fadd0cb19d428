/*
 * Builds a dropdown popup from an inflated layout and adds one row per item, each with a title and
 * a thumbnail that an SDImageLoader loads from a file. A row click passes the row's position and
 * action id to the item listener and then dismisses the popup, which also fires the dismiss
 * listener. Both listeners are read when the event happens, so they may be set at any time before
 * it. The popup spans the full width and takes the height of its content.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import library.bookreader.R;

/**
 * Popup list anchored at a view: one row per ActionItem (thumbnail image file and title).
 * Tapping a row reports it to the OnActionItemClickListener and closes the popup.
 * With the search form (3-argument constructor) the popup also holds the search box and buttons
 * that SearchQuickAction wires up.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private Context mContext;
	private PopupWindow mWindow;
	protected ViewGroup mTrack;
	/**
	 * Index where the next row goes in mTrack and the position that row reports; it counts up from
	 * 0 with each added item.
	 */
	protected int mInsertPos;
	protected EditText mSearch;
	protected TextView mshow_result;
	protected Button mclear_field;
	protected View search_document, search_thesaurus, search_wolfamalpha, search_wikipedia, search_google;

	private final int mOrientation;
	private final SDImageLoader mImageLoader = new SDImageLoader();
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	/**
	 * @param orientation LinearLayout.HORIZONTAL (thumbnail beside the title) or VERTICAL (thumbnail above it) for each row
	 */
	public QuickAction(Context context, int orientation) {
		// Builds the popup without the search form.
		this(context, orientation, 0);
	}

	/**
	 * @param search non-zero shows the search form above the rows
	 */
	public QuickAction(Context context, int orientation, int search) {
		mContext = context;
		mOrientation = orientation;
		View root = LayoutInflater.from(context).inflate(R.layout.quickaction_popup, null);
		// Only visibility depends on search; the search views are looked up either way.
		if (search != 0) {
			root.findViewById(R.id.quickaction_search_form).setVisibility(View.VISIBLE);
		}
		mTrack = (ViewGroup) root.findViewById(R.id.quickaction_tracks);
		mSearch = (EditText) root.findViewById(R.id.quickaction_search_text);
		mshow_result = (TextView) root.findViewById(R.id.quickaction_search_result);
		mclear_field = (Button) root.findViewById(R.id.quickaction_search_clear);
		search_document = root.findViewById(R.id.quickaction_search_document);
		search_thesaurus = root.findViewById(R.id.quickaction_search_thesaurus);
		search_wolfamalpha = root.findViewById(R.id.quickaction_search_wolframalpha);
		search_wikipedia = root.findViewById(R.id.quickaction_search_wikipedia);
		search_google = root.findViewById(R.id.quickaction_search_google);

		// A focusable popup, so the search box can take typing and the back key closes the popup.
		mWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// With a background set, a touch outside dismisses the popup.
		mWindow.setOutsideTouchable(true);
		// Passes every dismissal, whether from a touch outside, the back key or dismiss(), to the
		// listener set at that moment.
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(final ActionItem action) {
		// Inflated against mTrack so the row gets its layout params, but attached only below, at
		// mInsertPos.
		LinearLayout row = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.quickaction_item, mTrack, false);
		row.setOrientation(mOrientation);
		((TextView) row.findViewById(R.id.quickaction_item_title)).setText(action.getTitle());
		mImageLoader.load(action.getThumbPath(), (ImageView) row.findViewById(R.id.quickaction_item_thumb));
		// Captured in a final variable so each click reports the row's own position, not the
		// counter's later value.
		final int pos = mInsertPos;
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				// Runs after the callback, so the dismiss listener fires after onItemClick.
				dismiss();
			}
		});
		mTrack.addView(row, mInsertPos++);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		// Does nothing when the popup is not showing.
		if (mWindow.isShowing()) {
			mWindow.dismiss();
		}
	}
}
