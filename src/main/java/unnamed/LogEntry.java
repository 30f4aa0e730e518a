/*
 * Holds the text of one log line; the service's logEntries holds these.
 */
package unnamed;

// One line of the service's log
public class LogEntry {
    public String message;
}
