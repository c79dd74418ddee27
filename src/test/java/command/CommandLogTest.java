/*
 * Feeds two commands to a CommandLog and checks two things: its text, one command per line in call
 * order, and the lines logged under tag "Command", which Robolectric's ShadowLog captures in place
 * of the device log.
 */
package command;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandLogTest {

  @Test
  public void commandsAreLoggedAndKeptInOrder() {
    CommandLog commandLog = new CommandLog(2, false);
    commandLog.onCommand(1, "ls -l");
    commandLog.onCommand(2, "echo hi");

    assertEquals("ls -l\necho hi\n", commandLog.toString());
    assertEquals(Arrays.asList("ID: 1, ls -l", "ID: 2, echo hi"),
        ShadowLog.getLogsForTag("Command").stream().map(item -> item.msg).collect(Collectors.toList()));
  }
}
