/*
 * Starts the program su as a shell, writes one command to it followed by exit, and returns
 * everything it printed. canSU uses this to run id and checks the answer for uid=0.
 */
package com.valroren.system.app.remover;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

// Runs commands in a shell started as the program su, as a rooted phone grants root
public class ShellCommand 
{
	  /**
	   * Each runWaitFor call starts a new su process, so no shell state carries over from one
	   * command to the next.
	   */
	  SH su = new SH("su");
	  
	  // True only when su answers as root
	  public boolean canSU()
	  {
		  String result = su.runWaitFor("id");
		  
		  // A null result means su could not be started or the wait was interrupted, and both
		  // count as no root.
		  return (result != null && result.contains("uid=0"));
	  }
	  
	  public class SH 
	  {
		  private String shell;
		  
		  SH(String shell)
		  {
			  this.shell = shell;
		  }
		  
		  // Writes the command to the shell, waits until it ends and returns what it printed
		  public String runWaitFor(String command)
		  {
			  try
			  {
				  // Error output is merged into standard output, so the one reader below drains
				  // both streams.
				  Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
				  
				  OutputStream input = process.getOutputStream();
				  // The trailing exit ends the shell after the command, and closing its input
				  // marks the end of what it will read, so readLine later reaches end of stream.
				  input.write((command + "\nexit\n").getBytes());
				  input.close();
				  
				  BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				  StringBuilder output = new StringBuilder();
				  String line;
				  
				  while ((line = reader.readLine()) != null) 
				  {
					  output.append(line).append("\n");
				  }
				  
				  // The wait comes only after all output has been read, so the child never sits on
				  // a full output pipe.
				  process.waitFor();
				  
				  return output.toString();
			  }
			  catch (IOException e)
			  {
				  return null;
			  }
			  catch (InterruptedException e)
			  {
				  return null;
			  }
		  }
	  }
}
