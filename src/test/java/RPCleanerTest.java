/*
 * Tests RPCleaner end to end. Each test builds, under a fresh temporary folder, an installation
 * whose configuration names a destination, numbered BackupInfo session files, and a disk folder
 * holding a VStore session and four marker files. It then runs main in a child JVM through
 * stubs/run, with STUB_VOLUMES pointing at that folder. The exit code, the disk's contents and
 * permissions, and the single text log under Logs/ClearRDXMediaLogs decide each outcome. The last
 * two tests call the public methods directly and end with closeWriteStream.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs RPCleaner as users do: main as a child process through stubs/run, and the public calls.
 */
public class RPCleanerTest
{
	/**
	 * Files the cleanup must leave in place. disk() writes each with "content of " plus its name,
	 * and assertCleared checks that the content is unchanged.
	 */
	static final String[] MARKERS = {"BackupDestination.ico", "NodeInfo", "BackupDev.sig", "desktop.ini"};

	/**
	 * JUnit gives each test a new directory, so installs, disks and the STUB_VOLUMES root never
	 * carry over between tests.
	 */
	@TempDir
	Path tmp;

	/**
	 * Makes an installation folder whose configuration names the destination, and the disk folder.
	 */
	Path install(String destination) throws Exception
	{
		Path install = tmp.resolve("install");
		Files.createDirectories(install.resolve("Configuration"));
		Files.createDirectories(install.resolve("BackupHistory"));
		Files.createDirectories(install.resolve("Logs"));
		Files.writeString(install.resolve("Configuration/BackupConfiguration.xml"), "<Backup>\n<Destination Destination=\"" + destination + "\" />\n</Backup>\n");
		return install;
	}

	/**
	 * Writes BackupInfo<n>.xml with the status line and, when jobID is not null, the Full line.
	 */
	void session(Path install, int n, String status, String jobID, String scheduledTime) throws Exception
	{
		// The Full job line is written only when jobID is not null, and ScheduledTime only when
		// scheduledTime is not null. This lets tests build sessions that lack either one.
		String full = jobID == null ? "" : "<Job BackupType=\"Full\" ID=\"" + jobID + "\"" + (scheduledTime == null ? "" : " ScheduledTime=\"" + scheduledTime + "\"") + " />\n";
		Files.writeString(install.resolve("BackupHistory/BackupInfo" + n + ".xml"), "<BackupStatus Status=\"" + status + "\" />\n" + full);
	}

	/**
	 * Makes a disk holding the four markers and the session folder of the job, with a file in it.
	 */
	Path disk(Path disk, String jobID) throws Exception
	{
		// The folder name is "S0000000" plus the ID with no fixed width. Job ID 5 gives S00000005,
		// while 1234 gives S00000001234.
		Files.createDirectories(disk.resolve("VStore/S0000000" + jobID));
		Files.writeString(disk.resolve("VStore/S0000000" + jobID + "/data"), "data");
		for(String marker : MARKERS)
		{
			Files.writeString(disk.resolve(marker), "content of " + marker);
		}
		return disk;
	}

	int run(Path install, Path volumes) throws Exception
	{
		// The install path is passed with a trailing separator, as the public-call tests also pass
		// it to the constructor. The returned value is the child's exit code.
		ProcessBuilder pb = new ProcessBuilder("stubs/run", "java", "-cp", "target/classes", "RPCleaner", install + File.separator);
		pb.environment().put("STUB_VOLUMES", volumes.toString());
		return pb.inheritIO().start().waitFor();
	}

	String log(Path install) throws Exception
	{
		// Each test runs the program at most once in a fresh folder, so exactly one .txt log is
		// expected.
		File[] logs = install.resolve("Logs/ClearRDXMediaLogs").toFile().listFiles((dir, name) -> name.endsWith(".txt"));
		assertEquals(1, logs.length);
		return Files.readString(logs[0].toPath());
	}

	void assertCleared(Path disk, Path install) throws Exception
	{
		assertFalse(Files.exists(disk.resolve("VStore")));
		for(String marker : MARKERS)
		{
			assertEquals("content of " + marker, Files.readString(disk.resolve(marker)));
		}
		// The disk folder itself must end up without owner write permission, matching the "+R
		// attribute" log line.
		assertFalse(Files.getPosixFilePermissions(disk).contains(PosixFilePermission.OWNER_WRITE));
		String log = log(install);
		assertTrue(log.contains("successfully preserved the file"), log);
		assertTrue(log.contains("Destination cleanup is done"), log);
		assertTrue(log.contains("Successfully moved the desktop.ini"), log);
		assertTrue(log.contains("Going to set the +R attribute"), log);
	}

	@Test
	void keepsCurrentDiskWithLongJobID() throws Exception
	{
		Path disk = disk(tmp.resolve("RDX"), "1234");
		Path install = install(disk.toString());
		// The session's job ID equals the disk's four-digit ID and is scheduled now, so the disk
		// counts as current.
		session(install, 1, "Finished", "1234", String.valueOf(System.currentTimeMillis()));
		assertEquals(0, run(install, tmp));
		assertTrue(Files.exists(disk.resolve("VStore/S00000001234/data")));
		assertTrue(log(install).contains("is having the latest full backup. so not cleaning it"));
	}

	@Test
	void keepsDiskWithNoVStore() throws Exception
	{
		// The destination exists but has no VStore folder, only one marker file.
		Path disk = Files.createDirectories(tmp.resolve("RDX"));
		Files.writeString(disk.resolve("NodeInfo"), "node");
		Path install = install(disk.toString());
		session(install, 1, "Finished", "5", String.valueOf(System.currentTimeMillis()));
		assertEquals(0, run(install, tmp));
		assertTrue(Files.exists(disk.resolve("NodeInfo")));
		assertTrue(log(install).contains("current backup destination is empty"));
	}

	@Test
	void passesOverUnfinishedSessionsAndOnesWithNoFullBackup() throws Exception
	{
		Path disk = disk(tmp.resolve("RDX"), "5");
		Path install = install(disk.toString());
		// Session 3 has no Full line and session 2 is not Finished, with job ID 7. The disk
		// survives only if both are passed over in favour of session 1, whose ID 5 matches the
		// disk.
		session(install, 3, "Finished", null, null);
		session(install, 2, "Running", "7", "0");
		session(install, 1, "Finished", "5", String.valueOf(System.currentTimeMillis()));
		assertEquals(0, run(install, tmp));
		assertTrue(Files.exists(disk.resolve("VStore/S00000005/data")));
	}

	@Test
	void clearsStaleDiskGivenAsFolder() throws Exception
	{
		Path disk = disk(tmp.resolve("RDX"), "5");
		Path install = install(disk.toString());
		// The latest full backup is job 6, but the disk holds only session 5, so the disk is
		// stale.
		session(install, 1, "Finished", "6", String.valueOf(System.currentTimeMillis()));
		assertEquals(0, run(install, tmp));
		assertCleared(disk, install);
		assertTrue(log(install).contains("could not find the latest full backup session"));
	}

	@Test
	void clearsStaleDiskWithNoDesktopIni() throws Exception
	{
		Path disk = disk(tmp.resolve("RDX"), "5");
		Files.delete(disk.resolve("desktop.ini"));
		Path install = install(disk.toString());
		session(install, 1, "Finished", "6", String.valueOf(System.currentTimeMillis()));
		assertEquals(0, run(install, tmp));
		// Without desktop.ini the cleanup still succeeds, and it does not create one.
		assertFalse(Files.exists(disk.resolve("VStore")) || Files.exists(disk.resolve("desktop.ini")));
		assertEquals("content of NodeInfo", Files.readString(disk.resolve("NodeInfo")));
		assertFalse(Files.getPosixFilePermissions(disk).contains(PosixFilePermission.OWNER_WRITE));
	}

	@Test
	void clearsStaleDiskGivenAsVolumeWhoseSessionIsFromAnotherTime() throws Exception
	{
		Path disk = disk(tmp.resolve("Volume{abc}/RDX"), "5");
		// The destination is a volume path. STUB_VOLUMES is tmp, which holds the Volume{abc}
		// folder.
		Path install = install("\\\\?\\Volume{abc}\\RDX");
		// The job ID matches, but ScheduledTime is 600000 ms (ten minutes) before now. The log
		// must report a wrong time stamp, and the disk is cleared.
		session(install, 1, "Finished", "5", String.valueOf(System.currentTimeMillis() - 600000));
		assertEquals(0, run(install, tmp));
		assertCleared(disk, install);
		assertTrue(log(install).contains("not of the correct time stamp"));
		// After the run, the temp folder under the log folder must be a plain, empty directory and
		// not a link.
		Path mount = install.resolve("Logs/ClearRDXMediaLogs/temp");
		assertTrue(Files.isDirectory(mount) && !Files.isSymbolicLink(mount));
		assertEquals(0, mount.toFile().list().length);
	}

	@Test
	void exitsWhenDestinationIsMissingAndMakesTheLogFolders() throws Exception
	{
		Path install = install(tmp.resolve("RDX").toString());
		// With Logs removed, log() still finds one file, so the program must create the log
		// folders itself before exiting with 253.
		Files.delete(install.resolve("Logs"));
		session(install, 1, "Finished", "5", "0");
		assertEquals(253, run(install, tmp));
		assertTrue(log(install).contains("Current backup destination is not accessbile."));
	}

	@Test
	void exitsWhenConfigurationIsUnreadable() throws Exception
	{
		Path install = install(tmp.resolve("RDX").toString());
		// There is no configuration file and no session file, and the run exits with 252.
		Files.delete(install.resolve("Configuration/BackupConfiguration.xml"));
		assertEquals(252, run(install, tmp));
		assertTrue(log(install).contains("Could not get backup destination path"));
	}

	@Test
	void exitsWhenConfigurationNamesNoDestination() throws Exception
	{
		Path install = install(tmp.resolve("RDX").toString());
		Files.writeString(install.resolve("Configuration/BackupConfiguration.xml"), "<Backup />\n");
		session(install, 1, "Finished", "5", "0");
		assertEquals(252, run(install, tmp));
		assertTrue(log(install).contains("Could not check"));
	}

	@Test
	void exitsWhenFullBackupHasNoScheduledTime() throws Exception
	{
		Path disk = disk(tmp.resolve("RDX"), "5");
		Path install = install(disk.toString());
		// A Full line without ScheduledTime stops the run with 252 before any cleanup, so the
		// session data stays.
		session(install, 1, "Finished", "5", null);
		assertEquals(252, run(install, tmp));
		assertTrue(log(install).contains("Could not get Scheduled time from XML line"));
		assertTrue(Files.exists(disk.resolve("VStore/S00000005/data")));
	}

	@Test
	void readsSessionFiles() throws Exception
	{
		Path install = install("unused");
		RPCleaner cleaner = new RPCleaner(install + File.separator);
		Path info = install.resolve("BackupHistory/BackupInfo1.xml");
		// BackupLocalTime is read as local time in the JVM's default zone and returned as epoch
		// milliseconds.
		Files.writeString(info, "<BackupStatus Status=\"Finished\" />\n<BackupLocalTime>2026-01-02 03:04:05</BackupLocalTime>\n");
		assertTrue(cleaner.isBackupSuccessful(info.toString()));
		assertEquals(LocalDateTime.of(2026, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), cleaner.getTimeStampFromBackupInfoXml(info.toString()));
		Files.writeString(info, "<BackupStatus Status=\"Running\" />\n");
		assertFalse(cleaner.isBackupSuccessful(info.toString()));
		// A file without a BackupLocalTime line yields -1, and a missing file counts as not
		// successful.
		assertEquals(-1, cleaner.getTimeStampFromBackupInfoXml(info.toString()));
		assertFalse(cleaner.isBackupSuccessful(install.resolve("missing.xml").toString()));
		cleaner.closeWriteStream();
	}

	/**
	 * The test JVM runs under stubs/run (see README) with STUB_VOLUMES set by pom.xml.
	 */
	@Test
	void runsCommandsAndReadsCreationTimes() throws Exception
	{
		Path install = install("unused");
		RPCleaner cleaner = new RPCleaner(install + File.separator);
		// One path exists and one does not. The result must hold the listing and the error text,
		// with the listing first.
		String result = cleaner.executecmd("ls " + install + " " + install + "/missing");
		assertTrue(result.contains("Configuration\n") && result.indexOf("Configuration") < result.indexOf("missing"), result);

		long before = System.currentTimeMillis();
		// The start time makes the volume name unique. The folder is created between before and
		// after.
		Path folder = Files.createDirectories(Paths.get(System.getenv("STUB_VOLUMES"), "Volume{" + before + "}", "RDX"));
		long after = System.currentTimeMillis();
		// The plain folder path and its volume form must both report a creation time inside that
		// window, with one second of slack on each side.
		for(String path : new String[] {folder.toString(), "\\\\?\\Volume{" + before + "}\\RDX"})
		{
			long time = cleaner.getFileCreationTime(path);
			assertTrue(time >= before - 1000 && time <= after + 1000, path + ": " + time);
		}
		// No file named z: may be left in the working directory after these calls.
		assertFalse(new File("z:").exists());
		cleaner.closeWriteStream();
	}
}
