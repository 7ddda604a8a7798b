/*
 * Tests AT command string building: uppercasing stops at '=', so values keep their case; query
 * appends "?", get appends "=?", execute appends nothing and set appends "=value".
 */
package bratatix.wp.admin.model.atcommand;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ATCommandTest {

	@Test
	void buildsCommandsUppercasingOnlyUpToEquals() {
		assertEquals("AT+CREG=abc", ATCommand.standarizeATCommand("at+creg=abc"));
		assertEquals("AT+CREG?", ATCommand.standarizeATCommand("at+creg?"));
		assertEquals("AT+CREG?", ATCommand.query("creg"));
		assertEquals("AT+LOGMASK=?", ATCommand.get("logmask"));
		assertEquals("AT+UUEID", ATCommand.execute("uueid"));
		assertEquals("AT+E=0", ATCommand.set("e", "0"));
	}

	@Test
	void setKeepsPlaceOfEmptyParameters() {
		// Empty parameters keep their place between commas, while an empty string, an empty list
		// or only empty parameters give null.
		assertEquals("AT+X=1,,3", ATCommand.set("X", Arrays.asList("1", "", "3")));
		assertEquals("AT+X=,b", ATCommand.set("X", Arrays.asList("", "b")));
		assertEquals("AT+X=a,b", ATCommand.set("x", Arrays.asList("a", "b")));
		assertNull(ATCommand.set("X", ""));
		assertNull(ATCommand.set("X", List.of()));
		assertNull(ATCommand.set("X", Arrays.asList("", "")));
	}
}
