/*
 * Decides whether a backup destination folder should be emptied, and empties it while keeping its
 * marker files, writing every step to a timestamped log under the installation's Logs folder. The
 * work starts in clearRDXMedia: it reads the destination from BackupConfiguration.xml, then walks
 * the numbered BackupInfo session files from the highest number down to the first one that
 * finished and holds a Full backup line. That line's ID and ScheduledTime are compared with a
 * matching S0… session folder under VStore. If the folder is found with a creation time close
 * enough, the destination is kept; otherwise clearBackupDestination empties it. The return value
 * becomes the process exit code: 0 kept or cleared, -2 a marker file could not be moved, -3
 * destination unreachable, -4 a config or session file could not be read.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class RPCleaner.
 */
public class RPCleaner
{
	/**
	 * Log writer shared by every method. It stays null after the no-argument constructor or when
	 * the log file can't be opened, and many methods print to it without a null check, so those
	 * need the logging constructor to have succeeded.
	 */
	PrintWriter pw = null;

	/**
	 * Instantiates a new cleaner.
	 */
	public RPCleaner()
	{

	}

	/**
	 * Instantiates a new cleaner.
	 *
	 * @param D2DinstallationPath d2d installation path
	 */
	public RPCleaner(String D2DinstallationPath)
	{

		// The log name comes from the current time: "yyyy-MM-dd HH:mm:ss" becomes
		// "yyyy-MM-dd_HH-mm-ss.txt", because Windows does not allow colons in file names.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String tempfileName = dateFormat.format(date);
		tempfileName = tempfileName.replaceAll(" ", "_");
		tempfileName = tempfileName.replaceAll(":", "-");
		String logFileName = D2DinstallationPath + "/Logs/ClearRDXMediaLogs/" + tempfileName + ".txt";
		File logFolder = new File(D2DinstallationPath + "/Logs/ClearRDXMediaLogs");
		// The folder is created first because FileOutputStream cannot create missing parent
		// directories; it also holds the files that clearBackupDestination sets aside.
		logFolder.mkdirs();
		try
		{
			// If opening fails, the error is only printed and pw stays null.
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFileName)));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Move files.
	 *
	 * @param source source
	 * @param destination destination
	 * @return the int
	 */
	private int moveFiles(String source, String destination)
	{
		// This command text only appears in log lines; the move itself is done by Files.move
		// below.
		String copycommand = "cmd /c move /Y \"" + source + "\" \"" + destination + "\"";

		File srcFile = new File(source);
		String fileName = srcFile.getName();

		File dstFile = new File(destination);
		// An existing target is deleted before the move, so a file left over from an earlier run
		// does not stay in the way.
		if(dstFile.exists())
		{

			pw.println("deletign \"" + destination + "//" + fileName + "\"");

			dstFile.delete();

		}

		String result;
		try
		{
			// On success the result is the target path as text; on failure it is the exception
			// text. Either way it goes to the log, and the outcome is judged by the existence
			// check below.
			result = Files.move(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING).toString();
		}
		catch(Exception e)
		{
			result = e.toString();
		}
		pw.println("move result is: " + result);
		pw.println("file we are looking for is: " + destination);

		// A fresh File is used so that the check reflects the disk after the move, not the earlier
		// state.
		dstFile = new File(destination);

		if(!dstFile.exists()) 
		{
			if(pw != null){
				pw.println("Failed to preseve the  the file using the command " + copycommand);
			}
			else
			{
				pw.println("Failed to preseve the file using the command  " + copycommand);
			}
			// -2 travels back through clearBackupDestination and clearRDXMedia and becomes the
			// process exit code.
			return -2;
		}
		else
		{
			if(pw != null){
				pw.println("successfully preserved the file using the command  " + copycommand);
			}
			else
			{
				pw.println("successfully preserved the file using the command  " + copycommand);
			}
			return 0;
		}		
	}

	/**
	 * Clear backup destination.
	 *
	 * @param path the path
	 * @param d2dpath the d2dpath
	 * @return the int
	 */
	private int clearBackupDestination(String path, String d2dpath)
	{
		// Empties the destination folder while keeping its identity files. BackupDestination.ico,
		// NodeInfo, BackupDev.sig and desktop.ini are set aside in the log folder, the contents
		// are deleted, the folder is recreated, the files are put back, and the folder is marked
		// read-only. d2dpath must end with a separator, since "Logs\\…" is appended to it
		// directly. The method stops at the first marker file that fails to move, returning that
		// -2.
		int copyResult = 0;
		if(new File(path+"\\BackupDestination.ico").exists())
		{
			copyResult = moveFiles((path+"\\BackupDestination.ico"), (d2dpath+"Logs\\ClearRDXMediaLogs\\BackupDestination.ico"));
			if(copyResult != 0){
				return copyResult;
			}
		}

		if(new File(path+"\\NodeInfo").exists())
		{
			copyResult = moveFiles((path+"\\NodeInfo"), (d2dpath+"Logs\\ClearRDXMediaLogs\\NodeInfo"));
			if(copyResult != 0){
				return copyResult;
			}
		}

		if(new File(path+"\\BackupDev.sig").exists())
		{
			copyResult = moveFiles((path+"\\BackupDev.sig"), (d2dpath+"Logs\\ClearRDXMediaLogs\\BackupDev.sig"));
			if(copyResult != 0){
				return copyResult;
			}
		}


		String cmd1 = "";
		String tempPath = "";
		String mountPath = "";
		String tempMountPath = "";
		boolean desktopIniSaved = false;

		// For a volume GUID path, the volume root is mounted on a temporary folder so that xcopy
		// and attrib can reach the folder through an ordinary path. Example:
		// "\\?\Volume{abc}\dest" splits into tempPath "\\?\Volume{abc}\" and mountPath
		// "…\ClearRDXMediaLogs\temp\dest".
		if(path.startsWith("\\\\?\\Volume")) {

			String[] path1 = path.split("Volume");
			String[] path2 = path1[1].split("\\\\");
			tempPath = path1[0] + "Volume" + path2[0] + "\\";
			tempMountPath = d2dpath + "Logs\\ClearRDXMediaLogs\\temp";
			new File(tempMountPath).mkdirs();

			// mountvol binds the volume root to the temp folder; the mount is removed with /d at
			// the end of the method.
			executecmd(new String[] {"mountvol", tempMountPath, tempPath});
			mountPath = tempMountPath + "\\" + path.substring(tempPath.length(), path.length());
		}
		else {
			mountPath = path;
		}

		// desktop.ini is handled with xcopy /H, so a hidden file is also copied. This is a copy,
		// not a move, so the deletion below removes the original.
		if(new File(mountPath+ "\\desktop.ini").exists()){

			File destini = new File(d2dpath + "/Logs/ClearRDXMediaLogs/desktop.ini");
			if(destini.exists()) destini.delete();

			cmd1 = "cmd /c xcopy \"" + mountPath+"\\desktop.ini\" \""+d2dpath+"\\Logs\\ClearRDXMediaLogs\" /H /Y";
			System.out.println("going to move desktop.ini using the command "+cmd1);
			pw.println("going to move desktop.ini using the command "+cmd1);

			String xcopyResult = executecmd(new String[] {"xcopy", mountPath + "\\desktop.ini", d2dpath + "\\Logs\\ClearRDXMediaLogs", "/H", "/Y"});
			pw.println("result of moving desktop.ini is: "+xcopyResult);

			// Success is judged only by the copied file existing in the log folder; the xcopy
			// output is only logged.
			if(!new File(d2dpath + "/Logs/ClearRDXMediaLogs/desktop.ini").exists()){				
				pw.println("Could not move desktop.ini");
				return -2;
			}
			else
			{
				pw.println("Successfully moved the desktop.ini");
				desktopIniSaved = true;
			}

		}

		// This command text is only logged; the deletion itself is done by deleteFiles.
		String cmd = "cmd /c rmdir /S /Q "+path;
		if(pw != null){

			pw.println("Going to delete using the command " + cmd);
		}
		else{

			System.out.println("Going to delete using the command " + cmd);
		}

		String result = null;
		// deleteFiles empties the folder but leaves the folder itself in place.
		deleteFiles(path);
		
		pw.println("Destination cleanup is done");
		
		try
		{
			// The waits before and after recreating the folder give the file system time to settle
			// after the deletion; without them, recreating or writing into the folder may race
			// with deletions still in progress.
			Thread.sleep(5000);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		File dstFile = new File(path);
		// mkdirs recreates the folder if it was removed, and does nothing if it still exists.
		dstFile.mkdirs();
		try
		{
			Thread.sleep(5000);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}			
		
		// Each marker file set aside earlier is moved back; any failure returns -2 at once, before
		// desktop.ini and the read-only flag are handled.
		File f = new File(d2dpath+"\\Logs\\ClearRDXMediaLogs\\BackupDestination.ico");
		if(f.exists())
		{
			copyResult = moveFiles((d2dpath+"\\Logs\\ClearRDXMediaLogs\\BackupDestination.ico"), (path+"\\BackupDestination.ico"));
			if(copyResult != 0){
				return copyResult;
			}
		}

		f = new File(d2dpath+"\\Logs\\ClearRDXMediaLogs\\NodeInfo");
		if(f.exists())
		{
			copyResult = moveFiles((d2dpath+"\\Logs\\ClearRDXMediaLogs\\NodeInfo"), (path+"\\NodeInfo"));
			if(copyResult != 0){
				return copyResult;
			}
		}

		f = new File(d2dpath+"\\Logs\\ClearRDXMediaLogs\\BackupDev.sig");
		if(f.exists())
		{
			copyResult = moveFiles((d2dpath+"\\Logs\\ClearRDXMediaLogs\\BackupDev.sig"), (path+"\\BackupDev.sig"));
			if(copyResult != 0){
				return copyResult;
			}
		}

		// desktop.ini is copied back only when this run set it aside.
		if(desktopIniSaved)
		{
			cmd1 = "cmd /c xcopy \"" + d2dpath+"Logs\\ClearRDXMediaLogs\\desktop.ini\" \"" + mountPath + "\"" +  " /H /Y";
			System.out.println("going to move desktop.ini using the command "+cmd1);
			pw.println("going to move desktop.ini using the command "+cmd1);
			String xcopyResult = executecmd(new String[] {"xcopy", d2dpath + "Logs\\ClearRDXMediaLogs\\desktop.ini", mountPath, "/H", "/Y"});
			pw.println("result of moving desktop.ini is: "+xcopyResult);

			// The check uses path while the copy went to mountPath; for a volume path these name
			// the same folder through different routes.
			if(!new File(path+"/desktop.ini").exists()){				
				pw.println("Could not move desktop.ini");
				return -2;
			}
			else
			{
				pw.println("Successfully moved the desktop.ini");
			}
		}

		cmd = "cmd /c attrib +R \"" + mountPath + "\"";

		pw.println("Going to set the +R attribute using hte command " + cmd);
		// attrib +R on a folder sets the read-only flag that lets Windows Explorer apply its
		// desktop.ini customisation.
		result = executecmd(new String[] {"attrib", "+R", mountPath});
		pw.println("Result of attrib chage is " + result);

		// Unmounts the temp folder only in the volume case, where it was mounted above.
		if(path.startsWith("\\\\?\\Volume")) {
			executecmd(new String[] {"mountvol", tempMountPath, "/d"});
		}


		return 0;
	}

	
	/**
	 * Deletes everything below path depth-first: the contents of a subfolder are removed before
	 * the subfolder, because a non-empty directory cannot be deleted. Each delete result (true or
	 * false) is logged, and a missing path does nothing.
	 */
	private void deleteFiles(String path) {
		File dir = new File(path);
		if(dir.exists()) {
			//Get all the files present in the folder using list Function            
			File[] fileToDelete = dir.listFiles();

			for(File file : fileToDelete)
			{
				if(file.isDirectory()){
					deleteFiles(file.getAbsolutePath());
					pw.println(String.format("Deleting file %s : %s ", file, file.delete()));
				}
				pw.println(String.format("Deleting file %s : %s ", file, file.delete()));
	        }
		}
	}
	
	/**
	 * Clear rdx media.
	 *
	 * @param D2DinstallationPath d2d installation path
	 * @return the int
	 */
	private int clearRDXMedia(String D2DinstallationPath)
	{

		// The installation path must end with a separator, since "Configuration/…" and
		// "BackupHistory" are appended to it directly.
		String rdxLocation = getBackupDestination(D2DinstallationPath + "Configuration/BackupConfiguration.xml");
		
		pw.println("backup destination from backupConfiguration.xml is: "+rdxLocation);
		
		String BackupHistory = D2DinstallationPath + "BackupHistory";
		pw.println("BackupHistory" + BackupHistory);
		
		// Session numbers come from file names. Example: "BackupInfo17.xml" → substring(10) gives
		// "17.xml" → cut at ".xml" gives 17; the highest number becomes latestSession. A name with
		// non-digits between those parts makes parseInt throw, and that throw is not caught here.
		File sessions[] = (new File(BackupHistory)).listFiles();

		int latestSession = 0;
		int sesno = 0;
		BufferedReader br = null;

		if (sessions.length > 0)
		{
			for(File path : sessions)
			{
				String fileName = path.getName();
				if(fileName.startsWith("BackupInfo") && fileName.endsWith(".xml"))
				{
					String backupID = fileName.substring(10);
					backupID = backupID.substring(0, backupID.indexOf(".xml"));
					sesno = Integer.parseInt(backupID);
					pw.println("Checking session: "+fileName+"; sesno: "+sesno);
					if (latestSession < sesno)
					{
						latestSession = sesno;
					}
				}
			}
		}

		String latestSessionPath = BackupHistory + "/BackupInfo" +  latestSession + ".xml";
		pw.println("latest backup session file: " + latestSessionPath);

		// Walks every number from latestSession down to 0. A gap in numbering costs nothing,
		// because a missing file makes isBackupSuccessful return false.
		int sessionsRemaining = latestSession;
		while(sessionsRemaining >= 0){
			
			String sessionFileUnderTest = BackupHistory + "/BackupInfo"+ sessionsRemaining + ".xml";
			pw.println("currently verifying: "+ sessionFileUnderTest);
			
			if(!isBackupSuccessful(sessionFileUnderTest))
			{						
				pw.println(sessionFileUnderTest+ " does not belongs to a successful job. so going to check the next session");
				sessionsRemaining--;
				continue;
			}
			
			try {
				// Stops at the first line with BackupType="Full", so data keeps that line for the
				// ID and ScheduledTime lookups below.
				br = new BufferedReader(new InputStreamReader(new FileInputStream(sessionFileUnderTest)));
				String data = "";
				while((data = br.readLine()) != null)
				{
					if (data.contains("BackupType=\"Full\""))
					{
						break;
					}
				}
				br.close();

				// no full backup entry in this session file, try the previous one
				if (data == null)
				{
					sessionsRemaining--;
					continue;
				}
	
				int index = data.indexOf("ID");
				// This takes the characters after ID=" up to the closing quote, so ID="12" gives 12.
				String jobID = data.substring(index + 4);
				jobID = jobID.substring(0, jobID.indexOf("\""));
	
				pw.println("backup destination obtained is: "+rdxLocation);
				
				
				File rdxDir = new File(rdxLocation);
				// A missing destination ends the run with -3 unless the folder turns up by the
				// second check.
				if(!rdxDir.exists()){
					pw.println("The current latest full backup destination is not accessible. that means the current backup destination is the new RDX media; so lets continue to clear the rdx");
					if(new File(rdxLocation).exists()){
						return clearBackupDestination(rdxLocation, D2DinstallationPath);
					}
					else{
						pw.println("Current backup destination is not accessbile.");
						return -3;
					}
				}
				
				rdxDir = new File(rdxLocation+"/VStore");
				File sessionFolders[] = rdxDir.listFiles();
				String fName;
				// listFiles returns null when VStore is missing, so a missing VStore and an empty
				// VStore both leave the destination uncleared.
				if(sessionFolders == null || sessionFolders.length == 0)
				{
					pw.println("Found that the current backup destination is empty. so not cleaning it");
					return 0;					
				} else {
					for(File folderName : sessionFolders)
					{
						pw.println("verifying the session path: "+folderName);
						
						fName = folderName.getName();
						
						pw.println("verifying the session path: "+fName);
						
						// The session folder must start with "S0" and end in "000" plus the job
						// ID. Example: jobID "12" matches a folder ending in "00012".
						if(fName.startsWith("S0") && fName.endsWith("000"+jobID))
						{
							String timeFromxml = getTimeFromXML(data);
							if(timeFromxml == null){
								pw.println("Could not get Scheduled time from XML line:"+data);
								closeWriteStream();
								System.exit(-4);
							}
							// ScheduledTime is read as milliseconds and compared with the folder's
							// creation time, also in milliseconds.
							long time1 = Long.parseLong(timeFromxml);
							// getFileCreationTime returns 0 when it can't read the time, which
							// makes the difference large and leads to a clear.
							long time2 = getFileCreationTime(folderName.getAbsolutePath());
							
							pw.println("Time stamp (in milli seconds) of last full backup from xml " + sessionFileUnderTest + " is "+time1);
							pw.println("Time stamp (in milli seconds) of last full backup session " + folderName.getAbsolutePath() + " is "+time2);
							
							
							long diff = Math.abs(time1 - time2);
							// 180000 ms is three minutes. Example: 1000000 vs 1120000 gives a
							// difference of 120000, so the destination is kept; 1000000 vs 1200001
							// gives 200001, so it is cleared.
							if (diff <= 180000 )
							{
								pw.println("Found that the current backup destination is having the latest full backup. so not cleaning it");
								return 0;
							}
							else{							
								pw.println("Found that the current backup destination is having the latest full backup but not of the correct time stamp so going to clean it");
								return clearBackupDestination(rdxLocation, D2DinstallationPath);
							}
						}
					}
					pw.println("could not find the latest full backup session in the current backup destination");
					// A finished Full session exists in history but no matching folder is on this
					// destination, so the destination is treated as stale.
					return clearBackupDestination(rdxLocation, D2DinstallationPath);
				}
			} catch (Exception e) {				 
				e.printStackTrace();				 
				// A session that can't be read or checked ends the run with -4 rather than
				// passing on to older sessions and the clear below.
				pw.println("Could not check " + sessionFileUnderTest + ": " + e);
				closeWriteStream();
				System.exit(-4);
			}
			sessionsRemaining --;			
		}		
		
		// Reached when no session from latestSession down to 0 both finished and contains a Full
		// backup line.
		pw.println("Found that current backup destination is not having the latest full backup. so cleaning it");
		return clearBackupDestination(rdxLocation, D2DinstallationPath);
	}

	/**
	 * Gets the time from xml.
	 *
	 * @param xmlLineString xml line string
	 * @return the time from xml
	 */
	private String getTimeFromXML(String xmlLineString){		
		// Matches the word ScheduledTime, any non-word characters, then digits. The text after the
		// first quote in the match is returned. Example: ScheduledTime="5000" gives "5000". If the
		// match has no quote, indexOf gives -1 and the whole match is returned, which later fails
		// Long.parseLong.
		String pattern = "\\bScheduledTime\\b\\W+\\d+";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(xmlLineString);
		int start = -1, end = -1;
		if(m.find()) {
			start = m.start();
			end = m.end();
		}

		if(start == -1 && end == -1){
			pw.println("Could not get start and end index of ScheduledTime from:"+xmlLineString);
			return null;
		}		
		String scheduleTimeString = xmlLineString.substring(start, end);				
		String scheduleTime = scheduleTimeString.substring(scheduleTimeString.indexOf("\"") + 1 , scheduleTimeString.length());
		pw.println("Scheduled time:"+scheduleTime);
		return scheduleTime;	
	}
	
	
	/**
	 * Checks if is backup successful.
	 *
	 * @param sessionFileUnderTest session file under test
	 * @return true, if is backup successful
	 */
	public boolean isBackupSuccessful(String sessionFileUnderTest){
		
		BufferedReader br = null;		
		try {
			
			// Reads line by line, so the status attributes must be on one line. The method returns
			// true for the first trimmed line with both BackupStatus and Status="Finished". It
			// returns false for a missing file, a read error or no such line, and logs any
			// exception.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(sessionFileUnderTest)));
			String data = "";
			while((data = br.readLine()) != null)
			{
				data = data.trim();
				if (data.contains("BackupStatus") && data.contains("Status=\"Finished\""))
				{
					return true;
				}					
			}

		} catch (Exception e) {
			pw.println(e.toString());
		}
		finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				pw.println(e.getMessage());
			}
		}
		return false;
	}	
	
	
	
	/**
	 * Gets the time stamp from backup info xml.
	 *
	 * @param sessionFileUnderTest session file under test
	 * @return the time stamp from backup info xml
	 */
	public long getTimeStampFromBackupInfoXml(String sessionFileUnderTest){
		
		BufferedReader br = null;		
		try {
			
			// Returns the first <BackupLocalTime> value as epoch milliseconds, parsed as
			// "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone. A missing tag, an unparseable
			// value or an unreadable file gives -1.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(sessionFileUnderTest)));
			String data = "";
			while((data = br.readLine()) != null)
			{
				data = data.trim();
				if (data.contains("<BackupLocalTime>"))
				{
					String timeFromxml = data.substring(data.indexOf("<BackupLocalTime>")+"<BackupLocalTime>".length(), data.indexOf("</BackupLocalTime>"));
					pw.println("time stamp from xml " + timeFromxml);
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = sdf.parse(timeFromxml);
					return date.getTime();
				}					
			}

		} catch (Exception e) {
			pw.println(e.toString());
		}
		finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				pw.println(e.getMessage());
			}
		}
		return -1;
	}
	
	
	/**
	 * Gets the backup destination.
	 *
	 * @param backupConfig backup config
	 * @return the backup destination
	 */
	private String getBackupDestination(String backupConfig)
	{
		String backupDestination = null;
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(backupConfig)));
			String data = "";
			// Uses the first line that contains Destination=". The +13 skips the 13 characters of
			// Destination=" and the value runs up to the next quote. Example: Destination="E:\bak"
			// gives E:\bak. If no line matches, null is returned.
			while((data = br.readLine()) != null)
			{
				if(data.indexOf("Destination=\"") != -1)
				{
					String afterDestination = data.substring(data.indexOf("Destination=") + 13);
					backupDestination = afterDestination.substring(0, afterDestination.indexOf("\""));
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

			System.out.println("Could not get backup destination path from " + backupConfig);
			if(pw != null){
				pw.println("Could not get backup destination path from " + backupConfig);
				pw.close();
			}

			// An unreadable config ends the process with -4 after closing the log, so callers
			// never see a return in that case.
			System.exit(-4);
		}
		finally
		{
			if(br != null)
			{
				try
				{
					br.close();
				}
				catch(IOException e)
				{
					pw.println(e.toString());
				}
			}
		}
		return backupDestination;
	}

	/**
	 * Executecmd.
	 *
	 * @param cmd cmd
	 * @return the string
	 */
	public String executecmd(String cmd){

		// Splits on whitespace only, so an argument containing spaces becomes several arguments.
		StringTokenizer st = new StringTokenizer(cmd);
		String[] cmdarray = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++)
		{
			cmdarray[i] = st.nextToken();
		}
		return executecmd(cmdarray);
	}

	private String executecmd(String[] cmdarray){

		Process p=null;
		BufferedReader cmdInput=null;
		BufferedReader cmdError = null;
		String cmdout;
		String result=null;

		StringBuffer cmdOutputbuffer = new StringBuffer();
		StringBuffer cmdErrorbuffer = new StringBuffer();


		try{

			// Passing an array runs the program directly, with each element as one argument and no
			// shell parsing, so paths with spaces stay whole.
			p = Runtime.getRuntime().exec(cmdarray);
			cmdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			cmdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			cmdout = "";			

			try
			{
				// All of stdout is read before stderr, and waitFor comes after both streams end.
				while ((cmdout = cmdInput.readLine()) != null)
				{
					cmdOutputbuffer.append(cmdout);
					cmdOutputbuffer.append("\n");
				}
			}
			catch (Exception err)
			{
				pw.println("some exception in reading cmd output" + err);
				return null;
			}

			try
			{
				while ((cmdout = cmdError.readLine()) != null)
				{
					cmdErrorbuffer.append(cmdout);
					cmdErrorbuffer.append("\n");
				}
			}
			catch (Exception error)
			{
				pw.println("some exception in reading cmd output error" + error);
			}
			cmdInput.close();
			cmdError.close();
			p.waitFor();

			// Returns stdout, then a newline, then stderr. The result is null if starting the
			// process or reading stdout fails.
			result= cmdOutputbuffer.toString() + "\n" + cmdErrorbuffer.toString();


		}
		catch(Exception e)
		{
			pw.println(e.toString());
		}
		return result;

	}

	/**
	 * Close write stream.
	 */
	public void closeWriteStream()
	{
		// Safe to call more than once, since PrintWriter.close does nothing after the first call.
		// Output is flushed only when the writer closes, because it was created without
		// auto-flush.
		if(pw != null)
		{
			pw.close();
		}
	}
	
	
	/**
	 * Gets the file creation time.
	 *
	 * @param pathStr path str
	 * @return the file creation time
	 */
	public long getFileCreationTime(String pathStr)
	{
		boolean isVolumeID = false;
		String path = null;
		
		// A volume GUID path is mapped to drive z: with subst, so that Paths.get gets an ordinary
		// drive path to read attributes from.
		if(pathStr.startsWith("\\\\?\\Volume")) {
			isVolumeID = true;
		}
		
		if(isVolumeID){
			executecmd(new String[] {"subst", "z:", pathStr});
			path = "z:";
		}
		else{
			path = pathStr;
		}
		
		Path p = Paths.get(path); 
        BasicFileAttributeView view = Files.getFileAttributeView(p, BasicFileAttributeView.class);
        BasicFileAttributes attributes;
        try
        {
            attributes = view.readAttributes();
 
            pw.println("Time stamp of " + pathStr +  " is " + attributes.creationTime().toString());
            // Creation time in epoch milliseconds, the same unit as the ScheduledTime it is
            // compared with.
            return attributes.creationTime().toMillis();
 
        } catch (IOException e)
        {
        	pw.println(e.toString());
        }
        finally
        {
        	// The finally block removes the z: mapping whether or not the attributes were read;
        	// the command is split on spaces by the String overload of executecmd.
        	if(isVolumeID)
        	{
        		String cmd = "cmd /c subst z: /d";
        		executecmd(cmd);		
        	}
        }
        // 0 means the creation time could not be read.
        return 0;
	}
		
	
	/**
	 * The main method.
	 *
	 * @param args arguments
	 */
	public static void main(String[] args)
	{
		// args[0] is the installation path, ending in a separator. The exit code is
		// clearRDXMedia's result (0, -2 or -3); -4 exits happen earlier, inside the checks.
		RPCleaner rdxCleaner =  new RPCleaner(args[0]);
		int clrSts = rdxCleaner.clearRDXMedia(args[0]);
		rdxCleaner.closeWriteStream();
		System.exit(clrSts);
	}

}
