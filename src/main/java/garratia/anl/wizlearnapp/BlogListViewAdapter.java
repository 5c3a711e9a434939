/*
 * Turns the parsed blog list into rows of blog_item_layout, each showing an icon, title and author
 * name. Positions map straight to list indexes, and a row's ID is its position.
 */
package garratia.anl.wizlearnapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import garratia.anl.Objects.Blogs;

import java.util.ArrayList;

public class BlogListViewAdapter extends BaseAdapter {

	private ArrayList<Blogs> blogs;
	private LayoutInflater inflater;
	private Context context;
	
	public BlogListViewAdapter(ArrayList<Blogs> blogs, Context context){
			this.blogs = blogs;
			this.context = context;
			inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return blogs.size();
	}

	public Object getItem(int position) {
		return blogs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a row and caches its child views in a ViewHolder only when no recycled row is
	 * passed in; otherwise the holder kept in the row's tag is reused, and every row is rebound
	 * below.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.blog_item_layout, null);
			holder.blogTypeImage = (ImageView)convertView.findViewById(R.id.blog_type_image);
			holder.titleTextView = (TextView)convertView.findViewById(R.id.blog_title_text);
			holder.authorNameTextView = (TextView)convertView.findViewById(R.id.blog_author_name);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rows whose isMe flag is true get the my-blog drawable and all others the other-blog one;
		// both branches set an image, so a recycled row never keeps a stale icon.
		if(blogs.get(position).isMe()){
			holder.blogTypeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.my_blog_item_bg));
		}
		else{
			holder.blogTypeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.other_blog_item_bg));
		}
		holder.titleTextView.setText(blogs.get(position).getTitle());
		holder.authorNameTextView.setText(blogs.get(position).getUserName());
		
		return convertView;
	}
	
	class ViewHolder{
		private ImageView blogTypeImage;
		private TextView titleTextView;
		private TextView authorNameTextView;
	}

}
