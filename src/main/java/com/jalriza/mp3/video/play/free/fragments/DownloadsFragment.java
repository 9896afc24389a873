/*
 * Shows audio or video files in a RecyclerView, switched by a two-button toggle group. In the
 * host's downloads mode, loadType starts from the entries ExistingFileChecker stores for the type,
 * hides the list, and runs a background task that appends files from a Music or Videos folder
 * under public external storage, then slides the list back in. Outside that mode it reads the
 * device media store on the calling thread and shows the result at once. Each new load cancels the
 * previous task, and the host must implement ItemListener.
 */
package com.jalriza.mp3.video.play.free.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.activities.MainActivity;
import com.jalriza.mp3.video.play.free.adapter.DownloadedFilesAdapter;
import com.jalriza.mp3.video.play.free.listeners.ItemListener;
import com.jalriza.mp3.video.play.free.models.DownloadedFile;
import com.jalriza.mp3.video.play.free.tasks.ExistingFileChecker;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.ToggleButtonGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadsFragment extends BaseMediaFragment {

    /**
     * The list currently shown; in downloads mode the folder scan appends to this same list after
     * loadType has replaced it.
     */
    private ArrayList<DownloadedFile> downloads;
    private DownloadedFilesAdapter adapter;
    private RecyclerView recyclerView;
    private ItemListener listener;
    private TextView emptyView;
    /**
     * Filled lazily by loadType from getActivity(), because the first loadType call runs before
     * onActivityCreated assigns it.
     */
    private MainActivity activity;
    /**
     * The folder scan last started; loadType cancels it before starting another, and it stays null
     * outside downloads mode.
     */
    private AsyncTask<String, Integer, List<File>> loadTask;
    /**
     * Set in onCreateView, so loadType must not run before the view exists.
     */
    SingleSelectToggleGroup modeToggleGroup;

    /**
     * ToggleButton Click actions
     */
    ToggleButtonGroup.OnCheckedChangeListener checkedChangeListener
            = new ToggleButtonGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChange(int position, boolean isChecked) {
            // Button 0 is music, so any other checked position loads videos.
            loadType((position == 0) ? "mp3" : "mp4");
            // The refresh is requested while a downloads-mode scan may still be running, so the
            // host can see the list before the folder files are appended.
            listener.onListRefresh();
        }
    };

    /**
     * The arguments Bundle is empty; the fragment reads no arguments.
     */
    public static DownloadsFragment newInstance() {
        DownloadsFragment fragment = new DownloadsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DownloadsFragment() {
    }


    /**
     * Only builds the views; nothing is loaded until onActivityCreated calls loadType.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);
        emptyView = (TextView) view.findViewById(R.id.textview_no_downloads);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_downloads);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        modeToggleGroup = (SingleSelectToggleGroup) view.findViewById(R.id.single_selection_group);
        // Two titles make position 0 music and position 1 videos, which the checked-change
        // listener and loadType both rely on.
        List<String> buttonTitles = Arrays.asList(getString(R.string.music), getString(R.string.videos));
        modeToggleGroup.setButtons(buttonTitles);
        modeToggleGroup.setOnCheckedChangeListener(checkedChangeListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Load Audio by default
        loadType("mp3");

        // By now loadType has usually set activity already, so this assignment repeats it with the
        // same host.
        activity = (MainActivity) getActivity();

        // Outside downloads mode the empty message is replaced with the no_favorites text.
        if (!activity.isDownloadsMode()) {
            emptyView.setText(activity.getString(R.string.no_favorites));
        }

        // In downloads mode this sees only the stored entries, since the folder scan has not
        // finished, so the empty view can appear and then be hidden later by the task.
        if (downloads != null) {
            if (downloads.size() < 1) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any type other than "mp3" is handled as video, so "mp4" or an unknown string both load
     * videos.
     */
    private void loadType(String type) {
        // Returns with nothing loaded if the fragment has no host yet.
        if ( activity == null ) {
            if ( getActivity() == null ) {
                return;
            } else {
                activity = (MainActivity) getActivity();
            }
        }

        // A folder scan of the type shown before must not add its files to the new list
        if (loadTask != null) {
            loadTask.cancel(false);
        }

        // The listener is detached while the button is set in code, otherwise setCheckedAt would
        // fire onCheckedChange, which calls loadType again and refreshes the host a second time.
        modeToggleGroup.setOnCheckedChangeListener(null);

        if (type.equals("mp3")) {
            modeToggleGroup.setCheckedAt(0, true);
        } else {
            modeToggleGroup.setCheckedAt(1, true);
        }
        modeToggleGroup.setOnCheckedChangeListener(checkedChangeListener);

        if ( type.equals("mp3") ) {
            // Load Audio Files
            if(activity.isDownloadsMode()) {
                // The list is hidden until LoadAudioTask's showFiles rebuilds the adapter and
                // calls slideIn.
                slideOut(recyclerView);
                // The list starts from the stored entries; LoadAudioTask later appends the folder
                // files to this same list (a task started for an earlier list is cancelled above).
                downloads = new ExistingFileChecker(activity).getFilesOfType(type);
                loadTask = new LoadAudioTask().execute("");
            }
            else {
                // Runs the media store query on the calling thread; the list is shown right away
                // with no slide-out first.
                downloads = queryAudio();

                // With items, the empty view is hidden; with none, it is looked up again through
                // the activity's view tree before being shown.
                if (!downloads.isEmpty() && emptyView != null) {
                    emptyView.setVisibility(View.INVISIBLE);
                } else if (downloads.isEmpty()) {
                    emptyView = (TextView) activity.findViewById(R.id.textview_no_downloads);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // A new adapter is built for every load rather than updating the old one.
                adapter = new DownloadedFilesAdapter(downloads, activity);
                adapter.setListener(activity);
                recyclerView.setAdapter(adapter);

                slideIn(recyclerView);
            }
        }
        else {
            // Load Video Files
            if(activity.isDownloadsMode()) {
                // Same flow as the audio branch: hide, take stored "mp4" entries, then let
                // LoadVideoTask append folder files.
                slideOut(recyclerView);

                downloads = new ExistingFileChecker(activity).getFilesOfType(type);

                // Only one task reference is kept, so a pending audio scan is cancelled by the
                // check above before this video scan replaces it.
                loadTask = new LoadVideoTask().execute("");
            }
            else {
                downloads = queryVideos();

                if (!downloads.isEmpty() && emptyView != null) {
                    emptyView.setVisibility(View.INVISIBLE);
                } else if (downloads.isEmpty()) {
                    emptyView = (TextView) activity.findViewById(R.id.textview_no_downloads);
                    emptyView.setVisibility(View.VISIBLE);
                }

                adapter = new DownloadedFilesAdapter(downloads, activity);
                adapter.setListener(activity);
                recyclerView.setAdapter(adapter);
                slideIn(recyclerView);
            }
        }
    }

    /**
     * Returns the stored "mp4" entries in downloads mode; loadType only calls this outside that
     * mode, where it reads the external video media store.
     */
    public ArrayList<DownloadedFile> queryVideos(){

        ArrayList<DownloadedFile> arrVideos = null;

        if(activity.isDownloadsMode())
            return new ExistingFileChecker(getContext()).getFilesOfType("mp4");
        else{
            arrVideos = new ArrayList<DownloadedFile>();
            // Only the path, display name and MIME type columns are requested.
            String [] proj={MediaStore.Video.Media.DATA,MediaStore.Video.Media.DISPLAY_NAME ,MediaStore.Video.Media.MIME_TYPE};
            Cursor videoCursor = getContext().getContentResolver().query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    proj, null, null, null);

            try {
                // On an empty cursor moveToFirst fails and the first getString throws; the catch
                // absorbs it and an empty list is returned. A null cursor throws too and is
                // skipped by the null check in finally.
                videoCursor.moveToFirst();
                do {

                    String path = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    String title = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    // Each row becomes an entry with a zero first argument, the "mp4" type, two
                    // empty strings and the DATA path.
                    DownloadedFile f = new DownloadedFile(0, title, "mp4", "", "", path);
                    Log.e("FileVideo", videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));

                    arrVideos.add(f);

                } while (videoCursor.moveToNext());
            }catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                // The cursor is closed whether the loop ended normally or by an exception.
                if (videoCursor != null) {
                    videoCursor.close();
                }
            }
        }

        return arrVideos;
    }

    /**
     * Mirrors queryVideos for the external audio store with type "mp3"; here the catch block is
     * empty, so an empty or failing query yields the list read so far without a stack trace.
     */
    public ArrayList<DownloadedFile> queryAudio(){

        ArrayList<DownloadedFile> arrAudio = null;

        if(activity.isDownloadsMode())
            return new ExistingFileChecker(getContext()).getFilesOfType("mp3");
        else{

            arrAudio = new ArrayList<DownloadedFile>();
            String [] proj={MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.MIME_TYPE};
            Cursor audioCursor = getContext().getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    proj, null, null, null);

            try {
                // Rows are read only after this move; a zero-row cursor makes the first read throw
                // into the catch below.
                audioCursor.moveToFirst();

                do {

                    String path = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    String title = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                    DownloadedFile f = new DownloadedFile(0, title, "mp3", "", "", path);


                    Log.e("FileAudio", audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
                    arrAudio.add(f);

                } while (audioCursor.moveToNext());
            }catch (Exception e)
            {
            } finally {
                if (audioCursor != null) {
                    audioCursor.close();
                }
            }
        }

        return arrAudio;
    }

    /**
     * Lets the host switch to a type directly; the toggle buttons are synced inside loadType.
     */
    @Override
    public void selectType(String type) {
        super.selectType(type);
        loadType(type);
    }

    /**
     * Fails at attach time if the host is not an ItemListener, since the toggle listener calls
     * listener.onListRefresh without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ItemListener) {
            listener = (ItemListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListItemsClickListener");
        }
    }

    /**
     * Scans the music folder off the main thread and hands the File list to showFiles on the main
     * thread.
     */
    private class LoadAudioTask extends AsyncTask<String,Integer,List<File>> {

        @Override
        protected void onPostExecute(List<File> files) {
            showFiles(files);
        }

        @Override
        protected List<File> doInBackground(String... params) {

            // The path is the public external storage root plus the Music subfolder name.
            String dirPath = Environment.getExternalStoragePublicDirectory("")
                    + "/YoutubeApp/Music";
            Log.e("Files", "Path: " + dirPath);
            File directory = new File(dirPath);

            List<File> files = new ArrayList<>();

            if(directory.exists()) {
                // listFiles returns null for a path that is not a readable directory; the .length
                // call then throws, the error is logged, and an empty list is returned.
                File[] folderFiles = directory.listFiles();
                try {
                    Log.e("Files", "Size: " + folderFiles.length);

                    for (int i = 0; i < folderFiles.length; i++) {
                        Log.d("Files", "FileName:" + folderFiles[i].getName());
                        // The suffix check is case sensitive, so "song.mp3" is kept but "song.MP3"
                        // is skipped.
                        if(folderFiles[i].getName().endsWith(".mp3"))
                        files.add(folderFiles[i]);
                    }
                }catch (Exception e)
                {
                    Log.e("Files",""+e);
                }
            }
            return files;
        }

        /**
         * Appends each file to downloads, which loadType has just filled with stored entries, then
         * rebuilds the adapter. Any exception here is swallowed, so the list would stay hidden
         * from the earlier slideOut.
         */
        protected void showFiles(List<File> files) {
            super.onPostExecute(files);
            try {
                for (File f :
                        files) {
                    downloads.add(new DownloadedFile(f));
                }

                if (!downloads.isEmpty() && emptyView != null) {
                    emptyView.setVisibility(View.INVISIBLE);
                    // The music playlist only gets the list when it is non-empty and emptyView is
                    // set; it is never cleared here on an empty result.
                    activity.musicPlaylist.setFiles(downloads);
                } else if (downloads.isEmpty()) {
                    emptyView = (TextView) activity.findViewById(R.id.textview_no_downloads);
                    emptyView.setVisibility(View.VISIBLE);
                }

                adapter = new DownloadedFilesAdapter(downloads, activity);
                adapter.setListener(activity);
                recyclerView.setAdapter(adapter);

                slideIn(recyclerView);
            }catch (Exception e)
            {

            }
        }
    }

    /**
     * Same flow as LoadAudioTask for the Videos folder, without passing the list to a playlist.
     */
    private class LoadVideoTask extends AsyncTask<String,Integer,List<File>> {

        @Override
        protected void onPostExecute(List<File> files) {
            showFiles(files);
        }

        @Override
        protected List<File> doInBackground(String... params) {

            String dirPath = Environment.getExternalStoragePublicDirectory("")
                    + "/YoutubeApp/Videos";
            Log.e("Files", "Path: " + dirPath);
            File directory = new File(dirPath);

            List<File> files = new ArrayList<>();

            if(directory.exists()) {
                File[] folderFiles = directory.listFiles();
                try {
                    Log.e("Files", "Size: " + folderFiles.length);

                    for (int i = 0; i < folderFiles.length; i++) {
                        Log.d("Files", "FileName:" + folderFiles[i].getName());

                            // No extension filter is applied, so every entry listFiles returns,
                            // including subfolders, is added.
                            files.add(folderFiles[i]);
                    }
                }catch (Exception e)
                {
                    Log.e("Files",""+e);
                }
            }
            return files;
        }

        /**
         * Same steps as LoadAudioTask.showFiles: append, toggle the empty view, rebuild the
         * adapter and slide in.
         */
        protected void showFiles(List<File> files) {
            super.onPostExecute(files);
            try {
                for (File f :
                        files) {
                    downloads.add(new DownloadedFile(f));
                }

                if (!downloads.isEmpty() && emptyView != null) {
                    emptyView.setVisibility(View.INVISIBLE);
                } else if (downloads.isEmpty()) {
                    emptyView = (TextView) activity.findViewById(R.id.textview_no_downloads);
                    emptyView.setVisibility(View.VISIBLE);
                }

                adapter = new DownloadedFilesAdapter(downloads, activity);
                adapter.setListener(activity);
                recyclerView.setAdapter(adapter);

                slideIn(recyclerView);
            }catch (Exception e)
            {

            }
        }
    }

    /**
     * Starts two widths to the left and moves to its resting place; for a 540 px wide list it
     * begins at -1080 px and travels for 500 ms.
     */
    private void slideIn(View view) {
        if (view != null) {
            TranslateAnimation animation = new TranslateAnimation( -2 * view.getWidth(), 0, 0, 0);
            animation.setDuration(500);
            // Fill-after keeps the view at the animation's final offset once it ends.
            animation.setFillAfter(true);
            view.startAnimation(animation);
            // Visibility is set right after the animation starts, so the list counts as visible
            // for the whole slide.
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the view two widths to the left over 500 ms, the reverse of slideIn.
     */
    private void slideOut(View view) {
        if (view != null) {
            TranslateAnimation animation = new TranslateAnimation( 0, -2 * view.getWidth(), 0, 0);
            animation.setDuration(500);
            animation.setFillAfter(true);
            view.startAnimation(animation);
            // Setting GONE right away removes the view from layout, so callers should not expect
            // to see the slide before the list disappears.
            view.setVisibility(View.GONE);
        }
    }
}
