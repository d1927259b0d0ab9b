// Stand-in for outside code that no registry serves: hands out the running process's information.
package cern.accsoft.commons.util.proc;

public class ProcUtils {

	private static final ProcUtils INSTANCE = new ProcUtils();

	public static ProcUtils get() {
		return INSTANCE;
	}

	public ProcessInfo getProcessInfo() {
		return new ProcessInfo();
	}
}
