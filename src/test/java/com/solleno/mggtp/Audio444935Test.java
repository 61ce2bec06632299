/*
 * Checks that the track info dialog of Audio444935 shows the title tag read from the asset file
 * itself. The test registers that title with the shadow retriever under the data source of the
 * asset's descriptor. trackInfoTitle then long-clicks a row of the recycler, picks the track info
 * entry from the context menu, waits for the support AlertDialog and returns its title text. open
 * and close give each test a fresh activity and tear it down through pause, stop and destroy.
 */
package com.solleno.mggtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What Audio444935 does unlike the other screens; the jobs they share are in ScreenTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio444935Test {
	private ActivityController<? extends android.app.Activity> controller;
	private Audio444935 activity;

	@Before
	public void open() throws Exception {
		controller = Start.launch("Audio444935");
		activity = (Audio444935) controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private String trackInfoTitle(int row) throws Exception {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertTrue(recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		// The context menu is a framework AlertDialog, while the track info dialog it opens is the
		// support-library one; the wait below tells the two apart by that difference.
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		// Entries are matched by their label string, so the menu's order does not matter; if no
		// entry matches, nothing is clicked.
		for (int i = 0; i < entries.getCount(); i++)
			if (entries.getItem(i).toString().equals(activity.getString(R.string.audio_context_menu_track_info)))
				shadowOf(menu).clickOnItem(i);
		Start.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void aFilesOwnTitleTagNamesItInTheTrackInfo() throws Exception {
		// Data sources are keyed by offset alone. The activity's own later openFd of the same
		// asset, which returns a different descriptor, therefore resolves to the metadata
		// registered here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor file = activity.getAssets().openFd("Audio444935/chime.wav");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged chime");
		assertEquals("Tagged chime", trackInfoTitle(0));
	}
}
