/*
 * Runs a five-slide onboarding screen on top of MaterialIntroActivity, each slide built with its
 * own colours, image, title and description. The back button fades in as the user moves between
 * slides, and the last slide leaves with an alpha exit transition. The third slide carries a list
 * of four runtime permissions: camera, external storage write, Wi-Fi state read and Wi-Fi state
 * change. onFinish only defers to the base class.
 */
package com.velrevel.streamplayer;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

public class Intro extends MaterialIntroActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        enableLastSlideAlphaExitTransition(true);
    
		// The back button's alpha follows the swipe offset, so it is invisible at offset 0 and
		// fully opaque at offset 1.
		getBackButtonTranslationWrapper().setEnterTranslation(new agency.tango.materialintroscreen.animations.IViewTranslation() {
			@Override
			public void translate(View view, float offset) {
				view.setAlpha(offset);
			}
		});
    
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.primary)
				.buttonsColor(R.color.accent)
				.image(R.drawable.intro_mini)
                .title("Mini Stream Player")
                .description("Play and Organize your stream")
                .build());
    
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.green_primary)
				.buttonsColor(R.color.green_accent)
				.image(R.drawable.intro_cast)
                .title("Cast")
				.description("Watch on the big screen")
                .build());
				
		// The permissions array is attached only to this slide, so only this step involves camera,
		// storage and Wi-Fi access.
		addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.orange_primary)
				.buttonsColor(R.color.orange_accent)
				.image(R.drawable.intro_import)
				.neededPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.CHANGE_WIFI_STATE})
				.title("Manage Playlist")
				.description("Multiple source import method")
				.build());
		
		addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.red_primary)
				.buttonsColor(R.color.red_accent)
				.image(R.drawable.intro_site)
				.title("Discover")
                .description("Find your favorite video/audio stream")
				.build());
		addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.green_primary)
				.buttonsColor(R.color.green_accent)
				.image(R.drawable.intro_star)
                .title("Get Started")
				.description("Give us feedback. Make this app better")
                .build());
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }
}
