/*
 * Starts a Java program from target/classes as a child process and reads its merged output on a
 * daemon thread, both into a queue that await consumes and into a full transcript for output and
 * failure messages. Callers pass JVM options followed by the main class, then await lines in the
 * order the program prints them, because each await removes every line up to its match. close
 * kills the process, so try-with-resources also ends programs that loop forever.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A program of target/classes run as its own process, with what it prints read line by line. */
final class JavaProcess implements AutoCloseable {
	private final Process process;
	/**
	 * Lines not yet taken by await; a later await only sees lines printed after the previous
	 * match.
	 */
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	/**
	 * A StringBuffer, because the reader thread appends while the test thread may read it.
	 */
	private final StringBuffer output = new StringBuffer();

	JavaProcess(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes"));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line; (line = in.readLine()) != null;) {
						output.append(line).append('\n');
						lines.add(line);
					}
				} catch (IOException ignored) {
				}
			}
		});
		// Daemon, so a reader blocked on a process that never ends its output does not hold the
		// test JVM open.
		reader.setDaemon(true);
		reader.start();
	}

	/** The next line that holds the text; the lines before it are passed over. */
	String await(String text) throws InterruptedException {
		// One 30 s deadline for the whole call, not for each line; once it passes, poll gets a
		// non-positive wait, returns null and the loop ends in the AssertionError.
		long end = System.currentTimeMillis() + 30000L;
		for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (line.contains(text)) {
				return line;
			}
		}
		throw new AssertionError("no line with \"" + text + "\" in:\n" + output);
	}

	String output() {
		return output.toString();
	}

	int exitCode() throws InterruptedException {
		return process.waitFor();
	}

	public void close() {
		process.destroyForcibly();
	}
}
