package com.velrevel.streamplayer;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.c_2;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

public class Intro extends MaterialIntroActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The boolean flag is set before any slide is added.
        a(true);
    
		// Applied to each slide's view with the scroll offset used directly as alpha, so a slide
		// fades in as it moves into place.
		c().a(new agency.tango.materialintroscreen.b.a_2() {
			@Override
			public void a(View view, float offset) {
				view.setAlpha(offset);
			}
		});
    
        a(new c_2()
                .a(R.color.primary)
				.b(R.color.accent)
				.c(R.drawable.intro_mini)
                .a("Mini Stream Player")
                .b("Play and Organize your stream")
                .a());
    
        a(new c_2()
                .a(R.color.green_primary)
				.b(R.color.green_accent)
				.c(R.drawable.intro_cast)
                .a("Cast")
				.b("Watch on the big screen")
                .a());
				
		a(new c_2()
                .a(R.color.orange_primary)
				.b(R.color.orange_accent)
				.c(R.drawable.intro_import)
				.a(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.CHANGE_WIFI_STATE})
				.a("Manage Playlist")
				.b("Multiple source import method")
				.a());
		
		a(new c_2()
                .a(R.color.red_primary)
				.b(R.color.red_accent)
				.c(R.drawable.intro_site)
				.a("Discover")
                .b("Find your favorite video/audio stream")
				.a());
		// Reuses the green palette of the Cast slide.
		a(new c_2()
                .a(R.color.green_primary)
				.b(R.color.green_accent)
				.c(R.drawable.intro_star)
                .a("Get Started")
				.b("Give us feedback. Make this app better")
                .a());
    }

    @Override
    public void d() {
        super.d();
    }
}
