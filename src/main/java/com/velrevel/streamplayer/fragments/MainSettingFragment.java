/*
 * Lists four settings sections, each with its own icon. A tap posts a ListItem event of mode
 * MODE_202 on the default EventBus, carrying the row's position as a decimal string. The adapter
 * is built from the activity in onCreate and attached to the list in onCreateView.
 */
package com.velrevel.streamplayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.ThemeUtils;

import org.greenrobot.eventbus.EventBus;

public class MainSettingFragment extends Fragment {
    /**
     * Built once per fragment in onCreate, so the same adapter is reused whenever the view is
     * recreated.
     */
    SettingsAdapter settingsAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order here sets both the positions sent in click events and the icons chosen in
        // getView, so reordering the array changes both.
        String[] array = {"General","Video & Audio","Player", "Privacy Policy"};
            this.settingsAdapter = new SettingsAdapter(this.getActivity(), array);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_main_setting, container, false);
        ListView listView = (ListView) view.findViewById(R.id.setting_main_list);
        listView.setAdapter(settingsAdapter);
        //to make adapter listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Position 3, the fourth row, is posted as the string "3".
                EventBus.getDefault().post(new ListItem(ListItem.MODE_202, String.format("%d", position)));
            }
        });
        return view;
    }
    //new override from ArrayAdapter
    private class SettingsAdapter extends ArrayAdapter<String>{
        private final Context context;
        private final String[] items;
        int primaryColor;
        int primaryLightColor;
        int primaryTextColor;
        int secondaryTextColor;

        public SettingsAdapter(Context c, String[] itemArray){
            // The -1 layout id is never inflated, because getView builds every row itself.
            super(c, -1, itemArray);
            this.context = c;
            this.items = itemArray;
            this.primaryColor = ThemeUtils.resolveThemeAttribute(context, R.attr.colorPrimary, 0);
            this.primaryLightColor = ThemeUtils.resolveThemeAttribute(context, R.attr.colorPrimaryLight, 0);
            this.primaryTextColor = ThemeUtils.resolveThemeAttribute(context, R.attr.colorPrimaryText, 0);
            this.secondaryTextColor = ThemeUtils.resolveThemeAttribute(context, R.attr.colorSecondaryText, 0);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            //make inflater
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //define and inflating all attributed in row_main_setting
            View rowView = inflater.inflate(R.layout.row_main_setting, parent, false);
            //find view for objects in row main settings
            TextView textView = (TextView)rowView.findViewById(R.id.setting_main_row_name);
            // Inflates a new row on every call, sets its label from the array and picks the icon
            // by position; a position above 3 keeps the layout's default icon.
            ImageView imageView = (ImageView)rowView.findViewById(R.id.setting_main_row_icon);
            //set textview value to string
            textView.setText(items[position]);
            if(position == 0){
                imageView.setImageResource(R.drawable.ic_phone_android_black_36dp);
            }
            if(position == 1){
                imageView.setImageResource(R.drawable.ic_play_arrow_black_36dp);
            }
            if(position == 2){
                imageView.setImageResource(R.drawable.ic_ondemand_video_white_24dp);
            }
            if(position == 3){
                imageView.setImageResource(R.drawable.ic_security_white_24dp);
            }
            return rowView;
        }
    }
}
