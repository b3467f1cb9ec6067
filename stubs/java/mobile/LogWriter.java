/*
 * Stand-in for the OlcRTC gomobile module's log callback interface (not served).
 */
package mobile;

public interface LogWriter {
	void WriteLog(String line);
}
