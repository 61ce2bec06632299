/*
 * Shows one audio playlist in a RecyclerView with a player bar, and drives playback through a
 * bound AudioService. A playlist with no expandable tracks is built in place from four parallel
 * resource arrays. Otherwise Audio444898_PlaylistManager loads or expands it in the background and
 * broadcasts back, and PlaylistManagerReceiver adopts the manager's current playlist and hands it
 * to the service. Shuffle and repeat modes are stored in a named preferences file and pushed to
 * both the activity's and the service's playlist. Service binding and the three local broadcast
 * receivers are set up in onStart and torn down in onStop. Context menu groups carry the track
 * actions: ringtone setting behind a WRITE_SETTINGS and storage permission chain, sharing, track
 * info dialogs and cache downloads.
 */
package com.solleno.mggtp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Listens to its own control buttons and to row clicks and row context menus from PlaylistAdapter.
 * The menus encode the action in the group id and the track index in the item id.
 */
public class Audio444898 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The parent (up) navigation is offered only when the "material" theme is selected.
		return themeChecker.isThemeSelected(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio444898_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Every receiver registration and unregistration goes through this LocalBroadcastManager,
		// so it must be set before onStart runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio444898_activity_title);

		// The stub is swapped for the music_controls layout. With an inflated id of NO_ID, the
		// inflated root keeps the id declared in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change. The null checks let an existing reference be
		// reused.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The LinearLayoutManager is kept in a field so savePlaybackPosition can read the first
		// fully visible row and refreshPlaylistAdapter can scroll back to it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the label id as unresolved. It is resolved once here and used for the share
		// text fallback "listening to <app label>".
		if (appLabelResId == -1)
			appLabelResId = AppName.resolveResId(this);
		
		// wasShowingTrackInfo also becomes true when a track-info fetch was pending (trackInfoItem
		// restored). In both cases the playlist load below passes a maximum age of 0 instead of
		// one day.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text goes straight back into the title view, so the bar does not
			// flash the no-track text before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// AutoPlayTrack is read only on a fresh start. A recreated activity (savedInstanceState
		// present) does not replay the track, and -1 means no track was requested.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Cleared on every create. Only refreshPlaylistAdapter and onServiceConnected consult it,
		// and both reset it after use.
		playFirstOnConnect = false;

		// If the manager is already loading or expanding, no new request is sent and the activity
		// only mirrors that work. The refresh spinner is started if it is expanding. Its broadcast
		// later delivers the playlist through PlaylistManagerReceiver.
		if (Audio444898_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// On a fresh create the flags are recomputed from the resources. After recreation
				// they were already restored from the bundle above.
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio444898_track_types, R.array.Audio444898_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio444898_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio444898_track_types, R.array.Audio444898_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This is sent as MAX_AGE_MILLISECS
				// with the LOAD request. When the track info dialog was involved, 0 is sent
				// instead.
				loadPlaylist((showingTrackInfo || wasShowingTrackInfo)? 0 : 24 * 60 *60 * 1000);
			}
			else
			{			
				// Non-expandable case: the playlist is built synchronously from the titles, files,
				// descriptions and types arrays, with the persisted shuffle and repeat modes. It
				// is then shown at once through refreshPlaylistAdapter, with no manager round
				// trip.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio444898/playlist_869848_739462_444898";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio444898_track_files, R.array.Audio444898_track_titles, R.array.Audio444898_track_descriptions, R.array.Audio444898_track_types);
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors derive the active and inactive tints from the toolbar theme
		// rather than from a given colour.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item is forced onto the toolbar with its share icon.
		// Otherwise it is removed from the inflated menu.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for expandable playlists. refreshMenuItem is kept because
		// start/stopRefreshAnimation swap its action view. A spinner requested before the menu
		// existed (startProgressWhenReady) is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Radio-style submenu check marks follow the persisted modes, not the playlist objects.
		// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				switch (getRepeatMode())
				{
					// An unknown repeat mode falls through to the OFF entry.
					default:
					case OFF:
						menuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						menuItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						menuItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			// The list position is saved before expanding, so the adapter swap in
			// PlaylistManagerReceiver can scroll back to the same row through
			// refreshPlaylistAdapter.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				audioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
			{
				// The share text comes from the first available source. The service's now-playing
				// text is used unless it is empty or equals the no-track string, with the track
				// URI appended when shareable. Without a loaded track, the activity playlist's
				// current item goes through describeTrack. If both are empty, "listening to <app
				// label>" is used.
				String message = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.hasShareableUrl())
						{
							if (message.length() > 0)
								message += " ";
							message += currentItem.uri;
						}
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
						message = describeTrack(playlist.getCurrentItem());
				}
				
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppName.getLabel(this, appLabelResId));
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);				
				
				handled = true;
			}
			break;

            // Stop goes to the service as a started-service intent carrying its stop action.
            // Nothing happens while the service is not bound.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
            }
            break;

			// These two cases leave handled false, so the selection is also passed on to the
			// superclass after the mode change.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			// This entry always shows the no-current-track toast, whatever the playback state.
			case R.id.goto_current_track:
			{
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			// The repeat entries act only once a playlist exists. Without one, handled stays false
			// and the superclass receives the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Saves three values in the activity-private preferences (getPreferences): the first fully
	 * visible row under "listIndex" (0 when no row is fully visible), and, when a playlist exists,
	 * its playback state name and current index. commit writes synchronously, so the values are on
	 * disk before onPause returns.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * activity-private preferences used for the list position.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.solleno.mggtp.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing key defaults to SEQUENTIAL. valueOf either returns a constant or throws
	 * IllegalArgumentException for an unknown name. The fallback chain (playlist, then service,
	 * then SEQUENTIAL) is therefore reached only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * The mode is applied to the activity playlist, which is reshuffled when switching on. The
	 * service's playlist gets the same mode, but it is reshuffled only when hasSameOrder reports
	 * it differs from the activity playlist, or when there is no activity playlist. The mode is
	 * then persisted. A toast appears only for a non-empty message; the options menu passes null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SEQUENTIAL (and any other value) resets the plain shuffle icon with the inactive tint.
	 * SHUFFLE keeps the current drawable and only switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			int color = activeColor;
			
			switch (mode)
			{
				case SEQUENTIAL:
				default:
					color = inactiveColor;
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
					
				case SHUFFLE:
					color = activeColor;
					break;
			}
			
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Same lookup as getShuffleMode: the default is OFF when the key is missing, and the fallback
	 * chain is reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(savedMode);
		}
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}
	
	/**
	 * The service is told first, then the activity playlist field is set, so both agree before the
	 * indicator and the stored REPEAT_MODE change.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIndicator(newMode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF and any unknown value show the plain repeat icon with the inactive tint. ONE_TRACK
	 * switches to the repeat-one icon. ALL_TRACKS shows the plain icon. The tint applied after the
	 * switch decides the final colour: active for ONE_TRACK and ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			int color = activeColor;

			switch (mode)
			{
				case OFF:
				default:
					color = inactiveColor;
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
					
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
					
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
			}

			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast instance is reused and its text replaced. Repeated taps on the shuffle or repeat
	 * indicator update the visible toast instead of queuing several.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves both buttons, so each caller switches on the button id it
	 * receives. The cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Hands the manager a fresh playlist with the same path, modes and owner but no tracks added.
	 * The manager reads it through the static setCurrentPlaylist, so that call must come before
	 * startService. The EXPAND request carries the four resource array ids and the JSON file name,
	 * and asks for a save afterwards. PLAYLIST_EXPANDED or ERROR later stops the spinner started
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent expandListIntent = new Intent("com.solleno.mggtp.Audio444898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio444898_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio444898/playlist_869848_739462_444898";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		
		Audio444898_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		
		expandListIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio444898_track_files);
		expandListIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio444898_track_titles);
		expandListIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio444898_track_descriptions);
		expandListIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio444898_track_types);
		expandListIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444898_playlist.json");
		expandListIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandListIntent);
		startRefreshAnimation();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binding is skipped while a bind is pending or already done, so a quick stop/start pair
		// does not bind twice. The intent carries player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent intent = new Intent("com.solleno.mggtp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// them and nulls the fields, so every onStart registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.solleno.mggtp.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.solleno.mggtp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.solleno.mggtp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.solleno.mggtp.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.solleno.mggtp.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.solleno.mggtp.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Until onServiceConnected fires, audioService is usually null, so this first pass shows
		// the idle bar: seek bar disabled, 0:00 times and the no-track title.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back on every stop, unless the manager is already
		// saving or expanding and will write it itself.
		if (playlistExpandable && !Audio444898_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindingInProgress is included because a bind may not have connected yet. Unbinding then
		// drops the pending connection, and both flags are reset so onStart binds afresh.
		// audioService keeps its last reference.
		if (serviceBound || bindingInProgress)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clearing the cached title view makes the next updatePlayerUi reload the title from the
		// service. Clearing seekBar stops progressUpdater from rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so a restart or a refresh returns to the same
		// row.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Nothing special needed here.
	}

	private void savePlaylist()
	{
		// The manager takes the playlist from its static slot, so setCurrentPlaylist must run
		// before startService. A null playlist field is handed over as is.
		Intent savePlaylist = new Intent("com.solleno.mggtp.Audio444898.PlaylistManager.action.SAVE", null, this, Audio444898_PlaylistManager.class);
		savePlaylist.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444898_playlist.json");
		Audio444898_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Not needed.
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Each key written here is read back in onCreate. The track info scroll offset is captured
		// only while that dialog is showing and its view exists; otherwise the last stored value
		// is written.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastMetadataUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart. EXPANDED status triggers a new
		// expansion, SAVED reloads the file with a one-day maximum age (86,400,000 ms), and any
		// other status does nothing.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio444898_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onDestroy()
	{
		// A running track-info fetch is cancelled and the pending item dropped before the activity
		// goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		// -1 means no background colour; the controls keep their background in that case.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		
		// A title colour of -1 makes applyThemeColors derive the colours from the toolbar
		// theme.
		applyThemeColors(titleColor);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Background pass that reconciles the playlist's tracks with the cache service's records.
	 * owner must be set before execute, because doInBackground reads playlist, cacheService and
	 * audioService through it. The result is a Boolean telling onPostExecute whether any record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio444898 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean hasChanged = false;
			
			// With no playlist or no cache service, nothing is checked and the result is false.
			if (owner.playlist == null || owner.cacheService == null)
			{
				if (owner.playlist != null)
				{
					AudioCacheService cache = owner.cacheService;
				}
			}
			else
			{
				// With a bound audio service the pass also updates the playing, streaming, paused
				// and stopped states. Without one, only the downloaded flags are reconciled, in
				// the loop further down.
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean queuedDownloadEnabled = CachePolicy.isQueuedDownloadEnabled();
				
				if (owner.audioService != null)
				{
					boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentPlayingItem;
					// AudioItem.emptyItem() stands for "nothing from this playlist is playing", so
					// isSameTrackAs is false for every track.
					if (isPlaylistPlaying)
						currentPlayingItem = owner.audioService.getCurrentItem();
					else
						currentPlayingItem = AudioItem.emptyItem();
					int count = owner.playlist.size();
					// isCancelled is checked before each track, so cancellation from onStop ends
					// the loop between items rather than mid-record.
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
					{
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item == null)
							continue;
						String url = item.uri;
	
						boolean isAudioItemPlaying = item.isSameTrackAs(currentPlayingItem);
						
						// A record flagged downloaded keeps the flag only if caching is enabled
						// and its named file exists in the cache folder. A record in state
						// DOWNLOADED without the flag gets the flag when the file exists, or falls
						// back to NONE when it does not. For example, with caching disabled every
						// such record is cleared, whether or not its file exists.
						if (owner.cacheService.hasItem(url))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							if (cacheItem.downloaded)
							{
								boolean haveValidFile = false;
								// haveValidFile is set only when caching is enabled and the named
								// cache file exists. Otherwise the record loses its downloaded
								// flag.
								if (cacheEnabled && (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists()))
									haveValidFile = true;
								if (!haveValidFile)
								{
									owner.cacheService.setItemFlag(url, false);
									hasChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean haveValidFile = false;
								if (cacheEnabled && (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists()))
									haveValidFile = true;
								if (!haveValidFile)
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								else
									owner.cacheService.setItemFlag(url, true);
								hasChanged = true;
							}
							
							// QUEUED records are queued again when queued downloads are enabled,
							// for cacheable tracks that are not live streams. A record left as
							// PLAYING or STREAMING is marked STOPPED unless it is the track the
							// service is playing from this playlist.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (queuedDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable())
								{
									if (!item.trackType.isLiveStream())
										owner.cacheService.queueDownload(item.uri);
								}
							}
							else
							{
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!isPlaylistPlaying || !isAudioItemPlaying)
									{
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										hasChanged = true;
									}
								}
							}
						}
						
						// The service's live state is applied last and also to tracks without a
						// cache record: STREAMING or PLAYING while the service plays, PAUSED while
						// it is paused.
						if (isPlaylistPlaying && isAudioItemPlaying)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								else
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								hasChanged = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								hasChanged = true;
							}
						}
					}
				}
				else
				{
					// No audio service: only the downloaded flag and DOWNLOADED state checks run,
					// with the same file existence test as above.
					int count = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
					{
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item == null)
							continue;
						String url = item.uri;
	
						if (owner.cacheService.hasItem(url))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							if (cacheItem.downloaded)
							{
								boolean haveValidFile = false;
								if (cacheEnabled && (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists()))
									haveValidFile = true;
								if (!haveValidFile)
								{
									owner.cacheService.setItemFlag(url, false);
									hasChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean haveValidFile = false;
								if (cacheEnabled && (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists()))
									haveValidFile = true;
								if (!haveValidFile)
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								else
									owner.cacheService.setItemFlag(url, true);
								hasChanged = true;
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(hasChanged);
		}
	
	    @Override
	    protected final void onCancelled()
	    {
	    }
	    
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean hasChange = (Boolean) result;
	
			// The list is redrawn only when the pass finished uncancelled and changed something,
			// so an unchanged cache causes no rebind.
			if (!isCancelled() && hasChange && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Kept so onStop can cancel a running pass and drop the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		
		// Refills the reused track info view on each show. Each of the five sections (artist,
		// album, year, stream data, description) is shown with heading and divider when its text
		// is non-empty, and hidden entirely when null or empty. The title falls back to the
		// no-title string.
		if (dialogId == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the dialog has laid out
						// its content. An immediate scrollTo would be clamped to a view with no
						// measured content yet.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			// trackInfoItem is set by the context menu's info action or restored from the saved
			// bundle. It selects which fetcher starts.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					// Stream metadata is fetched only when the URL differs from the last one
					// that failed. Asking again for that stream shows the dialog without a new
					// download.
					if (isNewUrl(item.uri))
					{
						trackInfoItem = item;
						// The download task is kept in trackInfoTask, so cancelling the progress
						// dialog can abort it.
						DownloadTask downloadTask = new DownloadTask(new Audio444898ItemCallback(this, item));
						trackInfoTask = downloadTask;
						downloadTask.execute(item.uri);
					}
					else
						showTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					// Local assets are opened through the asset manager, with the playlist folder
					// prepended when set. For example, folder "audio" and uri "a.mp3" open
					// "audio/a.mp3". Any other uri goes to FileInfoLoader as a path string.
					trackInfoItem = item;
					InfoCallback listener = new Audio444898InfoCallback(this, item);
					
					if (item.isLocalAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							String filename = item.uri;

							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + item.uri;

							// openFd throws IOException when the asset is missing or cannot be
							// opened as a file descriptor. The catch block below then replaces the
							// progress dialog with the info dialog, without tags.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetInfoTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Audio444898ResetRunnable(this, item));
						}
					}
					else
					{
						FileInfoLoader fileInfoLoader = new FileInfoLoader(listener);
						trackInfoTask = fileInfoLoader;
						fileInfoLoader.execute(item.uri);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// With no pending item there is nothing to fetch. The progress dialog is
					// removed through the handler, not directly, because this runs while
					// showDialog is still preparing it; the user is told it failed.
					handler.post(new Audio444898ErrorRunnable(this));
				}
			}
		}
	}

	private void playTrack(int index)
	{
		// The index is set on the activity playlist even when the service is not bound, so the
		// highlighted row moves either way.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null? playlistAdapter.getItem(index) : null;

		// Playback starts only with a row item and a bound service. The service receives this
		// playlist with a zero retry count and no resume-on-load, then a play intent carrying the
		// index. The cached title view is cleared so the next updatePlayerUi takes the new title
		// from the service.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumeOnLoad(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			// If the service is not bound, it is bound with the same play intent, and
			// onServiceConnected refreshes the bar. Otherwise the bar is refreshed now.
			if (!serviceBound)
			{
				bindingInProgress = true;
	 			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	/**
	 * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound. The same numbers
	 * are used as context menu groups and permission request codes. The pending fields keep the
	 * request and the track index across the asynchronous permission dialogs, and -1 means nothing
	 * pending.
	 */
	private void setSoundWithPermission(final int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, the confirm dialog explains first. OK asks for the
			// permission with the stored code, while Cancel, other buttons and dismissal clear the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
							break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio444898.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			// Permission already granted: the sound is set at once and the pending request
			// cleared.
			switch (requestCode)
			{
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The track index comes from pendingItemIndex, stored before the system prompt. An empty
		// grantResults array, as from an interrupted request, counts as a denial. The pending
		// request is cleared in every case, including codes passed to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the track index and the group id the action, as added by
		// onCreateTrackContextMenu. An item id of -1 carries no track and goes to the superclass.
		int index = menuItem.getItemId();
		if (index == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			// Groups 1 to 3 first make sure the app may write system settings, which
			// requestWriteSettings asks for through the system screen. Only then do they check
			// storage permission in setSoundWithPermission before setSoundWithPermission calls
			// setRingtone.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(1, index);
					else
						requestWriteSettings(1, index);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, index);
					else
						requestWriteSettings(2, index);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, index);
					else
						requestWriteSettings(3, index);
				}
				break;
			case 4:
				// Shares the long-pressed track, not the playing one. describeTrack builds the
				// text, and an empty result falls back to "listening to <app label>".
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (this.playlist != null)
					{
						AudioItem item = this.playlist.getItem(index);
						if (item != null)
						{
							String message = describeTrack(item);
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppName.getLabel(this, appLabelResId));

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							String text = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null)
					{
						startActivity(sendIntent);				
					}
				}
				break;
			case 6:
			{
				// Only stores the item and shows the progress dialog. onPrepareDialog then starts
				// the matching fetch.
				if (this.playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						item.trackType.isLiveStream();
						trackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;
			// Download-and-play for a cacheable, non-live track. A play PendingIntent carrying the
			// index, player type, playlist id, the manager's action prefix, the title and a
			// load-playlist PendingIntent is handed to the cache service, or sent in a DOWNLOAD
			// intent when it is not bound, so the download can start playback when it finishes.
			case 11:
			{
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(index);
					if (item != null && item.isCacheable())
					{
						if (!item.trackType.isLiveStream())
						{
							int playRequestCode = RequestCodeGenerator.next();
							
							Playlist currentPlaylist = this.playlist;
							String title = item.title;

							Intent playIntent = new Intent("com.solleno.mggtp.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								playIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							String prefix = Audio444898_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.solleno.mggtp.extra.TITLE", title);
							Intent loadPlaylistIntent = Audio444898_PlaylistManager.createLoadIntent(this, "Audio444898_playlist.json");
							// Each PendingIntent gets its own request code from RequestCodeGenerator. With
							// flags 0, an existing PendingIntent whose intent matches and whose
							// request code is equal would be returned with its old extras, so the
							// track index and title of an earlier request would be reused.
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0);
							playIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							
							PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
							if (playPendingIntent != null)
							{
								if (cacheService != null)
									cacheService.startDownload(item.uri, false, true, playPendingIntent);
								else
								{
									Intent downloadIntent = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								audioEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								// Returns true so the menu counts as handled even though nothing
								// was started.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
			}
			break;
			// Queues the download without autoplay, directly when the cache service is bound and
			// through a DOWNLOAD intent otherwise. Live streams and non-cacheable items are
			// skipped.
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(index);
					if (item != null && item.isCacheable())
					{
						if (!item.trackType.isLiveStream())
						{
							if (cacheService != null)
								cacheService.queueDownload(item.uri);
							else
							{
								Intent downloadIntent = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
			}
			break;
			// Cancelling needs a bound cache service. Without one this does nothing.
			case 13:
			{
				if (this.playlist != null && cacheService != null)
				{
					AudioItem item = this.playlist.getItem(index);
					if (item != null)
						cacheService.cancelDownload(item.uri);
				}
			}
			break;
			case 14:
			case 15:
			{
				playTrack(index);
				audioEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case 16:
			{
				// Pause and stop act only when the service holds this playlist and the pressed row
				// is its current track. Any other row is ignored.
				if (audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)))
				{
					audioService.retryCount = 0;
					audioService.setResumeOnLoad(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
			case 17:
			{
				if (audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)))
				{
					audioService.retryCount = 0;
					audioService.setResumeOnLoad(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
			case 18:
			{
				// Restart: for the current track of the service's playlist, the service seeks to 0
				// and the cached progress is reset. For any other row only the cached progress is
				// reset, which needs a bound cache service. The list is redrawn only when one of
				// these ran.
				boolean restart = false;
				boolean changed = false;
				if (audioService != null && this.playlist != null)
				{
					restart = (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));
					if (restart)
					{
						audioService.retryCount = 0;
						audioService.setResumeOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			case 19:
			{
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(index);
					if (item != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(item.uri);
						else
						{
							Intent deleteIntent = new Intent("com.solleno.mggtp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}

	/**
	 * Returns false for a null URL and true for any URL that differs from the last one that failed.
	 */
	private boolean isNewUrl(String url)
	{
		boolean isNewUrl = false;
		
		if (url != null)
		{
			isNewUrl = !url.equals(lastMetadataUrl);
		}
		
		return isNewUrl;
	}

	/**
	 * Ids for the managed dialogs. onCreateDialog builds each once, and onPrepareDialog refreshes
	 * it every time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset. OK and cancel both clear
				// showingTrackInfo, so a recreated activity does not reopen it.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			}
			break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling aborts the running fetch and removes the dialog, so the next request
				// builds a fresh one. When no task is set, the cancel leaves the dialog
				// registered.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 50 is the request code used by requestWriteSettings. The permission is checked again
			// on return, since the settings screen gives no result code to rely on. If granted and
			// a request is pending, the flow continues to the storage step; otherwise the request
			// is dropped.
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
						setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package, and its return lands in onActivityResult with code 50. Cancel,
	 * other buttons and dismissal clear the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
						break;
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.solleno.mggtp"));
							startActivityForResult(intent, 50);
						}
						break;
						default:
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
						break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Always yields "audio_event"; the lower-casing makes "Audio" into "audio".
	 */
	private static String audioEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onTrackClicked(int index)
	{
		// Negative indexes from the adapter, such as a row with no position, are ignored.
		if (index < 0)
			return;
		
		playTrack(index);
		audioEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Builds the row menu with group id as action (1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 info) and item id as the track index. The ringtone entry needs a
		// telephony-capable device, and the info entry needs a non-null item.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && isPhoneSupported())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					// Play hands this playlist to the service and starts at the playlist's current
					// index, or 0 when there is no playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						audioEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

				case R.id.prev:
				{
					// While the service plays this playlist, it moves to the previous or next
					// track itself. Otherwise only the activity playlist's cursor moves and the
					// list is redrawn; no playback starts.
					if (isPlayingCurrentPlaylist())
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null)
					{
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
				break;

				case R.id.next:
				{
					if (isPlayingCurrentPlaylist())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and reports the new
				// state in a toast.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				case R.id.indicator_repeat:
					// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// with a toast for each step.
					switch (getRepeatMode())
					{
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
					break;
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than ageMillis.
	 * PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and falls back to
	 * expandPlaylist on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageMillis)
	{
		Intent loadPlaylist = new Intent("com.solleno.mggtp.Audio444898.PlaylistManager.action.LOAD", null, this, Audio444898_PlaylistManager.class);
		loadPlaylist.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444898_playlist.json");
		loadPlaylist.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(loadPlaylist);
	}
	
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and later only given the new playlist, so the RecyclerView
		// keeps its adapter across playlist swaps.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio444898));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// Scrolls back to the row saved by savePlaybackPosition, or to row 0 when none was
			// saved.
			int firstVisibleItem = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleItem);
		}
		
		if (playlist != null && audioService != null)
		{
			// An auto-play request starts the track only when the service is stopped, or paused on
			// a different playlist, so a paused track of this playlist is not restarted. The
			// request is consumed either way.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (playFirstOnConnect)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			}
			
			playFirstOnConnect = false;
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}
	
	private boolean isPhoneSupported()
	{
		// Without a TelephonyManager the device counts as phone-capable. PHONE_TYPE_NONE means no
		// voice radio, which hides the ringtone entry and blocks setting a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return true;
	}
	
	/**
	 * Maps the three RingtoneManager types used here to their labels. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		String typeLabel;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}
	
	/**
	 * Runs checks in order, each ending with a toast: external storage must be mounted, a playlist
	 * must exist, the index must be valid, the track must not be a live stream, and a ringtone
	 * needs a phone-capable device. Only then is SetRingtoneService started with the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem selectedItem = null;
		
		String folder = null;
		
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
				selectedItem = playlist.getItem(index);
			else
				selectedItem = null;
			folder = playlist.folder;
		}
		else
		{
			String text = getString(R.string.error_no_playlist);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedItem == null)
		{
			String text = getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (selectedItem.trackType.isLiveStream())
		{
			String text = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		else
		{
			if (!isPhoneSupported())
			{
				if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					String text = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.solleno.mggtp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	private void startRefreshAnimation()
	{
		// If the refresh menu item does not exist yet, the request is remembered in
		// startProgressWhenReady. onCreateOptionsMenu starts the spinner then, and the flag is
		// saved across recreation.
		boolean futureAutoStart = true;
		
		if (refreshMenuItem != null)
		{
			futureAutoStart = false;

			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		
		startProgressWhenReady = futureAutoStart;
	}

	private void stopRefreshAnimation()
	{
		// The refresh item gets back its normal icon, and any deferred start is cancelled.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}
	
	private void applyThemeColors(int color)
	{
		// -1 takes the active colour from the primary text colour of the toolbar theme. If the
		// theme attribute is not set, the previous active colour stays. The inactive colour is the
		// theme's secondary text colour derived from the active one, or equals the active colour
		// without a toolbar theme.
		if (color == -1)
		{
			int theme = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				Context themedContext = ThemeUtils.createThemedContext(this, theme);
				activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		}
		else
			activeColor = color;

		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			Context themedContext = ThemeUtils.createThemedContext(this, theme);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
		}
		
		// Transport buttons and time texts get the active tint. The shuffle and repeat indicators
		// start inactive until updateShuffleIndicator and updateRepeatIndicator apply the real
		// modes.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(activeColor);
	}
	
	/**
	 * What Audio444898InfoCallback and Audio444898ResetRunnable do around showing the track info, as
	 * showTrackInfo does it inline: drop the finished fetch, start the new dialog at the top, and
	 * leave no item pending.
	 */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}
	
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}
	
	void clearTrackInfoItem()
	{
		trackInfoItem = null;
	}
	
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The task and item are cleared before the post, so a cancel arriving in between finds
		// nothing to abort. The dialog work runs through the handler on the thread that created
		// the activity.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo = "";
					// Compared by reference with ShoutcastInfo.empty(). For such info, and for
					// null, the title is just the item title and the stream section stays empty.
					if (info == null || info == ShoutcastInfo.empty())
						trackInfoTitle = item.title;
					else
					{
						// With stream data, a non-empty song title goes below the item title after
						// a blank line: "Radio" and "Song" give "Radio", two line separators,
						// "Song". Five lines follow: online or offline (status not 0 means
						// online), current and unique listeners, peak, maximum and bitrate.
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						shoutcastInfo = getString((info.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					}
					
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so the previous track's values do not
					// appear. The scroll is reset so the new dialog opens at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewUrl(item.uri);
				}
			});
		}
	}

	// Hands the newly loaded playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service playlist, the new playlist is handed over unchanged. A service playlist
		// that is equal to the current one also keeps the current index of the new playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing some other playlist keeps it; the new playlist is not
					// handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept if it still points at the track the service is
					// playing. Otherwise that track is searched in the new playlist, by item first
					// and then by URI. For example, a track found at 5 after a reorder becomes
					// current index 5; -1 or an invalid index leaves the new playlist's index
					// alone.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	private String describeTrack(AudioItem item)
	{
		// Example: title "Song", artist "Ann", album "Best", no year gives "Song (Ann, Best)". The
		// URI follows after a space when hasShareableUrl allows it. Without a title the URI alone
		// is used, with no shareable check. A non-empty result is wrapped in the "listening to"
		// string, and an empty one stays empty.
		String text = "";
		
		if (item != null)
		{
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0)
			{
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
	
				String title = itemTitle;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += itemArtist;
						if (hasAlbum)
							title += ", " + itemAlbum;
						if (hasYear)
							title += ", " + itemYear;
					}
					else if (hasAlbum)
					{
						title += itemAlbum;
						if (hasYear)
							title += ", " + itemYear;
					}
					else if (hasYear)
						title += itemYear;
					
					title += ")";
				}
				
				text = title;
				
				if (item.hasShareableUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				itemTitle = item.uri;
				if (itemTitle != null && itemTitle.length() > 0)
					text = item.uri;
			}
		}
		
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of the two buttons is visible. Pause shows only when playing and the service
		// holds this playlist.
		boolean showingPause = false;
		boolean showingPlay = true;
		if (isPlaying && isPlayingCurrentPlaylist())
		{
			showingPause = true;
			showingPlay = false;
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (!showingPlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showingPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is kept even when the view is missing. It is saved with the instance state
		// and compared with the no-track string in several places.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void resetTimeBlink()
	{
		// Stops the paused-state blinking and leaves the current time visible. Nothing happens
		// before the time view has been looked up.
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each tick flips the current-time view between visible and invisible while playback is
	 * paused. The tick timing is owned by BlinkController.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// The binder holds a reference to the service. The null checks below cover a reference
			// that yields null.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null)
			{
				// Connecting to a service already paused on this playlist resumes the blinking
				// time display at once.
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A non-empty service copy of the same playlist is adopted by the activity and
					// the adapter, so both work on one shared cursor and order. A null or empty
					// service playlist is replaced by the activity's. A different non-empty
					// playlist is left untouched in both places.
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						// Adopt the service's copy when it holds the same playlist
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.retryCount = 0;
							audioService.setResumeOnLoad(false);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setResumeOnLoad(false);
					}

					// A pending auto-play track wins over playFirstOnConnect. Both requests are
					// consumed, and unlike refreshPlaylistAdapter, playback starts here regardless
					// of the service state.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnConnect = false;
					}
					else
					{
						if (playFirstOnConnect)
						{
							playTrack(0);
							playFirstOnConnect = false;
						}
					}
				}
			}

			// The indicators are refreshed from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio444898_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// The flag and the helper are cleared; cacheService keeps its last reference.
			cacheServiceBound = false;
			cacheServiceHelper = null;
		}
	};
		
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Reschedules itself every 1000 ms while the service is playing. The chain ends once
			// playback pauses or stops, or once onStop has cleared seekBar. A position of -1 shows
			// "0:00".
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void updatePlayerUi()
	{
		// The seek bar is looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The live bar appears only while the service holds this playlist. Otherwise the else
			// branch resets it to the idle state and redraws the list so row highlights are
			// cleared.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
	
				// The seek bar's maximum is the service's duration, and positions are set on the
				// same scale. The title is reloaded from the service when the view was not cached,
				// no status is known, or the status is still the no-track text.
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				
				// Only user drags seek, and only while the service holds this playlist. The time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
	
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every service broadcast is ignored unless the service holds this playlist, so
			// another screen's playback never changes this bar.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.solleno.mggtp.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.solleno.mggtp.extra.STATE");
				intent.getIntExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);

				// The state name is parsed with valueOf, which throws for null or an unknown name.
				// Preparing shows pause and resets the time, Stopped resets the bar and blanks a
				// real title, Playing rebuilds the whole bar, and Paused starts the blinking. The
				// list is redrawn afterwards so row states follow.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					break;
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.start();
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.solleno.mggtp.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.solleno.mggtp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.solleno.mggtp.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					// While stopped, a new non-empty text blanks the title unless the title
					// already shows the no-track text. This matches what the Stopped state handler
					// does.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.solleno.mggtp.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.solleno.mggtp.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.solleno.mggtp.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the swap: the service counts as on this playlist when it holds
				// the same playlist or none at all. The flag is true only when audioService is
				// non-null, which covers the later call.
				boolean isCurrentlyPlayingPlaylist = false;
				
				if (audioService != null)
				{
					if (audioService.getPlaylist() != null)
						isCurrentlyPlayingPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
					else
						isCurrentlyPlayingPlaylist = true;
				}
				
				// The modes are read from preferences before the swap, so the loaded playlist
				// takes the user's current shuffle and repeat choice instead of whatever it
				// carried.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				Playlist managerPlaylist = Audio444898_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The adopted playlist, now carrying the current modes, is written back to the
					// JSON file.
					savePlaylist();

					if (isCurrentlyPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updatePlayerUi();
					
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkController != null)
									blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED, without the save and the bar refresh. The manager
				// was asked to save after expanding. The spinner stops even when the manager has
				// no playlist.
				boolean isCurrentlyPlayingPlaylist = false;
				
				if (audioService != null)
				{
					if (audioService.getPlaylist() != null)
						isCurrentlyPlayingPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
					else
						isCurrentlyPlayingPlaylist = true;
				}
				
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				Playlist managerPlaylist = Audio444898_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrentlyPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.solleno.mggtp.Audio444898.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is parsed with valueOf. Only ERROR_EXPANDING has a visible
				// effect here: the refresh spinner stops.
				String status = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both ringtone service results are received, and neither changes the screen.
			String action = intent.getAction();
			
			if ("com.solleno.mggtp.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.solleno.mggtp.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Tints used until applyThemeColors runs, and kept when the toolbar theme attribute is
	 * missing.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track info dialog state. It is saved in onSaveInstanceState and restored in onCreate, so a
	 * rotation reopens the same content and scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * Track index from the launching intent. -1 means nothing to auto-play.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstOnConnect;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private CacheManager cacheServiceHelper;
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Item whose info is requested. A non-null value means a fetch is wanted or running for the
	 * progress dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * Last stream URL whose metadata fetch failed, compared by isNewUrl. It is volatile, so a
	 * write from a background thread is seen on the main thread.
	 */
	volatile String lastMetadataUrl;
	private View trackInfoView;
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private Toast toast = null;
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created with the activity, so it posts to the thread the activity was built on; dialog
	 * changes from showTrackInfo run there.
	 */
	private final Handler handler = new Handler();
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	int appLabelResId = -1;
	/**
	 * Permission flow state shared by setSoundWithPermission, requestWriteSettings,
	 * onActivityResult and onRequestPermissionsResult. -1 means no request pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	protected RecyclerView recyclerView;
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	private static boolean enabled = true;
	private int displayRotation = -1;
}
