/*
 * Shows a dialog listing the items of an RSS feed whose address comes from a string resource.
 * Every call to show() starts a background fetch, parses the XML into an RSS object with a Simple
 * XML Persister, and fills the list with RSSItemView rows. Tapping a row opens that item's link in
 * WebViewActivity.
 */
package com.lanteria.eduapp.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanteria.eduapp.activities.WebViewActivity;
import com.lanteria.eduapp.rss.RSS;
import com.lanteria.eduapp.views.RSSItemView;

import library.bookreader.R;
import library.bookreader.utils.HttpUtils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class RSSDialog extends AlertDialog {

	private ListView list;
	private ProgressDialog pd;

	public RSSDialog(Context context) {
		super(context);
		pd = new ProgressDialog(context);
		pd.setMessage(getContext().getString(R.string.loadingProgress));
		LinearLayout view = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.fragment_rssfragment, null);
		list = (ListView) view.findViewById(R.id.rss_list);
		// Rows exist only after a successful load has set the adapter. The tapped item's link is
		// handed over under the "url" extra.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				RSS.Channel.Item item = (RSS.Channel.Item) adapter
						.getItemAtPosition(position);
				Intent i = new Intent(getContext(),WebViewActivity.class);
				i.putExtra("url", item.link);
				getContext().startActivity(i);
			}
		});
		setView(view);
	}
	
	@Override
	public void show() {
		super.show();
		// Loading starts after super.show(), so the progress dialog appears above this one.
		// Reopening the dialog fetches the feed again.
		loadRSS();
	}

	private void loadRSS() {
		new AsyncTask<Void, Void, RSS>() {
			@Override
			protected void onPreExecute() {
				pd.show();
			}

			@Override
			protected RSS doInBackground(Void... params) {
				Serializer serializer = new Persister();
				String rss = HttpUtils.doHttpGet(getContext().getString(
						R.string.appsetting_rssurl));
				RSS feed = null;
				try {
					// Passing false makes the read non-strict, so feed elements the RSS class does
					// not map are tolerated. A parse failure is logged and leaves feed null, which
					// onPostExecute reports with a toast.
					feed = serializer.read(RSS.class, rss, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return feed;
			}

			@Override
			protected void onPostExecute(RSS result) {
				if (result != null) {
					// The resource id -1 is never inflated, because getView is overridden and
					// builds each row itself.
					list.setAdapter(new ArrayAdapter<RSS.Channel.Item>(getContext(), -1,
							result.channel.items) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							RSSItemView itemView;
							// The cast holds because this adapter only ever creates RSSItemView
							// rows for recycling.
							if (convertView != null) {
								itemView = (RSSItemView) convertView;
							} else {
								itemView = new RSSItemView(getContext());
							}
							itemView.setItem(getItem(position));
							return itemView;
						}
					});
				} else {
					Toast.makeText(getContext(), R.string.rssloadfailed, Toast.LENGTH_LONG).show();
				}
				// The spinner is dismissed in both branches, so it also closes after a failed
				// load.
				pd.dismiss();
			}
		}.execute();
	}
}
