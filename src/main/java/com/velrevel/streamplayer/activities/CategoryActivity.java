/*
 * Shows the category screen by inflating its layout when the activity is created; it holds no
 * other state or logic.
 */
package com.velrevel.streamplayer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velrevel.streamplayer.R;

public class CategoryActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_category);
  }
}
