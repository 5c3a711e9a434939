/*
 * Shows the resources of one lesson, which arrives as the "lesson" intent extra, as a list and
 * opens each one by the kind its row was given. getView picks an icon from the resource type ID
 * or, failing that, the URL extension, and stores that icon's drawable ID as the image view's tag.
 * onItemClick reads the tag back to choose one of three paths: open a local file through
 * formIntent, start a DownloadingHelper, or open a web view. Download callbacks update the row's
 * progress bar and the resource's isDownloading and completed flags. onResume fetches per-resource
 * status from the server, and the audio dialog drives a Clock and AudioRecorderHelper that report
 * back through the handler.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;

import garratia.anl.Objects.Lesson;
import garratia.anl.Objects.Resource;
import garratia.anl.Utility.AudioRecorderHelper;
import garratia.anl.Utility.Clock;
import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.DownloadingHelper;
import garratia.anl.Utility.Utils;
import garratia.anl.network.BaseRequestListener;
import garratia.anl.network.RestfulCall;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Locale;

public class LessonSubActivity extends Activity implements
        AdapterView.OnItemClickListener, DownloadingHelper.DownloadingListener, Clock.ClockListener {

    /**
     * Buttons of the most recent audio dialog. They are reassigned on each createAudioDialog call,
     * and the handler's 2003 case toggles them back to the idle state.
     */
    private Button playBtn, stopBtn;

    /**
     * audioTimeTextView is rewritten by the handler's 2001 case. headerTextView holds the
     * "header_title" extra, and its text is later sent to WebViewActivity as "type".
     */
    private TextView audioTimeTextView, filenameTextView, headerTextView;

    /**
     * A new Clock is made for each audio dialog, so this field stays null until createAudioDialog
     * has run once.
     */
    private Clock clock;

    /**
     * Set in onCreate only when the lesson has resources; getView uses it to inflate rows.
     */
    public LayoutInflater inflater;

    /**
     * Every list position in this class indexes straight into this lesson's resource list. The
     * isDownloading and completed flags on those resources are changed here as downloads start and
     * finish.
     */
    private Lesson lesson;

    private ListView listview;

    private MobileProSubAdapter adapter;

    /**
     * Built with the no-argument constructor while the activity is being created, so it binds to
     * the main thread's Looper. Messages from the clock callback are therefore handled on the UI
     * thread, where view changes are allowed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 2001 comes from onClockUpdate, with the elapsed time in the "time" entry;
                // for example, "00:05" becomes "Playing: 00:05".
                case 2001:
                    audioTimeTextView.setText("Playing: "
                            + msg.getData().getString("time"));
                    break;

                // Code 2003 puts the dialog back in its idle state: the clock stops, Play is
                // enabled and Stop is disabled. This handler is handed to AudioRecorderHelper in
                // createAudioDialog.
                case 2003:
                    clock.stop();
                    enableButton(playBtn);
                    disableButton(stopBtn);
                    break;

                default:
                    break;
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobilepro_sub_layout);
        lesson = getIntent().getParcelableExtra("lesson");
        if (lesson.getResources() == null) {
            Toast.makeText(this, "No resources for this lesson !", Toast.LENGTH_LONG).show();
        } else {
            inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            findViewById(R.id.mobileprosub_back_btn).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });

            headerTextView = ((TextView) findViewById(R.id.mobileprosub_header_logo));
            headerTextView.setText(getIntent().getStringExtra("header_title"));

            Button downloadAllBtn = (Button) findViewById(R.id.mobileprosub_download_all);
            downloadAllBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadAll();
                }
            });

            // The adapter reads the lesson's resource list directly, so it is only created once
            // that list is known to be non-null.
            adapter = new MobileProSubAdapter();
            listview = (ListView) findViewById(R.id.mobpro_listview);
            // Sets the scrolling cache colour to the content background so rows keep that colour
            // while the list scrolls.
            listview.setCacheColorHint(getResources().getColor(R.color.content_bg_color));
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        }
    }

    /**
     * Only resources flagged isDownload are queued. downloadRes skips any row whose file already
     * exists or that is already downloading, so a second press starts nothing new for those rows.
     */
    private void downloadAll() {
        for (int i = 0; i < lesson.getResources().size(); i++) {
            if (lesson.getResources().get(i).isDownload()) {
                downloadRes(i);
            }
        }
    }

    @Override
    protected void onResume() {
        if (lesson != null && lesson.getResources() != null) {
            getResourceStatus();
        }

        super.onResume();
    }

    /**
     * Hands the raw response to lesson.setResStatus, then redraws the list. The redraw goes
     * through runOnUiThread so the adapter is notified on the UI thread whichever thread the
     * callback arrives on.
     */
    private void getResourceStatus() {
        String url = DataManager.getLessonStatusUrl(this, lesson.getLessonId());
        RestfulCall.getInstance().request(url, new BaseRequestListener() {
            @Override
            public void onComplete(String response, Object state) {
                lesson.setResStatus(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        int drawableId = getDrawableId(view);
        try {
            switch (drawableId) {
                // These tags share one path: open the file if it is on disk and not mid-download,
                // otherwise call downloadRes. A tap during a download reaches downloadRes, which
                // does nothing while isDownloading is set. The mp_doc tag also covers .txt, which
                // formIntent sends to the text reader.
                case R.drawable.mp_doc:
                case R.drawable.mp_image:
                case R.drawable.mp_ppt:
                case R.drawable.mp_sound:
                case R.drawable.mp_vid:
                case R.drawable.mp_xls:

                    String filename = Utils.getFilename(lesson.getResources()
                            .get(position).getUrl());
                    if (filename != null) {
                        if (Utils.isFileExist(filename)
                                && !lesson.getResources().get(position).isDownloading()) {
                            formIntent(filename, null, position);
                        } else {
                            downloadRes(position);
                        }
                    } else {
                        Toast.makeText(this, "No such file error.",
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                // Resources from these hosted sites open their stored URL unchanged in the web
                // view.
                case R.drawable.mp_docstoc:
                case R.drawable.mp_issuu:
                case R.drawable.mp_scribd:
                case R.drawable.mp_sildeshare:
                case R.drawable.mp_vimeo:
                case R.drawable.mp_wiki:
                    goWebViewActivity(lesson.getResources().get(position).getUrl(), position);
                    break;

                // Forum, homework, quiz and survey resources are wrapped by DataManager's gateway
                // URL builder, each under its own module name.
                case R.drawable.mp_forum:
                    goWebViewActivity(DataManager.getURL_LogonGatewayDirect(this, "Forum", lesson
                            .getResources().get(position).getUrl()), position);
                    break;

                case R.drawable.mp_homework:
                    goWebViewActivity(DataManager.getURL_LogonGatewayDirect(this, "Homework", lesson
                            .getResources().get(position).getUrl()), position);
                    break;

                // This tag covers type IDs 10, 11, 43, 47, 48 and 54. Type "web" opens the
                // UTF-8-decoded URL directly; any other type goes through the HTML gateway with
                // "Lesson_Viewer_WebPage".
                case R.drawable.mp_internetsearch:
                    if (lesson.getResources().get(position).getType().equalsIgnoreCase("web")) {
                        goWebViewActivity(URLDecoder.decode(lesson.getResources().get(position)
                                .getUrl(), "UTF-8"), position);

                    } else {
                        goWebViewActivity(DataManager.getURL_LogonGatewayDirectForHTML(this,
                                "Lesson_Viewer_WebPage", lesson.getResources().get(position)
                                        .getUrl()), position);
                    }
                    break;

                // Like the generic file path, but the name is trimmed before the existence check,
                // and the learning-object reference ID is passed on for the PDF viewer.
                case R.drawable.mp_pdf:
                    String pdfFileName = Utils.getFilename(lesson.getResources().get(position).getUrl());
                    if (pdfFileName != null) {
                        pdfFileName = pdfFileName.trim();
                        if (Utils.isFileExist(pdfFileName)
                                && !lesson.getResources().get(position).isDownloading()) {
                            formIntent(pdfFileName, lesson.getResources().get(position)
                                            .getLearnObjectRefID(), position
                            );

                        } else {
                            downloadRes(position);
                        }

                    } else {
                        Toast.makeText(this, "No such file error.", Toast.LENGTH_LONG).show();
                    }
                    break;

                // This tag covers type IDs 18, 57, 58, 61 and 89, even when the row shows the
                // submitted icon. Quizzes go through the gateway; other types open the upload
                // screen with the resource, its type ID, its status as "uploaded", and the
                // lesson's preview flag.
                case R.drawable.mp_red_circle:
                    if (lesson.getResources().get(position).getType().equalsIgnoreCase("quiz")) {
                        goWebViewActivity(DataManager.getURL_LogonGatewayDirect(this, "QuizTake",
                                lesson.getResources().get(position).getUrl()), position);

                    } else {
                        Bundle params = new Bundle();
                        params.putParcelable("resource", lesson.getResources().get(position));
                        params.putString("type_id",
                                lesson.getResources().get(position).getResourceTypeID());
                        params.putString("uploaded", lesson.getResources().get(position).getStatus());
                        params.putBoolean("isPreview", lesson.isPreview());
                        // goIntentPage copies "resource" as a Parcelable and "isPreview" as a
                        // boolean, which matches how these entries were put in the bundle.
                        goIntentPage(MPMediaUploadActivity.class, params);
                    }
                    break;

                case R.drawable.mp_survey:
                    goWebViewActivity(DataManager.getURL_LogonGatewayDirect(this, "Survey", lesson
                            .getResources().get(position).getUrl()), position);
                    break;

                case R.drawable.mp_youtube:
                    goWebViewActivity(URLDecoder.decode(lesson.getResources().get(position)
                            .getUrl(), "UTF-8"), position);
                    break;

                case R.drawable.mp_zip:
                    handleZipFile(position);
                    break;

                // Also reached by mp_inaccessibledownloads rows and by a tag of 0.
                default:
                    Toast.makeText(this,
                            "The file type does not support in mobile app.",
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Sent after every branch, including the toasts and the download starts, so each tap is
        // recorded on the server.
        sendTrackingRequest(position);
    }

    /**
     * The response is ignored; the request only records that the resource at this position was
     * opened in this lesson.
     */
    private void sendTrackingRequest(int position) {
        String trackingUrl = DataManager.getLessonResTrackingUrl(this, lesson.getLessonId(),
                lesson.getResources().get(position).getId());
        RestfulCall.getInstance().request(trackingUrl, new BaseRequestListener() {
            @Override
            public void onComplete(String response, Object state) {
            }
        });
    }

    /**
     * Gives WebViewActivity the lesson and resource IDs with is_lesson set, and the header text as
     * "type". It locks on the activity, the same monitor used by goIntentPage and the download
     * callbacks.
     */
    private void goWebViewActivity(String url, int position) {
        synchronized (this) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("les_id", lesson.getLessonId());
            intent.putExtra("res_id", lesson.getResources().get(position).getId());
            intent.putExtra("is_lesson", true);
            intent.putExtra("type", headerTextView.getText().toString());
            startActivity(intent);
        }
    }

    /**
     * Does nothing if the file is already on disk or the resource is already downloading. The
     * "Processing now..." toast appears only when a download actually starts.
     */
    private void downloadRes(int position) {
        if (!Utils.isFileExist(Utils.getFilename(lesson.getResources().get(position).getUrl())) &&
                !lesson.getResources().get(position).isDownloading())
        {
            // The flag is set before the helper starts, so a second tap or downloadAll on the same
            // row starts no second download. onDownloadCompleted and onDownloadFailed clear it.
            lesson.getResources().get(position).setIsDownloading(true);
            // The helper receives the row position. The listener callbacks below receive a
            // position and use it to index the resource list and the visible rows.
            DownloadingHelper downloadingHelper = new DownloadingHelper(this, lesson
                    .getResources().get(position).getUrl(), position);
            downloadingHelper.start();

            Toast.makeText(this, "Processing now...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used for type ID 2. Unlike the generic file branch, the existence check here does not
     * consult isDownloading, but downloadRes still refuses to start a second download.
     */
    private void handleZipFile(int position) {
        String filename = Utils.getFilename(lesson.getResources().get(position).getUrl());
        if (filename != null) {
            String fileExt = Utils.getFileExt(filename);
            // The extension here is everything after the last dot; for "notes.mp4" it is "mp4",
            // and a name with no dot has none. Listed media types open locally after download, and
            // every other name opens its raw URL in the web view.
            if (fileExt.contains("mp4") || fileExt.contains("mp3") || fileExt.contains("pdf")
                    || fileExt.contains("3gp") || fileExt.contains("jpg")
                    || fileExt.contains("png") || fileExt.contains("jpeg")
                    || fileExt.contains("gif") || fileExt.contains("m4v")
                    || fileExt.contains("mov") || fileExt.contains("wav")
                    || fileExt.contains("tiff") || fileExt.contains("tif")
                    || fileExt.contains("bmp") || fileExt.contains("BMPF")) {

                if (Utils.isFileExist(filename)) {
                    formIntent(filename, null, position);

                } else {
                    downloadRes(position);
                }

            } else {
                goWebViewActivity(lesson.getResources().get(position).getUrl(), position);
            }
        } else {
            Toast.makeText(this, "No such file error.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the bundle into intent extras by key, compared without regard to case. Only
     * "resource" keeps its Parcelable type and "isPreview" its boolean; "res_id" and every other
     * key is read back with getString.
     */
    public void goIntentPage(Class<?> clazz, Bundle params) {
        synchronized (this) {
            Intent intent = new Intent();
            intent.setClass(this, clazz);
            if (params != null) {
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equalsIgnoreCase("resource")) {
                        Parcelable parcelable = params.getParcelable(key);
                        intent.putExtra(key, parcelable);
                    } else if (key.equalsIgnoreCase("res_id")) {
                        intent.putExtra(key, params.getString(key));
                    } else if (key.equalsIgnoreCase("isPreview")) {
                        intent.putExtra(key, params.getBoolean(key));
                    } else {
                        intent.putExtra(key, params.getString(key));
                    }
                }
            }
            startActivity(intent);
        }
    }

    private void openThirdApp(String filename, String type) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);

        intent.setDataAndType(
                Uri.parse("file://" + Utils.getAPPFileDirPath() + filename), type);
        startActivity(intent);
    }

    private void formIntent(String filename, String objRefId, int position) {
        // The extension is lowercased with the English locale, so "Notes.PDF" still reaches the
        // pdf branch. The checks use contains and run in order: "lecture.pptx" gives "pptx",
        // matches no video, image, audio or "doc" test, and opens with the PowerPoint MIME type.
        // An extension that matches nothing opens nothing.
        String fileExt = Utils.getFileExt(filename).toLowerCase(Locale.ENGLISH);

        Bundle params = new Bundle();

        if (fileExt.contains("mp4") || fileExt.contains("m4v")
                || fileExt.contains("mov") || fileExt.contains("3gp")
                || fileExt.contains("wmv")) {

            // Video and image paths are built under external storage plus "asknlearn", while the
            // doc, pdf and txt branches use Utils.getAPPFileDirPath().
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "asknlearn" + File.separator + filename;
            params.putString("url", filePath);
            params.putString("urltype", "19");
            params.putString("les_id", lesson.getLessonId());
            params.putBoolean("is_lesson", true);
            params.putString("res_id", lesson.getResources().get(position).getId());
            goIntentPage(VideoViewActivity.class, params);

        } else if (fileExt.contains("jpg") || fileExt.contains("jpeg")
                || fileExt.contains("png") || fileExt.contains("tiff")
                || fileExt.contains("tif") || fileExt.contains("bmp")
                || fileExt.contains("BMPF") || fileExt.contains("gif")) {

            String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "asknlearn" + File.separator + filename;
            params.putString("image_uri", path);
            params.putString("les_id", lesson.getLessonId());
            params.putBoolean("is_lesson", true);
            params.putString("res_id", lesson.getResources().get(position).getId());
            goIntentPage(ZoomImageActivity.class, params);

        } else if (fileExt.contains("mp3") || fileExt.contains("m4a")
                || fileExt.contains("wav")) {
            // Audio plays inside this activity through a dialog rather than a separate screen.
            createAudioDialog(filename);

        } else if (fileExt.contains("doc")) {
            // "docx" contains "doc", just as "xlsx" contains "xls" and "pptx" contains "ppt", so
            // the newer formats get the older MIME types.
            openThirdApp(filename, "application/msword");

        } else if (fileExt.contains("ppt")) {
            openThirdApp(filename, "application/vnd.ms-powerpoint");

        } else if (fileExt.contains("xls")) {
            openThirdApp(filename, "application/vnd.ms-excel");

        } else if (fileExt.contains("pdf")) {
            // objRefId is null on every route except the mp_pdf click branch, so PDFs opened from
            // the zip or generic file path reach MuPDFActivity without a reference ID.
            Uri uri = Uri.parse(Utils.getAPPFileDirPath() + filename);
            Intent intent = new Intent(this, MuPDFActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.putExtra("lesson_id", lesson.getLessonId());
            intent.putExtra("object_ref_id", objRefId);
            startActivity(intent);

        } else if (fileExt.contains("txt")) {
            String path = Utils.getAPPFileDirPath() + filename;
            // Unlike the other screens, the intent is built here directly and the bundle is
            // attached with putExtras, not copied through goIntentPage.
            Intent intent = new Intent(this, TextReadActivity.class);
            intent.putExtra("path", path);
            params.putString("les_id", lesson.getLessonId());
            params.putBoolean("is_lesson", true);
            params.putString("res_id", lesson.getResources().get(position).getId());
            intent.putExtras(params);
            startActivity(intent);
        }
    }

    /**
     * Returns the drawable ID stored by getView. Every branch there sets this tag, so the cast
     * does not meet a null for rows this adapter built.
     */
    private int getDrawableId(View view) {
        if (view.findViewById(R.id.mobsub_imageview) == null) {
            return 0;
        }
        return (Integer) view.findViewById(R.id.mobsub_imageview).getTag();
    }

    @Override
    public void onDownloadCompleted(final int position) {
        synchronized (this) {
            lesson.getResources().get(position).setIsDownloading(false);
            lesson.getResources().get(position).setCompleted(true);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(LessonSubActivity.this, "Download completed!", Toast.LENGTH_LONG)
                            .show();

                    if (Utils.isFileExist(Utils.getFilename(lesson.getResources().get(position)
                            .getUrl()))
                            && listview.getChildAt(position - listview.getFirstVisiblePosition()) != null
                            && lesson
                            .getResources()
                            .get(position)
                            .getTitle()
                            .equalsIgnoreCase(
                                    ((TextView) listview
                                            .getChildAt(position
                                                    - listview.getFirstVisiblePosition())
                                            .findViewById(R.id.mobsub_title_textview))
                                            .getText().toString())) {
                        ImageView imgView = (ImageView) listview
                                .getChildAt(position - listview.getFirstVisiblePosition())
                                .findViewById(R.id.mobsub_imageview);
                        // The tag holds the drawable for the resource's finished state, so setting
                        // the image from it swaps the to-download icon for the type icon without a
                        // full list refresh.
                        imgView.setImageResource(getDrawableId(listview.getChildAt(position
                                - listview.getFirstVisiblePosition())));
                    }

                }
            });
        }
    }

    @Override
    public void onDownloadFailed(int position) {
        lesson.getResources().get(position).setIsDownloading(false);
        Toast.makeText(this, "Unknown error.", Toast.LENGTH_LONG).show();

    }

    /**
     * Builds one row per resource, recycling row views through ViewHolder.
     */
    class MobileProSubAdapter extends BaseAdapter {

        /**
         * typeId and ext are scratch values overwritten for every row in getView; they carry no
         * state between rows.
         */
        private int typeId = 0;

        private String ext = "";

        /**
         * Cached as the row view's own tag. The image view's separate tag holds the drawable ID
         * that onItemClick reads.
         */
        class ViewHolder {
            private TextView titleTextView;

            private TextView fileTypeTextView;

            private TextView statusTextView;

            private ImageView imageView;
        }

        @Override
        public int getCount() {
            return lesson.getResources().size();
        }

        @Override
        public Object getItem(int position) {
            return lesson.getResources().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mobileprosub_item_layout, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.mobsub_imageview);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.mobsub_title_textview);
                holder.fileTypeTextView = (TextView) convertView.findViewById(R.id.mobsub_filetype_textview);
                holder.statusTextView = (TextView) convertView.findViewById(R.id.mobsub_resource_status);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleTextView.setText(lesson.getResources().get(position).getTitle());
            holder.fileTypeTextView.setText(lesson.getResources().get(position).getType());
            if (Utils.isBlank(lesson.getResources().get(position).getStatus())) {
                holder.statusTextView.setVisibility(View.GONE);
            } else {
                holder.statusTextView.setVisibility(View.VISIBLE);
                holder.statusTextView.setText(lesson.getResources().get(position).getStatus());
            }
            typeId = Integer.parseInt(lesson.getResources().get(position).getResourceTypeID());
            ext = Utils.getFileExt(lesson.getResources().get(position).getUrl());
            if (typeId == 57 || typeId == 58 || typeId == 18
                    || typeId == 61 || typeId == 89) {
                // A submitted resource shows the downloaded icon but keeps the red-circle tag, so
                // tapping it still goes to the quiz or upload branch.
                if (lesson.getResources().get(position).getStatus() != null
                        && lesson.getResources().get(position).getStatus().equalsIgnoreCase("submitted")) {
                    holder.imageView.setImageResource(R.drawable.mp_downloadedres);
                } else {
                    holder.imageView.setImageResource(R.drawable.mp_red_circle);
                }
                holder.imageView.setTag(R.drawable.mp_red_circle);
            } else if (typeId == 2) {
                holder.imageView.setImageResource(R.drawable.mp_zip);
                holder.imageView.setTag(R.drawable.mp_zip);

            } else if (typeId == 14) {
                holder.imageView.setImageResource(R.drawable.mp_scribd);
                holder.imageView.setTag(R.drawable.mp_scribd);

            } else if (typeId == 10 || typeId == 11 || typeId == 48
                    || typeId == 47 || typeId == 43 || typeId == 54) {
                holder.imageView.setImageResource(R.drawable.mp_internetsearch);
                holder.imageView.setTag(R.drawable.mp_internetsearch);

            } else if (typeId == 16) {
                holder.imageView.setImageResource(R.drawable.mp_youtube);
                holder.imageView.setTag(R.drawable.mp_youtube);

            } else if (typeId == 20) {
                holder.imageView.setImageResource(R.drawable.mp_forum);
                holder.imageView.setTag(R.drawable.mp_forum);

            } else if (typeId == 21) {
                holder.imageView.setImageResource(R.drawable.mp_survey);
                holder.imageView.setTag(R.drawable.mp_survey);

            } else if (typeId == 22) {
                holder.imageView.setImageResource(R.drawable.mp_homework);
                holder.imageView.setTag(R.drawable.mp_homework);

            } else if (typeId == 40) {
                holder.imageView.setImageResource(R.drawable.mp_wiki);
                holder.imageView.setTag(R.drawable.mp_wiki);

            } else if (typeId == 41) {
                holder.imageView.setImageResource(R.drawable.mp_sildeshare);
                holder.imageView.setTag(R.drawable.mp_sildeshare);

            } else if (typeId == 42) {
                holder.imageView.setImageResource(R.drawable.mp_docstoc);
                holder.imageView.setTag(R.drawable.mp_docstoc);

            } else if (typeId == 50) {
                holder.imageView.setImageResource(R.drawable.mp_issuu);
                holder.imageView.setTag(R.drawable.mp_issuu);

            } else if (ext.equalsIgnoreCase("pdf")) {
                if (lesson.getResources().get(position).isCompleted()) {
                    holder.imageView.setImageResource(R.drawable.mp_pdf);

                } else {
                    holder.imageView.setImageResource(R.drawable.mp_to_download);
                }
                holder.imageView.setTag(R.drawable.mp_pdf);

            } else if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("m4a")
                    || ext.equalsIgnoreCase("wav")) {
                if (lesson.getResources().get(position).isCompleted()) {
                    holder.imageView.setImageResource(R.drawable.mp_sound);

                } else {
                    holder.imageView.setImageResource(R.drawable.mp_to_download);
                }
                holder.imageView.setTag(R.drawable.mp_sound);

            } else if (ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("m4v")
                    || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("3gp")
                    || ext.equalsIgnoreCase("wmv")) {
                if (lesson.getResources().get(position).isCompleted()) {
                    holder.imageView.setImageResource(R.drawable.mp_vid);

                } else {
                    holder.imageView.setImageResource(R.drawable.mp_to_download);
                }
                holder.imageView.setTag(R.drawable.mp_vid);

            } else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
                    || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("tiff")
                    || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("tif")
                    || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("BMPF")) {
                if (lesson.getResources().get(position).isCompleted()) {
                    holder.imageView.setImageResource(R.drawable.mp_image);

                } else {
                    holder.imageView.setImageResource(R.drawable.mp_to_download);
                }
                holder.imageView.setTag(R.drawable.mp_image);

            } else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")
                    || ext.equalsIgnoreCase("txt")) {
                if (lesson.getResources().get(position).isCompleted()) {
                    holder.imageView.setImageResource(R.drawable.mp_doc);

                } else {
                    holder.imageView.setImageResource(R.drawable.mp_to_download);
                }
                holder.imageView.setTag(R.drawable.mp_doc);

            } else if (ext.equalsIgnoreCase("xlsx") || ext.equalsIgnoreCase("xls")
                    || ext.equalsIgnoreCase("csv")) {
                if (lesson.getResources().get(position).isCompleted()) {
                    holder.imageView.setImageResource(R.drawable.mp_xls);

                } else {
                    holder.imageView.setImageResource(R.drawable.mp_to_download);
                }
                holder.imageView.setTag(R.drawable.mp_xls);

            } else if (ext.equalsIgnoreCase("pptx") || ext.equalsIgnoreCase("ppt")) {
                if (lesson.getResources().get(position).isCompleted()) {
                    holder.imageView.setImageResource(R.drawable.mp_ppt);

                } else {
                    holder.imageView.setImageResource(R.drawable.mp_to_download);
                }
                holder.imageView.setTag(R.drawable.mp_ppt);

            } else {
                holder.imageView.setImageResource(R.drawable.mp_inaccessibledownloads);
                holder.imageView.setTag(R.drawable.mp_inaccessibledownloads);
            }

            // The bar is only hidden here, never shown, so a reused row whose bar was hidden stays
            // hidden until onDownloading shows it for a matching title.
            if (!lesson.getResources().get(position).isDownload()
                    || lesson.getResources().get(position).isCompleted()) {
                convertView.findViewById(R.id.mobsub_imageview_bar).setVisibility(View.GONE);
            }

            return convertView;
        }
    }


    /**
     * Each call replaces clock and the dialog's button and text fields. Cancelling the dialog, by
     * back or by a touch outside it, stops playback.
     */
    private void createAudioDialog(final String filename) {
        clock = new Clock(this);

        final Dialog audioDialog = new Dialog(this);
        audioDialog.setContentView(R.layout.audio_dialog_layout);
        audioDialog.setCanceledOnTouchOutside(true);
        audioDialog.setTitle("Audio Play");
        audioDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AudioRecorderHelper.getInstance(LessonSubActivity.this).stopPlay();
            }
        });

        playBtn = (Button) audioDialog.findViewById(R.id.mp_audio_play_btn);
        stopBtn = (Button) audioDialog.findViewById(R.id.mp_audio_stop_btn);
        disableButton(stopBtn);

        filenameTextView = (TextView) audioDialog.findViewById(R.id.audio_filename_textview);
        filenameTextView.setText(filename);
        audioTimeTextView = (TextView) audioDialog.findViewById(R.id.audio_timer_textview);

        // The touch listener returns true, so it takes every event and acts only when the finger
        // lifts. Playback is prepared with the external-storage path before the clock starts and
        // play begins.
        playBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        disableButton(playBtn);
                        enableButton(stopBtn);
                        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                + File.separator + "asknlearn" + File.separator + filename;
                        AudioRecorderHelper.getInstance(LessonSubActivity.this).initSetup(filePath);

                        clock.start();
                        AudioRecorderHelper.getInstance(LessonSubActivity.this).playRecord();
                        break;
                }

                return true;
            }
        });

        // Stopping mirrors play: the buttons swap, then the clock stops, then the helper stops
        // playback.
        stopBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        disableButton(stopBtn);
                        enableButton(playBtn);

                        clock.stop();
                        AudioRecorderHelper.getInstance(LessonSubActivity.this).stopPlay();
                        break;
                }
                return true;
            }
        });
        audioDialog.show();
        // Passes this activity's handler to the audio helper once the dialog is showing, so the
        // helper has the handler whose 2003 case resets the dialog.
        AudioRecorderHelper.getInstance(LessonSubActivity.this).setHandler(handler);
    }

    /**
     * Clears the pressed state, so the button looks raised once it can be tapped again.
     */
    private void enableButton(Button btn) {
        btn.setEnabled(true);
        btn.setPressed(false);
    }

    /**
     * Sets the pressed state as well, so the disabled button looks held down while the other
     * action applies.
     */
    private void disableButton(Button btn) {
        btn.setEnabled(false);
        btn.setPressed(true);
    }

    @Override
    public void onClockStart() {
    }

    @Override
    public void onClockUpdate(String time) {
        Bundle bundle = new Bundle();
        bundle.putString("time", time);
        Message msg = handler.obtainMessage();
        msg.what = 2001;
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Override
    public void onClockStop() {
    }

    @Override
    public void onDownloading(final int progress, final int position) {
        synchronized (this) {
            for (int i = 0; i < listview.getChildCount(); i++) {
                if (lesson.getResources().get(position).getTitle()
                        .equalsIgnoreCase(
                                ((TextView) listview.getChildAt(i)
                                        .findViewById(R.id.mobsub_title_textview))
                                        .getText().toString())) {
                    listview.getChildAt(i).findViewById(R.id.mobsub_imageview_bar)
                            .setVisibility(View.VISIBLE);
                    ((ProgressBar) listview.getChildAt(i).findViewById(
                            R.id.mobsub_imageview_bar)).setProgress(progress);

                    if (progress == 100) {
                        listview.getChildAt(i).findViewById(R.id.mobsub_imageview_bar)
                                .setVisibility(View.GONE);
                    }
                } else {
                    if (!lesson.getResources().get(position).isDownload()
                            && lesson.getResources().get(position).isCompleted()) {
                        listview.getChildAt(i).findViewById(R.id.mobsub_imageview_bar)
                                .setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
