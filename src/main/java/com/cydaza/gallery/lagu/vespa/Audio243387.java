/*
 * Shows an audio playlist in a RecyclerView with a bar of player controls, and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist comes
 * straight from resource arrays or, when those are expandable, from Audio243387_PlaylistManager.
 * PlaylistManagerReceiver turns that manager's load and expand broadcasts into a playlist shared
 * with the service. AudioServiceReceiver copies service state into the seek bar, the buttons and
 * the title. Context actions show track info, share text, manage the cache, or set a ringtone,
 * notification or alarm sound after a permission sequence. onStart binds and registers receivers,
 * and onStop saves an expandable playlist, unbinds and unregisters.
 */
package com.cydaza.gallery.lagu.vespa;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio243387 extends AndromoActivity
            implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                       PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds each managed dialog once until it is
     * removed, and onPrepareDialog refills it every time it is shown. So DIALOG_TRACK_PROGRESS
     * starts the info loader and DIALOG_TRACK_INFO displays the loaded values.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Request codes for the storage permission, each tied to one sound type. They are also stored
     * in pendingPermissionCode so the write-settings detour can resume the same action, and
     * onRequestPermissionsResult maps them back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue
     * the pending sound change once the user returns.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean startupFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the app label id has not been resolved yet. onCreate looks it up once, and the
     * share actions use it for their fallback text.
     */
    int appLabelId = -1;
    private int toolbarColor;
    /**
     * The pending permission action and the playlist position it applies to; -1 in either means
     * nothing is pending. Both are set before any dialog or permission request, because the later
     * callbacks carry only a request code. Every outcome path resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set when audioConnection connects and cleared in onDestroy. Most methods check it for null,
     * because until the bind completes the activity can only change its own playlist.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Non-null only after cacheConnection connects. The cache actions fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheStore.Listener cacheListener;

    /**
     * Track-info dialog state. showingTrackInfo is true while the info dialog is up, and the info*
     * strings are the values onPrepareDialog displays. All of them go into the saved instance
     * state so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so onCreate can tell that
     * track info was being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    LoaderTask loaderTask;
    /**
     * Uri of a live stream marked as having bad HTML track info. isNewBadHtml skips a new remote
     * request while the stream's uri still equals this value.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is built by Audio243387_PlaylistManager rather than read directly
     * from resources. It enables saving in onStop, reloading in onRestart, and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag; onCreate sets it false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu finds it, and null when
     * the menu drops it. progressPending records a spinner request made before the item existed.
     * needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * Control views are looked up lazily on first use. onStop clears the title and seek-bar fields
     * so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text put in the title view. It is saved with the instance state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB colours for the controls, white with alpha 0xdf until applyColorTheme replaces them.
     * The active colour tints enabled icons and text; the inactive colour tints shuffle and repeat
     * when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected, while serviceStarting is set as soon as
     * bindService is called. Together they prevent a second bind before the first connects, and
     * they tell onStop that unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private View trackInfoView;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the current-time blink. Each blinker run shows the label when this is true, hides
     * it when false, then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the AudioService instance once the bind completes, then reconciles the two
     * playlists. If the service holds a non-empty playlist that isSamePlaylist with ours, the
     * activity adopts the service's object, so both share one current index and state. If the
     * service has no tracks, it is given the activity's playlist. In both cases trackOffset is
     * reset to 0 and auto play is turned off.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference yields the service.
            // updateSeekBar right afterwards shows the service's current track and position.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A player found paused at connect time makes the elapsed-time label blink, just as a
            // Paused broadcast would.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service's playlist is non-empty but is a different playlist, neither side
                // is changed and the service keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackOffset = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the audio service has no playlist; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected is carried out here by starting
                // the first track.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Icons are drawn from the stored modes, since getShuffleMode and getRepeatMode read
            // SharedPreferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // As with audioConnection, the instance comes from the ServiceBinder reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.play("Audio243387_cache.dat");
        }
    };

    /**
     * Runs one blink step: it shows or hides the elapsed-time label according to blinkOn, then
     * flips blinkOn, so repeated runs make the time flash. It is started when the player is found
     * paused. On preparing, playing and stopped it is stopped, and the label is forced visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second. Each run moves the seek bar and the elapsed-time label to
     * the service's position, showing 0:00 for -1. It re-posts itself through the seek bar only
     * while isPlaying is true, so the loop ends by itself after a pause or stop, and updateSeekBar
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title, the non-empty artist, album artist and album
     * are added in parentheses, and the uri is appended when hasWebUrl is true. Without a title,
     * the uri alone is used and nothing is appended. For example, title "Intro" with no artist,
     * album artist "X" and album "Y" gives "Intro (X, Y)". The result is placed into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            boolean hasArtist;
            boolean hasAlbumArtist;
            boolean hasAlbum;
            String artist = "";
            String albumArtist = "";
            String album = "";

            nowPlaying = item.title;
            // The uri fallback skips artist, album and web uri, since those are only examined in
            // the branch that has a title.
            if (nowPlaying == null || nowPlaying.length() == 0) {
                nowPlaying = item.uri;
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = "";
                }
                else {
                    nowPlaying = item.uri;
                }
            }
            else {
                artist = item.artist;
                hasArtist = artist != null && artist.length() > 0;

                albumArtist = item.albumArtist;
                hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;

                album = item.album;
                hasAlbum = album != null && album.length() > 0;

                if (hasArtist || hasAlbumArtist || hasAlbum) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbumArtist) {
                            nowPlaying += ", " + albumArtist;
                        }
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                    }
                    else if (hasAlbumArtist) {
                        nowPlaying += albumArtist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                    }
                    nowPlaying += ")";
                }

                if (item.hasWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Always returns "audio_event", built from the lower-cased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized name for toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * From API 23 (M), writing system settings needs a grant the user gives in system settings, so
     * the platform is asked. Earlier versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE, and
     * a missing manager also counts as having it. Without telephony the ringtone menu entry and
     * the ringtone action are withheld.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage step of setting a sound. If WRITE_EXTERNAL_STORAGE is already granted, it calls
     * setMediaSound at once and clears the pending values. Otherwise it requests the permission,
     * first through an explanation dialog when the platform says a rationale should be shown. The
     * grant arrives later in onRequestPermissionsResult, which reads pendingTrackIndex because the
     * callback carries only the request code.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int position) {
        // Stored before any branch, so both the rationale dialog and the permission callback can
        // find the action and the track.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = position;

        // check if we have been granted write storage permission; if
        // not, request it
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // yes; explain before asking
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons, told apart by which. OK requests the
                // permission with the stored code; any other button drops the pending action.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for the storage permission
                                ActivityCompat.requestPermissions(Audio243387.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside the dialog cancels it without a button press, so the
                // pending action is dropped here too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // no; ask for user approval
                ActivityCompat.requestPermissions(Audio243387.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // yes; set the ringtone/notification sound/alarm sound now
            switch (requestCode) {
                // The request code selects the sound type: 1 ringtone, 2 notification, 3 alarm.
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setMediaSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setMediaSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setMediaSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Write-settings step, used when system settings cannot yet be written. It explains why, and
     * on OK opens the system screen where the user grants write-settings access to this package.
     * The pending action is saved first, so onActivityResult can continue with
     * requestStoragePermissionAndSet for the same track when it sees WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cydaza.gallery.lagu.vespa"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Final step of setting a sound, run once both permissions are held. It checks in order that
     * external storage is mounted, that a playlist exists, that the position is a valid index,
     * that the track is not a live stream, and, for a ringtone, that the device has telephony.
     * Each failed check shows its own toast. On success, SetRingtoneService is started with the
     * item, the playlist's folder and the type.
     */
    private void setMediaSound(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams are refused with a toast naming the sound type from
                    // getSoundTypeName.
                    if (item.source.isLiveStream()) {
                        // it's a live stream; warn the user that we can't do this
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(Audio243387.this, SetRingtoneService.class);
                        intent.putExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cydaza.gallery.lagu.vespa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio243387.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored. The shared toast is created on first use with empty
     * text, then given the new text each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows a spinner in place of the refresh icon. If onCreateOptionsMenu has not found the item
     * yet, the request is remembered in progressPending and replayed when the menu is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and clears any deferred spinner request, so a later menu creation
     * does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * These setters look up their view on first use and keep it. When the layout lacks the view,
     * the text is dropped silently.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The title is recorded in statusText even when no view exists, so it can be saved and
     * restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when the caller reports
     * playback and the service is playing this activity's playlist; playback of another playlist
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean actuallyPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with the active colour. SEQUENTIAL and any other
     * mode also reset the drawable to the shuffle icon and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, OFF tinted with the inactive colour and ALL_TRACKS ending with the active one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(Audio243387.this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file. It answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the receiver expands the playlist in the second case. Callers pass
     * a day or 0.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent intent = new Intent("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.action.LOAD",
                null, this, Audio243387_PlaylistManager.class);
        // savePlaylist and expandPlaylist pass the same file name, so all three requests refer to
        // one JSON file.
        intent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILENAME", "Audio243387_playlist.json");
        intent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a track by position. The playlist's current index is set first, then the item is read
     * through the adapter. Only when the adapter holds an item and the service is connected does
     * the service receive this playlist and a play intent with TRACK_INDEX. Without a connected
     * service, only the current index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned in onCreate, so this method must not run before then.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cydaza.gallery.lagu.vespa.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view means the next updateSeekBar, whose title refresh runs only
            // when trackTitleView is null, fills the title from the service's now-playing text.
            trackTitleView = null;

            // startService has already started the service. Binding here matters only when no
            // connection exists, and serviceStarting stops onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Brings the seek bar in line with the service. The bar is enabled only while the service
     * plays this playlist. Then its max becomes the track duration, position and total time are
     * shown (0:00 for -1), the once-a-second updater is scheduled while playing, and a drag
     * listener is installed. Otherwise the bar is disabled and left as it is.
     */
    private void updateSeekBar() {
        // Looked up on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act. A drag seeks the service when it still plays this playlist,
                // and always updates the elapsed-time label. setProgress calls made by code pass
                // fromUser as false and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist isSamePlaylist with ours. The
     * receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. With lastBadHtml "u1", the uri "u1"
     * gives false and the info dialog opens with an empty result. The uri "u2" gives true, as does
     * any non-null uri while lastBadHtml is null.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Static so CacheSyncTask can pass its activity. True only with a connected cache service, a
     * non-empty uri, and an existing file at the cache service's path for that uri.
     */
    private static boolean isCachedFile(Audio243387 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's list does not match the activity's playlist field but is the same playlist as the
     * new one, the new list's index is moved to the service's track. After that, or when the lists
     * already match, the service's player state is copied and the new list is installed. No
     * service or no new playlist means no change.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with an unrelated playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is searched for only when the service list's index is -1 or no
                    // longer holds the service's current item. Example: if index 3 holds the
                    // current item, 3 is kept. Otherwise indexOf looks the item up in the new
                    // list, then its uri. A final -1 is invalid, so the new list's index stays as
                    // it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new playlist reports the same playing, paused or stopped state as
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackOffset = 0;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243387_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the screen, wires the controls, restores dialog and menu state, then chooses the
     * playlist source. When the playlist manager is idle, an expandable playlist is requested from
     * it asynchronously, while a fixed one is built from resource arrays now. When the manager is
     * busy, its coming broadcast supplies the playlist, and the refresh spinner starts if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243387_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID keeps the id carried by that
        // layout's root instead of overriding it with one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control routes its clicks through onClick. Views missing from the layout are
        // skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is required here; playTrackAt and the receivers later use it without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }

        pendingRefresh = false;

        boolean restoringTrackInfo = false;
        // These keys must match the ones onSaveInstanceState writes. restoringTrackInfo is true
        // when a fetch was in progress or the info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // load current playlist if any
        if (!Audio243387_PlaylistManager.isLoadingOrExpanding(this)) {
            // Recomputed only while the manager is idle. With a busy manager, the restored value
            // is kept, or recomputed below on a fresh start.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243387_track_types, R.array.Audio243387_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // try to load the current playlist from a file if there is one
                long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                // A day is passed normally; 0 is passed while track info is shown or being
                // restored.
                loadPlaylistFile(maxAgeMillis);
            }
            else {
                // read the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives the same id, so both playlist sources describe one
                // playlist.
                builder.id = "Audio243387/playlist_723988_495624_243387";
                Playlist.PlaylistExpander resourceBuilder = builder.readResources(this,
                    R.array.Audio243387_track_files,
                    R.array.Audio243387_track_titles,
                    R.array.Audio243387_track_descriptions,
                    R.array.Audio243387_track_types);
                // Shuffle and repeat come from preferences, so a new list keeps the user's modes.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // After a restore, the saved playlistExpandable and needRefreshAction are kept; on a
            // fresh start they are derived from the resources.
            if (savedInstanceState == null) {
                // the playlist is being loaded or expanded now
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio243387_track_types, R.array.Audio243387_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio243387_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adContainer);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the colour from the toolbar theme. onToolbarSwatchReady
        // may later replace it with the swatch text colour.
        applyColorTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back. The track-info scroll offset is measured only while the info
     * dialog is showing; otherwise the key is absent and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A toolbarColor of -1 means no colour was picked, so the controls keep their background. The
     * text colour always goes to applyColorTheme, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // remember the toolbar color
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    /**
     * Chooses the active colour from the argument or, when it is -1 and a toolbar theme exists,
     * from that theme's foreground; otherwise the previous active colour stays. The inactive
     * colour starts equal to it and is dimmed through the toolbar theme when one is found. Play,
     * pause, previous, next and both time labels get the active colour. Shuffle and repeat get the
     * inactive colour whatever the current modes are.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            // try to get a color from the theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        // derive the inactive color from the toolbar theme
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainStyle(this, toolbarThemeId), activeColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentText = findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Tapping a row plays that row's track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            // play the selected track
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action, and its item id carries the row position, which
     * onContextItemSelected reads back. Track info is offered only when the row has an item. The
     * ringtone entry needs telephony as well as its enabled flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, taking the row position from the item id; -1 and unknown groups go
     * to the superclass. Sound entries go to the write-settings step or straight to the storage
     * step. Cache entries call the cache service, or fall back to start intents. Pause, stop and
     * rewind act only on the track the service is playing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingItem = audioItem;
                            // Only records the item. onPrepareDialog for the progress dialog then
                            // starts the loader that later opens the info dialog.
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Both permission steps keep the same request code, so the sequence ends
                        // in setMediaSound with the matching sound type.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Shares the row's text from buildNowPlayingText as plain text, or shows a toast
                // when the item or the playlist is missing.
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // make sure that there is text before sending it
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    // The last argument matches the AUTOPLAY extra of the fallback
                                    // intent: true here, false for download only.
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    // With no bound cache service, the request is sent as an
                                    // intent, using the application context.
                                    Intent cacheIntent = new Intent("com.cydaza.gallery.lagu.vespa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.cydaza.gallery.lagu.vespa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // play from cache
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.play(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and rewind touch the player only when the service plays this
                // playlist and the row is its current index, so another row's menu cannot affect
                // the playing track.
                case 16: // pause the current track
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                            audioService.trackOffset = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // stop the current track
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                            audioService.trackOffset = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the playing row, the service seeks to 0 and any cached progress is reset.
                // For other rows, only cached progress is reset, and only when a cache service is
                // bound. The list is redrawn whenever something was reset.
                case 18: // rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;

                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                            audioService.trackOffset = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            needRefresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion uses the bound cache service, or otherwise sends a DELETE intent
                // carrying the uri.
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.cydaza.gallery.lagu.vespa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The callback carries no position, so the pendingTrackIndex saved before the request supplies
     * it. The sound is set only when the first result is a grant. An empty results array, which an
     * interrupted request produces, sets nothing. The pending values are cleared afterwards in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: super.onRequestPermissionsResult(requestCode, permissions, results);
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen. If access is now granted and a complete pending action
     * exists, the storage step runs next; if access is still missing, the action is dropped. Every
     * request code is also passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // the user has returned from the permission management screen
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called each time a managed dialog is shown. For track info, it fills the inflated view from
     * the info* fields and hides a section's heading, divider and text when its value is empty.
     * For the progress dialog, it starts the loader suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filling needs trackInfoView from onCreateDialog and showingTrackInfo, which
            // showTrackInfo sets before showing the dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleText.setText(infoTitle);
                    } else {
                        // A track without a title still shows a placeholder text.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText  != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText  != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText  != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText  != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted, so it runs after this call returns and the
                        // dialog has had a pass to lay out the new text. Only the description
                        // branch restores the scroll.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_PROGRESS) {
            // Three sources: live streams ask a remote server for HTML info, asset items read the
            // packaged file, and any other item reads info from its URL. Each loader's listener
            // hands its result to showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the request and shows the dialog
                    // with an empty result.
                    if (isNewBadHtml(item.uri)) {
                        // request track info in HTML form
                        this.pendingItem = item;
                        LoaderListener listener = new LoaderListener() {
                            @Override
                            public void onLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        loaderTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // the HTML-formatted track info we got once was bad, so don't ask
                        // for it until the URL changes
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    LoaderListener listener = new LoaderListener() {
                        @Override
                        public void onLoaded(LoadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    if (item.isAsset()) {
                        // item is an asset; fetch data from it instead of downloading the URL
                        AssetInfoTask task = new AssetInfoTask(listener);
                        loaderTask = task;

                        try {
                            // Assets in a playlist folder are opened under that folder: folder
                            // "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
                            // leaves the uri as it is.
                            String assetPath = item.uri;
                            final String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure, the request is forgotten at once. Removing the dialog
                            // and showing the toast are posted, so they run after this prepare
                            // call has returned.
                            loaderTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_PROGRESS);
                                        Toast.makeText(Audio243387.this,
                                                R.string.error_could_not_open_audio_item,
                                                Toast.LENGTH_LONG).show();
                                        // If the failing uri was the one marked bad, the mark is
                                        // replaced with an empty string.
                                        if (lastBadHtml != null && lastBadHtml.equals(item.uri)) {
                                            lastBadHtml = "";
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // read the track info from the URL
                        StreamInfoTask task = new StreamInfoTask(listener);
                        loaderTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // there's no item to display
                if (handler != null) {
                    // With no pending item, the progress dialog is removed and a no-metadata toast
                    // is shown, also through a post.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                            Toast.makeText(Audio243387.this,
                                    R.string.no_current_metadata,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Managed dialogs are built here once per id, until removeDialog discards them. Cancelling the
     * progress dialog cancels the running loader, forgets the item and removes the dialog, so the
     * next request builds a fresh one; with no loader running, cancelling does nothing more. The
     * info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     * Closing that dialog with OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Loader callback. It clears the request state, then on the handler's thread removes the
     * progress dialog, fills the info* fields and opens the info dialog, which onPrepareDialog
     * populates. A result other than null or LoadResult.empty() adds the stream's song title under
     * the item title, plus a block of status, listener and bitrate lines. Any other result keeps
     * only the item title. Artist, album and year are blanked every time, and the description
     * comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        pendingItem = null;
        loaderTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    if (result != null && result != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune", joined with the platform line separator.
                        if (result.getSongTitle().length() > 0) {
                            infoTitle = audioItem.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            infoTitle = audioItem.title;
                        }

                        String shoutcastInfo = "";
                        String statusLine = "";
                        String currentListeners = "";
                        String peakListeners = "";
                        String maxListeners = "";
                        String bitrate = "";

                        // A zero status reads as offline; any other value reads as online.
                        statusLine = (result.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newline;
                        currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                                newline;

                        peakListeners = getString(R.string.metadata_peak_listeners,
                                result.peakListeners) +
                                newline;

                        maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        shoutcastInfo = statusLine + currentListeners + peakListeners + maxListeners + bitrate;

                        infoShoutcast = shoutcastInfo;
                    }
                    else {
                        infoTitle = audioItem.title;
                        infoShoutcast = "";
                    }

                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    // Newly fetched info always starts at the top, whereas a restore keeps the
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Members the track-info listeners call on their owner: a new info display first forgets the
     * finished request, then starts the dialog's text at the top, in a freshly built dialog.
     */
    static void clearTrackInfoRequest(Audio243387 owner) {
        owner.pendingItem = null;
        owner.loaderTask = null;
    }

    static void resetTrackInfoScroll(Audio243387 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * removeDialog drops the cached dialog object, so the next showDialog runs onCreateDialog
     * again and inflates a new trackInfoView.
     */
    static void removeTrackInfoDialog(Audio243387 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared ParentChecker, with "material" as a fixed argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, shuffling
     * the activity's list when shuffle is turned on. The service's list is shuffled only when it
     * does not hold the same tracks as the activity's, so one shared list is not shuffled twice.
     * The mode is then drawn, persisted, and announced when toast text is given. The options menu
     * passes null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist == null ||
                            !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        // getShuffleMode and getRepeatMode read this same file and these keys back.
        SharedPreferences preferences = getSharedPreferences("com.cydaza.gallery.lagu.vespa.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit stores the value before returning, so the next getShuffleMode sees it.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the mode from preferences, defaulting to SEQUENTIAL when none is stored. The fallback
     * chain of playlist, then service, then SEQUENTIAL applies only when no preferences object is
     * returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences preferences = getSharedPreferences("com.cydaza.gallery.lagu.vespa.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Pushes the repeat mode to the service first, then to the activity's playlist, then draws and
     * persists it. Unlike shuffle, it reorders nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.cydaza.gallery.lagu.vespa.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Works like getShuffleMode, with the key REPEAT_MODE and the default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.cydaza.gallery.lagu.vespa.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Asks Audio243387_PlaylistManager to rebuild the playlist from the resource arrays. An empty
     * expander with the playlist id and the stored modes is registered through setCurrentPlaylist
     * before the service is started. The intent names the four arrays and the JSON file, and asks
     * for a save after expanding. A PLAYLIST_EXPANDED broadcast, or an ERROR with status
     * ERROR_EXPANDING, later stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio243387_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio243387/playlist_723988_495624_243387";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio243387_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243387_track_files);
        expandIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243387_track_titles);
        expandIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243387_track_descriptions);
        expandIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243387_track_types);
        expandIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILENAME", "Audio243387_playlist.json");
        expandIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the row saved by savePlaybackState. With a pending refresh and a
     * connected service, track 0 is played when the service is stopped, or paused on another
     * playlist, and the refresh is then cleared. Without a service or a playlist, the refresh
     * stays pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243387));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences returns this activity's own preferences, separate from the file
            // holding the modes.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, to this activity's preferences. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Hands the activity's playlist to the manager through its static setter before starting the
     * service, then asks the service to write the JSON file that loadPlaylistFile reads.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.action.SAVE", null,
                this, Audio243387_PlaylistManager.class);
        saveIntent.putExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.FILENAME", "Audio243387_playlist.json");
        Audio243387_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the activity comes back from the background, an expandable playlist is refreshed
     * according to the manager's last status. An expanded list is expanded again, and a saved one
     * is reloaded from its file with a day as the age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.reload();

            PlaylistStatus playlistStatus = Audio243387_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the audio service unless a bind is done or under way, then registers the three
     * broadcast receivers. updateSeekBar runs at once, so the bar stays disabled until the
     * connection completes, and onServiceConnected updates it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a preference changed elsewhere takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.cydaza.gallery.lagu.vespa.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters each receiver and sets it to null, so the null checks pair every
        // registration with one unregistration.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydaza.gallery.lagu.vespa.broadcast.STATE_CHANGED");
            filter.addAction("com.cydaza.gallery.lagu.vespa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cydaza.gallery.lagu.vespa.broadcast.POSITION_CHANGED");
            filter.addAction("com.cydaza.gallery.lagu.vespa.broadcast.TRACK_CHANGED");
            filter.addAction("com.cydaza.gallery.lagu.vespa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydaza.gallery.lagu.vespa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cydaza.gallery.lagu.vespa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, and the audio service is unbound when a bind was made
     * or requested. All three receivers are unregistered. The cached title and seek-bar views are
     * forgotten, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio243387_PlaylistManager.isSavingOrExpanding(this)) {
            // save the current playlist to its JSON file
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only after a bindService. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running track-info loader and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. With a connected service, Play gives it this playlist and plays the
     * current index, or 0 without a playlist. Previous and next go to the service when it plays
     * this playlist; otherwise they only move the playlist's current track and redraw the list.
     * Shuffle toggles between sequential and shuffle, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;

                    Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int i = playlist != null ? playlist.getCurrentIndex() : 0;
                    startServiceIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.TRACK_INDEX", i);
                    startServiceIntent.putExtra("com.cydaza.gallery.lagu.vespa.extra.PLAYER_TYPE", 0);
                    startService(startServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // if the desired playlist isn't playing, set the
                // current track immediately
                if (isPlayingCurrentPlaylist()) {
                    // isPlayingCurrentPlaylist returning true guarantees audioService is not null
                    // here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // if the desired playlist isn't playing, set the
                // current track immediately
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    // turn shuffle mode on
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // turn shuffle mode off
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * When enabled, Share is forced into the toolbar; otherwise it is removed. The refresh item is
     * kept only when needRefreshAction is set. A spinner requested before this point starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // check for null first because the action item can be missing without
            // generating an inflation exception
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the Share item from the menu
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // initialize the Refresh item for later use
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items left unhandled go on to the superclass. Refresh saves the list position and expands
     * the playlist again. The shuffle entries apply their mode but still pass the item on. The
     * repeat entries need a playlist. Share builds text from the service's now-playing text,
     * skipping the no_track placeholder, plus a web uri; without a service track it uses the
     * playlist's current item, and it falls back to the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            } break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio243387.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // make sure that there is text before sending it
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the radio entries matching the stored shuffle and repeat
     * modes. An unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                item = submenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One click listener serves both buttons, so it must tell them apart by which. The cancel
     * listener covers dismissal by back or by a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // no feedback is shown for either result
            if (!"com.cydaza.gallery.lagu.vespa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cydaza.gallery.lagu.vespa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED take the manager's current playlist,
     * apply the stored modes, sync it into the service, and redraw the list and icons. LOADED also
     * saves it back and refreshes the seek bar. NOT_LOADED starts an expansion. EXPANDED, and an
     * ERROR with status ERROR_EXPANDING, stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the previous playlist, before it is replaced. With no service,
                // or with a service holding a different playlist, the service is not given the new
                // list directly.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                // The manager passes the playlist through a static field rather than in the
                // intent.
                Playlist loaded = Audio243387_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // updateService is true only with a connected service, so audioService is not
                    // null here.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist expanded = Audio243387_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if (!"com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cydaza.gallery.lagu.vespa.Audio243387.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts carry a status name; only ERROR_EXPANDING changes the screen.
                String statusName = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cache broadcasts are not handled here
        }
    }

    /**
     * Copies service broadcasts into the controls, but only while the service plays this
     * activity's playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // do nothing if we're not even playing the current playlist
            if (isPlayingCurrentPlaylist()) {
                if ("com.cydaza.gallery.lagu.vespa.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.STATE");
                    intent.getIntExtra("com.cydaza.gallery.lagu.vespa.extra.PLAYER_TYPE", 0);
                    // STATE_CHANGED names an AudioService.State. Preparing shows the new title
                    // with pause visible and progress at 0:00. Playing refreshes the seek bar,
                    // which restarts the updater. Paused starts the blink. Stopped resets
                    // progress, shows play and clears a real title. In every state except paused,
                    // blinking stops and the label is forced visible when it exists. The list is
                    // redrawn afterwards so the rows reflect the new state.
                    switch (AudioService.State.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A title equal to the no_track text is left as it is; any other title
                            // is cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cydaza.gallery.lagu.vespa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.cydaza.gallery.lagu.vespa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.cydaza.gallery.lagu.vespa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track message. When the service has stopped and a
                    // real title is showing, the new text is blanked instead.
                    String nowPlayingText = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.cydaza.gallery.lagu.vespa.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.cydaza.gallery.lagu.vespa.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; a missing message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.cydaza.gallery.lagu.vespa.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and the
     * player. Each playlist item with a cache entry loses its cached flag unless auto caching is
     * on and its file exists. While the service is running, queued downloads start when auto
     * download is on, stale playing or streaming entries become STOPPED, and the current item gets
     * STREAMING, PLAYING or PAUSED. It returns whether anything changed, and onPostExecute redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list view the task reads and updates.
         */
        Audio243387 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean autoCache = false;
            boolean autoDownload = false;
            boolean playingCurrentPlaylist = false;
            AudioItem currentItem = null;

            // Without both a playlist and a cache service, nothing is done and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                autoCache = NetworkUtil.isAutoCacheEnabled();
                autoDownload = NetworkUtil.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, currentItem is empty. isCurrent is
                        // only acted on together with playingCurrentPlaylist, so no item is marked
                        // as playing.
                        currentItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so the cancel in onStop ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                // Example: with auto caching off, every entry marked cached is
                                // unmarked even if its file exists. With it on, only entries whose
                                // file is missing are unmarked.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // drop the cache entry if its file is not usable
                                if (cacheItem.cached && !(autoCache && isCachedFile(activity, uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }

                                // start queued downloads, and reset items that are no longer playing
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads start only for downloadable, non-live items,
                                // with the same flags as the download-only menu action.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                        (!playingCurrentPlaylist || !isCurrent)) {
                                    // if it is no longer playing or streaming, set its status to STOPPED
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    // An entry still PLAYING or STREAMING after its track stopped
                                    // being current, or after another playlist took over, is reset
                                    // to STOPPED.
                                    changed = true;
                                }
                            }

                            // if this item is now playing, let the cache service know about it
                            if (playingCurrentPlaylist && isCurrent) {
                                // isStreaming chooses between STREAMING and PLAYING. A paused
                                // current item becomes PAUSED; a stopped one is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // the audio service is not running; only drop cache entries
                    // whose files are not usable
                    final int count = activity.playlist.size();
                    // Without a running audio service, only the cached flags are checked.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(autoCache && isCachedFile(activity, uri))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the main thread, so the adapter is notified here. A cancelled
            // task or an unchanged cache leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
