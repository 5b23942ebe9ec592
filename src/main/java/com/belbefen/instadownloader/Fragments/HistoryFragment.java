/*
 * Shows the saved downloads in a ListView through HistoryAdapter and opens a tapped entry in a
 * viewer app picked by the MIME type of its file extension. updateList reloads the saved JSON on a
 * background thread, then on the UI thread creates the adapter on first use or passes the new data
 * to the existing one. The list stays empty until updateList is called.
 */
package com.belbefen.instadownloader.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belbefen.instadownloader.Adapters.HistoryAdapter;
import com.belbefen.instadownloader.Helpers.Transform;
import com.belbefen.instadownloader.Media.MediaFiles;
import com.belbefen.instadownloader.R;

import java.io.File;

/**
 * Second fragment - list of downloaded photos and video.
 */
public class HistoryFragment extends Fragment{

    private HistoryAdapter adapter;
    private ListView listView;
    //after loading data, receive postion of listItem and launch an intent in accordance with its type;
    private MediaFiles mediaFiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.history_layout, container, false);
        listView = (ListView)v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent toLaunch = new Intent();
                toLaunch.setAction(Intent.ACTION_VIEW);
                // The tap position indexes the list held by mediaFiles, the same data the adapter
                // was given.
                String path = mediaFiles.getMediaList().get(position).getFullPath();
                // The MIME type comes from the text after the last dot, e.g. "/a/b.mp4" gives
                // "mp4" and then "video/mp4".
                toLaunch.setDataAndType(
                        Uri.fromFile(new File(path)),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                path.substring(path.lastIndexOf('.') + 1)));
                startActivity(toLaunch);
            }
        });
        return v;
    }

    public void updateList(){
        new HistoryList().execute();
    }

    /**
     * Updating list.
     */
    private class HistoryList extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and reads the saved JSON through Transform.
            MediaFiles loaded = new Transform(getActivity()).toObject();
            // A failed load keeps the previous files, which the rows on screen still show.
            if (loaded != null) {
                mediaFiles = loaded;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            // With no files or no list, the ListView is left as it is.
            if (mediaFiles!= null && mediaFiles.getMediaList() != null) {
                // The first load creates and attaches the adapter; later loads hand the new data
                // to that adapter.
                if (listView.getAdapter() == null) {
                    adapter = new HistoryAdapter(getActivity(), mediaFiles);
                    listView.setAdapter(adapter);
                } else {
                    adapter.updateList(mediaFiles);
                }
            }
        }
    }
}
