/*
 * Shows three discover tiles and turns a tap on one of them into a ListItem event of mode MODE_400
 * posted on the default EventBus. The event carries "0", "1" or "2" for the radio station, videos
 * or website tile, and whichever subscriber receives it decides what happens next.
 */
package com.velrevel.streamplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ListItem;

import org.greenrobot.eventbus.EventBus;

public class MainDiscoverFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_main_discover, container, false);
        View radioTile =  view.findViewById(R.id.discover_radio_station);
        View videosTile = view.findViewById(R.id.discover_videos);
        View websiteTile = view.findViewById(R.id.discover_website);
        // Listeners are attached only when all three tiles exist in the layout; if any one is
        // missing, none of them respond to taps.
        if (radioTile!=null && videosTile!=null && websiteTile!=null){
            radioTile.setOnClickListener(this);
            videosTile.setOnClickListener(this);
            websiteTile.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // The ifs are independent, but a view has only one id, so each click posts at most one
        // event.
        if (view.getId() == R.id.discover_radio_station){
            EventBus.getDefault().post(new ListItem(ListItem.MODE_400,"0"));
        }
        if (view.getId() == R.id.discover_videos){
            EventBus.getDefault().post(new ListItem(ListItem.MODE_400,"1"));
        }
        if (view.getId() == R.id.discover_website){
            EventBus.getDefault().post(new ListItem(ListItem.MODE_400,"2"));
        }

    }
}
