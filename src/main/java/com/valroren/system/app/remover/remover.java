/*
 * Lists the user and system apps on a rooted Android device and lets the user uninstall, disable
 * or enable, back up, restore or move them, using root shell commands run through ShellCommand.
 * onCreate checks for su, takes the device mounted at /system from /proc/mounts, remounts it
 * read/write and tests that /system/app is writable. It then starts two background threads:
 * listSystem builds systemApps from the APK files in /system/app, and listRegular builds
 * regularApps from PackageManager. Both share progressDialog, and listSystem closes it through
 * messageHandler on the UI thread. listState records which list the flipper shows, and every list
 * click handler reads it to decide which list a position indexes into; the "busy" preference
 * switches shell commands to their busybox form.
 */
package com.valroren.system.app.remover;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class remover extends ListActivity implements View.OnClickListener 
{
	  /**
	   * Log tag used when listSystem cannot read an APK.
	   */
	  protected static final String TAG = "SystemAppRemover";
	  /**
	   * Item ids shared by onCreateOptionsMenu and onOptionsItemSelected; the menu order is passed
	   * separately when the items are added.
	   */
	  private static final int MENU_EXIT = 0;
	  private static final int MENU_BUSYBOX = 1;
	  private static final int MENU_SEND_LOG = 2;
	  private static final int MENU_ASSIST_MODE = 3;
	  
	  private ViewFlipper flipper;
	  /**
	   * Both adapters are created by the listing methods on background threads and stay null until
	   * those methods finish.
	   */
	  ArrayAdapter<PInfo> regularList, systemList;
	  TextView versionName;
	  Button system, regular, restore, move, info;
	  /**
	   * Assigned by listRegular, so it is null until the first listing finishes, and it is
	   * replaced by a new list on every reload.
	   */
	  ArrayList<PInfo> regularApps;
	  /**
	   * Filled in place by listSystem; SystemAdapter wraps this same list, so removing an entry
	   * must be followed by systemList.notifyDataSetChanged().
	   */
	  ArrayList<PInfo> systemApps = new ArrayList<PInfo>();
	  ShellCommand cmd = new ShellCommand();
	  SharedPreferences prefs;
	  /**
	   * Device path taken from the first field of the first /proc/mounts line that contains
	   * "/system"; it stays null when no such line is found.
	   */
	  String systemPartition;
	  Boolean assistMode = false;
	  Boolean rootFound = false;
	  Boolean systemMounted = false;
	  /**
	   * Holds "none", "regular" or "system"; onClick sets it, and onListItemClick and
	   * checkAppState read it to choose between systemApps and regularApps.
	   */
	  String listState = "none";
	  /**
	   * Collects the /proc/mounts lines, the mount commands that were tried and the outcome, so
	   * captureLog can add them to the report.
	   */
	  StringBuilder mountLog = new StringBuilder(); 
	  ProgressDialog progressDialog;
		    
	  @Override
	  public void onCreate(Bundle icicle) 
	  {
		  super.onCreate(icicle);
		  
		  setContentView(R.layout.main);
   
		  move = findViewById(R.id.moveapp);
		  move.setOnClickListener(this);
	        
		  system = findViewById(R.id.system);
		  system.setOnClickListener(this);
		  
		  regular = findViewById(R.id.regular);
		  regular.setOnClickListener(this);
	   
		  restore = findViewById(R.id.restoreapp);
		  restore.setOnClickListener(this);
	   
		  info = findViewById(R.id.info);
		  info.setOnClickListener(this);
	   
		  flipper = findViewById(R.id.flipper);
	   
		  versionName = findViewById(R.id.versionName);
	   
		  // Gives the move button a fixed multiply tint; setPressed only changes the system and
		  // regular buttons, so this tint is never reset.
		  move.getBackground().setColorFilter(0xFF990000, PorterDuff.Mode.MULTIPLY); 
    
		  try
		  {
			  // Shows the installed version name, with a fixed label as fallback if the package
			  // lookup fails.
			  versionName.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);		  
		  }
		  catch (PackageManager.NameNotFoundException e1)
		  {
			  versionName.setText("v4");
		  }
		  
		  // Check if ROOT is present on the device
		  rootFound = cmd.canSU();
		  // Without su, the three buttons that need a writable /system are disabled, but the
		  // regular list is still loaded further down.
		  if (rootFound == false)
		  {
				new AlertDialog.Builder(this)
				.setTitle(R.string.notRooted)
				.setMessage("If you're sure you have root and see this dialog, send me a log. Otherwise, choose either options.")
				.setCancelable(true)
				.setNeutralButton("发送错误日志", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Opens the log dialog with this reason already filled in.
						captureLog("Root not found");
					}
				})
				.setNegativeButton("Non-root", null)
				.setPositiveButton("How-to-root", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Starts a web search for rooting the device, using its manufacturer and
						// model; the activity then finishes.
						Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
						search.putExtra(SearchManager.QUERY, "Root " + Build.MANUFACTURER + " " + Build.MODEL);
						startActivity(search);
						finish();
					}
				})
				.show();
				
				system.setEnabled(false);
				move.setEnabled(false);
				restore.setEnabled(false);
		  }
	   
		  // If root is present, mount partition as read/write
		  if (rootFound == true)
		  {
			  // Find our system partition
			  mountLog.append("Finding partitions :").append("\n");
    	   		   
			  try
			  {
				  // Reads /proc/mounts one line at a time and logs each line, stopping at the
				  // first line that contains "/system".
				  BufferedReader mounts = new BufferedReader(new FileReader("/proc/mounts"));
				  String line;
				  
				  while ((line = mounts.readLine()) != null) 
				  {				
						mountLog.append(line + "\n");
						
						if (line.contains("/system") == true)
						{
							break;
						}
				  }
       	 		  
				  // line is null here when the loop reached the end of the file without a match,
				  // and systemPartition then stays unset.
				  if (line != null && !line.equals(""))
				  {
					  line = line.trim();
       	 			 
					  // The device is the text before the first space; for example
					  // "/dev/block/mmcblk0p9 /system ext4 ro 0 0" gives "/dev/block/mmcblk0p9".
					  for (int x=0; x < line.length(); x++)
					  {
						  if (line.charAt(x) == ' ')
						  {
							  systemPartition = line.substring(0, x);
							  break;
						  }
					  }
				  }
       	 		 	   		       	 		 
				  mounts.close();
	   	 	  } 
			  catch (IOException e1) {}
    	   		  
			  // Mount system as read/write
			  if (getPrefs("busy") == true)
			  {
				  mountLog.append("Trying to mount partitions (busybox) :").append("\n");
				  mountLog.append("busybox mount -o remount,rw /system").append("\n");
          	  		 	   
				  cmd.su.runWaitFor("busybox mount -o remount,rw /system");
			  } 
			  else
			  {
				  mountLog.append("Trying to mount partitions (normal) :").append("\n");
				  mountLog.append("mount -o rw,remount " + systemPartition + " /system").append("\n");
       			  
				  cmd.su.runWaitFor("mount -o rw,remount " + systemPartition + " /system"); 
			  }
        
			  // Opens the permissions on /system/app, then asks the shell whether it is writable.
			  cmd.su.runWaitFor("chmod 0755 /system/app");
        
			  String testWrite = cmd.su.runWaitFor("test -w /system/app && echo true");
        
			  // Only the exact output "true\n" counts as mounted; empty or any other output takes
			  // the failure branch. The constant goes first so a null result cannot throw.
			  if("true\n".equals(testWrite))
			  {
				  mountLog.append("System mounted : true").append("\n");
				  systemMounted = true;
			  } 
			  else 
			  {
				  // On failure, three toasts are queued and the buttons that need write access are
				  // disabled.
				  showToast("System could not be mounted as read/write");
				  showToast("You won't be able to uninstall system apps");
				  showToast("Please send log");
				  system.setEnabled(false);
				  move.setEnabled(false);
				  restore.setEnabled(false);
				  mountLog.append("System mounted : false").append("\n");
			  }
     	    
			  if (systemMounted == true)
			  {
				  // One progress step per item; listSystem and getInstalledApps both add steps,
				  // and the maximum is the number of installed applications.
				  progressDialog = new ProgressDialog(this);
				  progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				  progressDialog.setMessage("读取中...");
				  progressDialog.setCancelable(false);
				  progressDialog.setMax(getPackageManager().getInstalledApplications(0).size());
				
				  progressDialog.show();
        
				  // Runs when messageHandler cancels the dialog after the system listing; the
				  // warning appears only once, because the "warning" preference is then stored as
				  // true.
				  progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
				  {        	  
					  public void onDismiss(DialogInterface dialog) 
					  {		      
						  if (getPrefs("warning") == false && rootFound == true)
						  {
							  new AlertDialog.Builder(remover.this)
							  .setMessage(R.string.powerWarning)
							  .setCancelable(false)
							  .setPositiveButton("确定", new DialogInterface.OnClickListener() 
							  {
								  public void onClick(DialogInterface dialog, int id) {}
							  })
							  .show();
				   		   
							  // prefs here is the instance that getPrefs("warning") assigned in
							  // the condition just above.
							  SharedPreferences.Editor editor = prefs.edit();
							  editor.putBoolean("warning", true);
							  editor.commit();
						  }	
					  }
				  });
        	   
			  }
		  }
		  
		  // List system packages
		  if (rootFound == true && systemMounted == true)
		  {
			  // Runs only when root is present and /system is writable, because listSystem uses
			  // progressDialog, which exists only in that case.
			  new Thread(new Runnable() 
			  {
   			     public void run()
				 {
   			    	 listSystem();
    	         }
			  }).start();
		  }	    
  
		  // List regular packages
		  new Thread(new Runnable() 
		  {
			  public void run()
			  {
				  listRegular();
			  }
		  }).start();
   
		  // Update status info
		  updateStatus();
	  }
		 
	  // Update status info of the app
	  private void updateStatus()
	  {
		  // Builds the status text by adding one line at a time to the current text.
		  TextView status = findViewById(R.id.status);
		  status.setText("状态 : \n");		  
		  status.setText(status.getText() + "Root权限 : " + ((rootFound == true) ? "已有" : "无") + "\n");
		  status.setText(status.getText() + "系统 : " + ((systemMounted == true) ? "挂载" : "无挂载") + "\n");
   	  			   
		  File binBusybox = new File("/system/bin/busybox");
		  File xbinBusybox = new File("/system/xbin/busybox"); 
   	  
		  Boolean busyFound = false;
   	  
		  if (rootFound == true)
		  {
			  // Busybox counts as present only when root was found and the binary exists in either
			  // of the two usual directories.
			  busyFound = binBusybox.exists() || xbinBusybox.exists();
		  }
   	  
		  // The busybox line shows whether the binary was found and, separately, whether the
		  // "busy" preference is on.
		  status.setText(status.getText() + "Busybox : " + ((busyFound == true) ? "已有" : "无") + ((getPrefs("busy") == true) ? "(启用)" : "(未启用)"));
	  }
   
	  // Retrieve preferences
	  private boolean getPrefs(String pref)
	  {
		  // Also refreshes the prefs field; other methods call prefs.edit() and depend on a
		  // getPrefs call having run first. A missing key reads as false.
		  prefs = PreferenceManager.getDefaultSharedPreferences(this);
   	  	  
		  return prefs.getBoolean(pref, false);
	  }
   	    
	  private void setPressed(Button button, int mode)
	  {
		  // Mode 1 darkens the button to show it as selected; any other value removes the filter.
		  if (mode == 1)
		  {
			  button.getBackground().setColorFilter(0xFF3D3D3D, PorterDuff.Mode.MULTIPLY);
		  }
		  else
		  {
			  button.getBackground().setColorFilter(null);
		  }
	  }
      
	  public void onClick(View view) 
	  {
		  Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		  Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
   	  
		  // Clears the selected look on both list buttons; whichever branch runs below applies it
		  // again where needed.
		  setPressed(system, 0);
		  setPressed(regular, 0);
    
		  switch (view.getId()) 
		  {
		  	case R.id.moveapp:
		  		// The user must confirm the explanation before the app-picker dialog from moveApps
		  		// opens.
		  		new AlertDialog.Builder(this)
		  		.setMessage(R.string.moveInfo)
		  		.setCancelable(true)
		  		.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		  		{
		  			public void onClick(DialogInterface dialog, int which)
		  			{
		  				moveApps();
		  			}
		  		})
		  		.show();		  		
		  		break;
		  		
		  	case R.id.info:
		  		new AlertDialog.Builder(this)
		  		.setTitle("Info about this app")
		  		.setMessage(getResources().getString(R.string.info))
		  		.setPositiveButton("确定", null)
		  		.show();		  		
		  		break;
		  		
		  	case R.id.restoreapp:
		  		// Restores APKs, and their odex files if present, from the backup folder on
		  		// external storage into /system/app.
		  		final File dir = new File("/sdcard/SystemAppBackup");
		  		
		  		if (dir.exists() == true)
		  		{		  			
		  			if(dir.list().length == 0) 
		  			{
		  		        Toast.makeText(this, "无已备份的应用程序.", Toast.LENGTH_LONG).show(); 
		  			}	   
		  			else 
		  			{        	   
		  				// Only .apk names are offered; a matching .odex is found by name after the
		  				// user picks an APK.
		  				FilenameFilter filter = new FilenameFilter()
		  				{
		  					public boolean accept(File dir, String name) 
		  					{
		  						return name.endsWith(".apk"); 
		  					}
		  				};
   				   
		  				final String children[] = dir.list(filter);
   				   
		  				if (children != null) 
		  				{
		  					// The names are sorted before use, and the click handler indexes the
		  					// same array, so item positions match the names shown.
		  					Arrays.sort(children);
	   				   	 
		  					final AlertDialog.Builder alertUser = new AlertDialog.Builder(this)
		  					.setTitle("请选择需要恢复的应用程序")
		  					.setItems(children, new DialogInterface.OnClickListener() 
		  					{
		  						public void onClick(DialogInterface dialogInterface, int item) 
		  						{             	   
		  							String backupApk = "/sdcard/SystemAppBackup/" + children[item];
		  							// The anchored "apk$" swaps only the trailing extension, for
		  							// example "Foo.apk" becomes "Foo.odex".
		  							String backupOdex = "/sdcard/SystemAppBackup/" + children[item].replaceAll("apk$", "odex");
		  							String systemApk = "/system/app/" + children[item];
		  							String systemOdex = "/system/app/" + children[item].replaceAll("apk$", "odex");
        	    					           	    
		  		           	   		// Both paths go through shellQuote, so names containing spaces
		  		           	   		// or quotes reach cp as single arguments.
		  		           	   		if (getPrefs("busy") == true)
		  		           	   		{
		  		           	   			cmd.su.runWaitFor("busybox cp " + shellQuote(backupApk) + " " + shellQuote(systemApk));		  		           	    	
		  		           	   		} 
		  		           	   		else 
		  		           	   		{
		  		           	   			cmd.su.runWaitFor("cp " + shellQuote(backupApk) + " " + shellQuote(systemApk));
		  		           	   		}
		  		           	    
		  		           	   		File backupOdexFile = new File(backupOdex);
		  		           	    
		  		           	   		// When a backup odex exists it is copied too, and success
		  		           	   		// means both files are present in /system/app; the return
		  		           	   		// skips the APK-only check below.
		  		           	   		if (backupOdexFile.exists() == true)
		  		           	   		{
		  		           	   			if (getPrefs("busy") == true)
		  		           	   			{
		  		           	   				cmd.su.runWaitFor("busybox cp " + shellQuote(backupOdex) + " " + shellQuote(systemOdex));		  		           	    	
		  		           	   			} 
		  		           	   			else 
		  		           	   			{
		  		           	   				cmd.su.runWaitFor("cp " + shellQuote(backupOdex) + " " + shellQuote(systemOdex));
		  		           	   			}
		  		           	   		
		  		           	   			File systemApkFile = new File(systemApk);
		  		           	   			File systemOdexFile = new File(systemOdex);
		  		           	    
		  		           	   			if (systemApkFile.exists() == true && systemOdexFile.exists() == true)
		  		           	   			{
		  		           	   				showToast("Restore Successful");
		  		           	   			}
		  		           	   			else
		  		           	   			{
		  		           	   				showToast("Restore Unsuccessful");	
		  		           	   			}
		  		           	   			return;
		  		           	   		}
		  		           	   	
		  		           	   		//success
		  		           	   		File systemApkFile = new File(systemApk);
		  		           	    
		  		           	   		// With no odex in the backup, success only needs the APK to
		  		           	   		// exist in /system/app.
		  		           	   		if (systemApkFile.exists() == true)
		  		           	   		{
		  		           	   			showToast("Restore Successful");
		  		           	   		}
		  		           	   		else
		  		           	   		{
		  		           	   			showToast("Restore Unsuccessful");	
		  		           	   		}    
		  						}	
		  					});
		  	        	   
		  					// The first restore shows an explanation and opens the list only after
		  					// OK; the stored "pop" flag skips it on later restores. prefs was set
		  					// by the getPrefs call in this condition.
		  					if (getPrefs("pop") == false)
		  					{
		  						new AlertDialog.Builder(this)
		  						.setMessage(R.string.backup)
		  						.setCancelable(false)
		  						.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		  						{
		  							public void onClick(DialogInterface dialog, int id) 
		  							{
		  								alertUser.show();
		  							}
		  						})
		  						.show();
		  		    		   
		  						SharedPreferences.Editor editor = prefs.edit();            		

		  						editor.putBoolean("pop", true);
		  						editor.commit();
		  					}
		  					else
		  					{
		  						alertUser.show();
		  					}
		  				}
		  			}
		  		}
		  		else
		  		{
		  			Toast.makeText(this, "无已备份的应用程序.", Toast.LENGTH_LONG).show(); 	  			
		  		}
		  		break;
        	        	
		  	case R.id.regular:
		  		// With the flipper hidden, this shows the regular list. With it visible on the
		  		// system list, this switches to the regular list. Otherwise it hides the flipper.
		  		// In every case listState then becomes "regular".
		  		if (findViewById(R.id.flipper).getVisibility() == View.GONE)
		  		{
		  			findViewById(R.id.flipper).setVisibility(View.VISIBLE);  
		  			setPressed(regular, 1);
		  			flipper.startAnimation(slideUp);
		  			setListAdapter(regularList);				
		  		}	    
		  		else
		  		{
		  			if (listState.equals("system"))
		  			{
		  				flipper.startAnimation(slideUp);
		  				setListAdapter(regularList);
		  				setPressed(regular, 1);
		  			}
		  			else
		  			{
			 		     	flipper.startAnimation(slideDown);
		  			        findViewById(R.id.flipper).setVisibility(View.GONE);
		  			}
		  		}
		  		listState = "regular";
		  		break;
        	           	
		  	case R.id.system:
		  		// Same three cases as the regular button, with the two lists swapped.
		  		if (findViewById(R.id.flipper).getVisibility() == View.GONE)
		  		{
		  			findViewById(R.id.flipper).setVisibility(View.VISIBLE);
		  			flipper.startAnimation(slideUp);
		  			setListAdapter(systemList);
		  			setPressed(system, 1);
		  		}
		  		else
		  		{
		  			if (listState.equals("regular"))
		  			{
		  				flipper.startAnimation(slideUp);
		  				setListAdapter(systemList);
		  				setPressed(system, 1);
		  			}
		  			else
		  			{
		  				flipper.startAnimation(slideDown);
		  				findViewById(R.id.flipper).setVisibility(View.GONE);
		  			}
		  		}			   
		  		listState = "system";
		  		break;	
		  	}	
	  	}
        
        
   	  public void showToast(String msg)
   	  {
   		  Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
   	  }
   	  
   	  private static String shellQuote(String arg)
   	  {
   		  // Wraps the argument in single quotes and replaces each embedded quote with '\'' so the
   		  // shell reads it literally; for example it's becomes 'it'\''s'.
   		  return "'" + arg.replace("'", "'\\''") + "'";
   	  }
   	  
   	  public void moveApps()
   	  {

   		  // Labels follow the current order of regularApps, so the clicked index points to the
   		  // same entry; regularApps must already be loaded.
   		  final String[] dialogArray = new String[regularApps.size()];
   	   
   		  for(int n=0; n < regularApps.size(); n++)
   		  {
   			  dialogArray[n] = regularApps.get(n).appName;
   	  	   }
   			
   		  AlertDialog.Builder alertUser = new AlertDialog.Builder(this)
   		  .setTitle("请选择应用程序")
   		  .setItems(dialogArray, new DialogInterface.OnClickListener() 
   		  {
   			  public void onClick(DialogInterface dialogInterface, int item) 
   			  {			  
   				  String apk = regularApps.get(item).apk;
   				  File dataApp = new File(apk);
   				  
   				  try 
   				  {
					// An APK that is already a symlink is not moved again; if the check throws an
					// IOException, it is ignored and the move continues.
					if (isSymlink(dataApp) == true)
					{
						showToast("File is already linked");
						return;
					}
   				  } catch (IOException e) {}		  				   				
   				   
   				  String re1=".*?";	// Non-greedy match on filler
   				  String re2="([-+]\\d+)";	// Install suffix, such as -1
   				   
   				  // Finds the first sign followed by digits in the file name: "com.foo-1.apk"
   				  // gives "-1", and after that text is removed the target is
   				  // /system/app/com.foo.apk.
   				  Pattern p = Pattern.compile(re1+re2,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
   				  Matcher m = p.matcher(apk.replace("/data/app/", ""));
   				   
   				  String installSuffix = "";
   				   
   				  if (m.find()) 
   				  {
   					  installSuffix = m.group(1);
   				  }
   				   
   				  final File systemApp = new File("/system/app/" + apk.replace("/data/app/", "").replace(installSuffix, ""));		   				   
   				   
   				  // Any file already at the target is deleted first, so the move replaces it.
   				  if (systemApp.exists() == true)
   				  {
   					  cmd.su.runWaitFor("rm " + shellQuote(systemApp.toString()));
   				  }
   				   
   				  // After the move, a symlink is made from the old data path to the new file, so
   				  // the old path still leads to the APK.
   				  cmd.su.runWaitFor("mv " + dataApp.toString() + " " + systemApp.toString());		   				   
   				   
   				  if (systemApp.exists() == true)
   				  {
   					  cmd.su.runWaitFor("ln -s " + systemApp.toString() + " " + dataApp.toString());
   					  
   					  // exists() follows the link, so it is true only when the link was made and
   					  // its target exists.
   					  if (dataApp.exists() == true)
   					  {
   						  showToast("应用程序已移除并创建链接");
   					  }
   					  else
   					  {
   						  showToast("应用程序无链接");
   					  }
   				  }   
   				  else
   				  {
   					  showToast("应用程序未移除");
   				  }
   			  }
   		  });
        
   		  alertUser.show();
   	  }
   	   
   	  public static boolean isSymlink(File file) throws IOException 
   	  {
   		  // Rejects null explicitly before any path work.
   		  if (file == null)
   		  {
   			  throw new NullPointerException("File must not be null");
   	  	  }
    	    
   		  File canon;
   		  
   		  // Only the parent is made canonical, so links in directories above do not count. The
   		  // name is then rebuilt, and canonical and absolute forms differ only when the last part
   		  // is itself a link; for example /data/app/x.apk linked to /system/app/x.apk gives true.
   		  if (file.getParent() == null) 
   		  {
   			  canon = file;
   		  } 
   		  else 
   		  {
   			  File canonDir = file.getParentFile().getCanonicalFile();
   			  canon = new File(canonDir, file.getName());
   		  }
			    
   		  return (canon.getCanonicalFile().equals(canon.getAbsoluteFile()) == false);
   	  }   	 
		  
   	  @Override
   	  public boolean onCreateOptionsMenu(Menu menu) 
   	  {	    
   		  // The third argument sets menu order: busybox first, then log and assist, then exit. The
   		  // titles show the state at the time the menu is built.
   		  menu.add(0, MENU_EXIT, 2, "退出");
   		  menu.add(0, MENU_BUSYBOX, 0, (rootFound == true && getPrefs("busy") == true) ? "BusyBox 已开启": "BusyBox 已关闭");
   		  menu.add(0, MENU_SEND_LOG, 1, "发送错误日志");
   		  menu.add(0, MENU_ASSIST_MODE, 1, (assistMode == true) ? "远程协助 已开启": "远程协助 已关闭");
   		  
   		  return true;	   
   	  }
       
   	  @Override
   	  public boolean onOptionsItemSelected(MenuItem item) 
   	  {
   		  boolean result = true;
    	    
   		  switch (item.getItemId()) 
   		  {
   		  	// Before exiting, /system is remounted read-only with the same command style used to
   		  	// mount it.
   		  	case MENU_EXIT:
   		  		// Mount system as read-only
   		  		if (rootFound == true)
   		  		{
   		  			if (getPrefs("busy") == true)
   		  			{
   		  				cmd.su.runWaitFor("busybox mount -o remount,ro /system");
   		  			} 
   		  			else 
   		  			{
   		  				cmd.su.runWaitFor("mount -o ro,remount " + systemPartition + " /system");      			  
   		  			} 
   		  		}
   		  		
   		  		// Close our app
   		  		finish();   			
   		  		break;

   		  	case MENU_BUSYBOX:
   		  		// Toggle busybox if present on device
   		  		File binBusybox = new File("/system/bin/busybox");
   		  		File xbinBusybox = new File("/system/xbin/busybox");
   		  			   		  		
   		  		// The preference is only toggled when a busybox binary exists and root is present;
   		  		// prefs.edit() uses the instance set by an earlier getPrefs call.
   		  		if ((binBusybox.exists() || xbinBusybox.exists()) && rootFound == true)  		  			
   		  		{
   		  			SharedPreferences.Editor editor = prefs.edit();
   		  				
   		  			if (getPrefs("busy") == true)
   		  			{
   		  				Toast.makeText(this, "Busybox 已关闭", Toast.LENGTH_SHORT).show();
   		  				
   		  				editor.putBoolean("busy", false);
   		  				item.setTitle("BusyBox 已关闭");
   		  				
   		  				editor.commit();	    	    	 	    	    	 
   		  			} 
   		  			else 
   		  			{
   		  				Toast.makeText(this, "Busybox 已开启", Toast.LENGTH_SHORT).show();
   		    	    	 
   		  				editor.putBoolean("busy", true);
   		  				item.setTitle("BusyBox 已开启");
   		  				
   		  				editor.commit();	    	    	 
   		  			}   		  			
   		  		}	    
   		  		else 
   		  		{
   		  			// With no busybox, the app offers the store page, forces the preference off
   		  			// and disables this menu item.
   		  			SharedPreferences.Editor editor = prefs.edit();
   		  			
   		  			Toast.makeText(this, "Busybox not found", Toast.LENGTH_SHORT).show();
   		  			
   		  			new AlertDialog.Builder(this)
   		  			.setMessage("Busybox was not found. Press ok to go to market and install it or press back to return to app.")
   		  			.setCancelable(true)
   		  			.setPositiveButton("确定", new DialogInterface.OnClickListener()
   		  			{
   		  				public void onClick(DialogInterface dialog, int which)
   		  				{
   		  					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=stericson.busybox"));
   		  					startActivity(i);					
   		  					finish();
   		  				}
   		  			})
   		  			.show();		  			
   		  			   		  			
   		  			editor.putBoolean("busy", false);
   		  			item.setTitle("BusyBox is Off");
   		  				
   		  			editor.commit();
   		  				
   		  			item.setEnabled(false);
   		  		}
   		  			
   		  		// Refreshes the status text so it shows the new busybox setting.
   		  		updateStatus();
   		  		break;
    	    
   		  	case MENU_SEND_LOG:
   		  		captureLog("");
   		  		break;	    	
    	   
   		  	case MENU_ASSIST_MODE:
   		  		if (assistMode == true)
   		  		{
   		  			assistMode = false;
   		  			
   		  			// Setting the system adapter again makes the visible rows redraw, so the risk
   		  			// colours match the new assist setting.
   		  			if (listState.equals("system") && getListView().getVisibility() == View.VISIBLE)
   		  			{
   		  				setListAdapter(systemList);	    
   		  			}
   		  		}	    
   		  		else
   		  		{
   		  			assistMode = true;
   		  			new AlertDialog.Builder(this)
   		  			.setMessage("要移除的颜色代码 :\n红色      : 重要的应用程序\n黄色 : 可能是重要的应用程序\n绿色  : 可能是安全的应用程序\n! 警告 ! - 要删除某个应用程序之前，请先仔细检查是否是系统程序。")
   		  			.setCancelable(false)
   		  			.setPositiveButton("确定", new DialogInterface.OnClickListener() 
   		  			{
   		  				public void onClick(DialogInterface dialog, int id) 
   		  				{
   		  					// When turning assist on, the list is refreshed only after the user
   		  					// presses OK on the colour key.
   		  					if (listState.equals("system") && getListView().getVisibility() == View.VISIBLE)
   		  					{
   		  						setListAdapter(systemList); 						
   		  					}
   		  				}
   		  			})
   		  			.show();  		
   		  		}
   		  		item.setTitle((assistMode == true) ? "远程协助 已开启": "远程协助 已关闭");
   		  		break;
   		  		
   		  	default:
   		  		result = false;
   		  		break;
   		  }
   		  
   		  return result;
   	  }
	   	   
	  public void listSystem()
	  {
		  // Runs on a background thread; it lists APK files directly instead of asking
		  // PackageManager.
		  File dir = new File("/system/app/");
 
		  final PackageManager pm = getPackageManager();
 
		  FilenameFilter filter = new FilenameFilter()
		  {
			  public boolean accept(File dir, String name)
			  {  return name.endsWith(".apk"); }
		  };
 
		  String children[] = dir.list(filter);
 
		  if (children != null)
		  {	  
			  for (int i = 0; i < children.length; i++)
			  {  
				  PInfo newInfo = new PInfo();
 
				  try
				  {
					  // Reads package data from the APK file itself. If p is null, pkgName stays
					  // empty, the icon lookup on p.packageName throws, and the catch block gives
					  // the default icon.
					  PackageInfo p = pm.getPackageArchiveInfo("/system/app/" + children[i], 0);   		         
 
					  if (p != null)
					  {
						  newInfo.pkgName = p.packageName;
						  newInfo.versionName = p.versionName;
					  }
   		
					  // Stores the bare file name, not a path; every other method adds
					  // /system/app/ or the backup folder in front of it.
					  newInfo.apk = children[i];		  
   		                           
					  File sysApk = new File("/system/app/" + children[i]); 
					  newInfo.apkSize = sysApk.length();
   	 					
					  newInfo.icon = pm.getApplicationIcon(p.packageName);  
 
				  } catch (Exception e1)  { 
   	 	  			
					  if (newInfo.icon == null)
					  {
						  newInfo.icon = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
	 	    
					  }  
   	 		   
					  Log.d(TAG, "Trouble reading : " + children[i]);
				  }
				  
				  // Every file is added, even an unreadable one, and each adds one step to the
				  // progress bar.
				  systemApps.add(newInfo);
				  progressDialog.incrementProgressBy(1);
			  }
   		 
			  // Sorts by file name, ignoring case, before building the adapter; message 0 then
			  // closes the progress dialog on the UI thread.
			  Collections.sort(systemApps, new ApkCompare());
			  systemList = new SystemAdapter();
   		   
			  messageHandler.sendEmptyMessage(0);		  
		  }
		  else
		  {
			  // Message 1 is sent when /system/app cannot be listed at all.
			  messageHandler.sendEmptyMessage(1);
		  }
	  }
	  
	  public void captureLog(String reason)
	  {
		  final EditText input = new EditText(this);
   		   
		  input.setText(reason);
   		   
		  new AlertDialog.Builder(this)
		  .setMessage("请在下方输入内容")
		  .setView(input)
		  .setPositiveButton("确定", new DialogInterface.OnClickListener() 
		  {
			  public void onClick(DialogInterface dialog, int whichButton) 
			  {
				  BufferedReader reader = null;
				  
				  try 
				  {
					  // logcat -d prints the current buffer and exits, so the read loop ends.
					  Process mLogcatProc = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });

					  reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

					  StringBuilder log = new StringBuilder();
					  String line;
					  
					  String separator = System.getProperty("line.separator");
					  
					  while ((line = reader.readLine()) != null) 
					  {
						  log.append(line);
						  log.append(separator);
					  }

					  // Keeps only the text from the last start of this app's process onward, or
					  // the whole log if that marker is missing, and then adds mountLog.
					  int last = log.lastIndexOf("Start proc com.valroren.system.app.remover");

					  String finalLog = "Log : " + separator + log.substring(last != -1 ? last : 0) + separator + mountLog;

					  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
					   
					  emailIntent.setType("plain/text");
					  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@example.com"});
					  // The subject includes the version text shown in the layout.
					  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SystemApp Remover Log " + versionName.getText().toString());

					  String deviceInfo = "Device : " + Build.DEVICE + "\n" + "Fingerprint: " + Build.FINGERPRINT +
						  	separator + separator;

					  // The body is the user's reason, then the device build details, then the
					  // trimmed log.
					  emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Reason : " + input.getText().toString() + "\n\n" + deviceInfo + finalLog); 

					  startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				  } 
				  catch (IOException e) 
				  {}	   		   
				  finally 
				  {
					  if (reader != null) 
					  {
						  try 
						  {
							  reader.close();
						  } 
						  catch (IOException e2) {}
					  }
				  }
			  }
		  })
		  .setNegativeButton("取消", null)
		  .show();
	  }
   
	  /**
	   * Created as a field while the activity is built on the UI thread, so handleMessage runs
	   * there even though background threads send the messages.
	   */
	  private Handler messageHandler = new Handler() 
	  {
		  public void handleMessage(Message msg) 
		  {
			  switch (msg.what)
			  {
			  	case 0:
			  		// cancel also dismisses the dialog, which fires the one-time warning listener
			  		// set in onCreate.
			  		progressDialog.cancel();			  
			  		break;		
			  	
			  	case 1:
			  		Toast.makeText(remover.this, R.string.notRead, Toast.LENGTH_LONG).show();
			  		progressDialog.cancel();
			  		// With an unreadable /system/app there is no system list to show, so its
			  		// button is disabled.
			  		system.setEnabled(false);
			  		break;
			  }
	      }		    
	  };	    

	  public void listRegular()
	  {
		  // Called from a background thread in onCreate and again from onActivityResult after an
		  // uninstall.
		  regularApps = getInstalledApps(false); 			  
	        
		  Collections.sort(regularApps, new LabelCompare());
   
		  regularList = new RegularAdapter();
	  }
 	
	  private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) 
	  {
		  ArrayList<PInfo> res = new ArrayList<PInfo>();        
		  List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
 
		  for(int i=0;i< packs.size();i++) 
		  {
			  PackageInfo p = packs.get(i);

			  // FLAG_SYSTEM is bit 0, so comparing with 1 tests that bit; passing true includes
			  // every package.
			  if (!getSysPackages && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
			  {
				  continue ;
  	    	  }
			 
			  PInfo newInfo = new PInfo();
		         
			  newInfo.appName = p.applicationInfo.loadLabel(getPackageManager()).toString();
			  newInfo.pkgName = p.packageName;
			  newInfo.apk = p.applicationInfo.sourceDir;
	     			    		 			                 			                 
			  File apkFile = new File(newInfo.apk); 
			  newInfo.apkSize = apkFile.length();  		               
					        
			  newInfo.versionName = p.versionName;
			  newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
			        
			  // Entries labelled "Android System" are left out, and only the entries kept add
			  // progress steps.
			  if (newInfo.appName.compareTo("Android System") != 0)
			  {
				  res.add(newInfo);
				  
				  if (progressDialog != null)
				  {
					  progressDialog.incrementProgressBy(1); 
				  }	      	  			        	  			   
			  }  		  
		  }
		  return res; 
	  }
 
	  /**
	   * Returns the found label when the backup APK exists and either the system has no odex or
	   * the backup odex also exists. Missing backup APK gives not found; APK backed up while the
	   * system odex has no backup also gives not found.
	   */
	  public String isBackedUp(int position)
	  {
		  File backupApk =  new File("/sdcard/SystemAppBackup/" + systemApps.get(position).apk);
		  File backupOdex =  new File("/sdcard/SystemAppBackup/" + systemApps.get(position).apk.replaceAll("apk$", "odex"));
		  File systemOdex =  new File("/system/app/" + systemApps.get(position).apk.replaceAll("apk$", "odex"));
		  
		  return ((backupApk.exists() == true) ? (systemOdex.exists() == true) ? (backupOdex.exists() == true) ? "已有" : "未找到" : "已有" : "未找到");
	  }	
   
	  @Override
	  public void onListItemClick(ListView parent, View v, final int position, long id) 
	  {
		  // The second dialog opens only from the first dialog's third button, and only for the
		  // system list.
		  final AlertDialog firstDialog = new AlertDialog.Builder(this).create();
		  final AlertDialog secondDialog = new AlertDialog.Builder(this).create();
   	    
		  if (listState.equals("system"))
		  {
			  firstDialog.setTitle("备份 : " + isBackedUp(position));
			  secondDialog.setTitle("备份 : " + isBackedUp(position));
			  firstDialog.setIcon(systemApps.get(position).icon); 
			  secondDialog.setIcon(systemApps.get(position).icon);
			  firstDialog.setMessage("卸载 " + systemApps.get(position).apk + " ?");
		  }
		  else
		  {
			  firstDialog.setTitle(regularApps.get(position).appName); 
			  secondDialog.setTitle(regularApps.get(position).appName); 
			  firstDialog.setMessage("是否要卸载该应用程序 ?");
			  firstDialog.setIcon(regularApps.get(position).icon); 	  	  
			  secondDialog.setIcon(regularApps.get(position).icon); 	  	  
		  }
	       	
		  // Uninstalls from whichever list listState names when the button is pressed; any
		  // exception is ignored silently.
		  firstDialog.setButton("是", new DialogInterface.OnClickListener() 
		  {
			  public void onClick(DialogInterface dialog, int which) 
			  {	  			  	          
				  try
				  {
					  if (listState.equals("system"))
					  {
						  systemUninstall(position);
					  }
					  else
					  {
						  regularUninstall(position);					  
					  }
				  }
				  catch (Exception e)
				  {}
			  }
		  });
	       
		  firstDialog.setButton2("否", new DialogInterface.OnClickListener() 
		  {
			  public void onClick(DialogInterface dialog, int which) {}        
		  });
        
		  if (listState .equals("system"))
		  {	  				  
			  // Opens the second dialog with backup and enable or disable actions for the selected
			  // system app.
			  firstDialog.setButton3("其他", new DialogInterface.OnClickListener() 
			  {
				  public void onClick(DialogInterface dialog, int which) 
				  {					  	    	    	     	          
					  if (listState .equals("system"))
					  {	
						  secondDialog.setButton("备份", new DialogInterface.OnClickListener() 
						  {
							  public void onClick(DialogInterface dialog, int which) 
							  {
								  // Backup order: create the folder, copy the odex if the system
								  // has one, copy the APK, then check the copies using the same
								  // rule as isBackedUp.
								  File sysOdex =  new File("/system/app/" + systemApps.get(position).apk.replaceAll("apk$", "odex"));
								  File backApk =  new File("/sdcard/SystemAppBackup/" + systemApps.get(position).apk);
								  File backOdex =  new File("/sdcard/SystemAppBackup/" + systemApps.get(position).apk.replaceAll("apk$", "odex"));
    	            		    		    
								  File backupFolder = new File("/sdcard/SystemAppBackup");
    	            		    		       
								  if (backupFolder.exists() == false)
								  {
									  backupFolder.mkdir();
								  }
    	                    		
								  if (sysOdex.exists() == true)
								  {
									  if (getPrefs("busy") == true)
									  {
										  cmd.su.runWaitFor("busybox cp " + "/system/app/" + systemApps.get(position).apk.replaceAll("apk$", "odex") + " " + "/sdcard/SystemAppBackup/" + systemApps.get(position).apk.replaceAll("apk$", "odex"));
									  } 
									  else
									  {
										  cmd.su.runWaitFor("cp " + "/system/app/" + systemApps.get(position).apk.replaceAll("apk$", "odex") + " " + "/sdcard/SystemAppBackup/" + systemApps.get(position).apk.replaceAll("apk$", "odex"));  	                            	      
									  }         	              
								  }        	    
                    			 
								  if (getPrefs("busy") == true)
								  {
									  cmd.su.runWaitFor("busybox cp " + "/system/app/" + systemApps.get(position).apk  + " " + "/sdcard/SystemAppBackup/" + systemApps.get(position).apk);
								  } 
								  else 
								  {
									  cmd.su.runWaitFor("cp " + "/system/app/" + systemApps.get(position).apk  + " " + "/sdcard/SystemAppBackup/" + systemApps.get(position).apk);
								  }
                        
								  if (sysOdex.exists() == true)
								  {
									  backApk =  new File("/sdcard/SystemAppBackup/" + systemApps.get(position).apk);
									  backOdex =  new File("/sdcard/SystemAppBackup/" + systemApps.get(position).apk.replaceAll("apk$", "odex"));
    		   
									  if (backApk.exists() == true && backOdex.exists() == true)
									  {
										  showToast("备份成功");
									  }
									  else
									  {
										  showToast("Backup Unsuccessful, try again");
									  }
								  }
								  else
								  {
									  if (backApk.exists() == false) 
									  {
										  showToast("备份失败, 请再试一次");
									  }
									  else
									  {
										  showToast("备份成功");
									  }
								  }
							  }
						  });
					  }
    		   
					  // state stays 0, which is COMPONENT_ENABLED_STATE_DEFAULT, when the lookup
					  // throws; the app is then treated as enabled and the disable button is
					  // offered.
					  int state = 0;
    	         
					  try
					  {
						  state = checkAppState(position);
					  }
					  catch (Exception e) {}
					  catch (Throwable e){}
    	         
					  if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
					  {
						  secondDialog.setButton2("启用", new DialogInterface.OnClickListener() 
						  {
							  public void onClick(DialogInterface dialog, int which) 
							  {
								  // listState is checked again when the button is pressed, not
								  // when the dialog was built.
								  if (listState.equals("system"))
			            		  {
									  cmd.su.runWaitFor("pm enable " + systemApps.get(position).pkgName);
			            		  }
			            		  else
			            		  {
			            			  cmd.su.runWaitFor("pm enable " + regularApps.get(position).pkgName);
			            		  }
                        
								  showToast("应用程序已启用");	  
							  }
						  });
					  }
					  else
					  {
						  secondDialog.setButton2("禁用", new DialogInterface.OnClickListener() 
						  {
							  public void onClick(DialogInterface dialog, int which)
							  {
								  if (listState.equals("system"))
			            		  {
									  cmd.su.runWaitFor("pm disable " + systemApps.get(position).pkgName);
			            		  }
			            		  else
			            		  {
			            			  cmd.su.runWaitFor("pm disable " + regularApps.get(position).pkgName);
			            		  }
                        
								  showToast("应用程序已禁用");		  
							  }
						  });
					  }		            		   	          
					  
					  secondDialog.show();
				  }
			  });				
		  }	  	
		  else
		  {
			  // For the regular list, enable and disable are offered only when root is present,
			  // because they run pm through su.
			  int state = 0;
    	   
			  try
			  {
				  state = checkAppState(position);
			  }
			  catch (Exception e) {}
			  catch (Throwable e){}
    	         
			  if (rootFound == true)
			  { 	 
				  if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
				  {
					  firstDialog.setButton3("开启", new DialogInterface.OnClickListener() 
					  {
						  public void onClick(DialogInterface dialog, int which) 
						  {			            		               	   
							  cmd.su.runWaitFor("pm enable " + regularApps.get(position).pkgName);
			            		
							  showToast("应用程序已启用");		            		  	                          
               	   	  }	             
					  });
				  }		  	            	  
				  else
				  {
					  firstDialog.setButton3("禁用", new DialogInterface.OnClickListener() 
					  {
						  public void onClick(DialogInterface dialog, int which) 
						  {  
							  cmd.su.runWaitFor("pm disable " + regularApps.get(position).pkgName);
			            		
							  showToast("应用程序已禁用");			            		  	                          
               	   	  }	
					  });
				  }
			  }			        
		  }	        
		  firstDialog.show();
	  }
	          
	  /**
	   * Chooses the list by listState; getApplicationEnabledSetting throws for unknown packages,
	   * such as system entries with an empty pkgName, and callers catch this.
	   */
	  public int checkAppState(int position) throws Throwable
	  {
		  int state;
    	   
		  PackageManager pm = getPackageManager();
    	   
		  if (listState.equals("system"))
		  {
			  state = pm.getApplicationEnabledSetting(systemApps.get(position).pkgName);
		  }
		  else
		  {
			  state = pm.getApplicationEnabledSetting(regularApps.get(position).pkgName);
		  }    	   
    	   
		  return state;
	  }
	           
	  /**
	   * Deletes the odex first, then the APK, and checks that both are gone. With an empty package
	   * name the entry is just dropped from the list; otherwise the system uninstall screen is
	   * also opened for that package before the entry is removed.
	   */
	  public void systemUninstall(int position)
   	{	    		    	
		  File odex =  new File("/system/app/" + systemApps.get(position).apk.replaceAll("apk$", "odex"));
		  File apk =  new File("/system/app/" + systemApps.get(position).apk);
		  
   		  // Remove the odex file if it exists
   		  if (odex.exists() == true) 
   		  {
   			  cmd.su.runWaitFor("rm " + shellQuote(odex.toString()));
   		  }
   		  
   		  // Remove the apk file
   		  cmd.su.runWaitFor("rm " + shellQuote(apk.toString()));
   		  
   		  if (apk.exists() == false && odex.exists() == false)
   		  {
   			  if(systemApps.get(position).pkgName.equals(""))
   			  {
   				  showToast("App uninstalled");
   				  systemApps.remove(position);
   				  systemList.notifyDataSetChanged();  
   			  }
   			  else
   			  {
   				  Uri packageURI = Uri.parse("package:" + systemApps.get(position).pkgName);
   				  Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
   				  startActivity(uninstallIntent);
   				  systemApps.remove(position);
   				  systemList.notifyDataSetChanged();                		  
   			  }      		 
   		  }
   		  else
   		  {
		        showToast("File couldn't be deleted, please try again");
   		  }	        
	  }
	    		    
	  /**
	   * startActivityForResult ensures onActivityResult reloads the regular list after the
	   * uninstall screen closes, whatever the result.
	   */
	  public void regularUninstall(int position)
	  {
		  Uri packageURI = Uri.parse("package:" + regularApps.get(position).pkgName);
		  Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		  startActivityForResult(uninstallIntent, 0);	        
	  } 	
	        
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	  {
		  super.onActivityResult(requestCode, resultCode, data);
        
		  // Empties the old list and adapter before listRegular replaces both fields with new
		  // objects, which the next line then shows.
		  regularApps.clear();
		  regularList.clear();
        
		  try
		  {	 
			  listRegular();	 	
		  } catch (Exception e) {
		  }	  
		  setListAdapter(regularList);    
	  }
  	  
      /**
       * Sorts case-insensitively by APK file name, mapping the compareTo result to -1, 0 or +1.
       */
      public class ApkCompare implements Comparator<PInfo> 
      {
    	  public int compare(PInfo app1, PInfo app2) 
    	  {
    		  String apk1 = app1.apk.toLowerCase();
    		  String apk2 = app2.apk.toLowerCase();
    		 
    		  int result = apk1.compareTo(apk2);
    		 
    		  if (result == 0) 
    		  {  
    			  return 0;  
    		  } 
    		  else if (result < 0) 
    		  {  
    			  return -1;      
    		  } 
    		  else 
    		  {  		
    			  return +1;  		
    		  }
    	  }
      }
    
      /**
       * Same scheme as ApkCompare, but it sorts by app label.
       */
      public class LabelCompare implements Comparator<PInfo> 
      {
    	  public int compare(PInfo app1, PInfo app2) 
    	  {
    		  String label1 = app1.appName.toLowerCase();
    		  String label2 = app2.appName.toLowerCase();
    		  
    		  int result = label1.compareTo(label2);
    		  
    		  if (result == 0) 
    		  {  
    			  return 0;  
    		  } 
    		  else if (result < 0) 
    		  {  
    			  return -1;      
    		  } 
    		  else 
    		  {  		
    			  return +1;  		
    		  }
    	  }
      }
	        
      /**
       * The string fields start empty, not null, so the comparators and text building never see
       * null; only icon may be null.
       */
      class PInfo 
      {
    	  private String appName = "";
    	  private String pkgName = "";
    	  private String versionName = "";
    	  private String apk = "";
    	  private Long apkSize = 0L;
    	  private Drawable icon;
      }
        
      class SystemAdapter extends ArrayAdapter<PInfo> 
      {
    	  SystemAdapter() 
    	  {
    		  // Built on systemApps itself, so changes to that list appear after
    		  // notifyDataSetChanged.
    		  super(remover.this, R.layout.list_item, systemApps);
    	  }
    	       
    	  public View getView(int position, View convertView,  ViewGroup parent) 
    	  {
    		  ViewHolder holder;
    		 
    		  // Inflates a row only when there is no recycled view, keeping its child views in a
    		  // ViewHolder tag so recycled rows skip findViewById.
    		  if (convertView == null)
    		  {
    			  convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.list_item, null);
    			  
    			  holder = new ViewHolder();
    			  holder.text = convertView.findViewById(R.id.label);
    			  holder.icon = convertView.findViewById(R.id.icon);
    			  
    			  convertView.setTag(holder);
    		  } 
    		  else 
    		  {
    			  holder = (ViewHolder) convertView.getTag();
    		  }
    		 
    		  // Looks up the enabled state for each row through checkAppState; if the lookup
    		  // fails, state stays 0 and the row is shown as enabled.
    		  int state = 0;
    		  
    		  try 
    		  {
    			  state = checkAppState(position);
    		  } 
    		  catch (IOException e) {}
    		  catch (Throwable e){}
    		       		 
   			  holder.text.setText(systemApps.get(position).apk + "\n版本 : " + systemApps.get(position).versionName + "\n状态: " + ((state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) ? "禁用 " : "启用")
   					  															+ "  大小: " + Formatter.formatFileSize(getApplicationContext(), systemApps.get(position).apkSize)); 
    		 
    		  // In assist mode the row colour comes from the package name: red if it is in the
    		  // high_risk resource array, yellow if it is in medium_risk, green otherwise.
    		  if (assistMode == true)
    		  {
    			  List<String> highRisk = Arrays.asList(getResources().getStringArray(R.array.high_risk));
    			  List<String> mediumRisk = Arrays.asList(getResources().getStringArray(R.array.medium_risk));
    			 
    			  if (highRisk.contains(systemApps.get(position).pkgName))
    			  {
    				  convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_list_rowbg));     			 	  
    			  }
    			  else if (mediumRisk.contains(systemApps.get(position).pkgName))
    			  {
    				  convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_list_rowbg));  
    			  }
    			  else 
    			  {
    				  convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_list_rowbg));
    			  }
    		  }    			 
    		 
    		  holder.icon.setImageDrawable(systemApps.get(position).icon);
    		 
    		  return convertView;
    	  }
      }
       
      class RegularAdapter extends ArrayAdapter<PInfo> 
      {
    	  RegularAdapter() 
    	  {
    		  // Built on the regularApps list that existed when this adapter was created.
    		  super(remover.this, R.layout.list_item, regularApps);
    	  }
    	       
    	  public View getView(int position, View convertView,  ViewGroup parent) 
    	  {
    		  ViewHolder holder;
    		 
    		  if (convertView == null) 
    		  {
    			  convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.list_item, null);
    			  
    			  holder = new ViewHolder();
    			  holder.text = convertView.findViewById(R.id.label);
    			  holder.icon = convertView.findViewById(R.id.icon);
    			  
    			  convertView.setTag(holder);
    		  } 
    		  else 
    		  {
    			  holder = (ViewHolder) convertView.getTag();
    		  }
    		 
    		  holder.text.setText(regularApps.get(position).appName + 
    				  				"\n版本 : " + regularApps.get(position).versionName + 
    				  				"  大小: " + Formatter.formatFileSize(getApplicationContext(), regularApps.get(position).apkSize));
    		  holder.icon.setImageDrawable(regularApps.get(position).icon);
    		 
    		  return convertView;
    	  }
      }
       
      /**
       * Caches a row's label and icon views so that recycled rows can reuse them.
       */
      static class ViewHolder 
      {
    	  TextView text;
    	  ImageView icon;
      }
}
