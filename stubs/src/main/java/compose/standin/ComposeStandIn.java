// Stand-in for the Compose batch program and its bridge launcher, which no registry serves: runs no OML. As
// "batch" it answers -rmversioncommand with a version, exits 70 when the function file of -f is missing, and
// otherwise hands back its input files as output_1.csv, ... in its working folder. As "bridge" it waits until the
// exit marker appears in its marker folder (or its parent process ends).
package compose.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public final class ComposeStandIn {

	private ComposeStandIn() {}

	public static void main(String[] args) throws IOException, InterruptedException {
		List<String> arguments = Arrays.asList(args).subList(1, args.length);
		System.exit("bridge".equals(args[0]) ? bridge(arguments) : batch(arguments));
	}

	private static int batch(List<String> arguments) throws IOException {
		if (arguments.contains("-rmversioncommand")) {
			System.out.println("Compose 2025.1 (stand-in)");
			return 0;
		}
		int f = arguments.indexOf("-f");
		Path function = f < 0 || f + 1 >= arguments.size() ? null : Paths.get(arguments.get(f + 1));
		if (function == null || !Files.isRegularFile(function)) {
			System.out.println("Error: file not found: " + function);
			return 70;
		}
		System.out.println("Executing " + function.getFileName());
		List<String> inputs = arguments.subList(f + 2, arguments.size());
		for (int i = 0; i < inputs.size(); i++) {
			Files.copy(Paths.get(inputs.get(i)), Paths.get("output_" + (i + 1) + ".csv"), StandardCopyOption.REPLACE_EXISTING);
		}
		return 0;
	}

	/** Arguments: -quiet|-verbose, parent pid, marker folder, marker pattern, poll interval (ms), exit marker. */
	private static int bridge(List<String> arguments) throws InterruptedException {
		long parent = Long.parseLong(arguments.get(1));
		Path exitMarker = Paths.get(arguments.get(2), arguments.get(5));
		long interval = Long.parseLong(arguments.get(4));
		System.out.println("Bridge waiting for " + exitMarker);
		while (!Files.exists(exitMarker) && ProcessHandle.of(parent).map(ProcessHandle::isAlive).orElse(false)) {
			Thread.sleep(interval);
		}
		System.out.println("Bridge exits");
		return 0;
	}
}
