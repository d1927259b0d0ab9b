/*
 * Logs each command-line argument at INFO through log4j, one message per argument.
 */
import org.apache.log4j.Logger;

public class LogArgs {

	public static void main(String[] args) {
		final Logger logger = Logger.getLogger(LogArgs.class);
		for (String arg : args) {
			logger.info(arg);
		}
	}
}
