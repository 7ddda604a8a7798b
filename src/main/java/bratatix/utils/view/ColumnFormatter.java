/*
 * Renders each row's item through one shared Format and leaves empty rows and null items blank.
 */
package bratatix.utils.view;

import java.text.Format;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cell factory that shows each non-null item formatted with the given Format.
 */
public class ColumnFormatter<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

	private final Format format;

	public ColumnFormatter(Format format) {
		this.format = format;
	}

	@Override
	public TableCell<S, T> call(TableColumn<S, T> column) {
		return new TableCell<S, T>() {
			@Override
			protected void updateItem(T item, boolean empty) {
				super.updateItem(item, empty);
				// Cells are reused as rows scroll, so the text must be cleared on empty or null,
				// or a cell would keep the previous item's text.
				setText(empty || item == null ? null : format.format(item));
			}
		};
	}
}
