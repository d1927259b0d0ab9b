// Stand-in for outside code that no registry serves: the running JVM's process id and the
// operating system's name of that process.
package cern.accsoft.commons.util.proc;

import java.nio.file.Paths;

public class ProcessInfo {

	public int getPid() {
		return (int) ProcessHandle.current().pid();
	}

	public String getOsProcessName() {
		return ProcessHandle.current().info().command()
				.map(command -> Paths.get(command).getFileName().toString()).orElse("unknown");
	}
}
