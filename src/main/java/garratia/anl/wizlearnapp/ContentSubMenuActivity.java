/*
 * Shows the sub-items of one content entry in a list and plays the tapped item in
 * VideoViewActivity. onCreate reads the entry's id and title from the launching intent, then
 * getSubContentInfo fetches that entry's data through RestfulCall and parses the XML response into
 * subContents. Both ListViewAdapter and the item click listener read subContents. They only come
 * into play once a non-empty response has been parsed and the adapter attached. The progress bar
 * is visible while the request runs and is hidden when the request finishes.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import garratia.anl.Objects.CDT_Content_Android;
import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.Utils;
import garratia.anl.Utility.XMLParser;
import garratia.anl.network.RequestListener;
import garratia.anl.network.RestfulCall;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ContentSubMenuActivity extends Activity
{
    private Button backBtn;
    private TextView titleTextView;
    private ListView listView;
    private ProgressBar bar;

    private String id = null;
    private LayoutInflater inflater;

    /**
     * Null until the response is parsed. Every row and every click reads from this one list.
     */
    private ArrayList<CDT_Content_Android> subContents;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_submenu_layout);

        // Without a network only the toast shows. The layout stays up with no title, no listeners
        // and no request, because initViews is skipped as well.
        if (!Utils.hasNetwork(this))
        {
            Toast.makeText(this, "Sorry, no network connection !", Toast.LENGTH_LONG).show();
        }
        else
        {
            initViews();

            Intent intent = getIntent();

            id = intent.getStringExtra("id");
            String title = intent.getStringExtra("title");

            // Titles longer than 10 characters are cut to their first 10 plus "...". For example,
            // "Mathematics Basics" shows as "Mathematic...", while a title of exactly 10
            // characters stays whole.
            if (title != null) titleTextView.setText((title.length() > 10) ? title.substring(0, 10) + "..." : title);

            getSubContentInfo();

            backBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The list has no header rows, so position indexes subContents directly and
                    // the video gets the url and type of the row that was tapped.
                    Intent intent = new Intent();

                    intent.setClass(ContentSubMenuActivity.this, VideoViewActivity.class);
                    intent.putExtra("url", subContents.get(position).getUrl());
                    intent.putExtra("urltype", subContents.get(position).getType());
                    startActivity(intent);
                }
            });
        }

    }

    private void initViews()
    {
        backBtn = (Button) findViewById(R.id.content_submenu_back_btn);
        titleTextView = (TextView) findViewById(R.id.content_submenu_header_logo);
        listView = (ListView) findViewById(R.id.content_submenu_listview);
        bar = (ProgressBar) findViewById(R.id.loading_subcontentitem_bar);
        // Matches the cache color hint to the content background so the list does not flash the
        // default dark hint while scrolling.
        listView.setCacheColorHint(getResources().getColor(R.color.content_bg_color));
        // Kept for ListViewAdapter.getView, which inflates each new row with it.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    }

    private void getSubContentInfo()
    {
        // The URL comes from DataManager using the id from the intent. The listener below gets the
        // response or one of three exception callbacks.
        String url = DataManager.getSubContentUrl(this, id);
        RestfulCall.getInstance().request(url, new RequestListener()
        {
            public void onComplete(final String response, Object state)
            {
                // Parsing and every view change run inside runOnUiThread, so the views are touched
                // on the UI thread whichever thread delivers the response.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bar.setVisibility(View.GONE);
                        subContents = (ArrayList<CDT_Content_Android>) XMLParser.getInstance().startParsing(CDT_Content_Android.class, response);

                        // An empty parse result leaves the list without an adapter and shows an
                        // error toast. The bar has already been hidden in both cases.
                        if (subContents.size() > 0)
                        {
                            listView.setAdapter(new ListViewAdapter());
                        }
                        else
                        {
                            Toast.makeText(ContentSubMenuActivity.this, "Loading Error...", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            public void onIOException(IOException e, Object state)
            {
                // On an IO or file-not-found failure the bar is hidden the same way as on success,
                // and the exception text is shown.
                hideBar();
                Utils.toastMessage(ContentSubMenuActivity.this, e.toString());
            }

            public void onFileNotFoundException(FileNotFoundException e, Object state)
            {
                hideBar();
                Utils.toastMessage(ContentSubMenuActivity.this, e.toString());
            }

            // Posts the visibility change through runOnUiThread, as the success path does for its
            // view changes.
            private void hideBar()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bar.setVisibility(View.GONE);
                    }
                });
            }

            public void onIllegalStateException(IllegalStateException e, Object state)
            {
                // This callback only shows the exception text.
                Utils.toastMessage(ContentSubMenuActivity.this, e.toString());
            }
        });
    }

    /**
     * Gives one row per entry in subContents, with its title and description. It is only created
     * after subContents holds at least one item.
     */
    private class ListViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return subContents.size();
        }

        @Override
        public Object getItem(int position)
        {
            return subContents.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // A row is inflated and its two text views are cached in a ViewHolder tag only when no
            // recycled view is passed in. A recycled row reuses its tagged holder and skips the
            // findViewById lookups.
            if (convertView == null)
            {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.content_submenu_item_layout, null);

                holder.titleTextView = (TextView) convertView.findViewById(R.id.content_submenu_title_text);
                holder.detailTextView = (TextView) convertView.findViewById(R.id.content_submenu_detail_text);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleTextView.setText(subContents.get(position).getTitle());
            holder.detailTextView.setText(subContents.get(position).getDescription());

            return convertView;
        }

        /**
         * Holds a row's text views so recycled rows can be filled without searching the view tree
         * again.
         */
        class ViewHolder
        {
            private TextView titleTextView;
            private TextView detailTextView;
        }
    }
}
