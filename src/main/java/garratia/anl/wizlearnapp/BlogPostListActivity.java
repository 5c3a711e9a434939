/*
 * Shows a fixed menu of five blog actions for the blog id passed in "bid", each item inflated from
 * menu_item_layout with an icon and a label. Tapping "View blog" opens a web view of the address
 * DataManager gives for that blog. Each of the four post entries opens BlogPostActivity with its
 * label as the category.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.Utils;

public class BlogPostListActivity extends Activity {
	
	private Button backBtn;
	
	private LinearLayout postItemListContainer;
	
	private LayoutInflater inflater;
	
	private int bid = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_post_menu_layout);
		// Without a network no views are wired and the menu stays empty.
		if(!Utils.hasNetwork(this)){
			Toast.makeText(this, "Sorry, no network connection !", Toast.LENGTH_LONG).show();
		}else{
			initViews();
			// A missing "bid" extra defaults to 0 and is forwarded unchanged.
			bid = getIntent().getIntExtra("bid", 0);
			getMenu();
			
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	private void initViews(){
		postItemListContainer = (LinearLayout) findViewById(R.id.post_list_item_container);
		
		backBtn = (Button) findViewById(R.id.blogpost_back_btn);
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	}
	
	private void getMenu(){
		postItemListContainer.addView(getMenuItemView(R.drawable.blog_text, "Post text"));
		
		postItemListContainer.addView(getMenuItemView(R.drawable.blog_photo, "Post photo"));
		
		postItemListContainer.addView(getMenuItemView(R.drawable.blog_audio, "Post audio"));
		
		postItemListContainer.addView(getMenuItemView(R.drawable.blog_video, "Post video"));
		
		postItemListContainer.addView(getMenuItemView(R.drawable.blog_article, "View blog"));
	}
	
	private View getMenuItemView(int resourceId, final String text){
		// Inflated without a parent; getMenu adds it to the list container.
		RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(R.layout.menu_item_layout, null);
		
		ImageView menuImage = (ImageView) itemLayout.findViewById(R.id.menu_image);
		menuImage.setImageResource(resourceId);
		
		TextView menuText = (TextView) itemLayout.findViewById(R.id.menu_text);
		menuText.setText(text);
		
		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Only the label "View blog" contains "blog". The post labels, such as "Post
				// photo", travel as "cate", whose substrings BlogPostActivity tests.
				if(text.contains("blog")){
					String url = DataManager.getBlogUrl(BlogPostListActivity.this, bid);
					intent.setClass(BlogPostListActivity.this, WebViewActivity.class);
					intent.putExtra("url", url);
					
				}else{
					intent.setClass(BlogPostListActivity.this, BlogPostActivity.class);
					intent.putExtra("cate", text);
					intent.putExtra("bid", bid);
				}
				
				startActivity(intent);
				
			}
		});
		return itemLayout;
	}
	
	
}
