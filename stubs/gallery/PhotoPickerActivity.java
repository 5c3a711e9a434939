/*
 * Stand-in for the multi-pick photo gallery the app expects (gallery.PhotoPickerActivity), which
 * Android does not have. It lists the image files found on external storage with a tick box each;
 * OK returns the ticked absolute paths as the String[] extra "all_path". At most the "count" extra
 * may be ticked.
 */
package gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PhotoPickerActivity extends Activity {

	private static final String[] IMAGE_EXTS = { "jpg", "jpeg", "png", "gif", "bmp" };

	private ListView listView;
	private List<String> paths;
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		count = getIntent().getIntExtra("count", 1);
		paths = new ArrayList<String>();
		findImages(Environment.getExternalStorageDirectory(), paths);

		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list has already ticked the row; untick it when that is one too many
				if (listView.isItemChecked(position) && listView.getCheckedItemCount() > count) {
					listView.setItemChecked(position, false);
					Toast.makeText(PhotoPickerActivity.this, "You can choose at most " + count + " photo(s).",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button okBtn = new Button(this);
		okBtn.setText("OK");
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<String> selected = new ArrayList<String>();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < paths.size(); i++) {
					if (checked.get(i)) {
						selected.add(paths.get(i));
					}
				}
				// nothing ticked is the same as backing out
				if (selected.isEmpty()) {
					setResult(RESULT_CANCELED);
				} else {
					Intent data = new Intent();
					data.putExtra("all_path", selected.toArray(new String[selected.size()]));
					setResult(RESULT_OK, data);
				}
				finish();
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		root.addView(okBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	//Adds the image files under dir, sorted by name, skipping hidden folders
	private void findImages(File dir, List<String> found) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				if (!file.getName().startsWith(".")) {
					findImages(file, found);
				}
			} else if (isImage(file.getName())) {
				found.add(file.getAbsolutePath());
			}
		}
	}

	private boolean isImage(String name) {
		String lower = name.toLowerCase(Locale.US);
		for (String ext : IMAGE_EXTS) {
			if (lower.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}
}
