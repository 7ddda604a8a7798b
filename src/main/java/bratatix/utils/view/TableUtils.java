/*
 * Builds table columns from a per-row property getter, and adds a shortcut-C handler that copies
 * the selected cells to the system clipboard as tab-separated text, top row first and left to
 * right within a row.
 */
package bratatix.utils.view;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * Table helpers: column creation and copying selected cells.
 */
public class TableUtils {

	/**
	 * SHORTCUT_DOWN matches Ctrl on most platforms and Command on macOS.
	 */
	private static final KeyCombination COPY = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);

	/**
	 * A column whose cell value is property applied to the row item.
	 */
	public static <S, T> TableColumn<S, T> column(String title, Function<S, ObservableValue<T>> property, double width) {
		TableColumn<S, T> col = new TableColumn<>(title);
		col.setCellValueFactory(cellData -> property.apply(cellData.getValue()));
		col.setPrefWidth(width);
		return col;
	}

	/**
	 * Ctrl+C copies the selected cells: a line per row, cells separated by tabs.
	 */
	public static void installCopyPasteHandler(TableView<?> table) {
		// Copying works cell by cell, so cell selection and multiple selection are switched on for
		// the whole table here.
		table.getSelectionModel().setCellSelectionEnabled(true);
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		table.setOnKeyPressed(event -> {
			if (COPY.match(event)) {
				copySelectionToClipboard(table);
				// Consuming the event keeps the key from reaching other handlers once the copy is
				// done.
				event.consume();
			}
		});
	}

	private static void copySelectionToClipboard(TableView<?> table) {
		List<TablePosition<?, ?>> positions = new ArrayList<>();
		for (TablePosition<?, ?> position : table.getSelectionModel().getSelectedCells()) {
			positions.add(position);
		}
		// Selected cells come in selection order, so they are sorted by row, then by column: cells
		// (1,0), (0,1), (0,0) become (0,0), (0,1), (1,0).
		positions.sort(Comparator.<TablePosition<?, ?>>comparingInt(TablePosition::getRow).thenComparingInt(TablePosition::getColumn));
		StringBuilder text = new StringBuilder();
		int prevRow = -1;
		for (TablePosition<?, ?> position : positions) {
			if (prevRow != -1) {
				// The first cell gets no separator; after it, a tab joins cells of one row and a
				// newline starts a new row, so a, b in row 0 and c in row 1 give a, tab, b,
				// newline, c.
				text.append(position.getRow() == prevRow ? '\t' : '\n');
			}
			Object cell = position.getTableColumn().getCellData(position.getRow());
			// Null cell data becomes an empty field so the columns stay aligned.
			text.append(cell == null ? "" : cell.toString());
			prevRow = position.getRow();
		}
		ClipboardContent content = new ClipboardContent();
		content.putString(text.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}
}
