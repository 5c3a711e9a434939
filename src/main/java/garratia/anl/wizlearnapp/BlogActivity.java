/*
 * Lists the user's blogs, fetched over HTTP, provided a network is available. onCreate binds the
 * views and calls getBlogs, whose asynchronous handler parses the XML reply into the blogs field
 * and only then attaches a BlogListViewAdapter. Item clicks therefore only happen once blogs is
 * filled. A tapped row offers to open the blog's URL in WebViewActivity or to open
 * BlogPostListActivity with the blog ID under "bid".
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import garratia.anl.Objects.Blogs;
import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.Utils;
import garratia.anl.Utility.XMLParser;

import java.util.ArrayList;

public class BlogActivity extends Activity {

	private ListView blogListView;
	private ArrayList<Blogs> blogs;
	private ProgressBar loadingBar;
	private Button backBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_layout);
		
		// Without a network only the toast is shown: no views are looked up and no request is
		// made, so the screen stays empty and the back button has no listener.
		if(!Utils.hasNetwork(BlogActivity.this)){
			Toast.makeText(BlogActivity.this, "Sorry, no network connection !", Toast.LENGTH_LONG).show();
		}
		else{
			
			loadingBar = (ProgressBar)findViewById(R.id.loading_blog_bar);
			backBtn = (Button)findViewById(R.id.blog_back_btn);
			blogListView = (ListView)findViewById(R.id.blog_listview);
			blogListView.setCacheColorHint(getResources().getColor(R.color.content_bg_color));
			getBlogs();
			backBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					BlogActivity.this.finish();
				}
			});
			
			blogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					// Copied into a final local so the dialog's anonymous listener can read the
					// tapped row after onItemClick returns.
					final int itemIndex = position;
					
					AlertDialog.Builder alert = new AlertDialog.Builder(BlogActivity.this);
					alert.setTitle("Action");
					alert.setIcon(android.R.drawable.ic_dialog_info);
					final String[] items = { "View the blog", "Add new entry to the blog"};
					// Tapping an entry fires onClick at once with its index (0 view, 1 add entry);
					// index 0 is only shown as preselected.
					alert.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
							case 0:
								String url = DataManager.getBlogUrl(BlogActivity.this, blogs.get(itemIndex).getBlogID());
								Intent intent = new Intent(BlogActivity.this,
										WebViewActivity.class);
								intent.putExtra("url", url);
								startActivity(intent);
								
								break;
							case 1:
								Intent entryIntent = new Intent();
								entryIntent.setClass(BlogActivity.this, BlogPostListActivity.class);
								entryIntent.putExtra("bid", blogs.get(itemIndex).getBlogID());
								startActivity(entryIntent);
								break;
							default:
								break;
							}
							// Dismissed here because picking from a single-choice list does not
							// close the dialog by itself.
							dialog.dismiss();
						}
					}).setNegativeButton("Cancel", null).show();
						
				}
			});
		}
	}

	private void getBlogs(){
		String url = DataManager.getBlogListUrl(BlogActivity.this);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			protected void handleSuccessMessage(String response) {
				super.handleSuccessMessage(response);
				blogs = (ArrayList<Blogs>)XMLParser.getInstance().startParsing(Blogs.class, response);
				// Hidden before the null check so the spinner stops on both the list and the error
				// path.
				loadingBar.setVisibility(View.GONE);
				if(blogs!=null){
					// move the first blog of type 1 to the top of the list
					for(Blogs b : blogs){
						if(b.getType() == 1){
							blogs.remove(b);
							blogs.add(0, b);
							// Leaving the loop right after changing the list stops the for-each
							// iterator from advancing over it, which would throw
							// ConcurrentModificationException.
							break;
						}
					}
					blogListView.setAdapter(new BlogListViewAdapter(blogs, BlogActivity.this));
				}
				else{
					Toast.makeText(BlogActivity.this, "Loading Error...", Toast.LENGTH_LONG).show();
				}
				
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Toast.makeText(BlogActivity.this, content, Toast.LENGTH_LONG).show();
				// Shows the error content, then closes the screen since there is nothing to list.
				BlogActivity.this.finish();
			}
		});
	}
	
}
