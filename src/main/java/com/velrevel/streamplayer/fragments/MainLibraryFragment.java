/*
 * Shows the library menu of seven tiles and posts a ListItem event on the default EventBus for the
 * tapped tile. The modes run from MODE_700 to MODE_706 in this order: all, favorites, local,
 * cached, recorded, playlist and category. The recorded tile first checks that the media toolbox
 * package is installed, and if it is not, shows a dialog instead of posting.
 */
package com.velrevel.streamplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.playlist.PlayStoreUtils;

import org.greenrobot.eventbus.EventBus;

public class MainLibraryFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_my_library, container, false);
        View all =  view.findViewById(R.id.library_all);
        View favorites = view.findViewById(R.id.library_fav);
        View local = view.findViewById(R.id.library_local);
        View cached = view.findViewById(R.id.library_cached);
        View recorded = view.findViewById(R.id.library_recorded);
        View playlist = view.findViewById(R.id.library_playlist);
        View categories = view.findViewById(R.id.library_category);
        // Every tile shares this fragment as its click listener, and onClick tells them apart by
        // view id.
        all.setOnClickListener(this);
        favorites.setOnClickListener(this);
        local.setOnClickListener(this);
        cached.setOnClickListener(this);
        recorded.setOnClickListener(this);
        playlist.setOnClickListener(this);
        categories.setOnClickListener(this);
        return view;
    }
    @Override
    public void onClick(View v){
        // Ids that are not listed fall through the switch without posting anything.
        switch (v.getId()){
            //all
            case R.id.library_all:
                EventBus.getDefault().post(new ListItem(ListItem.MODE_700));
                break;
            //fav
            case R.id.library_fav:
                EventBus.getDefault().post(new ListItem(ListItem.MODE_701));
                break;
            //local
            case R.id.library_local:
                EventBus.getDefault().post(new ListItem(ListItem.MODE_702));
                break;
            //cached
            case R.id.library_cached:
                EventBus.getDefault().post(new ListItem(ListItem.MODE_703));
                break;
            //recorded
            case R.id.library_recorded:
                // Uses the activity's package manager; when the plugin is missing, no event is
                // posted and the user only sees the dialog.
                if (!PlayStoreUtils.isMediaToolboxInstalled(getActivity().getPackageManager())){
                    new MaterialDialog.Builder(getActivity())
                            .title("Missing Plugin")
                            .content("Please enable exteded Recorder on Settings/Player")
                            .positiveText(R.string.mini_dialog_okay)
                            .show();
                }else {
                    EventBus.getDefault().post(new ListItem(ListItem.MODE_704));
                }
                break;
            case R.id.library_playlist:
                EventBus.getDefault().post(new ListItem(ListItem.MODE_705));
                break;
            case R.id.library_category:
                //category
                EventBus.getDefault().post(new ListItem(ListItem.MODE_706));
                break;
        }
    }

}
