/*
 * Lets Up and Down keys in a text field step through earlier commands, newest first. Commands are
 * added with addCommandToHistory, and resetPosition returns to the empty line.
 */
package bratatix.utils.view;

import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class InputHistoryHandler
{

	private TextField textFieldInput;
	private List<String> commandsHistory;
	/**
	 * -1 means no entry is shown; 0 is the newest command.
	 */
	private int commandsHistoryPos;

	// Maximum number of commands typed by user kept in history
	private static final int MAX_HISTORY_DEPTH = 100;

	public InputHistoryHandler(TextField textField)
	{
		
		textFieldInput = textField;
		commandsHistory = new LinkedList<String>();
		commandsHistoryPos = -1;

		// An event filter runs before the field handles the key, so the field itself never moves
		// its caret for Up or Down.
		textFieldInput.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			boolean isKeyUp = e.getCode().equals(KeyCode.UP);
			boolean isKeyDown = e.getCode().equals(KeyCode.DOWN);

			if (isKeyUp || isKeyDown)
			{

				if (isKeyUp)
				{
					// Up stops at the oldest entry, so with three entries the position never goes
					// past 2.
					if (commandsHistoryPos < commandsHistory.size() - 1)
					{
						commandsHistoryPos++;
					}
				} else if (isKeyDown)
				{
					// Down from the newest entry reaches -1, which clears the field.
					if (commandsHistoryPos >= 0)
					{
						commandsHistoryPos--;
					}
				}

				if (commandsHistoryPos < 0)
				{
					textFieldInput.setText("");
				} else
				{
					textFieldInput.setText(commandsHistory.get(commandsHistoryPos));
				}

				// set cursor at end of line
				textFieldInput.end();

				// Ignore this event for parent
				e.consume();
			}
		});

	}

	public void resetPosition()
	{
		commandsHistoryPos = -1;
	}

	public void addCommandToHistory(String cmd)
	{
		// Adding does not move the position, so a shown index may now point one entry older until
		// resetPosition is called.
		commandsHistory.add(0, cmd);
		if (commandsHistory.size() > MAX_HISTORY_DEPTH)
		{
			commandsHistory.remove(commandsHistory.size() - 1);
		}
	}

}
