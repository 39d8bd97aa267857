/*
 * Drives the ringtone, notification-sound and alarm-sound entries of a track's context menu on
 * Radio204997 and Radio204998. It checks the SetRingtoneService start intent and each permission
 * step on the way. setUp mounts storage, grants the storage permission and records the action of
 * every SetRingtoneService result broadcast. open builds a screen, delivers its started services,
 * and then switches on the named private boolean flags by reflection. choose finds a menu entry by
 * title and clicks it; runStartedServices then reduces everything the rig delivered to the one
 * SetRingtoneService start, or null when there was none.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


/**
 * A track's context menu sets it as ringtone, notification sound or alarm sound through
 * SetRingtoneService, after the WRITE_SETTINGS and storage permission steps; a live stream is
 * refused. The screens' ringtone, notification and alarm flags are false in the first commit and
 * nothing sets them, so each test switches them on as a build that offers the entries would.
 */
@RunWith(RobolectricTestRunner.class)
public class SetAsRingtoneTest {

	/**
	 * URIs of the row at position 1 on Radio204997 and on Radio204998 respectively, as the start
	 * assertions expect.
	 */
	private static final String GRIND = "http://localhost:8015/files/grind.mp3";
	private static final String RESPECT = "http://localhost:8015/files/respect.mp3";
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * The rig moves the main looper's clock 500 ms after each delivery, the same step as this
	 * class's idle(), so work the screens delay by up to that much runs in both paths.
	 */
	@Rule
	public final ScreenRig rig = new ScreenRig(Duration.ofMillis(500));
	private Application app;
	/**
	 * Actions in arrival order; the first test reads entry i after its i-th choice, so the list
	 * must start empty in each test.
	 */
	private final List<String> ringtoneBroadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = rig.app;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		// An IntentFilter matches only if every category of the intent is in the filter, so
		// DEFAULT is added for broadcasts that carry that category.
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ringtoneBroadcasts.add(intent.getAction());
			}
		}, filter);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Runs what the screen started (playlist manager, player) as Android would; returns a SetRingtoneService start. */
	private Intent runStartedServices() {
		// Stays null when the screen started no SetRingtoneService during this run.
		Intent ringtone = null;
		for (Intent intent : rig.runStartedServices()) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				// A second SetRingtoneService start within one run fails the test.
				assertNull("one start per choice", ringtone);
				ringtone = intent;
			}
		}
		return ringtone;
	}

	private <T extends Activity> T open(Class<T> screen, String... soundFlags) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		idle();
		runStartedServices();
		for (String flag : soundFlags) {
			// getDeclaredField looks only at the given class, so each flag must be declared on
			// that screen itself; a wrong name throws NoSuchFieldException out of the test.
			java.lang.reflect.Field field = screen.getDeclaredField(flag);
			field.setAccessible(true);
			field.setBoolean(activity, true);
		}
		return activity;
	}

	/** Long-presses the row and returns the titles of the context menu that opens. */
	private List<String> contextMenu(Activity activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Without a measure and layout pass the layout manager has no child views, and
		// findViewByPosition would return null; laying out at 1080x1920 pixels gives the rows real
		// views.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
		idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		// Titles come from each adapter item's toString, which is compared with the string
		// resources in choose.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.add(items.getAdapter().getItem(i).toString());
		}
		return titles;
	}

	private void choose(Activity activity, int row, int titleRes) {
		// indexOf gives -1 when the title is not offered, and the assertion below fails with the
		// entry's name.
		int position = contextMenu(activity, row).indexOf(activity.getString(titleRes));
		assertTrue(activity.getString(titleRes) + " offered", position >= 0);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(items).performItemClick(position);
		idle();
	}

	/** The permission dialog the screen shows: its message, then the button pressed. */
	private String answerDialog(int button) {
		// The permission dialog is the support library's AlertDialog, unlike the framework dialog
		// that holds the context menu.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(button).performClick();
		idle();
		return message;
	}

	/** Answers the storage request the screen sent, through the system's result as Android delivers it. */
	private void answerStorageRequest(Activity screen, int requestCode, int grant) {
		// The request code must equal the one the screen used; the storage test expects 3, the
		// alarm choice.
		assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
		// The permission request appears as a started activity with the REQUEST_PERMISSIONS
		// action. Sending back a result carrying the names and grant-results extras delivers the
		// answer to the screen through its activity result path.
		Intent request = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
		Intent result = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant});
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
		idle();
	}

	private void allowWriteSettings(boolean allowed) {
		// WRITE_SETTINGS is decided through app ops for this uid and package: MODE_ALLOWED permits
		// the write and MODE_ERRORED refuses it.
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void assertSetRingtoneStart(Intent intent, String uri, String folder, int type) {
		assertNotNull("SetRingtoneService started", intent);
		AudioItem item = intent.getParcelableExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM");
		assertEquals(uri, item.uri);
		assertEquals(folder, intent.getStringExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER"));
		// A default of -1 means a missing type extra never equals a real RingtoneManager type.
		assertEquals(type, intent.getIntExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void contextMenuSetsTheFileAsRingtoneNotificationAndAlarmSound() throws Exception {
		Radio204997 screen = open(Radio204997.class, "ringtoneEnabled", "notificationEnabled", "alarmEnabled");
		int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Each pass chooses one entry on row 1, checks the start intent, and then runs the service
		// on it. The default sound for that type must end with the pass number plus one: ringtone
		// gives 1, notification 2 and alarm 3.
		for (int i = 0; i < entries.length; i++) {
			choose(screen, 1, entries[i]);
			Intent start = runStartedServices();
			assertSetRingtoneStart(start, GRIND, "Radio204997/radio_playlist_9", types[i]);

			SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, start).create().get();
			// onHandleIntent is called directly, so the work runs on the test thread before the
			// broadcast is checked.
			service.onHandleIntent(start);
			idle();
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, ringtoneBroadcasts.get(i));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertEquals(Uri.parse("content://media/external/audio/media/" + (i + 1)), sound);
		}
	}

	@Test
	public void liveStreamIsRefusedAndRingtoneNeedsPhoneAndStorage() throws Exception {
		Radio204997 screen = open(Radio204997.class, "ringtoneEnabled", "notificationEnabled", "alarmEnabled");

		// Row 0 is a live stream: the screen refuses it with a toast, and no service is started.
		choose(screen, 0, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(runStartedServices());

		// With storage removed, even a file row is refused, and the toast names the alarm sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(runStartedServices());

		// With no phone type the ringtone entry is dropped from the menu, while the notification
		// entry stays.
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		List<String> entries = contextMenu(screen, 1);
		assertFalse(entries.contains(screen.getString(R.string.audio_context_menu_ringtone)));
		assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_notification_sound)));
	}

	@Test
	public void writeSettingsIsAskedForOnTheSystemScreenAndTheChoiceGoesOnOnlyWhenAllowed() throws Exception {
		Radio204997 screen = open(Radio204997.class, "ringtoneEnabled", "notificationEnabled", "alarmEnabled");
		// Writes are refused before the first pass, so each choice goes through the explanation
		// dialog and the system settings screen.
		allowWriteSettings(false);

		// Both passes return RESULT_CANCELED from the settings screen; only the app-op mode set
		// meanwhile differs. The outcome therefore follows the rechecked permission, not the
		// result code.
		for (boolean allow : new boolean[] {false, true}) {
			choose(screen, 1, R.string.audio_context_menu_notification_sound);
			assertEquals(screen.getString(R.string.write_settings_permission_request),
					answerDialog(DialogInterface.BUTTON_POSITIVE));
			Intent settings = shadowOf(screen).getNextStartedActivity();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
			assertEquals(Uri.parse("package:com.evronor.thuglife"), settings.getData());

			allowWriteSettings(allow);
			shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
			idle();
			Intent start = runStartedServices();
			if (allow) {
				assertSetRingtoneStart(start, GRIND, "Radio204997/radio_playlist_9", RingtoneManager.TYPE_NOTIFICATION);
			} else {
				assertNull("refused on the settings screen: nothing is set", start);
			}
		}
	}

	@Test
	public void storagePermissionIsRequestedWithTheChoiceAndAGrantSetsTheAlarmSound() throws Exception {
		// Radio204998 names its flags differently from Radio204997.
		Radio204998 screen = open(Radio204998.class, "ringtoneAllowed", "notificationAllowed", "alarmAllowed");
		// Denying storage with a rationale due makes the screen show its explanation dialog before
		// any request.
		shadowOf(app).denyPermissions(STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

		// After the rationale, the request carries the menu choice (3, alarm); a denial sets nothing.
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.file_save_permission_request), answerDialog(DialogInterface.BUTTON_POSITIVE));
		answerStorageRequest(screen, 3, PackageManager.PERMISSION_DENIED);
		assertNull(runStartedServices());

		// Cancelling the rationale sends no request.
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		// No started activity means that no permission request was sent.
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Without a rationale the request goes out directly, with no dialog to answer.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		answerStorageRequest(screen, 3, PackageManager.PERMISSION_GRANTED);
		// After the grant, Radio204998's row 1 is started with the alarm type and that screen's
		// own playlist folder.
		assertSetRingtoneStart(runStartedServices(), RESPECT, "Radio204998/radio_playlist_10", RingtoneManager.TYPE_ALARM);
	}
}
