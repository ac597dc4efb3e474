/*
 * Gives the other tests a shared way to start the activity and read its lists. start builds the
 * remover activity through Robolectric and polls until its loading is done. rows clicks one list
 * button and reads each row's label back through the list adapter. The show test runs both and
 * prints the version, the status and the two lists.
 */
package com.valroren.system.app.remover;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the remover activity under Robolectric and prints what its screen shows:
// mvn -B -q test -Dtest=Launch (the plain test run leaves this class out)
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	  // Builds the activity as Android starts it and lets its loader threads finish
	  static remover start() throws InterruptedException
	  {
		  // setup takes the activity through create, start, resume and visible, as a normal launch
		  // does.
		  remover activity = Robolectric.buildActivity(remover.class).setup().get();
		  
		  // Polls every 20 ms, at most 500 times (about 10 s), until regularList is set and no
		  // progress dialog is showing. Idling the main looper runs whatever the loader threads
		  // posted to it.
		  for (int wait = 0; wait < 500 && (activity.regularList == null || (activity.progressDialog != null && activity.progressDialog.isShowing())); wait++)
		  {
			  Thread.sleep(20);
			  shadowOf(Looper.getMainLooper()).idle();
		  }
		  
		  return activity;
	  }
	  
	  // The label of each row of the list that the button shows
	  static String rows(remover activity, int button)
	  {
		  activity.findViewById(button).performClick();
		  ListAdapter adapter = activity.getListAdapter();
		  StringBuilder rows = new StringBuilder();
		  
		  // With no adapter the loop never runs and the result is an empty string.
		  for (int i = 0; adapter != null && i < adapter.getCount(); i++)
		  {
			  // Each row is built fresh with no view to recycle, and only its label text is kept,
			  // one line per row.
			  TextView label = (TextView) adapter.getView(i, null, activity.getListView()).findViewById(R.id.label);
			  rows.append(label.getText()).append("\n");
		  }
		  return rows.toString();
	  }
	  
	  @Test
	  public void show() throws InterruptedException
	  {
		  remover activity = start();
		  
		  System.out.println(((TextView) activity.findViewById(R.id.versionName)).getText());
		  System.out.println(((TextView) activity.findViewById(R.id.status)).getText());
		  // Each rows call clicks a button, so the user list is opened before the system list.
		  System.out.println("\n用户应用 :\n" + rows(activity, R.id.regular));
		  System.out.println("系统应用 :\n" + rows(activity, R.id.system));
	  }
}
