/*
 * Drives the remover activity against this machine's real filesystem and shell, while
 * Robolectric's package manager holds the user apps. Each test creates the directories it needs
 * through make, which records the topmost new one so removeMade can delete the whole tree
 * afterwards. User apps are registered with install. System apps are real apks that apk builds
 * with aapt inside /system/app. Tests start the activity with Launch.start, click buttons, rows
 * and menu items, and press dialog buttons through press. They then check files on disk, started
 * intents, status text and list rows.
 */
package com.valroren.system.app.remover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// This machine, as root, is the rooted phone: each test makes what it uses under its paths and removes it after
@RunWith(RobolectricTestRunner.class)
public class RemoverTest
{
	  /**
	   * Holds the topmost directories created by make, newest first. A tree made inside an earlier
	   * one is then deleted before the earlier tree is walked. A directory that already existed is
	   * never recorded.
	   */
	  private final List<File> made = new ArrayList<File>();
	  
	  private File make(String path)
	  {
		  File dir = new File(path);
		  File top = dir;
		  
		  // Climbs to the highest missing ancestor. For /data/local with /data present, top stays
		  // /data/local. With no /data, top becomes /data.
		  while (!top.getParentFile().exists())
		  {
			  top = top.getParentFile();
		  }
		  // top exists only when the path itself already existed, and then nothing is recorded for
		  // removal.
		  if (!top.exists())
		  {
			  made.add(0, top);
		  }
		  dir.mkdirs();
		  return dir;
	  }
	  
	  @After
	  public void removeMade() throws Exception
	  {
		  for (File top : made)
		  {
			  try (Stream<java.nio.file.Path> paths = Files.walk(top.toPath()))
			  {
				  // Reverse path order puts children before their parents, so every directory is
				  // empty by the time it is deleted.
				  paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			  }
		  }
	  }
	  
	  // An apk of the package, as aapt builds it
	  private static File apk(File dir, String name, String pkg) throws Exception
	  {
		  // The manifest gets its own temporary directory, so both the file and the directory can
		  // be deleted once aapt is done.
		  File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
		  Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				  + pkg + "\" android:versionName=\"2.0\"/>");
		  File apk = new File(dir, name);
		  // aapt packages just the manifest against the framework resources. The resulting apk
		  // carries the package name and versionName 2.0 that the system rows show. waitFor holds
		  // the test until the file is written.
		  new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				  "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor();
		  manifest.delete();
		  manifest.getParentFile().delete();
		  return apk;
	  }
	  
	  private static PackageManager packageManager()
	  {
		  return RuntimeEnvironment.getApplication().getPackageManager();
	  }
	  
	  /**
	   * Registers the app with the Robolectric package manager only and writes nothing to disk, so
	   * sourceDir may name a missing file. versionName 1.2 is what the user rows show.
	   */
	  private static void install(String pkg, String label, String sourceDir)
	  {
		  PackageInfo info = new PackageInfo();
		  info.packageName = pkg;
		  info.versionName = "1.2";
		  info.applicationInfo = new ApplicationInfo();
		  info.applicationInfo.packageName = pkg;
		  info.applicationInfo.nonLocalizedLabel = label;
		  info.applicationInfo.sourceDir = sourceDir;
		  shadowOf(packageManager()).installPackage(info);
	  }
	  
	  private static void idle()
	  {
		  shadowOf(Looper.getMainLooper()).idle();
	  }
	  
	  private static AlertDialog dialog()
	  {
		  return ShadowAlertDialog.getLatestAlertDialog();
	  }
	  
	  private static void press(int button)
	  {
		  // Idling afterwards lets work posted by the click run before the test checks its
		  // effects.
		  dialog().getButton(button).performClick();
		  idle();
	  }
	  
	  private static void clickRow(remover activity, int position)
	  {
		  // The position is also passed as the row id, with no view, to the list's item click
		  // listener.
		  activity.getListView().performItemClick(null, position, position);
	  }
	  
	  private static String status(remover activity)
	  {
		  return ((TextView) activity.findViewById(R.id.status)).getText().toString();
	  }
	  
	  private static String disabled() throws Exception
	  {
		  // The disable and enable presses below are checked through this file: one package name
		  // per line after a disable, empty after the matching enable.
		  return Files.readString(new File("/data/system/pm-disabled").toPath());
	  }
	  
	  @Test
	  public void startWithRootMountsSystem() throws Exception
	  {
		  // With /system/app present, the start finds a system partition to mount and the status
		  // reports it mounted.
		  make("/system/app");
		  remover activity = Launch.start();
		  
		  assertEquals("v4.0", ((TextView) activity.findViewById(R.id.versionName)).getText().toString());
		  assertTrue(status(activity).contains("Root权限 : 已有"));
		  assertTrue(status(activity).contains("系统 : 挂载"));
		  assertTrue(activity.mountLog.toString().contains("System mounted : true"));
		  assertTrue(activity.system.isEnabled());
		  // After the start, /system/app must not be writable by others.
		  assertFalse(Files.getPosixFilePermissions(new File("/system/app").toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	  }
	  
	  @Test
	  public void startWhereSuRefusesShowsNotRootedDialog() throws Exception
	  {
		  // A su.deny file in /data/local makes su refuse here, so canSU is false and every
		  // root-only button stays disabled.
		  new File(make("/data/local"), "su.deny").createNewFile();
		  remover activity = Launch.start();
		  
		  assertEquals(activity.getString(R.string.notRooted), shadowOf(dialog()).getTitle().toString());
		  assertTrue(status(activity).contains("Root权限 : 无"));
		  assertFalse(activity.move.isEnabled());
		  assertFalse(activity.system.isEnabled());
		  assertFalse(activity.restore.isEnabled());
	  }
	  
	  @Test
	  public void rootedStartWithoutSystemAppStillListsUserApps() throws Exception
	  {
		  // No /system/app is made, so nothing mounts, yet the user list still fills from the
		  // package manager.
		  install("com.example.notes", "Notes", "/data/app/com.example.notes-1.apk");
		  remover activity = Launch.start();
		  
		  assertTrue(status(activity).contains("系统 : 无挂载"));
		  assertTrue(Launch.rows(activity, R.id.regular).contains("Notes\n版本 : 1.2"));
	  }
	  
	  @Test
	  public void loadingShowsProgressThenPowerWarningOnce() throws Exception
	  {
		  make("/system/app");
		  remover activity = Launch.start();
		  
		  // The first dialog shown is the loading progress dialog and the latest one is the power
		  // warning.
		  assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		  assertEquals(activity.getString(R.string.powerWarning), shadowOf(dialog()).getMessage().toString());
		  
		  // A second start does not warn again, so its progress dialog stays the latest dialog.
		  Launch.start();
		  assertTrue(dialog() instanceof ProgressDialog);
	  }
	  
	  @Test
	  public void regularButtonShowsAndHidesUserApps() throws Exception
	  {
		  File app = new File(make("/data/app"), "com.example.notes-1.apk");
		  // 2048 zero bytes show as 2.05 kB, that is 2048 / 1000 rounded to two decimals.
		  Files.write(app.toPath(), new byte[2048]);
		  install("com.example.notes", "Notes", app.getPath());
		  remover activity = Launch.start();
		  
		  assertTrue(Launch.rows(activity, R.id.regular).contains("Notes\n版本 : 1.2  大小: 2.05 kB"));
		  assertEquals(View.VISIBLE, activity.findViewById(R.id.flipper).getVisibility());
		  
		  // A second click on the same button hides the list that the first click in rows opened.
		  activity.findViewById(R.id.regular).performClick();
		  assertEquals(View.GONE, activity.findViewById(R.id.flipper).getVisibility());
	  }
	  
	  @Test
	  public void systemButtonListsEachApkInSystemApp() throws Exception
	  {
		  File systemApp = make("/system/app");
		  apk(systemApp, "Clock.apk", "com.example.clock");
		  // The odex beside the apk gets no row of its own: one apk gives one entry in systemApps.
		  new File(systemApp, "Clock.odex").createNewFile();
		  remover activity = Launch.start();
		  
		  String rows = Launch.rows(activity, R.id.system);
		  assertTrue(rows.startsWith("Clock.apk\n版本 : 2.0\n状态: 启用  大小: "));
		  assertEquals(1, activity.systemApps.size());
	  }
	  
	  @Test
	  public void uninstallUserAppStartsUninstallerThenRereadsList() throws Exception
	  {
		  install("com.example.notes", "Notes", "/data/app/com.example.notes-1.apk");
		  remover activity = Launch.start();
		  Launch.rows(activity, R.id.regular);
		  
		  clickRow(activity, 0);
		  // Positive on a user row's dialog starts the system uninstaller for that package and
		  // waits for its result.
		  press(AlertDialog.BUTTON_POSITIVE);
		  Intent uninstall = shadowOf(activity).getNextStartedActivityForResult().intent;
		  assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		  assertEquals("package:com.example.notes", uninstall.getDataString());
		  
		  // Removes the package as the uninstaller would, then delivers the result, on which the
		  // activity rereads the list without Notes.
		  shadowOf(packageManager()).deletePackage("com.example.notes");
		  shadowOf(activity).receiveResult(uninstall, 0, null);
		  assertFalse(Launch.rows(activity, R.id.regular).contains("Notes"));
	  }
	  
	  @Test
	  public void disableThenEnableUserAppThroughPm() throws Exception
	  {
		  make("/data/system");
		  install("com.example.notes", "Notes", "/data/app/com.example.notes-1.apk");
		  remover activity = Launch.start();
		  Launch.rows(activity, R.id.regular);
		  
		  clickRow(activity, 0);
		  // Neutral on a user row toggles the app through pm. The package is enabled now, so this
		  // press disables it.
		  press(AlertDialog.BUTTON_NEUTRAL);
		  assertEquals("com.example.notes\n", disabled());
		  
		  // Marks the package disabled in the package manager, so the next press chooses enable
		  // and the file is emptied.
		  packageManager().setApplicationEnabledSetting("com.example.notes", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		  clickRow(activity, 0);
		  press(AlertDialog.BUTTON_NEUTRAL);
		  assertEquals("", disabled());
	  }
	  
	  @Test
	  public void uninstallSystemAppDeletesFilesAndRow() throws Exception
	  {
		  File systemApp = make("/system/app");
		  File clock = apk(systemApp, "Clock.apk", "com.example.clock");
		  File odex = new File(systemApp, "Clock.odex");
		  odex.createNewFile();
		  // An empty file named .apk still gets a row, but no package can be read from it.
		  File junk = new File(systemApp, "Junk.apk");
		  junk.createNewFile();
		  remover activity = Launch.start();
		  Launch.rows(activity, R.id.system);
		  
		  clickRow(activity, 0);
		  // Positive on a system row deletes the apk and the odex of the same base name, then
		  // starts an uninstall for the package read from the apk.
		  press(AlertDialog.BUTTON_POSITIVE);
		  assertFalse(clock.exists() || odex.exists());
		  assertEquals("package:com.example.clock", shadowOf(activity).getNextStartedActivity().getDataString());
		  
		  // Its package unknown, only the file goes
		  clickRow(activity, 0);
		  press(AlertDialog.BUTTON_POSITIVE);
		  assertFalse(junk.exists());
		  assertNull(shadowOf(activity).getNextStartedActivity());
		  // With both rows removed, the list is empty.
		  assertEquals(0, activity.getListAdapter().getCount());
	  }
	  
	  @Test
	  public void backupSystemAppCopiesApkAndOdex() throws Exception
	  {
		  File systemApp = make("/system/app");
		  apk(systemApp, "Clock.apk", "com.example.clock");
		  new File(systemApp, "Clock.odex").createNewFile();
		  make("/sdcard");
		  remover activity = Launch.start();
		  Launch.rows(activity, R.id.system);
		  
		  clickRow(activity, 0);
		  // The title says whether /sdcard/SystemAppBackup holds this apk: not found before the
		  // backup, present after it.
		  assertEquals("备份 : 未找到", shadowOf(dialog()).getTitle().toString());
		  // Neutral on a system row opens a second dialog in which positive backs up, copying the
		  // apk and its odex.
		  press(AlertDialog.BUTTON_NEUTRAL);
		  press(AlertDialog.BUTTON_POSITIVE);
		  assertTrue(new File("/sdcard/SystemAppBackup/Clock.apk").exists());
		  assertTrue(new File("/sdcard/SystemAppBackup/Clock.odex").exists());
		  
		  clickRow(activity, 0);
		  assertEquals("备份 : 已有", shadowOf(dialog()).getTitle().toString());
	  }
	  
	  @Test
	  public void disableThenEnableSystemAppThroughPm() throws Exception
	  {
		  make("/data/system");
		  apk(make("/system/app"), "Clock.apk", "com.example.clock");
		  install("com.example.clock", "Clock", "/system/app/Clock.apk");
		  remover activity = Launch.start();
		  Launch.rows(activity, R.id.system);
		  
		  clickRow(activity, 0);
		  press(AlertDialog.BUTTON_NEUTRAL);
		  // Negative in that second dialog toggles the system app through pm, just as neutral does
		  // for user apps.
		  press(AlertDialog.BUTTON_NEGATIVE);
		  assertEquals("com.example.clock\n", disabled());
		  
		  packageManager().setApplicationEnabledSetting("com.example.clock", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		  clickRow(activity, 0);
		  press(AlertDialog.BUTTON_NEUTRAL);
		  press(AlertDialog.BUTTON_NEGATIVE);
		  assertEquals("", disabled());
	  }
	  
	  @Test
	  public void restoreCopiesBackupIntoSystemApp() throws Exception
	  {
		  make("/system/app");
		  File backups = make("/sdcard/SystemAppBackup");
		  remover activity = Launch.start();
		  
		  activity.findViewById(R.id.restoreapp).performClick();
		  // An empty backup directory gives only a toast and no dialog.
		  assertEquals("无已备份的应用程序.", ShadowToast.getTextOfLatestToast());
		  
		  apk(backups, "Clock.apk", "com.example.clock");
		  new File(backups, "Clock.odex").createNewFile();
		  activity.findViewById(R.id.restoreapp).performClick();
		  assertEquals(activity.getString(R.string.backup), shadowOf(dialog()).getMessage().toString());
		  // Positive on the backup message opens a list of the backed-up apks, and item 0 copies
		  // Clock and its odex into /system/app.
		  press(AlertDialog.BUTTON_POSITIVE);
		  shadowOf(dialog()).clickOnItem(0);
		  assertTrue(new File("/system/app/Clock.apk").exists());
		  assertTrue(new File("/system/app/Clock.odex").exists());
	  }
	  
	  @Test
	  public void moveUserAppToSystemAppLeavesSymlink() throws Exception
	  {
		  make("/system/app");
		  File app = new File(make("/data/app"), "com.example.notes-1.apk");
		  app.createNewFile();
		  install("com.example.notes", "Notes", app.getPath());
		  remover activity = Launch.start();
		  
		  activity.findViewById(R.id.moveapp).performClick();
		  assertEquals(activity.getString(R.string.moveInfo), shadowOf(dialog()).getMessage().toString());
		  // Positive on the move message opens a list of user apps. Picking item 0 copies the apk
		  // into /system/app under its package name and turns the original path into a symbolic
		  // link.
		  press(AlertDialog.BUTTON_POSITIVE);
		  shadowOf(dialog()).clickOnItem(0);
		  assertTrue(new File("/system/app/com.example.notes.apk").exists());
		  assertTrue(Files.isSymbolicLink(app.toPath()));
		  
		  // Already linked: the apk in /system/app stays
		  activity.findViewById(R.id.moveapp).performClick();
		  press(AlertDialog.BUTTON_POSITIVE);
		  shadowOf(dialog()).clickOnItem(0);
		  // The second move finds the original already linked, and the copy in /system/app stays a
		  // regular file.
		  assertFalse(Files.isSymbolicLink(new File("/system/app/com.example.notes.apk").toPath()));
		  assertTrue(new File("/system/app/com.example.notes.apk").exists());
	  }
	  
	  @Test
	  public void infoButtonShowsInfo() throws Exception
	  {
		  remover activity = Launch.start();
		  
		  activity.findViewById(R.id.info).performClick();
		  assertEquals(activity.getString(R.string.info), shadowOf(dialog()).getMessage().toString());
	  }
	  
	  @Test
	  public void menuExitFinishes() throws Exception
	  {
		  remover activity = Launch.start();
		  
		  // Menu item 0 finishes the activity.
		  shadowOf(activity).clickMenuItem(0);
		  assertTrue(activity.isFinishing());
	  }
	  
	  @Test
	  public void menuBusyBoxTogglesWithBusyboxElseOffersMarket() throws Exception
	  {
		  remover activity = Launch.start();
		  
		  // With no busybox found, menu item 1 offers a market page, which opens on positive.
		  shadowOf(activity).clickMenuItem(1);
		  press(AlertDialog.BUTTON_POSITIVE);
		  assertEquals("market://details?id=stericson.busybox", shadowOf(activity).getNextStartedActivity().getDataString());
		  
		  // A link at /system/xbin/busybox to this machine's busybox makes it found. A fresh start
		  // picks it up, and each press of item 1 then flips it between enabled and not enabled.
		  Files.createSymbolicLink(new File(make("/system/xbin"), "busybox").toPath(), new File("/usr/bin/busybox").toPath());
		  activity = Launch.start();
		  shadowOf(activity).clickMenuItem(1);
		  assertTrue(status(activity).contains("Busybox : 已有(启用)"));
		  shadowOf(activity).clickMenuItem(1);
		  assertTrue(status(activity).contains("Busybox : 已有(未启用)"));
	  }
	  
	  @Test
	  public void menuSendLogMailsReasonLogAndMountLog() throws Exception
	  {
		  remover activity = Launch.start();
		  // A line logged before sending must appear in the mail, so the log is read at the time
		  // of sending.
		  Log.i("RemoverTest", "logged before sending");
		  
		  shadowOf(activity).clickMenuItem(2);
		  ((EditText) shadowOf(dialog()).getView()).setText("list is empty");
		  press(AlertDialog.BUTTON_POSITIVE);
		  Intent chooser = shadowOf(activity).getNextStartedActivity();
		  // The chooser wraps the send intent. Its text starts with the typed reason, followed by
		  // the log and the mount log.
		  String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		  assertTrue(text.startsWith("Reason : list is empty\n"));
		  assertTrue(text.contains("logged before sending"));
		  assertTrue(text.contains("Finding partitions :"));
	  }
	  
	  @Test
	  public void assistModeColoursSystemRowsByRisk() throws Exception
	  {
		  File systemApp = make("/system/app");
		  apk(systemApp, "Clock.apk", "com.example.clock");
		  apk(systemApp, "Phone.apk", "com.android.phone");
		  remover activity = Launch.start();
		  Launch.rows(activity, R.id.system);
		  
		  // Menu item 3 turns on assist mode after positive. Rows are then coloured by risk: Clock
		  // green, com.android.phone red.
		  shadowOf(activity).clickMenuItem(3);
		  press(AlertDialog.BUTTON_POSITIVE);
		  assertEquals(R.drawable.green_list_rowbg, background(activity, 0));
		  assertEquals(R.drawable.red_list_rowbg, background(activity, 1));
	  }
	  
	  private static int background(remover activity, int row)
	  {
		  // Builds the row afresh and reports which drawable resource its background was created
		  // from.
		  View view = activity.getListAdapter().getView(row, null, activity.getListView());
		  return shadowOf(view.getBackground()).getCreatedFromResId();
	  }
}
