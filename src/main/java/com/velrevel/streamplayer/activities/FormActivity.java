/*
 * Adds or edits one media stream through a form of name, logo url, media url, an audio or video
 * switch and an optional extraction check, and saves it to Realm. An "id" extra switches the form
 * to edit mode and preloads the stored stream, and a playlist id extra links a new stream to that
 * source. The form can be filled by scanning a QR code parsed as M3U text, or by an extraction
 * dialog whose result arrives as a sticky EventBus event and sets resultReceived. saveMedia
 * validates the name and url, then writes in an async Realm transaction, creating, re-fetching or
 * merging records, and finishes the activity on success or error.
 */
package com.velrevel.streamplayer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.PatternsCompat;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.parse.M3uParser;
import com.velrevel.streamplayer.fragments.DialogExtractResultFragment;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FormActivity extends BaseActivity {
  public static int REQUEST_CODE = 1000;

  private Tracker tracker;
  private EditText nameInput, urlInput, logoInput;
  private SwitchCompat audioVideoSwitch;
  private CheckedTextView queryCheck;
  /**
   * Set once an extraction result has arrived; it makes validateUrl accept any url and stops
   * saveMedia from re-fetching the stored record over the extracted one.
   */
  private boolean resultReceived;
  private TextInputLayout nameWrap, logoWrap, urlWrap;
  private ImageView logoImage;

  private Realm realm;
  /**
   * True only when the launching intent carries an "id" extra; it picks the toolbar title and
   * whether the fields are preloaded.
   */
  private boolean editing = false;
  /**
   * The stream being saved: null for a new entry, the stored stream when editing, or the extracted
   * stream after an extraction event.
   */
  private MediaStream media = null;
  /**
   * The edited stream's id, kept so an extraction result can be pointed back at the same record.
   */
  private String mediaId;
  /**
   * Playlist id from the intent; when non-empty, saveMedia links the stream to the matching
   * SourceStream.
   */
  private String sourceId = null;
  /**
   * Picks a material colour per letter for the round letter drawable built in validateName.
   */
  com.amulyakhare.textdrawable.util.ColorGenerator colorGenerator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_form);

    tracker = MyApp.getInstance().getTracker();

    tracker.setScreenName("Form Activity");
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
    // This Realm instance stays open until onDestroy closes it and is what saveMedia starts its
    // transaction on.
    realm = Realm.getDefaultInstance();

    // Check mode
    editing = false;
    Intent intent = getIntent();
    if (intent.hasExtra("id")) {
      editing = true;
      mediaId = intent.getStringExtra("id");
      // In edit mode media comes straight from the database lookup; the field fill below reads it
      // without a null check.
      media = StreamDatabase.findStream(mediaId, true);
    }
    sourceId = intent.getStringExtra(IntentKeys.playlistIdKey);

    // Setup toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (editing)
      getSupportActionBar().setTitle(R.string.form_title_edit);
    else
      getSupportActionBar().setTitle(R.string.form_title);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    // Setup view
    logoImage = (ImageView) findViewById(R.id.media_logo_image);

    nameWrap = (TextInputLayout) findViewById(R.id.input_name_wrap);
    logoWrap = (TextInputLayout) findViewById(R.id.input_logo_wrap);
    urlWrap = (TextInputLayout) findViewById(R.id.input_url_wrap);

    nameInput = (EditText) findViewById(R.id.input_name);
    logoInput = (EditText) findViewById(R.id.input_logo);
    urlInput = (EditText) findViewById(R.id.input_url);

    nameInput.addTextChangedListener(new FieldTextWatcher(nameInput));
    logoInput.addTextChangedListener(new FieldTextWatcher(logoInput));

    audioVideoSwitch = (SwitchCompat) findViewById(R.id.switch_audio_video);
    audioVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          audioVideoSwitch.setText(R.string.form_media_type_video);
        } else {
          audioVideoSwitch.setText(R.string.form_media_type_audio);
        }
      }
    });
    queryCheck = (AppCompatCheckedTextView) findViewById(R.id.check_stream_query);
    // When stream queries are disabled in settings the check box is hidden and extraction can
    // never start.
    if (settings.isStreamQueryEnabled()) {
      queryCheck.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The toggle runs first, so validateUrl sees the box checked and applies the extraction
          // rules; when validation fails, the toggle and setChecked(false) below leave the box
          // unchecked whether or not validateUrl already cleared it.
          queryCheck.toggle();
          if (queryCheck.isChecked()) {
            // Clearing the flag makes validateUrl check the url again instead of accepting it
            // because of an older extraction.
            resultReceived = false;
            String query = urlInput.getText().toString().trim();
            if (validateUrl()) {
              showExtractDialog(query);
            } else {
              queryCheck.toggle();
              queryCheck.setChecked(false);
            }
          }
        }
      });
    } else {
      queryCheck.setVisibility(View.GONE);
    }
    Button saveButton = (Button) findViewById(R.id.save_form);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveMedia();
      }
    });

    // Scan QR code button
    Button scanButton = (Button) findViewById(R.id.scan_qrcode);
    scanButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(FormActivity.this);
        integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES);
        integrator.setOrientationLocked(true);
        integrator.setCaptureActivity(BarcodeScanActivity.class);
        integrator.initiateScan();
      }
    });

    if (editing) {
      nameInput.setText(media.getExternalId());
      logoInput.setText(media.getThumbnail());
      urlInput.setText(media.getDescription());
      queryCheck.setChecked(media.isExternal());
      // The switch is checked, meaning video, when the stored stream is queued or caching.
      if (media.isQueuedOrCaching()) {
        audioVideoSwitch.setChecked(true);
      } else {
        audioVideoSwitch.setChecked(false);
      }
      // Hide url controls
      boolean hideUrl = (media.isFavorite() ||
          media.isCachingOrCached() ||
          media.isCacheFailed());
      // Favourite, caching, cached or cache-failed streams hide the url field, the extraction
      // check and the scan button, so their url cannot be changed here.
      if (hideUrl) {
        urlInput.setVisibility(View.GONE);
        queryCheck.setVisibility(View.GONE);
        scanButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Fills the form from scanned text: the first M3U entry sets logo, name and url, and text with
   * no entries goes into the url field unchanged.
   */
  private void fillFromText(String text) {
    M3uParser parser = new M3uParser(text);
    List<M3uParser.M3uEntry> items = parser.parseEntries();
    if (items.size() > 0) {
      logoInput.setText(items.get(0).logo);
      nameInput.setText(items.get(0).name);
      urlInput.setText(items.get(0).url);
    } else {
      urlInput.setText(text);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // Home closes the form with no animation and counts as handled; the search item opens stream
    // discovery but leaves handled false, so the superclass still sees it.
    switch (item.getItemId()) {
      case android.R.id.home:
        this.finish();
        this.overridePendingTransition(0, 0);
        handled = true;
        break;
      case R.id.action_search_stream:
        Intent lookupIntent = new Intent(this, StreamDiscoveryActivity.class);
        startActivity(lookupIntent);
        this.overridePendingTransition(0, 0);
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A null result means the request was not a scan and goes to the superclass; a result with
    // null contents means the scan was cancelled.
    com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (scanResult != null) {
      if (scanResult.getContents() == null) {
        Snackbar.make(findViewById(android.R.id.content), R.string.scan_cancelled, Snackbar.LENGTH_LONG).show();
      } else {
        fillFromText(scanResult.getContents());
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.scan_done) + nameInput.getText(), Snackbar.LENGTH_LONG).show();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void saveMedia() {
    // The && skips validateUrl when the name is invalid, so the url error shows only once the name
    // passes.
    if (validateName() && validateUrl()) {
      // The transaction runs asynchronously and both callbacks close the form, so the activity
      // finishes whether the write succeeds or fails.
      realm.executeTransactionAsync(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          RealmList<SourceStream> sourceStreams = new RealmList<>();
          // A playlist id that matches no SourceStream adds a null entry to the list.
          if (!TextUtils.isEmpty(sourceId)) {
            SourceStream sourceStream = realm.where(SourceStream.class).equalTo("id", sourceId).findFirst();
            sourceStreams.add(sourceStream);
          }

          // Create or update existing
          if (media == null) {
            // A new stream gets a random UUID as its primary key and an update time right away.
            media = realm.createObject(MediaStream.class, UUID.randomUUID().toString());
            media.setUpdatedAt(new Date());
            if (sourceStreams.size() > 0) {
              media.setSourceStreams(sourceStreams);
            }
          } else {
            // Inside the transaction, media is fetched again by querying "id" with getUrl, so the
            // changes apply to the stored record. An extraction result is kept: the external
            // branch below writes it into the stored record.
            if (media.getUrl() != null && !resultReceived) {
              media = realm.where(MediaStream.class).equalTo("id", media.getUrl()).findFirst();
            }
          }
          // External streams, those from extraction or the checked box, are merged into an
          // existing record or copied in as a new one; the others are updated in place from the
          // form.
          if (media.isExternal()) {
            // Look up existing media by id, or by url when there is no id
            MediaStream existing;
            // The lookup uses the id held by getUrl when there is one and otherwise matches the
            // stored url against the form's url from getDescription.
            if (media.getUrl() != null) {
              existing = realm.where(MediaStream.class).equalTo("id", media.getUrl()).findFirst();
            } else {
              existing = realm.where(MediaStream.class).equalTo("url", media.getDescription()).findFirst();
            }
            // A new record gets a fresh UUID through setUrl and new timestamps, and is then added
            // with copyToRealm.
            if (existing == null) {
              // Create new document
              media.setUrl(UUID.randomUUID().toString());
              media.setDraftState(false);
              media.setCreatedAt(new Date());
              media.setUpdatedAt(new Date());
              media.setExtractedAt(new Date());
              // Connect to source stream
              if (sourceStreams.size() > 0) {
                media.setSourceStreams(sourceStreams);
              }
              realm.copyToRealm(media);
            } else {
              // Update existing document
              existing.setFormatId(media.getFormatId());
              existing.setDraft(media.isDraft());
              existing.setRealUrl(media.getRealUrl());
              existing.setExternal(true);
              existing.setExternalId(nameInput.getText().toString().trim());
              existing.setDescription(urlInput.getText().toString().trim());
              existing.setThumbnail(logoInput.getText().toString().trim());
              existing.setCreatedAt(new Date());
              existing.setExtractedAt(new Date());
              // A checked switch marks the stream as video; an unchecked one calls advanceState
              // instead.
              if (audioVideoSwitch.isChecked()) {
                existing.markAsVideo();
              } else {
                existing.advanceState();
              }
            }
          } else {
            // Update copy
            media.setExternalId(nameInput.getText().toString().trim());
            media.setDescription(urlInput.getText().toString().trim());
            media.setThumbnail(logoInput.getText().toString().trim());
            if (audioVideoSwitch.isChecked()) {
              media.markAsVideo();
            } else {
              media.advanceState();
            }
            if (queryCheck.isChecked()) {
              media.setExternal(true);
            } else {
              media.setExternal(false);
            }
            media.setCreatedAt(new Date());
            media.setDraft(true);
          }
          // Check if url is local file
          String mediaUrl = urlInput.getText().toString();
          // A path that exists on the device, or a url with a file or content scheme, marks the
          // stream as local media and not a draft, whatever branch ran above.
          if (FormActivity.isLocalFile(mediaUrl)) {
            media.setLocalMedia(true);
            media.setDraft(false);
          } else {
            String scheme = Uri.parse(mediaUrl).getScheme();
            if (scheme != null && (scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("content"))) {
              media.setDraft(false);
              media.setLocalMedia(true);
            }
          }
        }
      }, new Realm.Transaction.OnSuccess() {
        @Override
        public void onSuccess() {
          FormActivity.this.finish();
        }
      }, new Realm.Transaction.OnError() {
        @Override
        public void onError(Throwable error) {
          FormActivity.this.finish();
        }
      });
    }
  }

  /**
   * True only when a file exists at exactly this path; a web url such as one starting with http
   * gives false.
   */
  public static boolean isLocalFile(String path) {
    File file = new File(path);
    return file.exists();
  }

  /**
   * Returns false and shows an error for a name that is blank after trimming; a valid name also
   * draws a round initial as the logo when the logo url is not an image.
   */
  private boolean validateName() {
    boolean isValid = false;
    if (nameInput.getText().toString().trim().isEmpty()) {
      nameWrap.setError(getString(R.string.form_err_msg_name));
    } else {
      nameWrap.setErrorEnabled(false);
      isValid = true;
      String logoUrl = logoInput.getText().toString();
      if (!isImageUrl(logoUrl)){
        // The letter is the first character of the untrimmed text, upper-cased, so " abc" draws a
        // space while "abc" draws A.
        char letter = nameInput.getText().charAt(0);
        com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder().buildRound(String.valueOf(letter).toUpperCase(), colorGenerator.getColor(String.valueOf(letter).toUpperCase()));
        logoImage.setImageDrawable(drawable);
      }
    }
    return isValid;
  }

  private boolean validateUrl() {
    String url = urlInput.getText().toString().trim();
    boolean isValid = true;
    // After an extraction result every url counts as valid, even an empty one.
    if (!resultReceived) {
      if (url.isEmpty()) {
        urlWrap.setError(getString(R.string.form_err_msg_url));
        isValid = false;
      } else {
        if (queryCheck.isChecked()) {
          // Only plain web urls that are not YouTube links can be extracted
          boolean notExtractable = (url.startsWith("rtmp") || url.startsWith("rtsp") || url.startsWith("mms") || url.contains(".m3u") || !PatternsCompat.WEB_URL.matcher(url).matches());

          boolean isYoutubeUrl = url.matches("^(https?\\:\\/\\/)?(www\\.|m\\.)?(youtube\\.com|youtu\\.?be)\\/.+$");

          if (notExtractable || isYoutubeUrl) {
            queryCheck.setChecked(false);
            urlWrap.setError(getString(R.string.form_err_msg_url_extract));
            urlWrap.setErrorEnabled(true);
            isValid = false;
          } else {
            urlWrap.setErrorEnabled(false);
          }
        } else {
          urlWrap.setErrorEnabled(false);
        }
      }
    }
    return isValid;
  }

  /**
   * A url counts as an image when it matches the web url pattern and its path ends in jpg, png,
   * jpeg or gif in any case.
   */
  private boolean isImageUrl(String url) {
    boolean isImage = false;
    if (url.isEmpty() || !PatternsCompat.WEB_URL.matcher(url).matches()) return false;
    Uri uri = Uri.parse(url);
    String imagePath = uri.getPath();
    if (imagePath != null) {
      // With no dot in the path, lastIndexOf gives -1 and the whole path is compared, so "/logo"
      // fails; "/logo.PNG" gives "PNG", lower-cased to "png", which passes.
      String fileType = imagePath.substring(imagePath.lastIndexOf(".") + 1);
      switch (fileType.toLowerCase()) {
        case "jpg":
          isImage = true;
          break;
        case "png":
          isImage = true;
          break;
        case "jpeg":
          isImage = true;
          break;
        case "gif":
          isImage = true;
          break;
        default:
          isImage = false;
          break;
      }
    }
    return isImage;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes the Realm opened in onCreate.
    realm.close();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.form, menu);
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registration only while resumed means extraction events are handled on the main thread while
    // the form is in front; being sticky, the last posted event is delivered when the form
    // registers.
    EventBus.getDefault().register(this);
  }
  @Override
  public void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onAppEventMain(ListItem event) {
    // Only MODE_303 events carry an extraction result; the others are ignored.
    if (event.getType() == ListItem.MODE_303) {
      resultReceived = true;
      media = event.getStream();
      // In edit mode the extracted stream gets the edited record's id, so saveMedia merges into
      // that record instead of making a new one.
      if (mediaId != null)
        media.setUrl(mediaId);
      // A name the user already typed is kept; logo, url, check box and switch are always replaced
      // by the extracted values.
      if (TextUtils.isEmpty(nameInput.getText().toString()))
        nameInput.setText(media.getExternalId());
      logoInput.setText(media.getThumbnail());
      urlInput.setText(media.getDescription());
      queryCheck.setChecked(media.isExternal());
      if (media.isQueuedOrCaching()) {
        audioVideoSwitch.setChecked(true);
      } else {
        audioVideoSwitch.setChecked(false);
      }
    }
  }

  /**
   * Opens the extraction dialog for a non-empty url and asks, through result_into_form, for the
   * result to come back to this form.
   */
  private void showExtractDialog(String query) {
    if (query != null && !query.isEmpty()) {
      FragmentManager fm = getSupportFragmentManager();
      DialogExtractResultFragment dialog = new DialogExtractResultFragment();
      // Dialog without title
      dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

      Bundle bundle = new Bundle();
      bundle.putString("target_url", query);
      bundle.putBoolean("result_into_form", true);
      dialog.setArguments(bundle);
      dialog.show(fm, "fragment_media");
    }
  }

  /**
   * Revalidates or previews a field after each edit, chosen by the id of the view it was bound to.
   */
  private class FieldTextWatcher implements TextWatcher {

    private View boundView;

    private FieldTextWatcher(View boundView) {
      this.boundView = boundView;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
      switch (boundView.getId()) {
        case R.id.input_name:
          validateName();
          break;
        case R.id.input_logo:
          String imageUrl = logoInput.getText().toString();
          // Load the logo only when the url points to an image
          if (isImageUrl(imageUrl)) {
            // The logo preview loads only for image urls, cached on disk and cropped to a circle;
            // other urls leave the current image.
            Glide.with(FormActivity.this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new Transformation[]{new jp.wasabeef.glide.transformations.CropCircleTransformation(FormActivity.this)})
                .into(logoImage);
          }
          break;
        case R.id.input_url:
          validateUrl();
          break;
      }
    }
  }
}
