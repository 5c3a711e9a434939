/*
 * Lets the user pick a level and then one of that level's classes from two spinners filled over
 * HTTP, then opens StudReportActivity with the class's child PUID and name. onCreate starts with
 * empty lists, wires the spinners and requests the levels. Choosing a level requests its classes,
 * and choosing a class records selectedChildPUID and classname for the Next button. The spinner
 * listeners treat position 0 as no choice and map position p to list index p − 1. Both adapters
 * read the levels and classes fields directly, so each replacement of a list is followed by
 * notifyDataSetChanged.
 */
package garratia.anl.wizlearnapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import garratia.anl.Objects.DspClass;
import garratia.anl.Objects.Level;
import garratia.anl.ThirdParty.NothingSelectedSpinnerAdapter;
import garratia.anl.Utility.DataManager;

import java.util.ArrayList;
import java.util.List;

public class DisciplineActivity extends FragmentActivity
{
    private Spinner levelSpinner;
    private Spinner classSpinner;
    private Button nextBtn;
    private ProgressBar levelBar, classBar;
    private LevelListAdapter levelAdapter;
    private ClassListAdapter classAdapter;
    /**
     * Replaced as a whole when the levels arrive. LevelListAdapter reads this field rather than a
     * copy.
     */
    private List<Level> levels;
    /**
     * Replaced as a whole each time a level's classes arrive. ClassListAdapter reads this field.
     */
    private List<DspClass> classes;
    /**
     * Null until a class is chosen. It is set to null again whenever a new level's classes are
     * requested.
     */
    private String selectedChildPUID;

    /**
     * Set and cleared at the same moments as selectedChildPUID.
     */
    private String classname;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discipline_layout);

        // The lists start empty, so both adapters report zero rows until the first response
        // arrives.
        levels = new ArrayList<Level>();
        classes = new ArrayList<DspClass>();

        initViews();

        requestLevel();
    }

    private void initViews()
    {
        levelBar = (ProgressBar) findViewById(R.id.discipline_level_progressbar);
        classBar = (ProgressBar) findViewById(R.id.discipline_class_progressbar);

        Button backBtn = (Button) findViewById(R.id.discipline_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        levelAdapter = new LevelListAdapter();

        levelSpinner = (Spinner) findViewById(R.id.discipline_level_spinner);
        levelSpinner.setPrompt("Select Level");
        // The level adapter is wrapped by NothingSelectedSpinnerAdapter, which puts the
        // placeholder layout at position 0. That placeholder is why the listeners below subtract
        // 1.
        levelSpinner.setAdapter(new NothingSelectedSpinnerAdapter(levelAdapter, R.layout.discipline_level_tv, this));
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The placeholder at position 0 requests nothing. Otherwise the spinner position
                // minus 1 is the level index; for example, position 3 requests the classes of
                // levels.get(2).
                if (position != 0)
                {
                    requestClass(position - 1);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        classAdapter = new ClassListAdapter();

        classSpinner = (Spinner) findViewById(R.id.discipline_class_spinner);
        classSpinner.setAdapter(new NothingSelectedSpinnerAdapter(classAdapter, R.layout.discipline_class_tv, this));
        classSpinner.setPrompt("Select Class");
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (position != 0)
                {
                    // Position 2 picks classes.get(1). Choosing the placeholder again leaves any
                    // earlier choice in place.
                    selectedChildPUID = classes.get(position - 1).getChildPUID();
                    classname = classes.get(position - 1).getName();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });

        nextBtn = (Button) findViewById(R.id.discipline_next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Both values are set together on a class choice and cleared on a level choice.
                // Until a class is chosen Next only shows a toast.
                if (selectedChildPUID != null && classname != null)
                {
                    Intent intent = new Intent(DisciplineActivity.this, StudReportActivity.class);
                    intent.putExtra("child_puid", selectedChildPUID);
                    intent.putExtra("class", classname);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(DisciplineActivity.this, "You have to choose a class.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fetches the level list. The level spinner is only made visible once a response has been
     * parsed.
     */
    private void requestLevel()
    {
        String url = DataManager.getDspLevelUrl(this);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String response)
            {
                levelBar.setVisibility(View.GONE);
                levelSpinner.setVisibility(View.VISIBLE);
                // The parsed list replaces levels, and the adapter is told about it so the spinner
                // shows the new rows.
                levels = DataManager.parseXml4Discipline(response);
                levelAdapter.notifyDataSetChanged();
            }

            // On failure the progress bar goes and the user is told; the level spinner stays
            // hidden.
            @Override
            public void onFailure(Throwable error, String content)
            {
                levelBar.setVisibility(View.GONE);
                Toast.makeText(DisciplineActivity.this, "Connection error.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * position is an index into levels, already shifted past the placeholder by the caller. While
     * the request runs, the class spinner is hidden and its progress bar shown.
     */
    private void requestClass(final int position)
    {

        String url = DataManager.getDspClassUrl(this, levels.get(position).getId());
        // A new level's classes start with none chosen.
        selectedChildPUID = null;
        classname = null;
        classSpinner.setVisibility(View.GONE);
        classBar.setVisibility(View.VISIBLE);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String response)
            {
                // the classes of a level chosen before the current one are dropped
                if (levelSpinner.getSelectedItemPosition() != position + 1)
                    return;
                classBar.setVisibility(View.GONE);
                classSpinner.setVisibility(View.VISIBLE);
                classes = DataManager.parseXml4DspClass(response);
                classAdapter.notifyDataSetChanged();
                // Moving back to the placeholder means the view shows no class, which matches the
                // cleared fields.
                classSpinner.setSelection(0);
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                // On failure the class spinner stays hidden and both choice fields stay null, so
                // Next keeps showing its toast.
                classBar.setVisibility(View.GONE);
                Toast.makeText(DisciplineActivity.this, "Connection error.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Gives one row per entry in levels. Each name is wrapped in b tags and rendered through
     * Html.fromHtml at text size 22.
     */
    private class LevelListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        public LevelListAdapter()
        {
            // The inflater comes from the activity. That works because initViews builds this
            // adapter inside onCreate.
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return levels.size();
        }

        @Override
        public Level getItem(int position)
        {
            return levels.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A row is inflated and tagged with a ViewHolder only when no recycled view is passed
            // in. Otherwise the holder is taken from the tag.
            if (convertView == null)
            {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.school_name_autotextview, null);

                holder.textView = (TextView) convertView.findViewById(R.id.schoolname_text);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setTextSize(22.0F);
            holder.textView.setText(Html.fromHtml("<b>" + levels.get(position).getName() + "<b>"));

            return convertView;
        }

        class ViewHolder
        {
            private TextView textView;
        }
    }

    /**
     * Works like LevelListAdapter, but over classes, with the same row layout and styling.
     */
    private class ClassListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        public ClassListAdapter()
        {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return classes.size();
        }

        @Override
        public DspClass getItem(int position)
        {
            return classes.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows reuse their tagged holder. Only new rows are inflated and searched for
            // their text view.
            if (convertView == null)
            {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.school_name_autotextview, null);

                holder.textView = (TextView) convertView.findViewById(R.id.schoolname_text);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setTextSize(22.0F);

            holder.textView.setText(Html.fromHtml("<b>" + classes.get(position).getName() + "<b>"));

            return convertView;
        }

        class ViewHolder
        {
            private TextView textView;
        }
    }
}
