/*
 * Lists radio stations from a directory host in a swipe-to-refresh list. fetchStations requests
 * OPML from the current url with Volley, parses it with OpmlParser and refills the stations list
 * that DiscoverAdapter shows. onStart or a sticky ListItem command points url at either the local
 * browse page or a search page, and a refresh repeats the last request. The fragment is retained,
 * so stations and url survive rotation.
 */
package com.velrevel.streamplayer.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.DiscoverAdapter;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.custom.EmptyRecyclerView;
import com.velrevel.streamplayer.extras.parse.OpmlParser;
import com.velrevel.streamplayer.model.MediaStream;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xmlpull.v1.XmlPullParserException;

public class SearchRadiotimeFragment extends Fragment {

    private DiscoverAdapter adapter;
    private String url;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The adapter is built on this list, and the code only changes it in place with clear and
     * addAll, so the adapter keeps seeing the same object.
     */
    private  ArrayList<MediaStream> stations = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search_radiotime, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchStations();
            }
        });

        EmptyRecyclerView recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recycler_view);
        View emptyView = rootView.findViewById(R.id.empty_view_wrapper);
        recyclerView.setEmptyView(getContext(), emptyView, IntentKeys.radioTab);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getBaseContext()));
        recyclerView.setHasFixedSize(true);
        adapter = new DiscoverAdapter(getActivity(), stations);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // register has already delivered any sticky ListItem to onEventFragmentCommand, so this
        // check only prevents a second request.
        ListItem listItem = EventBus.getDefault().getStickyEvent(ListItem.class);

        // Only a pending search or reset command (delivered on registering) loads the list itself
        if(listItem == null || (listItem.getType() != ListItem.MODE_SEARCH && listItem.getType() != ListItem.MODE_402)) {
            // no pending command: load the local stations
            loadLocalStations();
        }

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Reads url at call time, so callers set url first; a refresh simply reuses the last one.
     */
    private void fetchStations() {
        refreshLayout.setRefreshing(true);
        MyApp.logWithSource(this, "Radio = " + url);
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The list is replaced, not appended to, so it holds only the latest
                        // response. A response that fails to parse leaves the list empty.
                        stations.clear();
                        stations.addAll(parseStations(response));
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the previous stations stay in the list.
                        MyApp.logWithSource(this, "Error search for = " + url);
                        refreshLayout.setRefreshing(false);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String>  headers = new HashMap<>();
                        // Every request carries a desktop Safari user agent.
                        headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_1) AppleWebKit/602.2.14 (KHTML, like Gecko) Version/10.0.1 Safari/602.2.14");
                        return headers;
                    }
        };
        // Tagging each request with this fragment lets it be picked out from the shared request
        // queue.
        stringRequest.setTag(this);
        MyApp.getRequestQueue().add(stringRequest);
    }

    private void loadLocalStations() {
        url = new Settings().getDirectoryHost() + "/Browse.ashx?c=local";
        fetchStations();
    }

    private void searchStations(String query) {
        // The query is percent-encoded, so "jazz rock" is sent as "jazz%20rock".
        url = new Settings().getDirectoryHost() + "/Search.ashx?c=music&query=" + Uri.encode(query);
        fetchStations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventFragmentCommand(ListItem listItem) {
        if (listItem.getType() == ListItem.MODE_SEARCH) {
            String query = listItem.getName();
            searchStations(query);
        }

        if(listItem.getType() == ListItem.MODE_402) {
            loadLocalStations();
        }
    }

    /**
     * Parse errors are logged and produce an empty list, so no parser exception reaches
     * fetchStations. Stations from a partly parsed response are dropped with the rest.
     */
    private List<MediaStream> parseStations(String response) {
        ArrayList<MediaStream> loadStations = new ArrayList<>();

        OpmlParser opmlParser = new OpmlParser();
        try {
            loadStations.addAll(opmlParser.parseStations(response));
        } catch (XmlPullParserException e) {
            MyApp.logWithSource(this, e.getMessage());
        } catch (IOException e) {
            MyApp.logWithSource(this, e.getMessage());
        }

        return loadStations;
    }
 }
